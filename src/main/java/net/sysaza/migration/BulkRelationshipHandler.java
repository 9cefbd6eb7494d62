package net.sysaza.migration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A utility for bulk migrating a set of many relationship entries.
 *
 */
public class BulkRelationshipHandler {

    private final Migration migrationUtil;
    private final Document query;
    private final MigratableRelationshipTable migratableRelationshipTable;


    /**
     * Constructs a BulkRelationshipHandler with a {@link Migration}, {@link Document<T>} query, and table
     * @param migrationUtil a {@link Migration} object
     * @param query The {@link Document<T>} query
     * @param tableName the name of the relationship table
     */
    public BulkRelationshipHandler(Migration migrationUtil, Document query, String tableName) {
        this.migrationUtil = migrationUtil;
        this.query = query;
        // The table name is resolved once here; every later field and table name comes from this
        // descriptor.
        this.migratableRelationshipTable = MigratableRelationshipTable.getRelationshipTable(tableName);
    }

    /**
     * Performs a bulk migration of all relationship records involving metadata in the filter's query
     */
    public void bulkMigrateRelationships() throws NwException {
        Set<String> objectsBeingMigrated = new HashSet<>();
        Set<Document> relationshipsToMigrate = new HashSet<>();
        //Get a list of all of the metadata objects that we want to migrate
        OMObject om = migrationUtil.getOmObject(migratableRelationshipTable.getUnitTableName());
        String keyField = om.getKey();
        // A deep copy is made by round-tripping through JSON, so removing a field below leaves the
        // caller's query unchanged.
        Document objectQuery = Document.parse(query.toJson());
        //When getting data for objectsBeingMigrated, we don't care about the nwLastModifiedDate filter field
        objectQuery.remove("nwLastModifiedDate");
        // Tenancy is skipped so objects from every tenant that match the filter are collected from
        // the source connection.
        try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(
                migrationUtil.getNwFromCtx(), new NwDbTableTypeEntry(migratableRelationshipTable.getUnitTableName(), migratableRelationshipTable.getUnitTableType()))
                .setSkipTenancy(true).setSkipNateProcessing(true).setStreamMode(true)
                .setFilterCriteria(objectQuery).setFieldTypeMap(migrationUtil.getAllFieldTypeMap())
                .setSortOrder(List.of("nwId")).build().execute(migrationUtil.getFromConn())) {
            while (resultSet.hasNext()) {
                Document row = resultSet.next();
                // Object keys are held in a set, so duplicate rows collapse into one entry.
                objectsBeingMigrated.add(row.getString(keyField));
            }
        }
        //For each of these objects, find every relationship that directly involves them
        for (String objectName : objectsBeingMigrated) {
            RelationshipHandler handler = new RelationshipHandler(migrationUtil, objectName, migratableRelationshipTable.getUnitTableName());
            // Relationships are gathered per object, so one relationship shared by two migrating
            // objects turns up twice; the Document set keeps only one of any equal copies.
            Set<Document> relationships = handler.getDirectlyInvolvedRelationships(objectName, false);
            //Now that we know every relationship for these objects, add each to relationshipsToMigrate
            //if both the parent and child object are being migrated
            for (Document relationship : relationships) {
                String parentObj = relationship.getString(migratableRelationshipTable.getParentFieldName());
                String childObj = relationship.getString(migratableRelationshipTable.getChildFieldName());
                //Add the relationship to the set of relationships if and only if both objects are being migrated
                if (StringUtils.isNotEmpty(parentObj) && !objectsBeingMigrated.contains(parentObj)) {
                    handleFamilyMismatch(parentObj, childObj, parentObj);
                } else if (!objectsBeingMigrated.contains(childObj)) {
                    handleFamilyMismatch(parentObj, childObj, childObj);
                } else {
                    relationshipsToMigrate.add(relationship);
                }
            }
        }
        //Now that we know exactly which relationship entries we must migrate, send them back to Migration for execution
        migrationUtil.executeSingleObjectType(migratableRelationshipTable.getRelationshipTableName(), relationshipsToMigrate);
    }

    private void handleFamilyMismatch(String parent, String child, String problemObj) {
        //The relationship involves problemObj, which is not in the Product Family Filter
        String problemRelationship = migratableRelationshipTable.getRelationshipTableName() +  ": (" + migratableRelationshipTable.getParentFieldName() + "=" + parent + ", "
                + migratableRelationshipTable.getChildFieldName() + "=" + child + ")";
        // The relationship descriptor decides whether an out-of-filter object is reported as
        // skipped or failed; either way the relationship is not migrated.
        if (migratableRelationshipTable.isSkipWhenOutsideFamilyFilter()) {
            //Skip
            String detailData = "Skipped - " + problemRelationship + ". Skipped because " + problemObj + " is not in the Product Family Filter";
            migrationUtil.skipObject(detailData);
        } else {
            //Fail
            String detailData = "Failed - " + problemRelationship + ". Failed because " + problemObj + " is not in the Product Family Filter";
            migrationUtil.failObject(detailData);
        }
    }
}
