package net.sysaza.generationrules.buildercontracts.actioncontracts.executereport;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that executes a report: a report execution of the report application, with its
 * insert inputs as the parameters (ReportTitle among them).
 */
@NwDataEnabled
public class ExecuteReport extends LBActionContractBase {

    /** The report application run. */
    @NwDataField(key = "reportAppName")
    private String reportAppName;

    /**
     * Null when unset. The report parameters, ReportTitle among them, come from the insert inputs,
     * not from this contract.
     */
    public @Nullable String getReportAppName() {
        return reportAppName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
