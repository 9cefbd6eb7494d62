package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that divides its first input by its others into its output, rounded by its round
 * attribute.
 */
@NwDataEnabled
public class Divide extends OutputActionContractBase {

    /** The rounding: round, round up, round down, half round down or no rounding (empty: none). */
    @NwDataField(key = "roundAttribute")
    private String roundAttribute;

    /**
     * Null or empty means no rounding. The first input is the dividend, so the order of the inputs
     * matters.
     */
    public @Nullable String getRoundAttribute() {
        return roundAttribute;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
