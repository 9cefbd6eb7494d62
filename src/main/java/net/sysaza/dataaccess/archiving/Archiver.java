/*
 * Moves a record from its live table into an archive table named table + "_" + suffix, then
 * deletes the live row. Before the copy it sets matching attachment cross-references to Archived.
 * It also expands table lookup fields into extra columns of the copy. For header/detail tables,
 * after the main record it archives every row of each sub table whose nwHeaderId equals the
 * record's nwId. build collects the main and sub TableArchiveInfo. createTableIfNeeded has to run
 * before archive, because the copy writes into the archive tables. All archive work runs on the
 * connection the caller passes in.
 */
package net.sysaza.dataaccess.archiving;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.jdbc.NwDbJDBCDataDefinition;
import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The Archiver class archives a record of a document to the archived table. It copies the data from
 * the live table to the archived one. It then deletes the original record. The Archiver can also 
 * archive "sub" records when we are archiving headerDetails because sub records are not the headerDetail document. 
 * We simply can add/reference other table data to the archiver to achieve this save and delete. Likewise it
 * will create the archive table of a document if needed.
 * 
 */
public class Archiver {
    
    /**
     * Type map so the nwHeaderId filter value is compared as an ID, not as text.
     */
    private static final Map<String, NwDataFieldType> NWHEADERID_MAP = Map.of("nwHeaderId", NwDataFieldType.ID);   
    private static final Map<String, NwDataFieldType> NWID_FIELD_TYPE_MAP = Map.of("nwId", NwDataFieldType.ID);
    /**
     * Attachment cross references live in a tenant table, and are addressed by name and store
     * type.
     */
    private static final AbstractMap.SimpleEntry<String, BdmType> ATTACHMENTS_CROSS_REF = new AbstractMap.SimpleEntry<String, BdmType>("AttachmentsCrossReference", BdmType.TENANT);    
    /**
     * Update applied to each cross reference of an archived record's attachment group.
     */
    private static final Document ATTACHMENTS_UPDATE_DOC = new Document("Status", "Archived");   
    private static final Map<String, NwDataFieldType> OWNING_ID_FIELD_TYPE_MAP = Map.of("OwningId", NwDataFieldType.ID);
    /**
     * Lookups fetch by nwId, so only the first matching row is needed.
     */
    private static final Paging ONE_RECORD = Paging.LIMIT_ONE_OFFSET_ZERO;

    /**
     * Archive info for the table named in build. Its rows are archived first.
     */
    private TableArchiveInfo mainTableInfo;
    /**
     * One entry per table in the main table's main list. It is empty when there is none.
     */
    private List<TableArchiveInfo> subTableInfoList;
    private NwContext nwCtx;
    /**
     * Appended after an underscore to every table name to form its archive table name.
     */
    private String suffix;
    
    
    private Archiver(
            @NonNull TableArchiveInfo mainTableInfo,
            @NonNull List<TableArchiveInfo> subTableInfoList,
            @NonNull NwContext nwCtx,
            @NonNull String suffix) {
        Objects.requireNonNull(mainTableInfo, "Error : mainTableInfo is null in Archiver!");
        Objects.requireNonNull(subTableInfoList, "Error : subTableInfoList is null in Archiver!");
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in Archiver!");
        Objects.requireNonNull(suffix, "Error : suffix is null in Archiver!");

        this.mainTableInfo = mainTableInfo;
        this.subTableInfoList = subTableInfoList;
        this.nwCtx = nwCtx;
        this.suffix = suffix;
        
    }

    protected TableArchiveInfo getMainTableInfo() {
        return mainTableInfo;
    }
    
    protected NwContext getNwCtx() {
        return nwCtx;
    }    

