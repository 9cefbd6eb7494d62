package net.sysaza.dataaccess.logicblocks.versioning;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This utility class is solely responsible for creating versions of a logic block when an alteration
 * to a logic block is saved and the lifecycle is the base lifecycle.
 */
public class LogicBlockVersions implements SystemLibraryMethod {

    /**
     * Use this method if you would like to create a new version manually.
     * Create a version of a defined logic block.
     */
    public static void createVersion(@NonNull NwContext nwCtx, @NonNull Document logicBlockDocument) throws NwException {

        // Writes through NateService, so this insert goes through Nate processing, unlike
        // persistTransformVersion.
        Objects.requireNonNull(nwCtx, "Expected the nwCtx to not be null when creating a logic block version.");
        Objects.requireNonNull(logicBlockDocument, "Expected the logic block document to not be null when creating a logic block version.");

        String logicBlockLifecycle = logicBlockDocument.getString("Lifecycle");

        Document recordToInsert = new Document();
        recordToInsert.put("Lifecycle", logicBlockLifecycle);
        recordToInsert.put("LogicBlockData", logicBlockDocument.getDocument("LogicBlockData"));
        recordToInsert.put("LogicBlock", logicBlockDocument.getString("LogicBlock"));
        // The timestamp keeps repeated saves of one block from producing identical version names.
        recordToInsert.put("LogicBlockVersionName",
                String.format("Auto Version %s %s", logicBlockDocument.getString("LogicBlock"), NwDateUtils.toISODateTimeNow()));
        recordToInsert.put("LogicBlockVersionDescription", "Auto generated version. Created when saving/update a version in the base lifecycle.");
        recordToInsert.put("LogicBlockVersionNwId", logicBlockDocument.getString("nwId"));

        NateService service = NateService.getService();
        NateRecord insertNateRecord = new NateRecord.Builder()
                .table("LogicBlockVersions")
                .dataDocument(recordToInsert)
                .build();

        InsertOperation insert = service.createInsertOperation(nwCtx, insertNateRecord);
        insert.execute();
    }

    private static void createAutoVersion(@NonNull NwContext nwCtx, @NonNull Document logicBlockDocument) throws NwException {

        String logicBlockLifecycle = logicBlockDocument.getString("Lifecycle");

        // Versions are created only for blocks in the zone's base lifecycle. The comparison
        // ignores case.
        if (StringUtils.equalsIgnoreCase(logicBlockLifecycle, nwCtx.getZoneData().getBaseLife())) {
            createVersion(nwCtx, logicBlockDocument);
        }
    }

    /**
     * Stores a snapshot of the logic block document in the logic block versions collection,
     * taken before ('pre') or after ('post') a data transform.
     *
     * The transform run id is part of the version name so that the versions of a particular
     * logic block and transform run are grouped together.
     *
     * @param nwCtx NextWorld context
     * @param logicBlockDocument the logic block document that we will use to persist a version document
     * @param transformRunId an id unique to this particular execution. Added to the version name.
     * @param prePostRun an identifier 'pre' or 'post' indicating the state of the LogicBlockData portion of the document
     * @throws NwException for errors that have occurred
     */
    public static void persistTransformVersion(@NonNull NwContext nwCtx, @NonNull Document logicBlockDocument, @NonNull String transformRunId, @NonNull String prePostRun) throws NwException {

        // The version name looks like "pre-Skoll data transform version MyBlock run42", so all
        // snapshots of one run share its run id.
        Objects.requireNonNull(logicBlockDocument, "Expected the logic block document to not be null when creating a logic block version");

        String logicBlockLifecycle = logicBlockDocument.getString("Lifecycle");

        Document recordToInsert = new Document();
        recordToInsert.put("Lifecycle", logicBlockLifecycle);
        recordToInsert.put("LogicBlockData", logicBlockDocument.getDocument("LogicBlockData"));
        recordToInsert.put("LogicBlock", logicBlockDocument.getString("LogicBlock"));
        recordToInsert.put("LogicBlockVersionName",
                String.format("%1$s-Skoll data transform version %2$s %3$s", prePostRun, logicBlockDocument.getString("LogicBlock"), transformRunId));

        // Any value other than "pre", in any case, gets the post-transform description.
        if(StringUtils.equalsIgnoreCase(prePostRun, "pre")) {
            recordToInsert.put("LogicBlockVersionDescription", "In the 22.2 upgrade some logic actions were replaced with functionally equivalent versions. This version represents the state prior to the transform and was captured for every logic block even those that remained unaltered.");
        } else {
            recordToInsert.put("LogicBlockVersionDescription", "In the 22.2 upgrade some logic actions were replaced with functionally equivalent versions. This version represents the state after the transform made replacements.");
        }

        recordToInsert.put("LogicBlockVersionNwId", logicBlockDocument.getString("nwId"));

        // invoke a low level insert that does not involve nate.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {
            // A low-level insert that bypasses Nate. The connection is the context's, so the
            // insert is committed with the context's other changes, not here.
            new NwDbInsertStatementLowLevelBuilder(nwCtx, Map.entry("LogicBlockVersions", BdmType.TENANTCORE ), recordToInsert)
                    .build()
                    .execute(conn);
        }
    }

    /**
     * Creates an auto version when the logic block is in the base lifecycle and assigns a new commit id.
     * @param nwCtx NextWorld context
     * @param logicBlockDocument the logic block document that has been saved
     * @throws NwException for errors that occur
     */
    public static Document updateLogicBlockVersion(@NonNull NwContext nwCtx, @NonNull Document logicBlockDocument) throws NwException {
        // The auto version is written first and the new commit id is set afterward. The stored
        // version therefore carries whatever CurrentCommitId the document had before this call.
        // The returned document is the same instance, now changed.
        Objects.requireNonNull(nwCtx, "Expected the nwCtx to not be null when creating a logic block version.");
        Objects.requireNonNull(logicBlockDocument, "Expected the logic block document to not be null when creating a logic block version.");

        createAutoVersion(nwCtx, logicBlockDocument);
        logicBlockDocument.put("CurrentCommitId", DataUtils.getUUID());
        return logicBlockDocument;
    }


    @Override
    public Collection<MethodType> getTypes() {
        return Collections.singletonList(MethodType.LOGIC_BLOCK_VERSIONS);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        return updateLogicBlockVersion(nwCtx, inDoc);
    }
}
