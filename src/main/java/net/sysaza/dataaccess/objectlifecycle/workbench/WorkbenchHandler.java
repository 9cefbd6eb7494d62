/*
 * Records one change entry per metadata object in WorkbenchMetadataChangesDetail when an object
 * lifecycle action runs inside an active branch lifecycle. trackObjectChange first checks three
 * things: the context lifecycle is a branch, the table is not a Detail schema, and the branch
 * header belongs to the current tenant. It then loads the stored entry for the object or starts an
 * empty one, maps the method type to a status, and derives the new-object flag, statuses,
 * lifecycle and audit fields. Finally it inserts, updates or deletes the entry. Because the entry
 * is held in a field that each helper reads after earlier steps have written it, the order of
 * those steps matters.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.DeleteOperation;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.NwSysNateException;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class WorkbenchHandler {
    private NwContext nwCtx;
    private SystemLibraryMethod.MethodType methodType;
    /**
     * Used to find a stored entry through its ObjectNwId and compared with newNwId in
     * isCopiedToBase; newNwId is written as the entry's object id.
     */
    private String existingNwId;
    private String newNwId;
    private Document objectDoc;
    private String tableSchema;
    /**
     * Starts empty and is replaced by the stored entry in trackObjectChange; a null nwId on it
     * means nothing is stored yet, which decides insert versus update.
     */
    private WorkbenchMetadataChange changeRecord;

    public WorkbenchHandler(NwContext nwCtx, SystemLibraryMethod.MethodType methodType, String existingNwId, String newNwId,
                             Document objectDoc, String tableSchema) {
        this.nwCtx = nwCtx;
        this.methodType = methodType;
        this.existingNwId = existingNwId;
        this.newNwId = newNwId;
        this.objectDoc = objectDoc;
        this.tableSchema = tableSchema;
        this.changeRecord = new WorkbenchMetadataChange();
    }

    /**
     * Returns without writing for non-branch lifecycles, Detail table schemas or branch headers of
     * another tenant. It throws when the lifecycle or table schema is unknown or the branch is
     * inactive.
     */
    public void trackObjectChange() throws NwException {
        if (!(isTypeBranch(nwCtx)) || isDetailMetadataType(nwCtx, tableSchema))
            return;

        Document branchLifecycleRecord = getBranchLifecycleRecord();
        if (!branchLifecycleRecord.getString("nwTenantStripe").equals(nwCtx.getTenant()))
            return;


        OMObject obj = OMMap.getOMObject(this.tableSchema);
        String objectName = "";
        // An object with no value under its single key gets a name built from all its keys
        // instead.
        if (objectDoc.getString(obj.getKey()) == null)
            objectName = concatenateMultipleKeyName(obj.getKeys(), objectDoc);
        else
            objectName = objectDoc.getString(obj.getKey());

        // Must come before getStatus, because unlocking reads the stored status, and before the
        // status setters, which read the previous status and change type.
        changeRecord = getExistingChangeRecord(this.tableSchema, objectName, branchLifecycleRecord.getString("nwId"));

        String changeStatus = getStatus(this.methodType);
        setNewObjectValue(changeStatus);
        setChangeStatuses(changeStatus);

        // Evaluated before setModifiedBy below, so a non-null modified-by here can only come from
        // the stored entry.
        changeRecord.setCopyToBase(isCopiedToBase());
        changeRecord.setObjectChangeLifecycle(setChangeRecordLifecycle(changeStatus, obj.hasLifecycles()));
        changeRecord.setModifiedDate(NwDateUtils.toISODateTime(ZonedDateTime.now()));
        changeRecord.setModifiedBy(this.nwCtx.getUser());
        changeRecord.setObjectNwId(newNwId);
        // A missing group or module is stored as an empty string.
        changeRecord.setFamily(objectDoc.getString("SystemGroup", ""));
        changeRecord.setModule(objectDoc.getString("ProductModule", ""));

        // Only a fresh entry gets type, name, header and category; a stored entry found through
        // ObjectNwId keeps its recorded name.
        if (changeRecord.getNwId() == null) {
            changeRecord.setType(this.tableSchema);
            changeRecord.setName(objectName);
            changeRecord.setNwHeaderId(branchLifecycleRecord.getString("nwId"));
            changeRecord.setCategory(obj.hasLifecycles() ? "HasLifecycles" : "Standard");
        }

        // Fills an empty change type with "Unmodified" and an empty status with "NA", for example
        // after a deletion cleared the status.
        setDefaultChangeStatusAndType();
        upsertChangeRecord();
    }

    /**
     * Reads the previous status and change type, so it must run before setChangeStatuses. A fresh
     * or previously deleted entry restarts: its change type is cleared and newObject is true only
     * for create-like statuses. Checking out or branching marks the object as not new, and
     * unlocking an entry that was Checked out or Branched marks it new again; every other case
     * keeps the stored flag. Example: stored status "Checked out" plus an unlock yields
     * "Unlocked", so newObject becomes true.
     */
    private void setNewObjectValue(String currentChangeStatus) {
        if (changeRecord.getNwId() == null || "Deleted".equals(changeRecord.getChangeType())) {
            changeRecord.setChangeType("");
            changeRecord.setNewObject((currentChangeStatus.equals("Created") || currentChangeStatus.equals("New")
                    || currentChangeStatus.equals("Customized") || currentChangeStatus.equals("Copied")));
        } else if ((currentChangeStatus.equals("Checked out") || currentChangeStatus.equals("Branched"))) {
            changeRecord.setNewObject(false);

        } else if (("Checked out".equals(changeRecord.getStatus()) || "Branched".equals(changeRecord.getStatus()))
                && currentChangeStatus.equals("Unlocked")) {
            changeRecord.setNewObject(true);
        }
    }

    /**
     * True only when the lifecycle record has LifecycleType "Branch" and WorkbenchLifecycleStatus
     * "Active". An inactive branch or a missing record raises an object lifecycle exception, and
     * other lifecycle types return false.
     */
    private static boolean isTypeBranch(NwContext nwContext) throws NwException {
        try (MetadataQuery nwquery = new MetadataQuery();) {
            nwquery.loadSingleData(nwContext, null, "Lifecycles",
                    "Lifecycle", nwContext.getLifecycle(), BdmType.TENANTCOREADMIN,
                    WorkbenchConstants.LIFECYCLE_FIELD_TYPES);
            if (nwquery.hasNext()) {
                Document resultLifecycle = nwquery.getNextDocument();
                if (resultLifecycle.getString("LifecycleType").equals("Branch")) {
                    if (!resultLifecycle.getString("WorkbenchLifecycleStatus").equals("Active")) {
                        throw new NwSysObjectLifecycleException(
                                NwSysObjectLifecycleException.ErrorCode.INACTIVE_BRANCH_LIFECYCLE);
                    }
                    return true;
                } else {

                    return false;
                }
            } else {
                throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.INVALID_LIFECYCLE);
            }
        }
    }

    /**
     * A deleted object that was created in this branch and never copied to base leaves no entry: a
     * stored entry is deleted and an unsaved one is simply not written. Otherwise a stored entry
     * is updated with its derived base version, and a fresh one is tagged with the context
     * lifecycle and inserted.
     */
    private void upsertChangeRecord() throws NwException {
        if ("Deleted".equals(changeRecord.getChangeType()) && changeRecord.isNewObject() && !changeRecord.isCopyToBase()) {
            if (changeRecord.getNwId() != null) {
                NateRecord rec = buildNateRecordWithBaseVersion("WorkbenchMetadataChangesDetail",
                        NwDataUtils.objectToDocument(changeRecord));
                DeleteOperation delete = NateService.getService().createDeleteOperation(this.nwCtx, rec);
                delete.execute();
            }
        } else {
            if (changeRecord.getNwId() != null) {
                NateRecord rec = buildNateRecordWithBaseVersion("WorkbenchMetadataChangesDetail",
                        NwDataUtils.objectToDocument(changeRecord));
                UpdateOperation update = NateService.getService().createUpdateOperation(this.nwCtx, rec);
                update.execute();
            } else {
                changeRecord.setBranchLifecycle(nwCtx.getLifecycle());
                NateRecord rec = new NateRecord.Builder().table("WorkbenchMetadataChangesDetail")
                        .dataDocument(NwDataUtils.objectToDocument(changeRecord)).build();
                InsertOperation insert = NateService.getService().createInsertOperation(this.nwCtx, rec);
                insert.execute();
            }
        }
    }

    /**
     * The returned header's nwId becomes the entry's header id, and its tenant stripe gates
     * tracking.
     */
    private Document getBranchLifecycleRecord() throws NwException {
        try (MetadataQuery nwquery = new MetadataQuery();) {
            nwquery.loadSingleData(this.nwCtx, null, "WorkbenchLifecyclesHeader",
                    "BranchLifecycle", this.nwCtx.getLifecycle(), BdmType.TENANTCOREADMIN,
                    WorkbenchConstants.LIFECYCLES_HEADER_FIELD_TYPES);
            if (nwquery.hasNext()) {

                return nwquery.getNextDocument();
            } else {
                throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.INVALID_LIFECYCLE);
            }
        }
    }

    /**
     * Matches within the branch header either by type and name or by the object's previous id, so
     * an entry is still found after a rename or a new id. Only the first match is used; no match
     * gives an empty entry with a null nwId.
     */
    private WorkbenchMetadataChange getExistingChangeRecord(String objectType, String objectName,
                                                             String branchLifecycleNwId) throws NwException {
        Document typeAndName = new Document("MetadataObjectType", objectType);
        typeAndName.put("MetadataObjectName", objectName);
        Document fetchFilter = new Document("$and", Arrays.asList(
                new Document("nwHeaderId", branchLifecycleNwId),
                new Document("$or", Arrays.asList(typeAndName,
                        new Document("ObjectNwId", this.existingNwId)))));

        try (NwDbConnection connect = NwDbConnection.getConnection(this.nwCtx, BdmType.TENANTCOREADMIN,
                this.nwCtx.getZoneData());
             NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(this.nwCtx,
                     WorkbenchConstants.METADATA_CHANGES_DETAIL_TABLE_ENTRY).setStreamMode(true)
                     .setFilterCriteria(fetchFilter).setFieldTypeMap(WorkbenchConstants.METADATA_CHANGES_DETAIL_FIELD_TYPES)
                     .build().execute(connect)) {

            if (query.hasNext()) {
                return NwDataUtils.documentToObject(WorkbenchMetadataChange.class, query.next());
            }
        }
        return new WorkbenchMetadataChange();
    }

    /**
     * Create-like actions set change type "Created" with status New, Copied or Customized.
     * Modified sets only the change type, while Deleted sets the change type and clears the
     * status. Any other status, such as Locked or Checked in, replaces only the status and keeps
     * the previous change type.
     */
    private void setChangeStatuses(String changeStatus) {
        switch (changeStatus) {
            case "Modified":
                changeRecord.setChangeType(changeStatus);
                break;
            case "Copied":
                changeRecord.setChangeType("Created");
                changeRecord.setStatus("Copied");
                break;
            case "New":
            case "Created":
                changeRecord.setChangeType("Created");
                changeRecord.setStatus("New");
                break;
            case "Customized":
                changeRecord.setChangeType("Created");
                changeRecord.setStatus("Customized");
                break;
            case "Deleted":
                changeRecord.setChangeType(changeStatus);
                changeRecord.setStatus("");
                break;
            default:
                changeRecord.setStatus(changeStatus);
        }
    }

    private String setChangeRecordLifecycle(String changeType, boolean hasLifecycle) {
        if (!hasLifecycle && changeType != "Deleted")
            return this.nwCtx.getZoneData().getBaseLife();
        // The listed statuses take the context lifecycle. Deleted and all others, such as Locked,
        // Checked in, Merged or Unlocked, keep the Lifecycle value from the object document.
        switch (changeType) {
            case "Checked out":
            case "Branched":
            case "Customized":
            case "Copied":
            case "New":
                return this.nwCtx.getLifecycle();
            case "Modified":
            case "Created":
                return this.nwCtx.getLifecycle();
            case "Deleted":
            default:
                return objectDoc.getString("Lifecycle");
        }
    }

    /**
     * An unmapped method type gives an empty status, which is stored as the status and later
     * turned into "NA".
     */
    private String getStatus(SystemLibraryMethod.MethodType methodType) {
        switch (methodType) {
            case OBJECT_LIFECYCLE_LOCK:
                return "Locked";
            case OBJECT_LIFECYCLE_UNLOCK:
                return handleUnlockStatus();
            case OBJECT_LIFECYCLE_DELETE:
                return "Deleted";
            case OBJECT_LIFECYCLE_CHECKIN:
                return "Checked in";
            case OBJECT_LIFECYCLE_CHECKOUT:
                return "Checked out";
            case OBJECT_LIFECYCLE_CREATE:
                return "Created";
            case OBJECT_LIFECYCLE_COPY:
                return "Copied";

            case OBJECT_LIFECYCLE_BRANCH:
                return "Branched";
            case OBJECT_LIFECYCLE_MERGE:
                return "Merged";
            case OBJECT_LIFECYCLE_UPDATE:
                return "Modified";
            case OBJECT_LIFECYCLE_CUSTOMIZE:
                return "Customized";
            default:
                return "";
        }
    }

    /**
     * Unlocking an entry recorded as Locked returns the object's underlying state: ObjectStatus
     * LOCK gives "Checked out" and BRANCH gives "Branched"; any other case is "Unlocked".
     */
    private String handleUnlockStatus() {
        if ("Locked".equals(changeRecord.getStatus())) {
            if ("LOCK".equals(objectDoc.getString("ObjectStatus"))) {
                return "Checked out";
            } else if ("BRANCH".equals(objectDoc.getString("ObjectStatus"))) {
                return "Branched";
            }
        }
        return "Unlocked";
    }

    private void setDefaultChangeStatusAndType() {
        if (StringUtils.isEmpty(changeRecord.getChangeType())) {
            changeRecord.setChangeType("Unmodified");
        }
        if (StringUtils.isEmpty(changeRecord.getStatus())) {
            changeRecord.setStatus("NA");
        }
    }

    // An existing change record whose object id changed is no longer considered copied to base
    private boolean isCopiedToBase() {
        if (changeRecord.getModifiedBy() != null && !Objects.equals(existingNwId, newNwId)) {
            return false;
        }
        return changeRecord.isCopyToBase();
    }

    /**
     * Joins the non-null, non-empty key values with " + " in key order. For example, values
     * "Order", null and "Line" give "Order + Line", and no usable values give an empty name.
     */
    private static String concatenateMultipleKeyName(List<String> keys, Document doc) {
        String concatenated = keys.stream().map(k -> doc.getString(k)).filter(Objects::nonNull)
                .filter(Predicate.not(String::isEmpty)).collect(Collectors.joining(" + "));
        return concatenated;
    }

    /**
     * Reads the schema within the context lifecycle; an unknown schema raises INVALID_TABLE.
     */
    private static boolean isDetailMetadataType(NwContext nwContext, String tableSchema) throws NwException {
        try (MetadataQuery nwquery = new MetadataQuery();) {
            nwquery.loadSingleData(nwContext, nwContext.getLifecycle(), "TableSchemas",
                    "TableSchema", tableSchema, BdmType.TENANTCORE,
                    WorkbenchConstants.TABLE_FIELD_TYPES);

            if (nwquery.hasNext()) {
                Document resultDoc = nwquery.getNextDocument();
                return StringUtils.equals(resultDoc.getString("TableSchemaType"),
                        "Detail");
            } else {
                throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.INVALID_TABLE,
                        tableSchema);
            }
        }
    }

    /**
     * Base version and disposition are derived from the document itself, and nwId is copied only
     * when present, so the merge request update in another logic block can reuse this builder.
     */
    public static NateRecord buildNateRecordWithBaseVersion(String table, Document dataDoc) throws NwSysNateException {
        NateRecord.Builder builder = new NateRecord.Builder()
                .baseVersion(NateDataUtils.deriveBaseVersion(dataDoc))
                .disposition(NateDataUtils.deriveDisposition(dataDoc))
                .table(table)
                .dataDocument(dataDoc);
        if (dataDoc.containsKey("nwId")) {
            builder.nwId(dataDoc.getString("nwId"));
        }
        return builder.build();
    }
}
