/*
 * Metadata record for a named validation rule, stored in the "Validations" table with its unique
 * key held in the "Validation" field. Each field is bound to a stored key through its NwDataField
 * annotation, and the getters only return those values. ValidationHandler loads a record by name
 * and turns its character flags or custom regex into a single pattern.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "Validations", uniqueKey = "Validation")
public class Validation extends MetadataObjectBase {
	/**
	 * The required rule name, also readable under the alternate key "name"; ValidationHandler
	 * looks the rule up by this name.
	 */
	@NwDataField(key = "Validation", altKey = "name", required = true, type = NwDataFieldType.TEXT)
	private String name;
	@NwDataField(key = "Description", type = NwDataFieldType.TEXT)
	private String description;
	/**
	 * When non-empty, this pattern replaces everything the character flags would build, and
	 * ValidationRegexError becomes the whole error message.
	 */
	@NwDataField(key = "ValidationRegex", type = NwDataFieldType.TEXT)
	private String validationRegex;
	@NwDataField(key = "ValidationRegexError", type = NwDataFieldType.TEXT)
	private String validationRegexError;
	@NwDataField(key = "Specification", type = NwDataFieldType.TEXTEDITOR)
	private String specification;
	/**
	 * As ValidationHandler reads them, each of these flags forbids its character class when true:
	 * lowercase letters, uppercase letters, special characters, digits and whitespace.
	 */
	@NwDataField(key = "ValidationLowercase", type = NwDataFieldType.TRUEFALSE)
	private boolean validationLowercase;
	@NwDataField(key = "ValidationUppercase", type = NwDataFieldType.TRUEFALSE)
	private boolean validationUppercase;
	/**
	 * Unlike the other flags, this one switches the rule to an allow-list, so only the classes
	 * whose flags are false are permitted.
	 */
	@NwDataField(key = "ValidationSpecialCharacters", type = NwDataFieldType.TRUEFALSE)
	private boolean validationSpecialCharacters;
	@NwDataField(key = "ValidationNumbers", type = NwDataFieldType.TRUEFALSE)
	private boolean validationNumbers;
	@NwDataField(key = "ValidationSpaces", type = NwDataFieldType.TRUEFALSE)
	private boolean validationSpaces;

	public @NonNull String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public String getValidationRegex() {
		return this.validationRegex;
	}

	public String getValidationRegexError() {
		return this.validationRegexError;
	}

	public String getSpecification() {
		return this.specification;
	}

	public boolean getValidationLowercase() {
		return this.validationLowercase;
	}

	public boolean getValidationUppercase() {
		return this.validationUppercase;
	}

	public boolean getValidationSpecialCharacters() {
		return this.validationSpecialCharacters;
	}

	public boolean getValidationNumbers() {
		return this.validationNumbers;
	}

	public boolean getValidationSpaces() {
		return this.validationSpaces;
	}

}
