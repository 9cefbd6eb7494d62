/*
 * Adapts a Predicate and a fixed message into an NwValidation. validate returns ok with no message
 * when the predicate holds, and otherwise returns fail carrying the message.
 */
package net.sysaza.dataaccess.utilities.nwvalidation;

import java.util.function.Predicate;

class NwValidator<K> implements NwValidation<K> {

    private Predicate<K> predicate;
    private String onErrorMessage;

    static <K> NwValidator<K> from(Predicate<K> predicate, String onErrorMessage) {
        return new NwValidator<>(predicate, onErrorMessage);
    }

    private NwValidator(Predicate<K> predicate, String onErrorMessage) {
        this.predicate = predicate;
        this.onErrorMessage = onErrorMessage;
    }

    @Override
    public NwValidationResult validate(K t) {
        // Each call creates a new result, so setMessage on one result does not affect others.
        return predicate.test(t) ? NwValidationResult.ok() : NwValidationResult.fail(onErrorMessage);
    }
}
