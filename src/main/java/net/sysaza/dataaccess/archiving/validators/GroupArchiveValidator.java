/*
 * Validates a batch of archive requests against the archiving settings stored for their tables.
 * validate first loads one TableSchemas record per request's table from the tenant core database
 * into a map keyed by table name. It then runs an ArchiveConfigValidator per request against that
 * map. The first lookup or rule failure ends the run with an exception.
 */
package net.sysaza.dataaccess.archiving.validators;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord;
import net.sysaza.dataaccess.archiving.nwdataenabled.TableArchiveConfigRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GroupArchiveValidator {
    /**
     * Field type map passed to the query so the TableSchema filter field is typed as text.
     */
    private static final Map<String, NwDataFieldType> TABLESCHEMA_MAP = Map.of("TableSchema", NwDataFieldType.TEXT);
    private static final Map.Entry<String, BdmType> TABLESCHEMAS_ENTRY = new AbstractMap.SimpleEntry<String, BdmType>(
            "TableSchemas", BdmType.TENANTCORE);
    /**
     * Only the first matching schema document is read for each table.
     */
    private static final Paging ONE_RECORD = Paging.LIMIT_ONE_OFFSET_ZERO;

    private List<ArchiveConfigRecord> archiveConfigRecordList;
    private NwContext nwCtx;

    public GroupArchiveValidator(@NonNull NwContext nwCtx,
            @NonNull List<ArchiveConfigRecord> archiveConfigRecordList) {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in GroupArchiveValidator!");
        Objects.requireNonNull(archiveConfigRecordList,
                "Error : groupArchiveRecord is null in GroupArchiveValidator!");

        this.nwCtx = nwCtx;
        this.archiveConfigRecordList = archiveConfigRecordList;

    }
    
    /**
     * All lookups finish before any request is checked, so a missing table fails the batch before
     * any rule runs; requests for the same table share one map entry.
     */
    public void validate() throws NwException {
    	Map<String, TableArchiveConfigRecord> TableArchiveConfigRecords = fetchTableSchemaArchiveParameters();
    	for(ArchiveConfigRecord archiveConfigRecord : archiveConfigRecordList) {
    		ArchiveConfigValidator archiveConfigValidator = 
    				new ArchiveConfigValidator(archiveConfigRecord, TableArchiveConfigRecords.get(archiveConfigRecord.getTable()));
    		archiveConfigValidator.validate();
    	}
    }

    private Map<String, TableArchiveConfigRecord> fetchTableSchemaArchiveParameters() throws NwException {
        Map<String, TableArchiveConfigRecord> result = new HashMap<String, TableArchiveConfigRecord>();

        for (ArchiveConfigRecord archiveConfigRecord : archiveConfigRecordList) {
            // Each table gets its own connection and result set, and try-with-resources closes
            // both even when the not-found exception is thrown.
            try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                            TABLESCHEMAS_ENTRY)
                                    .setFilterCriteria(new Document("TableSchema", archiveConfigRecord.getTable()))
                                    .setFieldTypeMap(TABLESCHEMA_MAP).setPaging(ONE_RECORD).build().execute(connection);) {

                // An empty result means no schema document has this TableSchema value; the
                // exception carries the table name.
                if (!resultSet.hasNext()) {
                    throw new NwSysArchiveValidationException(NwSysArchiveValidationException.ErrorCode.COULD_NOT_FIND_TABLE, archiveConfigRecord.getTable());
                }

                // A repeated table overwrites its entry with the result of the same query.
                result.put(archiveConfigRecord.getTable(), NwDataUtils.documentToObject(
                        TableArchiveConfigRecord.class, resultSet.next()));
            }
        }

        return result;
    }

}
