/*
 * Deletes referential integrity records that are not user defined and whose base table no longer
 * exists, has no field list, or no longer holds the lookup field. Records for the tenant are
 * streamed over one connection, while deletes go through a separate uncached connection that is
 * committed once after the stream ends. The field list of each table that was found is cached in
 * tablesVisited, so each existing table schema is queried only once per execute.
 */
package net.sysaza.dataaccess.referentialintegrity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrity;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The purpose of this class is to delete referential integrity records that no longer have a valid table / field
 * 
 */
public class RefIntegrityClean {
    private final NwContext nwCtx;
    /**
     * Maps a table name to its field list, which may be null. Tables that were not found are never
     * stored here, so each record on a missing table queries the schema again.
     */
    private final Map<String, List<Document>> tablesVisited = new HashMap<>();

    public RefIntegrityClean(NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }


    /**
     * Only records with RefIntegrityUserDefined false are checked, so user-defined records are
     * never deleted here.
     */
    public void execute() throws NwException {
        Document query = new Document()
                .append("nwTenantStripe", nwCtx.getTenant())
                .append("RefIntegrityUserDefined", false);
        try (NwDbConnection fetchConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
             NwDbConnection deleteConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANTCOREADMIN);
             NwDbQueryResultSet resultSet = RefIntegrityDbUtils.streamingFetch(nwCtx, query).execute(fetchConn)) {

            while (resultSet.hasNext()) {
                ReferentialIntegrity refRecord = ReferentialIntegrity.fromDoc(resultSet.next());
                String refRecordId = refRecord.getNwId();
                String tableName = refRecord.getBaseTable();
                String foreignKeyField = refRecord.getLookup();
                List<Document> fields;

                if (tablesVisited.containsKey(tableName)) {
                    fields = tablesVisited.get(tableName);
                } else {
                    Document tableDoc = checkTable(tableName);
                    // A table with no schema row leads to a delete and a skip, with nothing cached
                    // for that table name.
                    if (tableDoc == null) {
                        // Delete refrecords that contain non-existing Tables
                        RefIntegrityDbUtils.deleteRef(refRecordId, deleteConn);
                        continue;
                    }
                    // Settings tables keep their fields under SettingsFields, and every other
                    // table type keeps them under Fields.
                    if (NwTableType.getEnum(tableDoc.getString("TableSchemaType")) != NwTableType.Settings) {
                        fields = tableDoc.getDocumentList("Fields");
                    }else {
                        fields = tableDoc.getDocumentList("SettingsFields");
                    }
                    tablesVisited.put(tableName, fields);
                }

                if(fields != null) {
                    // Delete refrecords with nonexisting foreign keys
                    if (fields.stream().noneMatch(doc -> StringUtils.equals(foreignKeyField, doc.getString("Field")))) {
                        RefIntegrityDbUtils.deleteRef(refRecordId, deleteConn);
                    }

                }else {
                    // Delete refrecords whose table has no field list
                    RefIntegrityDbUtils.deleteRef(refRecordId, deleteConn);
                }
            }
            // Deletes are committed only after the whole stream has been processed. An exception
            // thrown earlier leaves the loop before this commit.
            deleteConn.commit();
        }
    }

    /**
     * Returns the first table schema named tableName, or null when there is none. Unlike the
     * queries in RefIntegrityCache, it applies no lifecycle filter.
     */
    private Document checkTable(String tableName) throws NwException {
        Document tableDoc = null;
        try (NwDbConnection tableConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
             NwDbQueryResultSet tableResultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, RefIntegrityDbUtils.TABLE_SCHEMAS_ENTRY)
                    .setFilterCriteria(new Document("TableSchema", tableName))
                    .setStreamMode(true)
                    .setFieldTypeMap(RefIntegrityDbUtils.TABLE_SCHEMAS_FIELD_TYPES)
                    .build()
                    .execute(tableConn)) {
            if (tableResultSet.hasNext()) {
                tableDoc = tableResultSet.next();
            }
        }
        return tableDoc;
    }
}
