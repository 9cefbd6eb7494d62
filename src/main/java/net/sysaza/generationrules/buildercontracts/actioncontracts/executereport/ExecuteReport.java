package net.sysaza.generationrules.buildercontracts.actioncontracts.executereport;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that executes a report.
 */
@NwDataEnabled
public class ExecuteReport extends LBActionContractBase {

    /** The report application run; the insert inputs are its parameters. */
    @NwDataField(key = "reportAppName")
    private String reportAppName;

    public @Nullable String getReportAppName() {
        return reportAppName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
