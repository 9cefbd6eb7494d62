/*
 * Wraps one NameObject and exposes it both as a whole and part by part for logic block evaluation.
 * setValue parses a Document or a String into the NameObject, or clears it on null. The
 * whole-value getters return the inverted name for display, JSON text, or a converted Document.
 * The protected subtype methods map each NameSubType to one NameObject getter or setter, and
 * NameAttribute forwards its reads and writes to them, so every part of a name shares this single
 * nameValue.
 */
package net.sysaza.logicblocks.components.name;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.CompoundComponent;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.metadata.dataitemtypes.NameObject;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.bson.json.JsonParseException;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class Name extends Component implements CompoundComponent {

	/**
	 * Parsed name; while it is null every getter returns null, and setSubTypeValue creates it on
	 * demand.
	 */
	protected NameObject nameValue;

	protected Name() {
	}

	/**
	 * Returns the part chosen by subType; a null subType falls back to getDisplayValue, which is
	 * the inverted name. NameNameInverted shares the default branch.
	 */
	protected @Nullable String getSubTypeDisplayValue(NameAttribute.NameSubType subType) {
		if (nameValue == null) {
			return null;
		}

		if (subType == null) {
			return getDisplayValue();
		}

		switch (subType) {
			case NameName:
				return nameValue.getNameName();
			case FormatKeyValue:
				return nameValue.getFormatKeyValue();
			case NameTitleBeforeName:
				return nameValue.getNameTitleBefore();
			case NameNamesBeforeKeyNames:
				return nameValue.getNameNamesBefore();
			case NamePrefixKeyNames:
				return nameValue.getNamePrefix();
			case NameKeyNames:
				return nameValue.getName();
			case NameNamesAfterKeyNames:
				return nameValue.getNameNamesAfter();
			case NameSuffixAfterKeyNames:
				return nameValue.getNameSuffix();
			case NameQualificationsHonorsAfterKeyNames:
				return nameValue.getNameQualificationsHonorsAfter();
			case NameTitlesAfterNames:
				return nameValue.getNameTitlesAfter();
			case FormatUsed:
				return nameValue.getFormatUsed();
			case NameNameInverted:
			default:
				return nameValue.getNameNameInverted();
		}
	}

	@Override
	public String getDisplayValue() {
		return nameValue == null ? null : nameValue.getNameNameInverted();
	}

	@Override
	public @Nullable String getTextValue() throws NwSysLBRunTimeException {
		return nameValue == null ? null : nameValue.toDoc().toJson();
	}

	/**
	 * The part's display string goes through getSafeNumber; a NwSysLBRunTimeException from it
	 * yields null instead of propagating.
	 */
	protected @Nullable Double getSubTypeNumericValue(NameAttribute.NameSubType subType) {
		try {
			return LogicBlockDataUtils.getSafeNumber(getSubTypeDisplayValue(subType));
		} catch (NwSysLBRunTimeException e) {
			return null;
		}
	}

	@Override
	public Double getNumericValue() {
		// The whole name has no numeric form; only single parts are converted, through
		// getSubTypeNumericValue.
		return null;
	}

	@Override
	public @Nullable Document getValue() {
		if (nameValue == null) {
			return null;
		}

		try {
			return NwDataUtils.objectToDocument(this.nameValue);
		} catch (NwSysDataUtilsException e) {
			NwServerLogger
					.info(() -> "Logic Block execution error. Failed to convert NameObject to Document " + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
			return null;
		}
	}

	/**
	 * Writes one part, converting the value with toString, so an Integer 42 is stored as "42"; a
	 * null value passes null to that part's setter.
	 */
	protected void setSubTypeValue(@Nullable Object value, NameAttribute.NameSubType subType) {
		String valueString = value == null ? null : value.toString();

		// start from an empty name so a single part can be set
		if (this.nameValue == null) {
			setValue(new Document());
		}

		switch (subType) {
			case NameName:
				nameValue.setNameName(valueString);
				return;
			case FormatKeyValue:
				nameValue.setFormatKeyValue(valueString);
				return;
			case NameTitleBeforeName:
				nameValue.setNameTitleBefore(valueString);
				return;
			case NameNamesBeforeKeyNames:
				nameValue.setNameNamesBefore(valueString);
				return;
			case NamePrefixKeyNames:
				nameValue.setNamePrefix(valueString);
				return;
			case NameKeyNames:
				nameValue.setName(valueString);
				return;
			case NameNamesAfterKeyNames:
				nameValue.setNameNamesAfter(valueString);
				return;
			case NameSuffixAfterKeyNames:
				nameValue.setNameSuffix(valueString);
				return;
			case NameQualificationsHonorsAfterKeyNames:
				nameValue.setNameQualificationsHonorsAfter(valueString);
				return;
			case NameTitlesAfterNames:
				nameValue.setNameTitlesAfter(valueString);
				return;
			case FormatUsed:
				nameValue.setFormatUsed(valueString);
				return;
			// Last case, so it needs no return.
			case NameNameInverted:
				nameValue.setNameNameInverted(valueString);
		}

	}

	/**
	 * Replaces the whole name, discarding parts set earlier; any type other than Document, String
	 * or null raises INVALID_NAME_ASSIGNMENT with its simple class name, e.g. Integer.
	 */
	@Override
	public void setValue(Object value) {
		try {
			if (value instanceof Document) {
				this.nameValue = NwDataUtils.documentToObject(NameObject.class, (Document) value);
			} else if (value instanceof String) {
				this.nameValue = NwDataUtils.documentToObject(NameObject.class, (String) value);
			} else if (value == null) {
				this.nameValue = null;
			} else {
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.INVALID_NAME_ASSIGNMENT,
						value.getClass().getSimpleName());
			}
		} catch (NwSysDataUtilsException | BsonInvalidOperationException | JsonParseException e) {
			// Conversion and parse errors from either input form become NAME_PARSE_FAILURE
			// carrying the value's text, with the cause kept.
			throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.NAME_PARSE_FAILURE,
					value.toString());
		}
	}

}