    /**
     * Builds the archiver. It not only builds the archiver for the table but also any sub
     * system tables. The archiver can then access the sub tables when they are header/details.
     *
     * @param nwCtx  The context to be used.
     * @param table  The table to be archived.
     * @param suffix  The archive tables suffix to be used.
     * @return  The Archiver object.
     * @throws NwException if error.
     */
    protected static Archiver build(
            @NonNull NwContext nwCtx, 
            @NonNull String table,
            @NonNull String suffix) 
            throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in Archiver build!");
        Objects.requireNonNull(nwCtx, "Error : table is null in Archiver build!");
        Objects.requireNonNull(nwCtx, "Error : suffix is null in Archiver build!");
        
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);        
        // The processor is used only to find sub tables. The main table's own archive info is
        // built separately.
        TableArchiveInfo mainTableInfo = TableArchiveInfo.build(nwCtx, table);
        List<TableArchiveInfo> subTableInfo = new ArrayList<>();         
        // Each table in the main list becomes a sub table, and its rows are archived under the
        // header record.
        if (bdm.getHasMainList()) {            
            for (String subTable : bdm.getMainList()) {                
                subTableInfo.add(TableArchiveInfo.build(nwCtx, subTable));                
            }          
        }     
        return new Archiver(mainTableInfo, subTableInfo, nwCtx, suffix);
    }

    /**
     * Creates the archive tables of the main table and the sub tables if they do not exist yet.
     * 
     * @throws NwException  if error
     */
    protected void createTableIfNeeded() throws NwException {
        // The main archive table is created first, then one for each sub table. Each check stands
        // alone.
        createTableIfNeeded(mainTableInfo);
        if (subTableInfoList != null && !subTableInfoList.isEmpty()) {
            for (TableArchiveInfo subTableInfo : subTableInfoList) {
                createTableIfNeeded(subTableInfo);
            }
        }
    }
    
    private void createTableIfNeeded(
            TableArchiveInfo tableInfo) 
            throws NwException {
        // Each table gets its own connection, opened on the archive store type of the table's
        // BdmType. Example: table "Orders" with suffix "Arch" checks and creates "Orders_Arch".
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, tableInfo.getBdmType().getArchiveType());
            NwDbDataDefinition createTable = new NwDbJDBCDataDefinition(
            connection, tableInfo.getTable() + "_" + suffix, tableInfo.getBdmType().getArchiveType())) {
            // An existing archive table is left as it is, and its columns are not changed.
            if (!createTable.tableExists()) {
                // The archive table is created without a trigger.
                createTable.setCreateTrigger(false);
                createTable.createTable();
            }
        }
    }
    
    /**
     * 
     * @param connection  A DB connection to work on.
     * @param record  The document record to be archived.
     * @throws NwException  if error
     */
    protected void archive(
            NwDbConnection connection,
            Document record) 
            throws NwException {
        // A record without a non-empty nwId throws MISSING_NWID. The main record is archived, and
        // so deleted, before its detail rows are queried by that nwId.
        if (record != null  && !StringUtils.isEmpty(record.getString("nwId"))) {                
            archiveSingleRecord(connection, mainTableInfo, record);                    
            if (subTableInfoList != null && !subTableInfoList.isEmpty()) {
                for (TableArchiveInfo subTableArchiveInfo : subTableInfoList) {
                    AbstractMap.Entry<String, BdmType> subTableEntry = new AbstractMap.SimpleEntry<String, BdmType>(
                            subTableArchiveInfo.getTable(), subTableArchiveInfo.getBdmType());                    
                    // Detail rows are streamed, and each one is archived as soon as it is read, on
                    // the same connection.
                    try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, subTableEntry)
                            .setFilterCriteria(
                                new Document("nwHeaderId", record.getString("nwId")))
                            .setFieldTypeMap(NWHEADERID_MAP)
                            .setStreamMode(true)
                            .build()
                            .execute(connection)) {  
                        while (resultSet.hasNext()) {                    
                            Document subTableRecord = resultSet.next();    
                            archiveSingleRecord(connection, subTableArchiveInfo, subTableRecord);
                        }
                    }
                    
                }    
            }
        } else {
            throw new NwSysArchiveException(NwSysArchiveException.ErrorCode.MISSING_NWID);   
        }
        
    }
    
    /**
     * 
     * @param connection  A DB connection to work on.
     * @param tableArchiveInfo  The Archive Information.
     * @param record  The Document record to save to the archive table.
     * @throws NwException if error.
     */
    protected void archiveSingleRecord(
            NwDbConnection connection,
            TableArchiveInfo tableArchiveInfo,
            Document record) 
            throws NwException {
        // Order matters. The copy selects the live row by nwId, so it must come before the delete.
        // The lookup values gathered into dataCopyDoc must exist before the copy uses them.
        archiveAttachments(connection, record);
        Document dataCopyDoc = new Document();
        expandTableLookupFields(connection, dataCopyDoc, tableArchiveInfo, record);
        copyDataToArchiveTable(connection, dataCopyDoc, tableArchiveInfo, record.getString("nwId"));
        deleteRecord(connection, tableArchiveInfo, record.getString("nwId"));    
    }
    
    private void archiveAttachments(
            NwDbConnection connection,
            Document record) 
            throws NwException {
        // Runs only when the record has a non-empty AttachmentGroupId. Every cross reference row
        // whose OwningId equals it gets Status "Archived".
        String attachmentNwId = record.getString("AttachmentGroupId");
        if (!StringUtils.isEmpty(attachmentNwId)) {
            Document filterCriteria = new Document("OwningId", attachmentNwId);
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, ATTACHMENTS_CROSS_REF, ATTACHMENTS_UPDATE_DOC)
                    .setFilterCriteriaAndFieldMap(filterCriteria, OWNING_ID_FIELD_TYPE_MAP)
                    .build()
                    .execute(connection);
        }
    }
    
    private void copyDataToArchiveTable(
            NwDbConnection connection,
            Document dataCopyDoc,
            TableArchiveInfo tableArchiveInfo, 
            String nwId) 
            throws NwException {
        
        // The target is the archive table in the archive store. The source is the live table in
        // its own store.
        AbstractMap.Entry<String, BdmType> archiveTableEntry = new AbstractMap.SimpleEntry<String, BdmType>(tableArchiveInfo.getTable() + "_" + suffix, 
                tableArchiveInfo.getBdmType().getArchiveType());
        AbstractMap.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<String, BdmType>(tableArchiveInfo.getTable(), tableArchiveInfo.getBdmType());         
        // Copies the live row with this nwId into the archive table, and supplies the expanded
        // lookup values from dataCopyDoc as new values for the copy.
        new NwDbDataCopyStatementLowLevelBuilder(nwCtx, nwCtx, archiveTableEntry, tableEntry)
                .setNewValues(dataCopyDoc) 
                .setFilterCriteria(new Document("nwId", nwId))
                .setFieldTypeMap(NWID_FIELD_TYPE_MAP)
                .setStreamMode(true)
                .build()
                .execute(connection);    
    }
    
    private void  deleteRecord(
            NwDbConnection connection,
            TableArchiveInfo tableArchiveInfo,
            String nwId) 
            throws NwException {
        // Removes the live row by nwId after its copy has been written.
        AbstractMap.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<String, BdmType>(tableArchiveInfo.getTable(), tableArchiveInfo.getBdmType());
        new NwDbDeleteStatementLowLevelBuilder(nwCtx, tableEntry)
                .setNwIdFilterCriteria(nwId)
                .build()
                .execute(connection);   
    }
    
    /**
     * For each table lookup field, reads the lookup nwId from the record and fetches that row from
     * the lookup table. Each related field is then stored under field + "_" + relatedField.
     * Example: lookup field CustomerId with related field Name adds CustomerId_Name with the
     * customer row's Name value.
     */
    private void expandTableLookupFields(
                NwDbConnection connection,
                Document dataCopyDoc,
                TableArchiveInfo tableArchiveInfo,
                Document record) 
                throws NwException {  
        for (Map.Entry<BdmProcessor.SchemaLookups, List<String>> entry : 
                tableArchiveInfo.getTableLookupRelatedFieldsMap().entrySet()) {
            // Entries with a null lookup or a null related field list are skipped.
            if (entry.getKey() != null && entry.getValue() != null) {
                String tableLookupValue = record.getString(entry.getKey().getField());
                // A record with an empty lookup value gets no expanded columns for that lookup.
                if (!StringUtils.isEmpty(tableLookupValue)) {
                    BdmProcessor tableLookupBdm = BdmProcessor.createBdmProcessor(nwCtx, entry.getKey().getTable());
                    AbstractMap.Entry<String, BdmType> tableLookupTableEntry = new AbstractMap.SimpleEntry<String, BdmType>(entry.getKey().getTable(), tableLookupBdm.getBdmType());
                    try (NwDbQueryResultSet tableLookupResultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, tableLookupTableEntry)
                              .setNwIdFilterCriteria(tableLookupValue)
                              .setPaging(ONE_RECORD)
                              .build()
                              .execute(connection)) {
                        // When no lookup row matches, nothing is added and no error is raised.
                        if (tableLookupResultSet.hasNext()) {
                            Document tableLookupRecord = tableLookupResultSet.next();
                            for (String relatedField : entry.getValue()) {                            
                                dataCopyDoc.put(entry.getKey().getField() + "_" + relatedField, tableLookupRecord.get(relatedField));  
                            }
                        }
                    }
                }
            }
        }
    }   
 
}
