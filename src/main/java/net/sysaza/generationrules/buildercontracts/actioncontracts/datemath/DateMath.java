package net.sysaza.generationrules.buildercontracts.actioncontracts.datemath;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.OutputActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that adds to or subtracts from a date, its first input, its second input (in its
 * date unit) into its output.
 */
@NwDataEnabled
public class DateMath extends OutputActionContractBase {

    /** add, subtract or system. */
    @NwDataField(key = "mathOperation")
    private String mathOperation;

    /** days, weeks, months, years or duration; for system, the system date. */
    @NwDataField(key = "dateUnit")
    private String dateUnit;

    /**
     * Kept as raw text. Nothing here checks for add, subtract or system, so an unknown or null
     * value reaches whoever reads it.
     */
    public @Nullable String getMathOperation() {
        return mathOperation;
    }

    /**
     * Read it together with getMathOperation: it is a unit for add and subtract, but the system
     * date for system.
     */
    public @Nullable String getDateUnit() {
        return dateUnit;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
