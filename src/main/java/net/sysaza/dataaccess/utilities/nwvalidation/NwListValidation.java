/*
 * Supplies null, emptiness and order-insensitive equality checks for lists, each a predicate
 * paired with a failure message through NwValidator.from. The four fixed checks accept any element
 * type and are shared instances. listEquals builds a new validation around the list it is given.
 */
package net.sysaza.dataaccess.utilities.nwvalidation;

import java.util.Arrays;
import java.util.List;

/**
 * @seeAlso NWValidation
 */

public class NwListValidation {

	private NwListValidation() {
		throw new AssertionError("Utility Class");
	}

	// ********* Validators

	public static final NwValidation<List<?>> listIsNotNull = NwValidator.from(NwListValidation::notNull, "must not be null.");
	public static final NwValidation<List<?>> listIsNull = NwValidator.from(NwListValidation::isNull, "must be null.");
	/**
	 * A null list fails both listIsNotEmpty and listIsEmpty.
	 */
	public static final NwValidation<List<?>> listIsNotEmpty = NwValidator.from(NwListValidation::notEmpty, "must not be empty.");
	public static final NwValidation<List<?>> listIsEmpty = NwValidator.from(NwListValidation::isEmpty, "must be empty.");

    public static NwValidation<List<String>> listEquals(List<String> list2) {
        return NwValidator.from(list -> listEquals(list, list2), "both list of strings must contain the same values");
    }

	// ********* Private Validator Functions

	private static boolean notEmpty(List<?> list) {
		return list != null && !list.isEmpty();
	}

	private static boolean isEmpty(List<?> list) {
		return list != null && list.isEmpty();
	}

	private static boolean notNull(List<?> list) {
		return list != null;
	}

	private static boolean isNull(List<?> list) {
		return list == null;
	}

	private static boolean listEquals(List<String> list1, List<String> list2) {
		// A null list on either side, or a size mismatch, fails before any sorting is done.
		if (list1 == null || list2 == null || list1.size() != list2.size()) {
			return false;
		} else {
			// sort list before checking equality since datatype is String
			Object[] array1 = list1.toArray();
			Object[] array2 = list2.toArray();
			// Only the arrays from toArray are sorted, so the input lists keep their order.
			// Element counts still matter: [a, a, b] against [a, b, b] has equal sizes but differs
			// once sorted.
			Arrays.sort(array1);
			Arrays.sort(array2);

			return Arrays.equals(array1, array2);
		}
	}
}
