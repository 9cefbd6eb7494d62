/*
 * Logic block result for test harness runs, keeping the run's primary driver result documents
 * beside the output record and messages. It reports success, no record change and no interface
 * hints whatever its messages hold. Like the default output, it can have messages appended and
 * restricted fields stripped through the protected overrides.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sysaza.authorization.datasecurity.SecurityUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This implementation of {@link LogicBlockOutput} is used to return logic block execution results from Test Harness.
 * It additionally holds the LB Run Result (Primary Driver) documents.
 */
public class LogicBlockTestHarnessLogicBlockOutput extends MutableLogicBlockOutput {

    private Document outputRecordData;
    private final List<FormattedErrorMessage> errorMessages;
    private final List<Document> nwatlbRunResultPrimaryDriver;

    @Override
    public boolean isSuccess() {
        // Fixed true even when error messages are present, so a check of isSuccess, such as the
        // one in execute, never fails for this output.
        return true;
    }

    @Override
    public @NonNull Document getOutputRecordData() {
        return outputRecordData;
    }

    @Override
    public boolean isOutputRecordAltered() {
        return false;
    }

    @Override
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        // Returns a copy with every message, rethrow entries included, unlike the default output's
        // filtered list.
        return new ArrayList<>(errorMessages);
    }

    @Override
    public @NonNull List<InterfaceHints> getUiHints() {
        return Collections.emptyList();
    }

    @LogicBlocks
    public LogicBlockTestHarnessLogicBlockOutput(Document outputRecordData, List<FormattedErrorMessage> errorMessages, List<Document> nwatlbRunResultPrimaryDriver) {
        this.outputRecordData = outputRecordData;
        // Both lists are kept as passed, not copied; addAllErrorMessages appends to the caller's
        // error list, which must therefore accept additions.
        this.errorMessages = errorMessages;
        this.nwatlbRunResultPrimaryDriver = nwatlbRunResultPrimaryDriver;
    }

    /**
     * Returns the NWATLBRunResult (Primary Driver) documents.
     */
    public List<Document> getNWATLBRunResultPrimaryDriver() {
        return nwatlbRunResultPrimaryDriver;
    }

    @Override
    protected void addAllErrorMessages(@NonNull Collection<FormattedErrorMessage> messages) {
        errorMessages.addAll(messages);
    }

    @Override
    protected void enforceSecurity(@NonNull NwContext nwContext, @NonNull String tableName) throws NwException {
        outputRecordData = SecurityUtilities.stripReadRestrictedFields(nwContext, tableName, outputRecordData);
    }
}
