package net.sysaza.metadata.studio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateContainerState;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.metadata.studio.objects.StudioNateContainer;
import net.sysaza.metadata.studio.objects.StudioNateContainerData;
import net.sysaza.metadata.studio.objects.StudioTableSummary;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A handler for retrieving pending metadata within NateContainer records.
 *
 */
public class PendingMetadataHandler {

    public static final String NATE_CONTAINERS = "NateContainers";

    /*
     * PendingMetadataHandler has only static methods, and thus no instances should exist
     */
    private PendingMetadataHandler(){

    }

    /**
     * Get a Document containing all of the pending metadata in NateContainer records for the current user
     * @param ctx
     * @param saveTypes
     * @return Document containing pending metadata records for the user's projects
     * @throws NwException
     */
    public static Document getPendingRecords(NwContext ctx, Collection<String> saveTypes) throws NwException {

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, NATE_CONTAINERS);

        // Keyed by table name; if two studio-supported types share a table, the later one in the
        // catalog wins.
        Map<String, String> tableNameToTypes = new HashMap<>();
        Map<String, String> availableTables = new HashMap<>();
        //Get all the valid metadata types that we want to include in the Nate Container record
        MetadataTypeCatalog.getCatalog().getAllMetadataTypes(ctx).stream().filter(MetadataTypeInfo::isStudioSupported).forEach(metadataTypeInfo -> {
            tableNameToTypes.put(metadataTypeInfo.getTableName(),metadataTypeInfo.getTypeName());
            availableTables.put(metadataTypeInfo.getTableName(),metadataTypeInfo.getUniqueKey());
        });

        // Only this user's containers still in the PENDING state are read; the state is matched by
        // the enum's string form.
        Document filter = new Document("UserNwId", ctx.getUserId());
        filter.put("NateContainerState", NateContainerState.PENDING.toString());

        // Containers are streamed newest first, so within each type list, records from more
        // recently modified containers come before older ones.
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, bdm.getBdmType());
             NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(ctx, NATE_CONTAINERS).setSkipNateProcessing(true)
                     .setFilterCriteria(filter).setSortOrder(Collections.singletonList("-nwLastModifiedDate")).setStreamMode(true)
                     .build().execute(conn)) {
            Document pendingDocsByType = new Document();
            while (resultSet.hasNext()) {
                StudioNateContainer nateContainer = NwDataUtils.documentToObject(StudioNateContainer.class, resultSet.next());
                StudioNateContainerData nateContainerData = nateContainer.getNateContainerData();
                for (StudioTableSummary tableSummary : nateContainerData.getTableSummaries()) {

                    //Don't load summaries for tables we don't recognize, and skip any clientState records with an unwanted SaveType
                    String metadataTable = tableSummary.getTable();
                    // A summary is used only when its table is a known studio type, the container
                    // has a non-empty clientState, and its SaveType is one of the requested ones.
                    // An empty saveTypes collection yields an empty result.
                    if (availableTables.containsKey(metadataTable) && nateContainerData.hasClientState() && saveTypes.contains(nateContainerData.getSaveType())) {
                        List<Document> newPendingRecords = tableSummaryToDocList(ctx, metadataTable, availableTables.get(metadataTable), tableSummary.getPendingRecords(), nateContainer, nateContainerData.getSaveType());
                        if (!newPendingRecords.isEmpty()) {
                            // The result groups records by type name; a type appears only when at
                            // least one record survived, so callers never see empty lists.
                            List<Document> singleTypePendingList = (List) pendingDocsByType.computeIfAbsent(tableNameToTypes.get(metadataTable), k -> new ArrayList<>());
                            singleTypePendingList.addAll(newPendingRecords);
                        }
                    }
                }
            }
            // Returns an empty Document when the user has no matching pending containers.
            return pendingDocsByType;
        }
    }

    /*
     * Turn a map of nwId-to-disposition into a list of metadata records, with each record being a Document
     */
    private static List<Document> tableSummaryToDocList(NwContext ctx, String metadataTableName, String uniqueKeyField, Map<String, String> nwIdMap, StudioNateContainer container, String saveType) throws NwException {
        // Issues one query per table summary against the metadata table itself, so cost grows with
        // the number of summaries.
        List<Document> pendingDocList = new ArrayList<>();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, metadataTableName);
        // Only these four fields are typed for the read; the unique key is read as text.
        Map<String,NwDataFieldType> fieldTypeMap = Map.of(uniqueKeyField, NwDataFieldType.TEXT,
                "nwId", NwDataFieldType.ID, "nwNateId", NwDataFieldType.ID,
                "nwLastModifiedDate", NwDataFieldType.DATETIME);
        //Filter criteria: we want the nwIds in the map, and the nwId of the container (nwNateId) must match
        Document filterDoc = new Document("nwNateId", container.getNwId());
        // Restricting by nwNateId as well as nwId keeps records that belong to another container
        // from being returned.
        filterDoc.put("nwId", new Document("$in", new ArrayList<>(nwIdMap.keySet())));

        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, bdm.getBdmType());
             NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(ctx, new NwDbTableTypeEntry(metadataTableName, bdm.getBdmType()))
                     .setFieldTypeMap(fieldTypeMap).setFilterCriteria(filterDoc)
                     .setSortOrder(Collections.singletonList("-nwLastModifiedDate")).setSkipNateProcessing(true).setStreamMode(true)
                     .build().execute(conn)) {
            while (resultSet.hasNext()) {
                Document metadataObject = resultSet.next();
                String nwId = metadataObject.getString("nwId");
                // The disposition comes from the summary map, not from the record; an nwId listed
                // in the map but absent from the table yields nothing.
                String disposition = nwIdMap.get(nwId);
                //If the disposition is marked DELETED, then the desired record no longer exists, so it can be skipped
                if (!StringUtils.equals(disposition, NateDisposition.DELETED.toString())) {
                    //Note: StudioNateContainer's lastModifiedDate is used, rather than the one from the pending record
                    Document pendingDataDoc = new Document("nwId", nwId);
                    pendingDataDoc.put(uniqueKeyField, metadataObject.getString(uniqueKeyField));
                    pendingDataDoc.put("disposition", disposition);
                    pendingDataDoc.put("nwNateId", metadataObject.getString("nwNateId"));
                    // Every record from one container shares that container's modified date,
                    // formatted as ISO date-time.
                    pendingDataDoc.put("nwLastModifiedDate", NwDateUtils.toISODateTime(container.getLastModifiedDate()));
                    pendingDataDoc.put(StudioNateContainerData.SAVE_TYPE, saveType);
                    pendingDocList.add(pendingDataDoc);
                }
            }
            return pendingDocList;
        }
    }

}
