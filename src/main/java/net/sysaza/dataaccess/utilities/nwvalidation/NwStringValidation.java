/*
 * Supplies string checks for non-null, containment and exact equality, each built by
 * NwValidator.from. The message is formatted from the argument when the validation is created.
 */
package net.sysaza.dataaccess.utilities.nwvalidation;

/**
 * @seeAlso NWValidation
 */

public class NwStringValidation {

    private NwStringValidation() {
        throw new AssertionError("Utility Class");
    }

    // ********* Validators

    public static final NwValidation<String> stringNotNull = NwValidator.from(NwStringValidation::notNull, "must not be null.");

    public static NwValidation<String> stringContains(String string) {
        return NwValidator.from(s -> contains(s, string), String.format("must contain %s", string));
    }

    public static NwValidation<String> stringIsEqualTo(String string) {
        return NwValidator.from(s -> equals(s, string), String.format("must equal %s", string));
    }

    // ********* Private Validator Functions

    private static boolean contains(String string1, String string2) {
        // A null on either side makes the check fail rather than throw. equals below follows the
        // same rule, so two nulls are not treated as equal.
        return notNull(string1) && notNull(string2) && string1.contains(string2);
    }

    private static boolean equals(String string1, String string2) {
        return notNull(string1) && notNull(string2) && string1.equals(string2);
    }

    private static boolean notNull(String s) {
        return s != null;
    }
}
