/*
 * Rebuilds the generated, non-user-defined referential integrity records for the current tenant
 * from the table schemas and the data item cache. execute runs a fixed order: post a summary, call
 * the config hook, load the cache, attach each schema table as a base table of the lookup data
 * items it uses, copy status and notes from the stored generated records, then delete and reinsert
 * those records, and finally call the reload hook. Processed tables, created ref names and insert
 * errors build up in instance lists that getReport exposes. Draft mode skips the delete and the
 * inserts but still fills the report.
 */
package net.sysaza.dataaccess.referentialintegrity;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.metadata.tables.referentialintegrity.RefIntegrityFieldMappings;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrity;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrityStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Re-evaluates referential integrity
 *
 *
 */
public final class RefIntegrityReload {

    /**
     * baseTables lists each schema table name once and also stops loadFields from handling a name
     * twice; createdRefs holds base_lookup names; errors holds translated insert failures.
     */
    private final NwContext nwCtx;
    private final RefIntegrityCache refCache;
    private final List<String> baseTables = new ArrayList<>();
    private final List<String> createdRefs = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final RefIntegrityReloadConfig config;

    public RefIntegrityReload(NwContext nwCtxIn) {
        this.nwCtx = nwCtxIn;
        // The cache is created empty here and only filled when execute calls load.
        this.refCache = new RefIntegrityCache(this.nwCtx);
        // Default config: caller is the context's user, draft mode off, and an empty reload list.
        this.config = new RefIntegrityReloadConfig().setCaller(nwCtx.getUser());
    }

    public RefIntegrityReload(@NonNull NwContext nwCtxIn,
        @NonNull RefIntegrityReloadConfig config) {
        this.nwCtx = nwCtxIn;
        this.refCache = new RefIntegrityCache(this.nwCtx);
        this.config = config;
    }

    /**
     *
     * @return Document
     */
    public Document getReport() {
        // Built from the current lists, so before execute every entry is empty; data item errors
        // come from the cache, ref errors from failed inserts.
        return new Document()
            .append("Tables Processed", baseTables)
            .append("Created Refs", createdRefs)
            .append("Errors", new Document()
                .append("Data Items", refCache.getErrors())
                .append("Ref Errors", errors));
    }

    /**
     *
     * @return RefIntegrityReload
     * @throws NwException
     */
    public RefIntegrityReload execute() throws NwException {

        // The message is caller, an optional " Draft!", then the zone; caller NightlyJob in draft
        // mode and zone EU gives "NightlyJob Draft! EU".
        RefIntegrityBatchJob.updateSummaryFromContext(nwCtx, this::preSummaryMessage);

        listenForConfig(config);

        // Must precede loadBaseTables, which asks the cache which fields are lookup data items or
        // groups.
        refCache.load(config.getReloadDataItems());

        loadBaseTables();

        // Must precede refresh: refresh deletes the stored generated records, so their status and
        // notes are copied into the cache first or they are lost.
        persistState();

        refresh();

        listenForReload(this);

        return this;
    }

