package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that composes a date time from its inputs (date, time, time zone) into
 * its output.
 */
@NwDataEnabled
public class DateTimeComposition extends OutputActionContractBase {

    /**
     * The inputs come from the base's input list, in the order date, time, time zone.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
