/*
 * Builds one compiled pattern from a named Validation rule at construction and checks string
 * values against it. The constructor reads the tenant namespace and fetches the rule through the
 * metadata fetching service. buildRegexPattern then turns the rule's flags or custom regex into a
 * pattern and fills errorMessage. validate strips a leading namespace from the value and throws a
 * validation exception when the pattern finds no match.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class ValidationHandler implements Serializable {

	private final String namespace;

	private Pattern regex = null;

	/**
	 * Prefix that buildRegexPattern appends class names to; a custom regex replaces it outright.
	 */
	private String errorMessage = "must not contain ";

	ValidationHandler(NwContext nwCtx, String validationIn) {
		this.namespace = nwCtx.getTenantData().getNameSpace();
		MetadataFetchingService fs = MetadataService.getFetchingService();
		Validation validation = fs.getObjectByName(nwCtx, Validation.class, validationIn);

		this.regex = buildRegexPattern(validation);
	}

	private Pattern buildRegexPattern(Validation validation) {
		Map<String, Boolean> valMap = new HashMap<String, Boolean>();
		String allowedRegex = "";
		String preventedRegex = "";
		String pattern = "";

		boolean noLowercase = validation.getValidationLowercase();
		boolean noUppercase = validation.getValidationUppercase();
		boolean noSpecialCharacters = validation.getValidationSpecialCharacters();
		boolean noNumbers = validation.getValidationNumbers();
		boolean noSpaces = validation.getValidationSpaces();
		String customRegex = validation.getValidationRegex();
		String customRegexError = validation.getValidationRegexError();

		// Keys are regex character-class fragments and values say whether that class is forbidden;
		// HashMap order varies, but fragment order inside a bracket class does not change what it
		// matches.
		valMap.put("a-z", noLowercase);
		valMap.put("A-Z", noUppercase);
		valMap.put("\\s", noSpaces);
		valMap.put("\\d", noNumbers);

		for (Map.Entry<String, Boolean> entry : valMap.entrySet()) {
			if (entry.getValue() == false) { // characters not prevented are added to the allowed set
				allowedRegex += entry.getKey();
			} else {
				preventedRegex += entry.getKey();
				// building the error message

				if (entry.getKey().equals("a-z")) {
					errorMessage += "lowercase, ";
				} else if (entry.getKey().equals("A-Z")) {
					errorMessage += "uppercase, ";
				} else if (entry.getKey().equals("\\s")) {
					errorMessage += "spaces, ";
				} else if (entry.getKey().equals("\\d")) {
					errorMessage += "numbers, ";
				}
			}
		}
		// determining which regex object to instantiate

		if (!StringUtils.isEmpty(customRegex)) {
			pattern = customRegex;
			errorMessage = customRegexError;
		} else if (!StringUtils.isEmpty(preventedRegex) || noSpecialCharacters) {
			if (noSpecialCharacters == true) {
				// Allow-list example: with noSpecialCharacters and noNumbers set, the class holds
				// a-z, A-Z and \s in map order, so "ab c" passes and "ab-1" fails.
				pattern = "^[" + allowedRegex + "]*$";
				errorMessage += "special characters";
			} else {
				// Deny-list example: with only noNumbers set, the pattern is ^[^\d]*$ and the
				// message is "must not contain numbers, ".
				pattern = "^[^" + preventedRegex + "]*$";
			}
		}

		return Pattern.compile(pattern);
	}

	public boolean validate(DataDictBuilder ddDict, Object value) throws NwException {
		if (regex != null) {
			// The namespace is removed only from a value that begins with it, so the rule applies
			// to the remainder; the casts assume a String value.
			if (!StringUtils.isEmpty(namespace) && StringUtils.startsWith((String) value, namespace)) {
				String valueAsString = (String) value;
				value = valueAsString.replaceFirst(this.namespace, "");
			}

			Matcher match = regex.matcher((CharSequence) value);
			// The built patterns are anchored with ^ and $, so the whole value must match them; a
			// custom regex without anchors only needs to occur somewhere in the value.
			if (!match.find()) {
				throw new NwSysValidationHandlerException(NwSysValidationHandlerException.ErrorCode.INVALID_INPUT,
						ddDict.getName(), this.errorMessage);
			}
		}
		// The result is false on every path, and failure is reported only through the exception.
		return false;
	}
}
