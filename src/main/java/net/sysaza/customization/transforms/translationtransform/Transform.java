/*
 * Runs the translation transform as a logic block, executing each table in
 * TransformContext.TABLES_TO_TRANSFORM in order with one shared result collector. Failures on
 * single records are reported as warning messages through the executor's callback and do not stop
 * the table. An exception escaping a table ends the whole loop, so the remaining tables are
 * skipped, and it is recorded as one error message. An info message carrying the collected results
 * as JSON is always written last, and the block returns an empty default output.
 */
package net.sysaza.customization.transforms.translationtransform;

import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Translation transform logic block
 */
@SuppressWarnings("unused")
public class Transform extends LogicBlockBase {

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
        // A missing context or tenant throws before any message is written.
        NwContext caller = Objects.requireNonNull(getNwContext(), "Context is null. Aborting Transform");
        Objects.requireNonNull(caller.getTenant(), "Cannot execute transform with a closed context. (No Tenant)");

        TransformResults results = new TransformResults(caller.getLocale(), caller.getZone(), caller.getTenant());

        // A single try around the loop means a failure in one table also skips every later table.
        try {
            for (TransformContext tcx : TransformContext.TABLES_TO_TRANSFORM) {
                new TransformExecutor(caller, results)
                        .setWarningCallback((table, name, ex1) -> {
                            DataTransformExecutionDetailMessage errorMessage = new DataTransformExecutionDetailMessage();
                            errorMessage.setSeverity(DataTransformConstants.WARNING_SEVERITY);
                            // The name passed here is the record's key field value, not its nwId.
                            errorMessage.setTransformedRecordNwId(name);
                            errorMessage.setTableName(table);
                            errorMessage.setDescription(TransformResults.stringifyException(ex1, caller.getLocale()));
                            errorMessage.insertToActiveTransform(caller);
                        }).execute(tcx);
            }
        } catch (Exception ex) {
            DataTransformExecutionDetailMessage failMessage = new DataTransformExecutionDetailMessage();
            failMessage.setSeverity(DataTransformConstants.ERROR_SEVERITY);
            failMessage.setDescription(TransformResults.stringifyException(ex, caller.getLocale()));
            failMessage.insertToActiveTransform(caller);
        }

        // Written after both success and failure, so partial results are reported too.
        DataTransformExecutionDetailMessage infoMessage = new DataTransformExecutionDetailMessage();
        infoMessage.setSeverity(DataTransformConstants.INFO_SEVERITY);
        infoMessage.setDescription(results.build().toJson());
        infoMessage.insertToActiveTransform(caller);

        return new LogicBlockOutputDefault.Builder().build();
    }
}
