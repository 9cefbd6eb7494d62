package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that decomposes its input date time, in the time zone of its second
 * input, into its outputs (date, time, time zone).
 */
@NwDataEnabled
public class DateTimeDecomposition extends OutputActionContractBase {

    /**
     * The second input gives the zone; the outputs are filled in the order date, time, time zone.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
