/*
 * Supplies reusable checks on BSON Documents and on lists of Documents. Each check pairs a private
 * boolean predicate with a fixed failure message through NwValidator.from. The public static
 * finals are single shared instances. Each factory method captures its arguments in a lambda and
 * formats the message at call time, so every call yields a new validation. The results are
 * NwValidationResult objects and can be combined with the and/or methods of NwValidation. Only the
 * four whole-document checks test for a null document; the field-based ones call methods on the
 * document directly, so they expect it to be non-null.
 */
package net.sysaza.dataaccess.utilities.nwvalidation;

import java.util.List;
import java.util.Map;

import net.sysaza.utilities.DataUtils;

import org.bson.Document;

/**
 * @seeAlso NWValidation
 */

public class NwDocumentValidation {

	/**
	 * Throwing here blocks instantiation even through reflection, since the class holds only
	 * static members.
	 */
	private NwDocumentValidation() {
		throw new AssertionError("Utility Class");
	}

	// ********* Validators

	public static final NwValidation<Document> docIsNotNull = NwValidator.from(NwDocumentValidation::notNull, "must not be null.");
	public static final NwValidation<Document> docIsNull = NwValidator.from(NwDocumentValidation::isNull, "must be null.");
	/**
	 * A null document fails both docIsNotEmpty and docIsEmpty, because each first requires
	 * notNull.
	 */
	public static final NwValidation<Document> docIsNotEmpty = NwValidator.from(NwDocumentValidation::notEmpty, "must not be empty.");
	public static final NwValidation<Document> docIsEmpty = NwValidator.from(NwDocumentValidation::isEmpty, "must be empty.");

	public static NwValidation<Document> docHasKey(String string) {
		// Tests only that the key is present, so a field that holds null still passes.
		return NwValidator.from(doc -> doc.containsKey(string), String.format("must have field %s", string));
	}

	public static NwValidation<Document> docDoesNotHaveKey(String string) {
		return NwValidator.from(doc -> !doc.containsKey(string), String.format("must not have field %s", string));
	}

	public static NwValidation<Document> docHasEntrySet(String field, String value) {
		// The stored value is compared with equals against a String, so a value of another type
		// fails, such as the integer 5 against "5". A missing field or a null value also fails.
		return NwValidator.from(doc -> docHasFieldAndValue(doc, field, value), String.format("must have field %s with value of %s", field, value));
	}

	public static NwValidation<Document> docDoesNotHaveEntrySet(String field, String value) {
		// Passes whenever docHasFieldAndValue fails, including when the field is absent or holds
		// null.
		return NwValidator.from(doc -> !docHasFieldAndValue(doc, field, value), String.format("must not have field %s with value of %s", field, value));
	}

	public static NwValidation<Document> docValueIsNull(String field) {
		return NwValidator.from(doc -> valueIsNull(doc, field), String.format("value of field %s must be null", field));
	}

	public static NwValidation<Document> docValueIsNotNull(String field) {
		return NwValidator.from(doc -> valueIsNotNull(doc, field), String.format("value of field %s must not be null", field));
	}

	public static NwValidation<Document> docListIsEmpty(String field) {
		// listIsEmpty treats a null list as empty, and docListIsNotEmpty is its exact negation.
		return NwValidator.from(doc -> listIsEmpty(doc, field), String.format("value of field %s must be empty", field));
	}

	public static NwValidation<Document> docListIsNotEmpty(String field) {
		return NwValidator.from(doc -> !listIsEmpty(doc, field), String.format("value of field %s must not be empty", field));
	}

	public static NwValidation<Document> docValueIsTrue(String field) {
		return NwValidator.from(doc -> valueIsTrue(doc, field), String.format("value of field %s must be true", field));
	}

	public static NwValidation<Document> docValueIsFalse(String field) {
		return NwValidator.from(doc -> valueIsFalse(doc, field), String.format("value of field %s must be false", field));
	}

	public static NwValidation<List<Document>> someDocMustHaveEntrySet(String field, String value) {
		// Passes once any document matches. An empty list fails here, while noDocCanHaveEntrySet
		// passes on an empty list.
		return NwValidator.from(docs -> someDocMustContain(docs, field, value), String.format("must have field %s with value of %s in at least one entry", field, value));
	}

	public static NwValidation<List<Document>> noDocCanHaveEntrySet(String field, String value) {
		return NwValidator.from(docs -> !someDocMustContain(docs, field, value), String.format("no entry can have field %s with value of %s", field, value));
	}

	public static NwValidation<List<Document>> someDocMustMatchDoc(Document docToMatch) {
		// docToMatch.toJson() runs when the validation is built, so docToMatch must be non-null at
		// that point. The message lists every pair because the check does not record which one was
		// missed.
		return NwValidator.from(docs -> someDocMustMatch(docs, docToMatch), String.format("one of the following key value pairs is missing : %s", docToMatch.toJson()));
	}

	// ********* Private Validator Functions

	private static boolean notNull(Document doc) {
		return doc != null;
	}

	private static boolean isNull(Document doc) {
		return doc == null;
	}

	private static boolean notEmpty(Document doc) {
		return notNull(doc) && !doc.isEmpty();
	}

	private static boolean isEmpty(Document doc) {
		return notNull(doc) && doc.isEmpty();
	}

	private static boolean valueIsNotNull(Document doc, String field) {
		Object value = doc.get(field);
		return value != null;
	}

	/**
	 * A missing field and a field holding null both count as null, since Document.get returns null
	 * in either case.
	 */
	private static boolean valueIsNull(Document doc, String field) {
		Object value = doc.get(field);
		return value == null;
	}

	private static boolean valueIsTrue(Document doc, String field) {
		// valueIsTrue passes false and valueIsFalse passes true as the third argument to
		// DataUtils.getDocBool, and valueIsFalse negates the result. Whenever getDocBool returns
		// that argument, both checks fail.
		return DataUtils.getDocBool(doc, field, false);
	}

	private static boolean valueIsFalse(Document doc, String field) {
		return !DataUtils.getDocBool(doc, field, true);
	}

	private static boolean listIsEmpty(Document doc, String field) {
		List<Document> list = doc.getDocumentList(field);
		return list == null || list.isEmpty();
	}

	private static boolean docHasFieldAndValue(Document doc, String field, Object value) {
		// The containsKey and null checks run before equals, so get(field) is never dereferenced
		// when it is null. For example, {status: "A"} with field status and value "A" passes,
		// while {status: null} stops at valueIsNotNull.
		return doc.containsKey(field) && valueIsNotNull(doc, field) && doc.get(field).equals(value);
	}

	private static boolean docMatchesAll(Document doc, Document docToMatch) {
		// Every pair in docToMatch must be present in doc with an equal non-null value. Extra
		// fields in doc are ignored, and an empty docToMatch matches any document.
		for (Map.Entry<String, Object> entry : docToMatch.entrySet()) {
			if (!docHasFieldAndValue(doc, entry.getKey(), entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean someDocMustContain(List<Document> docs, String field, String value) {
		// Stops at the first matching document and returns false for an empty list.
		for (Document doc : docs) {
			if (docHasFieldAndValue(doc, field, value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean someDocMustMatch(List<Document> docs, Document docToMatch) {
		// A single document must hold all the pairs; pairs spread across several documents do not
		// count.
		for (Document doc : docs) {
			if (docMatchesAll(doc, docToMatch)) {
				return true;
			}
		}
		return false;
	}
}
