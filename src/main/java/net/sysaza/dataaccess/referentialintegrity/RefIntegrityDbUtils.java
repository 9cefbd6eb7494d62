/*
 * Reads and writes referential integrity records in the ReferentialIntegrity table of the
 * TENANTCOREADMIN database through static helpers, and exposes table-type entries and field-type
 * maps for the TableSchemas and DataItems tables to the rest of the package. Most helpers open
 * their own connection in try-with-resources, so the connection is closed however the method ends.
 * Writes commit only once the statement has run: insert and update commit only when exactly one
 * record changed, and the deletes commit unconditionally. The nwId delete takes the caller's
 * connection instead of opening one, and commits it. The details lookup and streamingFetch skip
 * built-in tenancy, so their filters must carry the tenant stripe themselves.
 */
package net.sysaza.dataaccess.referentialintegrity;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrity;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Referential Integrity Db utilities
 *
 */
public class RefIntegrityDbUtils {

    /**
     * Names the ReferentialIntegrity table in TENANTCOREADMIN; every query, insert, update and
     * delete in this class targets it.
     */
    protected static final NwDbTableTypeEntry REFERENTIAL_INTEGRITY_ENTRY
        = new NwDbTableTypeEntry("ReferentialIntegrity", BdmType.TENANTCOREADMIN);
    /**
     * Field types handed to the builders along with filter criteria; the keys cover every filter
     * field used here and in RefIntegrityReload, with RefIntegrityUserDefined typed TRUEFALSE and
     * the rest TEXT.
     */
    protected static final Map<String, NwDataFieldType> REF_INTEGRITY_FIELD_MAP = Map.of("nwTenantStripe",
        NwDataFieldType.TEXT, "RefStatus", NwDataFieldType.TEXT, "RefForeignTable", NwDataFieldType.TEXT,
        "RefBaseTable", NwDataFieldType.TEXT, "RefDataItem", NwDataFieldType.TEXT, "RefIntegrityUserDefined",
        NwDataFieldType.TRUEFALSE);

    /**
     * TableSchemas lives in TENANTCORE, not TENANTCOREADMIN; RefIntegrityReload.loadBaseTables
     * streams it with these field types.
     */
    protected static final NwDbTableTypeEntry TABLE_SCHEMAS_ENTRY = new NwDbTableTypeEntry("TableSchemas",
        BdmType.TENANTCORE);
    protected static final Map<String, NwDataFieldType> TABLE_SCHEMAS_FIELD_TYPES = Map.of("nwTenantStripe",
        NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT, "TableSchema", NwDataFieldType.TEXT);

    /**
     * Entry and field types for the DataItems table in TENANTCORE, protected like the others so
     * classes in the same package can build queries against it.
     */
    protected static final NwDbTableTypeEntry DATA_ITEMS_ENTRY = new NwDbTableTypeEntry("DataItems",
        BdmType.TENANTCORE);
    protected static final Map<String, NwDataFieldType> DATA_ITEMS_FIELD_TYPES = Map.of("Lifecycle",
        NwDataFieldType.TEXT, "DataItem", NwDataFieldType.TEXT, "DataItemType", NwDataFieldType.TEXT,
        "RelatedTableSchema", NwDataFieldType.TEXT);

    /**
     * Only static members; no instances are created.
     */
    private RefIntegrityDbUtils() { }

