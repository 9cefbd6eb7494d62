/*
 * Runs a group archive job for the GroupArchiveConfig record whose nwId comes in inDoc. It loads
 * that header and its ArchiveConfig detail rows, validates the details, and builds one
 * ArchiveConfig per detail with the header's suffix. It creates all archive tables first. It then
 * marks and archives each config in turn, with one GroupArchiveResults shared across the group,
 * and stops early if the batch job is terminated. Per-table results are published as the batch
 * result payload, and inDoc is returned unchanged.
 */
package net.sysaza.dataaccess.archiving;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord;
import net.sysaza.dataaccess.archiving.nwdataenabled.GroupArchiveConfigRecord;
import net.sysaza.dataaccess.archiving.validators.GroupArchiveValidator;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Archive records based on GroupArchiveConfig and ArchiveConfig records.
 *
 */
public class GroupArchiver implements SystemLibraryMethod {
 
    /**
     * Header and detail config tables are both read from the tenant store.
     */
    private static final AbstractMap.SimpleEntry<String, BdmType> GROUP_ARCHIVE_TABLE = new AbstractMap.SimpleEntry<String, BdmType>("GroupArchiveConfig", BdmType.TENANT);
    private static final AbstractMap.SimpleEntry<String, BdmType> ARCHIVE_CONFIG_TABLE = new AbstractMap.SimpleEntry<String, BdmType>("ArchiveConfig", BdmType.TENANT);
    private static final Map<String, NwDataFieldType> NWHEADERID_MAP = Map.of("nwHeaderId", NwDataFieldType.ID);
    private static final Paging ONE_RECORD = Paging.LIMIT_ONE_OFFSET_ZERO;
    
    @Override
    public Collection<MethodType> getTypes() {
        // Registers this method only for the ARCHIVE method type.
        List<MethodType> result = new ArrayList<MethodType>(1);
        result.add(MethodType.ARCHIVE);
        return result;
    }

    @Override
    public Document execute(
            MethodType type,
            NwContext nwCtx,
            Document inDoc) 
            throws NwException {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in execute!");
        Objects.requireNonNull(inDoc, "Error : inDoc is null in execute!"); 
        // A missing nwId in the input fails with NullPointerException before any database access.
        Objects.requireNonNull(inDoc.getString("nwId"), "Error : nwId is null in execute!");   
        List<ArchiveConfig> archiveConfigList = buildArchiveConfigsFromRecordAndValidate(nwCtx, inDoc.getString("nwId"));
       
        // All archive tables are created before any record is marked or moved. A failure here
        // stops the job before data changes.
        for (ArchiveConfig archiveConfig : archiveConfigList) {        
            archiveConfig.createTableIfNeeded();
        }
        GroupArchiveResults groupArchiveResults = new GroupArchiveResults();
        for (ArchiveConfig archiveConfig : archiveConfigList) {            
            // Termination is checked only between configs, so a config already running finishes.
            // The remaining configs are skipped, but results are still published.
            if (AsyncLogicBlockBatchService.isBatchJobTerminated(nwCtx)) {
                break;    
            }
            // Each config marks its records before archiving them.
            archiveConfig.markForArchiving();
            archiveConfig.archive(groupArchiveResults);            
        }
        // Results are written for every config in the list, including any skipped after
        // termination.
        setArchiveResults(nwCtx, archiveConfigList);
        return inDoc;
    }
    
    private static void setArchiveResults(NwContext nwCtx, List<ArchiveConfig> archiveConfigList) {
        Document archiveResultsDocument = new Document();
        for (ArchiveConfig archiveConfig : archiveConfigList) {
            // Keyed by table name. If two configs name the same table, the later one's summary
            // replaces the earlier one.
            archiveResultsDocument.put(archiveConfig.getTable(), archiveConfig.getArchiveResults().toString());
        }
        AsyncLogicBlockBatchService.setBatchResultPayload(nwCtx, archiveResultsDocument);        
    }
           
    private static List<ArchiveConfig> buildArchiveConfigsFromRecordAndValidate(
            NwContext nwCtx, 
            String nwId) 
            throws NwException {
        
        GroupArchiveConfigRecord headerRecord = fetchGroupHeaderRecord(nwCtx, nwId);
        // Every detail inherits the header's archive group.
        List<ArchiveConfigRecord> detailRecords = fetchArchiveConfigRecords(nwCtx, nwId, headerRecord.getArchiveGroup());          
        GroupArchiveValidator groupArchiveValidator = new GroupArchiveValidator(nwCtx, detailRecords);
        // Validation runs before any config is built or any table is touched.
        groupArchiveValidator.validate();
        List<ArchiveConfig> archiveConfigList = new ArrayList<>();
        for (ArchiveConfigRecord detailRecord : detailRecords) {
            // All configs share the header's suffix, so every archive table in the group uses the
            // same name ending.
            archiveConfigList.add(ArchiveConfigBuilder.build(nwCtx, detailRecord, headerRecord.getSuffix()));                
        }
        
        return archiveConfigList;
    }
    
    private static GroupArchiveConfigRecord fetchGroupHeaderRecord(
            NwContext nwCtx,
            String nwId) 
            throws NwException {        
        // Each fetch opens and closes its own tenant connection.
        try(NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
            NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, GROUP_ARCHIVE_TABLE)
        .setNwIdFilterCriteria(nwId)
        .setPaging(ONE_RECORD)
        .build()
        .execute(connection)) {
            // A missing header throws MISSING_ARCHIVE_CONFIG with the requested nwId.
            if (!resultSet.hasNext()) {
                throw new NwSysArchiveException(NwSysArchiveException.ErrorCode.MISSING_ARCHIVE_CONFIG, nwId);
            }
            return NwDataUtils.documentToObject(GroupArchiveConfigRecord.class, resultSet.next());
        }        
    }

    private static List<ArchiveConfigRecord> fetchArchiveConfigRecords(
            NwContext nwCtx, 
            String nwId,
            String archiveGroup) 
            throws NwException {        
        List<ArchiveConfigRecord> result = new ArrayList<>();
        ArchiveConfigRecord archiveRecord;
        try(NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
            NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, ARCHIVE_CONFIG_TABLE)                    
                    .setFilterCriteria(new Document("nwHeaderId", nwId))
                    .setFieldTypeMap(NWHEADERID_MAP)
                    .setStreamMode(true)
                    .build()
                    .execute(connection)) {
            // Details are streamed in the order the query returns them. No matching rows yields an
            // empty list.
            while (resultSet.hasNext()) {
                archiveRecord = NwDataUtils.documentToObject(ArchiveConfigRecord.class, resultSet.next());
                archiveRecord.setArchiveGroup(archiveGroup);
                result.add(archiveRecord);
            }
        }
        return result;
    }

}