    private void loadBaseTables() throws NwException {

        // query and sort are handed to MetadataQuery.addLifecycleQuery before the builder uses
        // them as filter and sort order.
        Document query = new Document("nwTenantStripe", nwCtx.getTenant());
        List<String> sort = new ArrayList<>();
        MetadataQuery.addLifecycleQuery(nwCtx, null, query, sort);

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
            NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                RefIntegrityDbUtils.TABLE_SCHEMAS_ENTRY)
                .setFieldTypeMap(RefIntegrityDbUtils.TABLE_SCHEMAS_FIELD_TYPES)
                .setFilterCriteria(query)
                .setSortOrder(sort)
                .setStreamMode(true)
                .build()
                .execute(conn)) {

            while (resultSet.hasNext()) {
                Document table = resultSet.next();
                loadFields(table);
            }
        }
    }

    @SuppressWarnings("null")
    private void loadFields(Document table) {

        // A table name already in baseTables is skipped, so the sort order decides which row
        // counts for a name.
        String tableName = table.getString("TableSchema");
        String tableType = table.getString("TableSchemaType");

        if (!baseTables.contains(tableName)) {
            baseTables.add(tableName);

            // Get the proper list of fields
            List<Document> fields;
            // Settings tables keep their fields under SettingsFields; every other type uses
            // Fields.
            if (StringUtils.equals(tableType, "Settings")) {
                fields = table.getDocumentList("SettingsFields");
            } else {
                fields = table.getDocumentList("Fields");
            }

            // A table without a field list is still recorded in baseTables but adds no base refs.
            if (fields != null) {
                ListIterator<Document> fieldsItr = fields.listIterator();
                while (fieldsItr.hasNext()) {
                    Document field = fieldsItr.next();
                    String fieldName = field.getString("Field");

                    // A group field is replaced in the list by the group's own fields, which this
                    // iterator visits next.
                    if (refCache.hasGroupDataItem(fieldName)) {
                        expandDataItemGroup(fieldsItr, fieldName);
                    }

                    // A missing owner defaults to the base tenant. With tenant T, a table with no
                    // owner under base tenant B and a field owned by T, the field counts; if both
                    // lack an owner and T differs from B, it is skipped.
                    String tableOwner = table.getString("znwSparseOwner", nwCtx.getBaseTenant());
                    String fieldOwner = field.getString("znwSparseOwner", nwCtx.getBaseTenant());
                    if (StringUtils.equalsAny(nwCtx.getTenant(), new CharSequence[] { tableOwner, fieldOwner } )) {
                        // null when the field is not a lookup data item the cache knows.
                        RefTableDetails detail = refCache.get(fieldName);

                        if (detail != null) {
                            // Each lookup keeps one base entry per table; an existing entry is
                            // kept as is.
                            RefTableDetails base = detail.getBaseRef(tableName);
                            if (base == null) {
                                base = new RefTableDetails.Builder()
                                    .setTable(tableName)
                                    .setGroup(table.getString("SystemGroup"))
                                    .setModule(table.getString("ProductModule"))
                                    .setType(tableType)
                                    .build();
                                detail.addBaseRef(tableName, base);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Trace for fields [A, G, C] with the cursor after G and group items [X, Y]: remove gives [A,
     * C]; add X then previous leaves the cursor before X; add Y then previous gives [A, Y, X, C]
     * with the cursor before Y. So the items come next in reverse order, followed by C.
     */
    private void expandDataItemGroup(ListIterator<Document> fieldsItr, String groupName) {

        List<Document> groupItemFields = refCache.getDataItemGroup(groupName);

        // An unknown group leaves the field in place.
        if (groupItemFields != null) {
            fieldsItr.remove();
            for (Document fieldDoc : groupItemFields) {
                fieldsItr.add(fieldDoc);
                fieldsItr.previous();
            }
        }
    }

    private void persistState() throws NwException {

        // Only this tenant's generated records are read; user-defined ones are not touched.
        Document query = new Document()
            .append("nwTenantStripe", nwCtx.getTenant())
            .append("RefIntegrityUserDefined", false);

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
            NwDbQueryResultSet result = RefIntegrityDbUtils.streamingFetch(nwCtx, query).execute(conn)) {

            while (result.hasNext()) {
                ReferentialIntegrity ref = ReferentialIntegrity.fromDoc(result.next());

                String lookup = ref.getLookup();

                // Stored records whose lookup the cache does not hold are ignored.
                if (!refCache.hasTableLookup(lookup)) {
                    continue;
                }

                RefTableDetails detail = refCache.get(lookup);

                String baseTable = ref.getBaseTable();
                // Status and notes carry over only to base tables found in the schemas; refresh
                // later reads them from the same details.
                if (detail.hasBaseRef(baseTable)) {
                    RefTableDetails base = detail.getBaseRef(baseTable);
                    base.setStatus(ref.getStatus());
                    base.setNotes(ref.getNotes());
                }
            }
        }
    }

    private void refresh() throws NwException {

        // Delete all non-User Defined first
        if (!config.isDraftMode()) {
            // Runs before any insert so fresh records are not removed; the filter has no tenant
            // stripe and tenancy is not skipped on the delete builder.
            RefIntegrityDbUtils.deleteRefs(nwCtx, new Document()
                .append("RefIntegrityUserDefined", false));
        }

        // One record per lookup and base table pair; a lookup used by two tables yields two
        // records.
        for (Map.Entry<String, RefTableDetails> lookupEntry : refCache.getTableLookups().entrySet()) {
            String lookupName = lookupEntry.getKey();
            RefTableDetails lookupDetails = lookupEntry.getValue();

            for (RefTableDetails baseDetails : lookupDetails.getBaseRefs().values()) {
                String baseTable = baseDetails.getTable();
                String foreignTable = lookupDetails.getTable();
                String dataItemType = lookupDetails.getType();
                ReferentialIntegrity ref = new ReferentialIntegrity()
                    .setBaseTable(baseTable)
                    .setForeignTable(foreignTable)
                    .setLookup(lookupName)
                    .setSchemaType(baseDetails.getType())
                    .setBaseFamily(baseDetails.getGroup())
                    .setBaseModule(baseDetails.getModule())
                    .setForeignFamily(lookupDetails.getGroup())
                    .setForeignModule(lookupDetails.getModule())
                    .setNotes(baseDetails.getNotes());

                // Text lookups also get a field mapping from the lookup-named base field to the
                // lookup's foreign field.
                if (StringUtils.equals("Text", dataItemType)) {
                    ref.setTextLookup(true)
                    .addFieldMappings(new RefIntegrityFieldMappings()
                        .setBaseField(lookupName)
                        .setForeignField(lookupDetails.getField()));
                }

                // Sub tables are ineligible; otherwise keep the status carried over from the stored record
                if (StringUtils.equals(baseDetails.getType(), "Sub")) {
                    ref.setStatus(ReferentialIntegrityStatus.INELIGIBLE);
                } else {
                    ref.setStatus(baseDetails.getStatus());
                }

                // Recorded before the insert and also in draft mode, so base Orders with lookup
                // Customer lists "Orders_Customer" even if the insert fails or is skipped.
                createdRefs.add(ref.getBaseTable() + "_" + ref.getLookup());

                try {
                    if (!config.isDraftMode()) {
                        // insertRef returns null when not exactly one record is inserted; that
                        // result is ignored, so this case adds no error.
                        RefIntegrityDbUtils.insertRef(nwCtx, ref);
                    }
                } catch (NwException ex) {
                    // A failure is stored in the context's locale and the loop goes on; the
                    // earlier delete is already committed.
                    errors.add(ex.getTranslatedMessage(nwCtx.getLocale()));
                }
            }
        }
    }

    /**
     * No-op hook called right after the summary with the active config.
     */
    public void listenForConfig(RefIntegrityReloadConfig config) {
        // Intentionally empty
    }

    /**
     * No-op hook called at the end of execute with this finished reload.
     */
    public void listenForReload(RefIntegrityReload reload) {
        // Intentionally empty
    }

    /**
     * Builds the summary text described at execute; getZone supplies the last part.
     */
    private String preSummaryMessage() {
        StringBuilder summary = new StringBuilder();

        summary.append(config.getCaller());
        if (config.isDraftMode()) {
            summary.append(" Draft!");
        }
        summary.append(" ").append(nwCtx.getZone());

        return summary.toString();
    }
}
