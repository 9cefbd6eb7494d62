/*
 * Logic block that fills a merge request header's family and product module lists from the
 * metadata objects attached to it. execute reads every detail row under the merge request and
 * collects the distinct non-empty group and module values into two sets. It then reloads the
 * header, replaces MergeRequestFamily and MergeRequestProductModule with those values and updates
 * the record. The input record is returned unchanged.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class WorkbenchMergeRequestPopulateFamilyModule extends LogicBlockBase {
    /**
     * Sets drop duplicates, so each family or module appears once; the lists built from them have
     * no defined order.
     */
    private Set<String> families;
    private Set<String> modules;

    public WorkbenchMergeRequestPopulateFamilyModule() {
        this.families = new HashSet<>();
        this.modules = new HashSet<>();
    }

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
        Document inDoc = logicBlockInput.getInputRecordData();
        NwContext nwCtx = this.getNwContext();

        String mergeRequestNwId = inDoc.getString("nwId");
        List<Document> mrMetadataObjects = fetchMergeRequestObjects(nwCtx, mergeRequestNwId);
        for (Document object : mrMetadataObjects) {
            addObjectFamilyAndModule(object);
        }

        Document mergeRequestRecord = fetchMergeRequestRecord(nwCtx, mergeRequestNwId);
        // These values replace rather than merge with existing ones; a merge request with no
        // objects or no values gets empty lists.
        mergeRequestRecord.put("MergeRequestFamily", new ArrayList<String>(families));
        mergeRequestRecord.put("MergeRequestProductModule", new ArrayList<String>(modules));
        updateMergeRequestRecord(nwCtx, mergeRequestRecord);

        return new LogicBlockOutputDefault.Builder().setOutputRecordData(inDoc).build();
    }

    /**
     * Collects all rows whose nwHeaderId is the merge request. It requests the object's type, name
     * and change type, plus the group and module looked up through MetadataObjectLookup. An empty
     * list means the merge request has no objects.
     */
    private static List<Document> fetchMergeRequestObjects(NwContext nwContext, String mergeRequestNwId) throws NwException {
        List<Document> records = new ArrayList<>();

        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("WorkbenchMergeRequestMetdataObjectsDetail");
        specBuilder.setFilterCriteria(new Document("nwHeaderId", mergeRequestNwId));
        specBuilder.setFields(List.of("MetadataObjectType", "$sl_MetadataObjectLookup_ObjectNwId",
                "MetadataObjectChangeType", "MetadataObjectName",
                "$sl_MetadataObjectLookup_SystemGroup", "$sl_MetadataObjectLookup_ProductModule"));

        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());

        try (ResultSet resultSet = fetchOp.execute()) {
            while (resultSet.hasNext()) {
                NateRecord result = resultSet.next();
                records.add(result.getDataDocument());
            }
        }

        return records;
    }

    /**
     * Empty or missing values are skipped, so blanks never enter the lists.
     */
    private void addObjectFamilyAndModule(Document metadataObjectChangeRecord) {
        if (!StringUtils
                .isEmpty(metadataObjectChangeRecord.getString("MetadataObjectLookup_SystemGroup"))) {
            families.add(metadataObjectChangeRecord.getString("MetadataObjectLookup_SystemGroup"));
        }
        if (!StringUtils
                .isEmpty(metadataObjectChangeRecord.getString("MetadataObjectLookup_ProductModule"))) {
            modules.add(metadataObjectChangeRecord.getString("MetadataObjectLookup_ProductModule"));
        }
    }

    /**
     * Identity fetch of the header by nwId; a missing record raises
     * MERGE_REQUEST_RECORD_NOT_FOUND. The attach-design logic block calls this as well.
     */
    public static Document fetchMergeRequestRecord(NwContext nwContext, String nwId) throws NwException {
        FetchOperation fetch = NateService.getService().createIdentityFetchOperation(nwContext,
                "WorkbenchMergeRequestHeader", nwId, null);

        try (ResultSet resultSet = fetch.execute()) {
            if (resultSet.hasNext()) {
                return resultSet.next().getDataDocument();
            } else {
                throw new NwSysObjectLifecycleException(
                        NwSysObjectLifecycleException.ErrorCode.MERGE_REQUEST_RECORD_NOT_FOUND);
            }
        }
    }

    /**
     * Reuses WorkbenchHandler's builder, so the update carries the base version and disposition
     * derived from the freshly fetched document.
     */
    private static void updateMergeRequestRecord(NwContext nwContext, Document updatedMRRecord) throws NwException {
        NateRecord rec = WorkbenchHandler.buildNateRecordWithBaseVersion("WorkbenchMergeRequestHeader", updatedMRRecord);
        UpdateOperation update = NateService.getService().createUpdateOperation(nwContext, rec);
        update.execute();
    }
}
