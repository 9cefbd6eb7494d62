package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that subtracts its other inputs from its first into its output (a difference of dates in
 * its date attribute), rounded by its round attribute.
 */
@NwDataEnabled
public class Minus extends OutputActionContractBase {

    /** The rounding: round, round up, round down, half round down or no rounding (empty: none). */
    @NwDataField(key = "roundAttribute")
    private String roundAttribute;

    /** The unit of a difference of dates (days, weeks ...). */
    @NwDataField(key = "dateAttribute")
    private String dateAttribute;

    /**
     * Null or empty means no rounding.
     */
    public @Nullable String getRoundAttribute() {
        return roundAttribute;
    }

    /**
     * Used only when the inputs are dates. With days, a date minus the date three days before it
     * gives 3.
     */
    public @Nullable String getDateAttribute() {
        return dateAttribute;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // The order of the inputs matters: the later ones are subtracted from the first.
        return visitor.visit(this);
    }
}
