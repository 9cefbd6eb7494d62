package net.sysaza.dataaccess.logicblocks.datamanagement;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A logic block that deletes the row in LogicBlocksStatus for the logic block being deleted.
 */
public class LogicBlocksPreDeleteCleanUpLogicBlocksStatus extends LogicBlockBase {

    /**
     * The table name and BDM type are passed together to the delete builder.
     */
    private static final Map.Entry<String, BdmType> lbStatusTableEntry =
            Map.entry("LogicBlocksStatus", BdmType.TENANTCORE);

    /**
     * Both filter fields are declared as TEXT for the delete filter.
     */
    private static final Map<String, NwDataFieldType> lbStatusFieldTypes = Map.of(
            "LogicBlock", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT
    );

    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput)
            throws NwException {
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(deleteLogicBlocksStatus(getNwContext(),
                        logicBlockInput.getInputRecordData()))
                .build();
    }

    /**
     * Deletes a logic block status record from LogicBlocksStatus.
     *
     * @param nwCtx                 the context to be used to execute this logic block
     * @param logicBlockDocument    the document representing a logic block
     * @return the given logic block document
     * @throws NwException if the delete fails
     */
    public static Document deleteLogicBlocksStatus(final @NonNull NwContext nwCtx,
                                                   final @NonNull Document logicBlockDocument)
            throws NwException {
        // The null check runs before any connection is opened.
        Objects.requireNonNull(logicBlockDocument,
                "Expected the logic block document to not be null when deleting a logic block "
                        + "status");
        // A row matches only when both the logic block name and the lifecycle are equal. A missing
        // key gives a null filter value.
        Document filterDoc = new Document();
        filterDoc.put("LogicBlock", logicBlockDocument.getString("LogicBlock"));
        filterDoc.put("Lifecycle", logicBlockDocument.getString("Lifecycle"));
        // The connection is tied to the context's zone data as well as the tenant-core BDM.
        try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx,
                BdmType.TENANTCORE, nwCtx.getZoneData())) {
            // NATE processing is skipped, so the status row is deleted directly rather than
            // through NATE handling.
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, lbStatusTableEntry)
                    .setSkipNateProcessing(true)
                    .setFilterCriteriaAndFieldTypeMap(filterDoc, lbStatusFieldTypes)
                    .build()
                    .execute(conn);
        }
        // The input document is returned unchanged so the record can pass on down the chain.
        return logicBlockDocument;
    }
}
