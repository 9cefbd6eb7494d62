/*
 * NwValidationResult.then hands this out after a false result, so the chained validation is
 * skipped and its throwIf methods return without throwing.
 */
package net.sysaza.dataaccess.utilities.nwvalidation;

// Validation that always yields a pass-through result
public class NwValidatorNOP<K> implements NwValidation<K> {

    static<K> NwValidatorNOP<K> passThrough() {
        return new NwValidatorNOP<>();
    }

    private NwValidatorNOP() {

    }

    @Override
    public NwValidationResult validate(K t) {
        return NwValidationResult.passThrough();
    }
}
