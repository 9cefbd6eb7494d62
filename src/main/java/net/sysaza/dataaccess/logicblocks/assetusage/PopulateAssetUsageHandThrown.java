package net.sysaza.dataaccess.logicblocks.assetusage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Populates the asset usage records of a logic block.
 */
public class PopulateAssetUsageHandThrown extends LogicBlockBase {

    static final String FAMILY_MODULE_PLACEHOLDER = "";
    private AssetUsage assetUsage;
    private NwContext nwContext;

    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput)
            throws NwException {
        // The caller's NATE id is saved here because populateAssetUsageRecord switches the context
        // to the live NATE id; the finally block restores it even when the insert fails.
        nwContext = getNwContext();
        String nwCtxNateId = nwContext.getNateId();
        // One tenant-core connection serves both the delete and every insert of this run.
        try (final NwDbConnection conn = NwDbConnection.getConnection(nwContext, BdmType.TENANTCORE)) {
            populateAssetUsageRecord(conn, logicBlockInput.getInputRecordData());
        } finally {
            nwContext.setNateId(nwCtxNateId);
        }
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
    }

    /**
     * Populates the asset usage build time details of the logic block. Converts the document to a
     * {@link LogicBlock}, deletes the existing asset usage records, converts the {@code Map}s
     * stored on the asset usage to a {@code List} of POJOs and inserts those records into the
     * database.
     *
     * @param conn                      the database connection used for the inserts
     * @param logicBlockDoc             the document representing a logic block
     * @throws NwAssetUsageException    when a record is not persisted
     */
    public void populateAssetUsageRecord(final NwDbConnection conn, final Document logicBlockDoc)
            throws NwException {
        nwContext = getNwContext();
        // This field is reassigned on each call, and convertMapToPOJO and getFamilyModule read it,
        // so one instance cannot serve two calls at once.
        assetUsage = new AssetUsage(NwDataUtils.documentToObject(LogicBlock.class, logicBlockDoc));
        try {
            // Deletes and inserts run under the live NATE id. The id is not restored here, so a
            // caller other than execute must restore it.
            nwContext.setNateId(NateRecordType.LIVE_NATE_ID);
            // Existing rows for this logic block and lifecycle are cleared first, so a rerun
            // replaces the asset usage instead of duplicating it.
            ClearAssetUsageHandThrown.deleteExistingRecords(nwContext,
                    conn,
                    assetUsage.getLogicBlockName(),
                    assetUsage.getLifecyle());
            // The rows are inserted in the order tables, data items, logic blocks, then actions. A
            // failure part way through leaves the earlier rows inserted, because nothing here
            // rolls them back.
            NwStream.of(Arrays.asList(
                    convertMapToPOJO(assetUsage.getTables(), LogicBlockAssetUsage.ObjectType.TABLE),
                    convertMapToPOJO(assetUsage.getDataItems(), LogicBlockAssetUsage.ObjectType.DATA_ITEM),
                    convertMapToPOJO(assetUsage.getLogicBlocks(), LogicBlockAssetUsage.ObjectType.LOGIC_BLOCK),
                    convertMapToPOJO(assetUsage.getActionTypes(), LogicBlockAssetUsage.ObjectType.LOGIC_ACTION)))
                    .flatMap(List::stream)
                    .forEach(item ->
                            new NwDbInsertStatementLowLevelBuilder(nwContext,
                                    LogicBlockAssetUsage.ASSET_USAGE_TABLE_ENTRY,
                                    NwDataUtils.objectToDocument(item))
                                    .build()
                                    .execute(conn));
        } catch (final NwException ex) {
            // Any NwException from the delete or the inserts is wrapped with the logic block name
            // and lifecycle.
            throw new NwAssetUsageException(ex,
                    NwAssetUsageException.ErrorCode.ERROR_PERSISTING_RECORD,
                    assetUsage.getLogicBlockName(),
                    assetUsage.getLifecyle());
        }
    }

    /**
     * Iterate over all the assets stored for a certain type ({@code LOGIC_BLOCK},
     * {@code LOGIC_ACTION}, {@code TABLE} or {@code DATA_ITEM}) and convert to a POJO.
     *
     * @param map the map to be processed, this maps a name to a {@code Set} of
     * {@link AssetUsage.ActionInfo}s to store information about the action.
     * @param objectType the type of the asset being processed
     * @return the list of generated POJOs
     */
    private List<LogicBlockAssetUsage> convertMapToPOJO(final Map<String,
            Set<AssetUsage.ActionInfo>> map, final LogicBlockAssetUsage.ObjectType objectType) {
        final List<LogicBlockAssetUsage> insertDocs = new ArrayList<>();
        // One row is built per map key. An empty map adds no rows.
        map.forEach((key, value) -> {
            var familyModule = getFamilyModule(objectType, key);
            // Each ActionInfo in the set is stored, but its action types are deduplicated. For
            // example, two ActionInfos that are both reads give one action name.
            var actionNames = value.stream()
                    .map(AssetUsage.ActionInfo::getActionType)
                    .collect(Collectors.toSet());
            insertDocs.add(new LogicBlockAssetUsage.Builder()
                    .setActionInfo(new ArrayList<>(value))
                    .setLogicBlockFamily(assetUsage.getLogicBlockFamily())
                    .setLogicBlockModule(assetUsage.getLogicBlockModule())
                    .setLogicBlockName(assetUsage.getLogicBlockName())
                    .setObjectName(key)
                    .setObjectFamily(familyModule.getLeft())
                    .setObjectModule(familyModule.getRight())
                    .setObjectType(objectType)
                    .setLifecycle(assetUsage.getLifecyle())
                    .setActionNames(new ArrayList<>(actionNames))
                    .build());
        });
        return insertDocs;
    }

    private Pair<String, String> getFamilyModule(final LogicBlockAssetUsage.ObjectType objectType,
                                                 final String name) {
        // Only TABLE and LOGIC_BLOCK are resolved. Every other type gets the empty placeholder
        // pair.
        switch (objectType) {
            case TABLE:
                BdmProcessor processor;
                try {
                    processor = BdmProcessor.createBdmProcessor(nwContext, name);
                    return Pair.of(processor.getFamily(), processor.getModule());
                } catch (NwException e) {
                    // A table that cannot be resolved is logged at info level and does not fail
                    // the insert. Its row is stored with empty family and module.
                    NwServerLogger.info(
                            () -> NwAssetUsageException.ErrorCode.ERROR_PERSISTING_RECORD.getErrorMessage(
                                    NwConstants.DEFAULT_LOCALE,
                                    assetUsage.getLogicBlockName(),
                                    assetUsage.getLifecyle()),
                            e);
                    return Pair.of(FAMILY_MODULE_PLACEHOLDER, FAMILY_MODULE_PLACEHOLDER);
                }
            // The lookup uses the context lifecycle, not the asset usage lifecycle. A missing
            // logic block falls through to the placeholder pair.
            case LOGIC_BLOCK:
                LogicBlock result = LogicBlockGetUtilities
                        .getLogicBlockFromName(nwContext,
                                name,
                                nwContext.getLifecycle());
                if (result != null) {
                    return Pair.of(result.getFamily(), result.getModule());
                }
        }
        return Pair.of(FAMILY_MODULE_PLACEHOLDER, FAMILY_MODULE_PLACEHOLDER);
    }
}
