package net.sysaza.dataaccess.utilities.nwvalidation;

/**
 * Functional Interface
 * Any class that implements this will need to implement method NwValidationResult validate(K t).
 * Validations can be combined with and / or.
 * Implementation is typically done using lambdas
 * @seeAlso NWValidationResult
 */

public interface NwValidation<K> {

    /**
     * The result must never be null, because and/or call isTrue/isFalse on it without checking.
     */
    NwValidationResult validate(K t);

    default NwValidation<K> and(NwValidation<K> other) {
        return t -> {
            NwValidationResult firstResult = validate(t);
            // This short-circuits: other is not run once the first check fails, so the failure
            // message comes from the first check.
            return firstResult.isFalse() ? firstResult : other.validate(t);
        };
    }

    default NwValidation<K> or(NwValidation<K> other) {
        return t -> {
            NwValidationResult firstResult = validate(t);
            // A pass-through result has valid set to false, so or always goes on to evaluate other
            // after it.
            return firstResult.isTrue() ? firstResult : other.validate(t);
        };
    }
}
