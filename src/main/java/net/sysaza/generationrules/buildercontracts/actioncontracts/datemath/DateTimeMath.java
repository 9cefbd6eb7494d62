package net.sysaza.generationrules.buildercontracts.actioncontracts.datemath;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.OutputActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that adds to or subtracts from a date time, its first input, its second input
 * (in its date element) into its output.
 */
@NwDataEnabled
public class DateTimeMath extends OutputActionContractBase {

    /** add, subtract or system. */
    @NwDataField(key = "mathOperation")
    private String mathOperation;

    /** The unit added, or for system the boundary moved to. */
    @NwDataField(key = "dateElement")
    private String dateElement;

    /**
     * Kept as raw text. Nothing here checks for add, subtract or system, so an unknown or null
     * value passes through.
     */
    public @Nullable String getMathOperation() {
        return mathOperation;
    }

    /**
     * It is a unit for add and subtract but a boundary for system, so it means nothing without
     * getMathOperation.
     */
    public @Nullable String getDateElement() {
        return dateElement;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
