package net.sysaza.dataaccess.logicblocks.versioning;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This utility class is only responsible for deleting all "versions" of a logic block
 */
public class LogicBlockDeleteVersions implements SystemLibraryMethod {

    private static final Map<String, NwDataFieldType> deleteVersionFieldTypes =
            Map.of("nwNateId", NwDataFieldType.ID,
                    "LogicBlock", NwDataFieldType.TEXT,
                    "Lifecycle", NwDataFieldType.TEXT);

    /**
     * This method will delete all logicBlockVersions that exist for this LogicBlock
     * in the lifecycle of the given logic block document.
     * The provided logic block document is returned.
     */
    public static Document deleteVersions(@NonNull NwContext nwCtx, @NonNull Document logicBlockDocument) throws NwException {

        // Names in filterDoc must match the keys of deleteVersionFieldTypes, which supplies each
        // filter field's type.
        Objects.requireNonNull(logicBlockDocument, "Expected the logic block document to not be null when deleting a logic block version");

        // create a filter document based on the name (String, lifecycle) of the logic block
        Document filterDoc = new Document();

        // the live nate id
        filterDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);

        // the logic block
        filterDoc.put("LogicBlock", logicBlockDocument.getString("LogicBlock"));
        

        // the lifecycle
        filterDoc.put("Lifecycle", logicBlockDocument.getString("Lifecycle"));

        // The filter limits the delete to live rows for this block name and lifecycle. Rows of the
        // same block in other lifecycles stay. No commit is issued here, so the statement relies
        // on the connection's own commit handling.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {
            // construct the delete statement that informs it to ignore nate
            // and make sure filter criteria is in place.
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, Map.entry("LogicBlockVersions", BdmType.TENANTCORE))
                    .setSkipNateProcessing(true)
                    .setFilterCriteriaAndFieldTypeMap(filterDoc, deleteVersionFieldTypes)
                    .build()
                    .execute(conn);
        }
        // return the provided document
        return logicBlockDocument;
    }

    @Override
    public Collection<MethodType> getTypes() {
        return Collections.singletonList(MethodType.LOGIC_BLOCK_DELETE_VERSIONS);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        return deleteVersions(nwCtx, inDoc);
    }
}
