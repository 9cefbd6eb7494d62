/*
 * Checks a migration request before it runs: the constructor builds one checker per object kind
 * from the same request document, and validate runs them in the order they were added. Each
 * checker reads its own list out of the document and keeps its own set of names already seen, so a
 * name repeated across two different lists is not flagged. The first checker that finds a problem
 * throws, and the checkers after it are not run.
 */
package net.sysaza.systemactionvalidation.migrationvalidation;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class MigrationValidationDriver {
    /**
     * Twenty checkers, built once in the constructor. Their duplicate sets live as long as this
     * driver, so a new driver starts with empty sets.
     */
    private List<ObjectTransfers> transfersList;
    public MigrationValidationDriver(Document inDoc) {
        transfersList = new ArrayList<>();
        transfersList.add(new ObjectTransfers.TableTransfers(inDoc));
        transfersList.add(new ObjectTransfers.LogicBlockTransfers(inDoc));
        transfersList.add(new ObjectTransfers.DataCopyTransfers(inDoc));
        transfersList.add(new ObjectTransfers.ViewTransfers(inDoc));
        transfersList.add(new ObjectTransfers.DataItemTransfers(inDoc));
        transfersList.add(new ObjectTransfers.LookupTransfers(inDoc));
        transfersList.add(new ObjectTransfers.CardTransfers(inDoc));
        transfersList.add(new ObjectTransfers.DashBoardTransfers(inDoc));
        transfersList.add(new ObjectTransfers.ThemeTransfers(inDoc));
        transfersList.add(new ObjectTransfers.AppSettingTransfers(inDoc));
        transfersList.add(new ObjectTransfers.AutoNumTransfers(inDoc));
        transfersList.add(new ObjectTransfers.FormatTransfers(inDoc));
        transfersList.add(new ObjectTransfers.DataImportTransfers(inDoc));
        transfersList.add(new ObjectTransfers.DataExportTransfers(inDoc));
        transfersList.add(new ObjectTransfers.WorkflowTransfers(inDoc));
        transfersList.add(new ObjectTransfers.ApprovalTransfers(inDoc));
        transfersList.add(new ObjectTransfers.WorkflowTypeTransfers(inDoc));
        transfersList.add(new ObjectTransfers.PlannerTransfers(inDoc));
        transfersList.add(new ObjectTransfers.ApplicationTransfers(inDoc));
        transfersList.add(new ObjectTransfers.WorkflowOrchestrationTransfers(inDoc));
    }

    /**
     * The list order decides which error is reported when a request has several. For example, a
     * repeated TableSchema is reported before a DataCopy tenant problem.
     */
    public void validate() throws NwException {
        for(ObjectTransfers transfers : transfersList) {
            transfers.validate();
        }
    }

}