    /**
     * Fetch a referential integrity record by nwId
     *
     * @param nwCtx NwContext
     * @param nwId String
     * @return ReferentialIntegrity
     * @throws NwException
     */
    public static @Nullable ReferentialIntegrity fetchRef(NwContext nwCtx, String nwId)
        throws NwException {
        // Filtering on nwId with a one-row page yields at most one record; the result set and
        // connection are closed in reverse order of opening.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
            NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                REFERENTIAL_INTEGRITY_ENTRY)
                    .setNwIdFilterCriteria(nwId)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build()
                    .execute(conn)) {

            if (result.hasNext()) {
                return ReferentialIntegrity.fromDoc(result.next());
            }
        }
        // No match gives null, so callers must check before use.
        return null;
    }

    /**
     * Fetch a referential integrity record by details
     *
     * @param nwCtx NwContext
     * @param foreignTable String
     * @param baseTable
     * @param dataItem
     * @return ReferentialIntegrity
     * @throws NwException
     */
    public static @Nullable ReferentialIntegrity fetchRef(NwContext nwCtx, String foreignTable, String baseTable,
        String dataItem) throws NwException {

        // The tenant stripe is put into the filter by hand because setSkipTenancy(true) is set
        // below, which keeps the match limited to the current tenant.
        Document query = new Document()
            .append("nwTenantStripe", nwCtx.getTenant())
            .append("RefForeignTable", foreignTable)
            .append("RefBaseTable", baseTable)
            .append("RefDataItem", dataItem);
        // Streams without paging, but only the first matching row is turned into a record; any
        // further duplicates are left unread.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
            NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                REFERENTIAL_INTEGRITY_ENTRY)
                    .setSkipTenancy(true)
                    .setFieldTypeMap(REF_INTEGRITY_FIELD_MAP)
                    .setFilterCriteria(query)
                    .setStreamMode(true)
                    .build()
                    .execute(conn)) {

            if (result.hasNext()) {
                return ReferentialIntegrity.fromDoc(result.next());
            }
        }
        return null;
    }

    /**
     * Stream a list of referential integrity records
     *
     * @param nwCtx NwContext
     * @param query Document
     * @return NwDbQueryStatement
     * @throws NwException
     */
    protected static NwDbQueryStatement streamingFetch(NwContext nwCtx, Document query) throws NwException {
        // Returns a built but unexecuted statement; the caller executes it on its own connection
        // and closes the result set, as RefIntegrityReload.persistState does. Because tenancy is
        // skipped, the query should carry nwTenantStripe.
        return new NwDbQueryStatementLowLevelBuilder(nwCtx, REFERENTIAL_INTEGRITY_ENTRY)
            .setFieldTypeMap(REF_INTEGRITY_FIELD_MAP)
            .setStreamMode(true)
            .setSkipTenancy(true)
            .setFilterCriteria(query)
            .build();
    }

    /**
     * Insert a new referential integrity record to the database
     *
     * @param nwCtx NwContext
     * @param ref ReferentialIntegrity
     * @return String nwId
     * @throws NwException
     */
    public static @Nullable String insertRef(NwContext nwCtx, ReferentialIntegrity ref) throws NwException {
        ref.setSparseOwner(nwCtx.getTenant());

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            NwDbInsertResult result = new NwDbInsertStatementLowLevelBuilder(nwCtx,
                REFERENTIAL_INTEGRITY_ENTRY, ref.toDoc())
                    .build()
                    .execute(conn);

            // Commits only when exactly one record went in; any other count returns null without a
            // commit.
            if (result.getNumberOfRecordsInserted() == 1) {
                conn.commit();
                return result.getNwId();
            } else {
                return null;
            }
        }
    }

    /**
     * Update an existing ref integrity record
     *
     * @param nwCtx NwContext
     * @param nwId String
     * @param ref ReferentialIntegrity
     * @return boolean
     * @throws NwException
     */
    public static boolean updateRef(NwContext nwCtx, String nwId,
        ReferentialIntegrity ref) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            NwDbUpdateResult result = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
                REFERENTIAL_INTEGRITY_ENTRY, ref.toDoc())
                    .setNwIdFilterCriteria(nwId)
                    .build()
                    .execute(conn);

            // Same rule as insert: commit and true only for exactly one updated record, otherwise
            // false with no commit.
            if (result.getNumberOfRecordsUpdated() == 1) {
                conn.commit();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Delete a specific Referential Integrity by nwId
     *
     * @param nwId String
     * @param deleteConn NwDbConnection
     * @throws NwException
     */
    protected static void deleteRef(String nwId, NwDbConnection deleteConn) throws NwException {
        // Runs on the caller's connection with that connection's context and commits it; closing
        // the connection stays with the caller.
        new NwDbDeleteStatementLowLevelBuilder(deleteConn.getCtx(), REFERENTIAL_INTEGRITY_ENTRY)
            .setNwIdFilterCriteria(nwId)
            .build()
            .execute(deleteConn);

        deleteConn.commit();
    }

    /**
     * Delete a specific Referential Integrity
     *
     * @param nwCtx NwContext
     * @param foreignTable String
     * @param baseTable String
     * @param dataItem String
     * @return boolean
     * @throws NwException
     */
    public static boolean deleteRef(NwContext nwCtx, String foreignTable,
        String baseTable, String dataItem) throws NwException {

        // Unlike the details fetch, no tenant stripe is added here, and tenancy is not skipped on
        // this builder.
        Document query = new Document("RefForeignTable", foreignTable)
            .append("RefBaseTable", baseTable)
            .append("RefDataItem", dataItem);

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            NwDbDeleteResult result = new NwDbDeleteStatementLowLevelBuilder(nwCtx, REFERENTIAL_INTEGRITY_ENTRY)
                .setFilterCriteriaAndFieldTypeMap(query, REF_INTEGRITY_FIELD_MAP)
                .build()
                .execute(conn);

            // Commits whatever the count; true for one or more deletions, so two duplicate rows
            // for the same triple are both removed and still give true.
            conn.commit();

            return result.getNumberOfRecordsDeleted() > 0;
        }
    }

    /**
     * Delete a list of Referential Integrity records
     *
     * @param nwCtx NwContext
     * @param query Document
     * @throws NwException
     */
    protected static void deleteRefs(NwContext nwCtx, Document query) throws NwException {
        // Removes every record matching the query; RefIntegrityReload.refresh uses it with
        // RefIntegrityUserDefined false to clear generated records before reinserting them.
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, REFERENTIAL_INTEGRITY_ENTRY)
                .setFilterCriteriaAndFieldTypeMap(query, REF_INTEGRITY_FIELD_MAP)
                .build()
                .execute(conn);

            conn.commit();
        }
    }
}
