/*
 * Copies one table's rows from a source database connection to a target connection during a
 * migration, steered by a control Document that names the table and its flags. copyData checks the
 * tenant rules and works out schemas and table types, with COREADMIN taking the cloud type's place
 * in patch modes. It skips tables that hold no data or that already sit in the same place, and
 * creates a missing target table. It can then clear the target rows, copy the rows either with one
 * copy statement or row by row, and copy attachments. The per-call fields (tenants, table, types,
 * changeId, changeSparseOwner) are set inside copyData before the private helpers read them, so
 * the helpers only work as part of that call.
 */
package net.sysaza.migration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.attachment.AttachmentCrossReferenceQueries;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.attachment.AttachmentType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataCopyResult;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class DataCopy {
    /**
     * Control-document flag: when true, rows are selected by fromTenant's stripe and written with
     * toTenant's stripe.
     */
    private static final String REPLACE_STRIPE = "ReplaceStripe";
    private static final String FROM_TABLE = "FromTable";
    /**
     * Control-document flag that limits both the copied rows and the cleared rows to SystemGroup
     * values in familyFilter.
     */
    private static final String APPLY_FAMILY_FILTER = "ApplyFamilyFilter";
    /**
     * Column of the WorkflowInstance table that holds the name of the table a workflow row belongs
     * to; clearTarget filters on it.
     */
    private static final String WORKFLOW_TABLE = "WorkflowTable";

    /**
     * Tenant-typed WorkflowInstance table, used to delete the workflow rows tied to a cleared
     * TENANT table.
     */
    private static final Map.Entry<String, BdmType> WORKFLOW_TABLE_ENTRY =
            new NwDbTableTypeEntry("WorkflowInstance", BdmType.TENANT);
    private static final Map<String, NwDataFieldType> WORKFLOW_FIELD_MAP =
            Map.of(WORKFLOW_TABLE, NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT);
    /**
     * Field types for every column the filters on the copied table use: nwTenantStripe,
     * SystemGroup and, for sorting, nwId.
     */
    private static final Map<String, NwDataFieldType> COMMON_FIELD_MAP =
            Map.of("SystemGroup", NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT, "nwId", NwDataFieldType.ID);
    /**
     * Tables of these types are skipped by copyData, which returns early with a "skipping table"
     * message.
     */
    private static final Set<NwTableType> TABLES_WHICH_HAVE_NO_DATA_TO_MIGRATE = EnumSet.of(NwTableType.Component,
            NwTableType.HeaderDetail, NwTableType.Join, NwTableType.LogicBlock, NwTableType.Sub);
    /**
     * Attachment rows are read in nwId order.
     */
    private static final List<String> NWID_SORT = List.of("nwId");
    private final NwContext nwSourceCtx;
    private final NwContext nwTargetCtx;
    private final NwDbJDBCConnection fromConnect;
    private final NwDbJDBCConnection toConnect;
    private final CloudZones fromCloudZone;
    private final CloudZones toCloudZone;
    private final boolean patchCreate;
    private final boolean patchApply;

    private String fromTenant = null;
    private String toTenant = null;
    /**
     * True when a sparse table's rows move between two non-base tenants; rowLevelCopy then moves
     * ownership to toTenant as well.
     */
    private boolean changeSparseOwner;
    private BdmType sourceType = null;
    private BdmType targetType = null;
    /**
     * When true, copied rows get new nwIds; when false, rowLevelCopy keeps the source nwId.
     */
    private boolean changeId = false;
    private String fromTable = null;

    private boolean allowTenantChange = false;
    /**
     * When true, rowLevelCopy inserts every row under one fixed user name instead of a null user,
     * and the single-statement path is not used.
     */
    private boolean obscureCtxUser = false;
    /**
     * Never cleared, so messages from earlier copyData calls on the same instance show up again in
     * later results.
     */
    private final Collection<String> results = new LinkedList<>();
    private String callingMigration;

    /**
     * Null arguments fail at once with NullPointerException and the given message; connections
     * that are not NwDbJDBCConnection fail with ClassCastException.
     */
    public DataCopy(NwContext nwSourceCtxIn, NwContext nwTargetCtxIn,
                    NwDbConnection fromConnectIn, NwDbConnection toConnectIn,
                    CloudZones fromCloudZoneIn, CloudZones toCloudZoneIn,
                    boolean patchCreate, boolean patchApply) throws NwException {
        this.nwSourceCtx = Objects.requireNonNull(nwSourceCtxIn, "source context must be provided");
        this.nwTargetCtx = Objects.requireNonNull(nwTargetCtxIn, "target context must be provided");

        this.fromConnect = (NwDbJDBCConnection) Objects.requireNonNull(fromConnectIn, "from connection must be provided");
        this.toConnect = (NwDbJDBCConnection) Objects.requireNonNull(toConnectIn, "to connection must be provided");

        this.fromCloudZone = Objects.requireNonNull(fromCloudZoneIn, "from cloud zone must be provided");
        this.toCloudZone = Objects.requireNonNull(toCloudZoneIn, "to cloud zone must be provided");

        this.patchCreate = patchCreate;
        this.patchApply = patchApply;

        // Both connections get the maximum statement timeout up front, because large table copies
        // run as long statements.
        this.toConnect.setMaxStatementTimeout();
        this.fromConnect.setMaxStatementTimeout();

        this.nwTargetCtx.setDisableAudit(nwTargetCtxIn.getDisableAudit());
        this.nwSourceCtx.setDisableAudit(nwSourceCtxIn.getDisableAudit());
    }

    public void allowTenantChange(boolean value) {
        allowTenantChange = value;
    }

    public void setObscureCtxUser(boolean obscureCtxUser) {
        this.obscureCtxUser = obscureCtxUser;
    }

    public void setCallingMigration(final String callingMigration) {
        this.callingMigration = callingMigration;
    }

    // Only the base tenant may copy from or to other tenants, unless tenant changes are allowed
    private void validateDataCopyRow(Document doc) throws NwException {
        // Example: if the source context tenant is "A", the base tenant is "B" and fromTenant is
        // "C", this throws unless allowTenantChange is set; an empty fromTenant or toTenant is not
        // checked.
        if (!StringUtils.equals(nwSourceCtx.getTenant(), nwSourceCtx.getTenantData().getBaseTenant())) {
            if (((!StringUtils.isEmpty(fromTenant)) && !StringUtils.equals(this.nwSourceCtx.getTenant(), fromTenant))
                    || ((!StringUtils.isEmpty(toTenant)) && !StringUtils.equals(this.nwSourceCtx.getTenant(), toTenant))) {
                if (!allowTenantChange) {
                    throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.ONLY_BASE_TENANT_AUTHORIZED_TO_USE_OTHER_TENANTS);
                }
            }
        }
        // Outside test mode, ReplaceStripe needs both tenants, since the stripe is rewritten from
        // one to the other.
        if (!ConfigProperties.getIsTest()) {
            if (doc.getBoolean(REPLACE_STRIPE, false) && StringUtils.isAnyEmpty(fromTenant, toTenant)) {
                throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.SOURCE_AND_TARGET_TENANT_NOT_SPECIFIED);
            }
        }
    }

    /**
     * Runs a single control-document row for one table and returns every result message so far,
     * joined by commas. Table-creation messages go into createdTablesMsgs instead. Either tenant
     * may be empty, in which case the source context tenant is used in its place.
     */
    public String copyData(Document doc, BdmType type, String fromTenantIn, String toTenantIn,
                           Collection<String> createdTablesMsgs, List<String> familyFilter) throws NwException {
        CloudZones.zonesCompatible(fromCloudZone, toCloudZone);

        // Stored before validation, because validateDataCopyRow and the helpers read these fields
        // rather than parameters.
        fromTenant = fromTenantIn;
        toTenant = toTenantIn;

        validateDataCopyRow(doc);

        this.fromTable = doc.getString(FROM_TABLE);

        Document lookupValue;
        // A table counts as sparse when it has a SparseTables lookup; a lookup error in the source
        // context falls back to the target context.
        try {
            lookupValue = LookupProcessor.getLookup(nwSourceCtx, "SparseTables", fromTable);
        } catch (NwException ex) {
            lookupValue = LookupProcessor.getLookup(nwTargetCtx, "SparseTables", fromTable);
        }

        // Example: fromTenant "T1", toTenant "T2", base tenant "BASE" and a sparse lookup give
        // true; a fromTenant equal to "BASE", equal tenants or a null lookup give false.
        changeSparseOwner = (!StringUtils.equals(fromTenant, toTenant) &&
                !StringUtils.equals(fromTenant, nwSourceCtx.getBaseTenant()) && (lookupValue != null));

        // The table definition is read from the target context; its TableSchemaType decides
        // whether there is data to copy.
        Document docTable = BdmProcessor.readBdm(nwTargetCtx, this.fromTable, false);
        NwTableType tableType = NwTableType.getEnum(docTable.getString("TableSchemaType"));
        if (TABLES_WHICH_HAVE_NO_DATA_TO_MIGRATE.contains(tableType)) {
            this.results.add("skipping table: " + this.fromTable + " invalid table type");
            return buildResult();
        }

        // The default schema for the type comes from each connection; non-empty FromSchema or
        // ToSchema in the control document override it.
        String schemaFrom = SchemaFinder.getSchema(this.fromConnect, type);
        String schemaTo = SchemaFinder.getSchema(this.toConnect, type);

        String fromSchema = doc.getString("FromSchema");
        String toSchema = doc.getString("ToSchema");

        if (!StringUtils.isEmpty(fromSchema)) {
            schemaFrom = fromSchema;
        }
        if (!StringUtils.isEmpty(toSchema)) {
            schemaTo = toSchema;
        }
        this.targetType = type;
        this.sourceType = type;

        NwServerLogger.trace(() -> "Data Copy with Patch mode Create: "+this.patchCreate+" PatchApply: "+this.patchApply);
        // In a patch mode this branch changes schemaTo and one of the two types; with neither
        // patch flag set, both types stay as the given type.
        if (StringUtils.startsWith(type.toString(), "CLOUD")) {
            // for patches the core admin type takes the place of the cloud type:
            // as target when creating a patch, as source when applying one
            if (this.patchCreate) {
                this.targetType = BdmType.COREADMIN;
                schemaTo = SchemaFinder.getSchema(this.toConnect, BdmType.COREADMIN);
            } else if (this.patchApply) {
                schemaTo = SchemaFinder.getSchema(this.fromConnect, BdmType.COREADMIN);
                this.sourceType = BdmType.COREADMIN;
            }
        }

        // Same database connect string and same schema mean source and target are one table: with
        // the same tenant there is nothing to do.
        if (StringUtils.equals(this.fromConnect.getDbDataBase().getDbConnect(), this.toConnect.getDbDataBase().getDbConnect()) &&
                (StringUtils.equals(schemaFrom, schemaTo))) {
            if (StringUtils.equals(fromTenant, toTenant)) {
                this.results.add("skipping table: " + this.fromTable + " - from schema = to schema");
                return buildResult();
            } else {
                // On a shared table the two flags must agree, so that a copy always rewrites the
                // stripe and a stripe rewrite always comes with a copy.
                if (doc.getBoolean(REPLACE_STRIPE, false) != doc.getBoolean("CopyData", false)) {
                    throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.REPLACE_STRIPE_AND_COPY_MISMATCH, this.callingMigration);
                }
            }
        } else {
            // On a different location the target table is created from the definition when it is
            // missing; any failure, creation included, is reported as a table-existence failure.
            try (NwDbDataDefinition ddlTableExists = NwDbDataDefinition.getDataDefinition(this.toConnect, this.fromTable, this.targetType)) {
                // create table in new database
                if (!ddlTableExists.tableExists()) {
                    createdTablesMsgs.add("Creating table: " + this.fromTable);
                    TableSchemaDDLSync.createTable(this.nwSourceCtx, docTable, this.toConnect, this.targetType);

                    // indexes are not created when creating a patch
                    if (!this.patchCreate) {
                        TableSchemaDDLSync.refreshIndexes(this.nwSourceCtx, null, docTable, this.toConnect, true);
                    }
                }
            } catch (Exception e) {
                throw new NwSysMigrationsExceptions(e, NwSysMigrationsExceptions.ErrorCode.FAILURE_ON_TABLE_EXISTENCE_CHECK, e.getMessage());
            }
        }

        // Read here because insertWithSelect and rowLevelCopy both use it.
        this.changeId = doc.getBoolean("ChangeId", false);

        // Clearing runs before copying, so rows copied in this call are not deleted.
        if (doc.getBoolean("ClearTarget", false)) {
            clearTarget(doc, familyFilter);
        }

        if (doc.getBoolean("CopyData", false)) {
            // One database-side copy is used only when both connections share a cache name and no
            // per-row change is needed (obscured user, patch mode, sparse owner change); otherwise
            // each row is read and inserted.
            if (!obscureCtxUser && StringUtils.equals(this.toConnect.getCacheName(), this.fromConnect.getCacheName()) &&
                    !this.patchCreate && !this.patchApply && !changeSparseOwner) {
                insertWithSelect(this.fromConnect, this.toConnect, doc, familyFilter);
            } else {
                rowLevelCopy(doc, familyFilter);
            }
        }

        if (doc.getBoolean("ProcessAttachments", false)) {
            // Committing first makes the copied rows durable before attachments are copied through
            // contexts of their own.
            this.toConnect.commit();
            this.copyAttachments(this.fromTable);
        }

        return buildResult();
    }

    /**
     * Deletes the target table's rows for one tenant and, for tenant-level types, the related
     * workflow rows and attachment cross references. The message adds the count returned by
     * clearCrossRefForDataCopy.
     */
    private  void clearTarget(final Document doc, final List<String> familyFilter) throws NwException {
        // falls back to the source context tenant when no target tenant is given
        final String tenantToClear = StringUtils.isNotEmpty(toTenant) ? toTenant : nwSourceCtx.getTenant();
        NwServerLogger.trace(() -> "Clearing table: " + this.fromTable + " tenant: " + tenantToClear);
        // Example: toTenant "T2" with ApplyFamilyFilter and familyFilter ["G1","G2"] gives
        // {nwTenantStripe:"T2", SystemGroup:{$in:["G1","G2"]}}.
        Document targetTableCriteria = new Document("nwTenantStripe", tenantToClear);
        if (doc.getBoolean(APPLY_FAMILY_FILTER, false)) {
            targetTableCriteria.append("SystemGroup", new Document("$in", familyFilter));
        }
        try {
            // Tenancy is skipped because the criteria already name the tenant stripe to delete.
            new NwDbDeleteStatementLowLevelBuilder(this.toConnect.getCtx(), Map.entry(this.fromTable, this.targetType))
                    .setSkipTenancy(true)
                    .setFilterCriteriaAndFieldTypeMap(targetTableCriteria, COMMON_FIELD_MAP)
                    .build()
                    .execute(this.toConnect);
            // Only TENANT tables have workflow rows to remove, matched by stripe and table name.
            if (this.targetType == BdmType.TENANT) {
                Document filterCriteria = new Document("nwTenantStripe",tenantToClear)
                        .append(WORKFLOW_TABLE, this.fromTable);
                new NwDbDeleteStatementLowLevelBuilder(this.toConnect.getCtx(), WORKFLOW_TABLE_ENTRY)
                        .setSkipTenancy(true)
                        .setFilterCriteriaAndFieldTypeMap(filterCriteria, WORKFLOW_FIELD_MAP)
                        .build()
                        .execute(this.toConnect);
            }
            if (this.targetType == BdmType.TENANT || this.targetType == BdmType.TENANTCORE ||
                    this.targetType == BdmType.TENANTCOREADMIN || this.targetType == BdmType.COREADMIN) {
                final int numUpdated = AttachmentCrossReferenceQueries
                        .clearCrossRefForDataCopy(toConnect, this.fromTable, tenantToClear, toCloudZone.getZoneName());
                this.results.add(" Deleted " + numUpdated + " records with tenant stripe: "
                        + tenantToClear + " Type: " + this.targetType);
            }
        } catch (Exception ex) {
            // Any failure, including one in the cross-reference step, is logged and rethrown as
            // FAILURE_TO_DELETE.
            NwServerLogger.warning(() -> "Failed to delete: ", ex);
            throw new NwSysMigrationsExceptions(ex, true, NwSysMigrationsExceptions.ErrorCode.FAILURE_TO_DELETE, ex.getMessage());
        }
    }

    /**
     * Builds one copy statement over the two connection contexts and runs it on the target, so no
     * row travels through this class. The count comes from the copy result.
     */
    private void insertWithSelect(NwDbJDBCConnection fromConnectJDBC, NwDbJDBCConnection toConnectJDBC, Document doc, List<String> familyFilter) throws NwException {
        // copies the rows in one statement between the connections, skipping tenancy checks
        final NwDbDataCopyStatementLowLevelBuilder copy = new NwDbDataCopyStatementLowLevelBuilder(this.toConnect.getCtx(), this.fromConnect.getCtx(),
                Map.entry(this.fromTable, this.sourceType), Map.entry(this.fromTable, this.sourceType));
        try {
            fromConnectJDBC.setMaxStatementTimeout();
            toConnectJDBC.setMaxStatementTimeout();
            copy.setNewNwId(this.changeId);
            // An empty value leaves the stripe unchanged; only ReplaceStripe sets a new one.
            String replaceTenant = "";
            copy.setSkipTenancy(true);
            copy.setStreamMode(true);

            Document queryDoc = new Document();
            // Example: with ReplaceStripe, fromTenant "T1" and toTenant "T2", rows with stripe
            // "T1" are selected and written with "T2"; without it, rows of fromTenant or the
            // context tenant keep their stripe.
            if (doc.getBoolean(REPLACE_STRIPE, false)) {
                replaceTenant = toTenant;
                queryDoc.put("nwTenantStripe", fromTenant);
            } else {
                String tenant = nwSourceCtx.getTenant();
                if (!StringUtils.isEmpty(fromTenant)) {
                    tenant = fromTenant;
                }
                queryDoc.put("nwTenantStripe", tenant);
            }
            if (doc.getBoolean(APPLY_FAMILY_FILTER, false)) {
                queryDoc.append("SystemGroup", new Document("$in", familyFilter));
            }
            copy.setFilterCriteria(queryDoc);
            copy.setFieldTypeMap(COMMON_FIELD_MAP);
            copy.setNewTenantStripe(replaceTenant);
            final NwDbDataCopyResult resultCopy = copy.build().execute(this.toConnect);

            long numInserted = resultCopy.getNumberOfRecordsInserted();
            this.results.add("Inserted " + numInserted + " record(s)");
            NwServerLogger.trace(() -> this.fromTable + " - Inserted: " + numInserted);
        } catch (Exception ex) {
            NwServerLogger.warning(() -> "Failed to copy: ", ex);
            throw new NwSysMigrationsExceptions(ex, NwSysMigrationsExceptions.ErrorCode.FAILURE_TO_COPY, ex.getMessage());
        }
    }

    /**
     * Streams the matching source rows and inserts them one at a time into the target, which
     * allows per-row edits to the stripe, sparse owner, user and id. The first failing row stops
     * the loop and is reported as FAILURE_TO_COPY.
     */
    private void rowLevelCopy(Document doc, List<String> familyFilter) throws NwException {
        NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(this.fromConnect.getCtx(),
                Map.entry(this.fromTable, this.sourceType)).setSkipTenancy(true).setStreamMode(true);
        // Defaults to fromTenant, so without ReplaceStripe the rows are stamped with the stripe
        // they were selected by; an empty fromTenant leaves the stripe alone.
        String replaceTenant = fromTenant;
        Document queryDoc = new Document();
        if (doc.getBoolean(REPLACE_STRIPE, false)) {
            replaceTenant = toTenant;
            queryDoc.put("nwTenantStripe", fromTenant);
        } else {
            String tenant = nwSourceCtx.getTenant();
            if (!StringUtils.isEmpty(fromTenant)) {
                tenant = fromTenant;
            }
            queryDoc.put("nwTenantStripe", tenant);
        }

        if (doc.getBoolean(APPLY_FAMILY_FILTER, false)) {
            queryDoc.append("SystemGroup", new Document("$in", familyFilter));
        }

        query.setFilterCriteria(queryDoc).setFieldTypeMap(COMMON_FIELD_MAP);
        int numInserted = 0;
        try (final NwDbQueryResultSet resultSet = query.build().execute(this.fromConnect)) {
            while (resultSet.hasNext()) {
                numInserted++;
                final Document copyDoc = resultSet.next();

                if (!StringUtils.isEmpty(replaceTenant)) {
                    String owner = copyDoc.getString("znwSparseOwner");
                    String tenant = copyDoc.getString("nwTenantStripe");
                    // Checked before the stripe is replaced. Example: owner "T1", stripe "T1" and
                    // toTenant "T2" make the owner "T2"; a row owned by another tenant keeps its
                    // owner.
                    if (this.changeSparseOwner && StringUtils.equals(owner, tenant)) {
                        copyDoc.put("znwSparseOwner", toTenant);
                    }
                    copyDoc.replace("nwTenantStripe", replaceTenant);
                }
                final String obscureCtxUsername = obscureCtxUser ? "employee@company.example" : null;
                final NwDbInsertStatementLowLevelBuilder insert = new NwDbInsertStatementLowLevelBuilder(this.toConnect.getCtx(),
                        Map.entry(this.fromTable, this.targetType), copyDoc).setUser(obscureCtxUsername);
                // The insert builder's stripe is set as well as the document field, so the row
                // lands on replaceTenant.
                if (!StringUtils.isEmpty(replaceTenant)) {
                    insert.setTenantStripe(replaceTenant);
                }
                // Without ChangeId the source nwId is kept, so repeated copies into a cleared
                // target give the same ids.
                if (!this.changeId) {
                    insert.setNwId(copyDoc.getString("nwId"));
                }
                insert.build().execute(this.toConnect);
            }
            this.results.add("Inserted " + numInserted + " record(s)");
        } catch (Exception ex) {
            throw new NwSysMigrationsExceptions(ex, NwSysMigrationsExceptions.ErrorCode.FAILURE_TO_COPY, ex.getMessage());
        }
    }

    // copy all the attachments from tenant to tenant in the table
    private void copyAttachments(String table) throws NwException {
        // if the zone and the tenant is the same, don't copy over attachments
        if (StringUtils.equals(fromCloudZone.getZoneName(), toCloudZone.getZoneName()) &&
                StringUtils.equals(this.fromTenant, this.toTenant)) {
            return;
        }
        String tenantAttFrom;
        if (StringUtils.isEmpty(this.fromTenant)) {
            tenantAttFrom = this.nwSourceCtx.getTenant();
        } else {
            tenantAttFrom = this.fromTenant;
        }

        String tenantAttTo;
        // Each side falls back to the source context tenant when its own tenant is empty.
        if (StringUtils.isEmpty(this.toTenant)) {
            tenantAttTo = this.nwSourceCtx.getTenant();
        } else {
            tenantAttTo = this.toTenant;
        }

        try (NwContext attFromCtx = new NwUserContextBuilder(nwSourceCtx.getUser()).setTenant(tenantAttFrom)
                .setZone(fromCloudZone.getZoneName()).setLifecycle(nwSourceCtx.getLifecycle()).build();
        NwContext attToCtx = new NwUserContextBuilder(nwSourceCtx.getUser()).setTenant(tenantAttTo)
                .setZone(toCloudZone.getZoneName()).setLifecycle(nwSourceCtx.getLifecycle()).build()) {
            NwDbQueryStatementLowLevelBuilder queryLow = new NwDbQueryStatementLowLevelBuilder(this.fromConnect.getCtx(),
                    new NwDbTableTypeEntry(table, this.sourceType));

            final Document filter = new Document();
            // A stripe filter with tenancy skipped is added only for an explicit fromTenant;
            // otherwise the filter is empty and tenancy handling stays on.
            if (!StringUtils.isEmpty(this.fromTenant)) {
                filter.put("nwTenantStripe", this.fromTenant);
                queryLow.setSkipTenancy(true);
            }

            queryLow.setStreamMode(true);
            queryLow.setFilterCriteria(filter);
            queryLow.setFieldTypeMap(COMMON_FIELD_MAP);
            queryLow.setSortOrder(NWID_SORT);

            try (NwDbQueryResultSet queryResult = queryLow.build().execute(this.fromConnect)) {
                while (queryResult.hasNext()) {
                    final Document row = queryResult.next();
                    final String attachmentGroupId = row.getString("AttachmentGroupId");
                    // Rows with no attachment group are skipped.
                    if (!StringUtils.isEmpty(attachmentGroupId)) {
                        copySingleAttachment(attFromCtx, attToCtx, table, attachmentGroupId);
                    }
                }
            }
        }
    }

    /**
     * Copies each attachment listed for one group. File attachments stream their content from
     * download to upload, and other types are uploaded without content. Each attachment commits on
     * its own, so earlier ones stay when a later one fails. IO and Nw exceptions are logged at
     * debug level and skipped, while other runtime exceptions leave the loop.
     */
    private static void copySingleAttachment(final NwBasicContext fromCtx, final NwContext toCtx, final String table, final String id) {
        final AttachmentService service = AttachmentService.getService();

        // copy all the attachments from the source to the target; failures are logged and skipped
        service.getDescriptorListing(fromCtx, table, id).forEach(att -> {
            try {
                if (att.getAttachmentType() == AttachmentType.FILE) {
                    try (InputStream is = service.downloadAttachment(fromCtx, att)) {
                        service.uploadAttachment(toCtx, att, is);
                    }
                } else {
                    // attachments other than files are uploaded without content
                    service.uploadAttachment(toCtx, att, null);
                }
                toCtx.commit();
            } catch (IOException | NwRuntimeException | NwException ex) {
                NwServerLogger.debug(() -> "Exception copying attachment.  Skipping: " + att.toLogString(), ex);
            }
        });
    }

    /**
     * Gives an empty string when no message has been added.
     */
    private String buildResult() {
        return String.join(", ", this.results);
    }
}
