package net.sysaza.migration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Determines the relationships that will need to be migrated.
 */
public class RelationshipHandler {

  private final Migration migrationUtil;
  private final String mainObjectName;
  private final Map<String, NwDataFieldType> fieldTypeMap;
  private final NwDbTableTypeEntry tableEntry;
  private final MigratableRelationshipTable migratableRelationshipTable;

  /**
   * instantiates a new relationship handler.
   *
   * @param migrationUtil  the migration utility.
   * @param mainObjectName the object whose related records are to be migrated.
   * @param unitTableName  the table referents for the data unit being migrated.
   */
  public RelationshipHandler(Migration migrationUtil, String mainObjectName,
      String unitTableName) {
    this.migrationUtil = migrationUtil;
    this.mainObjectName = mainObjectName;
    // Relationship table layout (parent and child field names, table name and type) is looked up
    // from the unit table name.
    this.migratableRelationshipTable = MigratableRelationshipTable.getRelationshipTable(
        unitTableName);
    // Map.of throws if keys repeat, so the parent and child field names must differ and neither
    // may be nwTenantStripe.
    this.fieldTypeMap = Map.of(migratableRelationshipTable.getParentFieldName(),
        NwDataFieldType.TEXT,
        migratableRelationshipTable.getChildFieldName(), NwDataFieldType.TEXT, "nwTenantStripe",
        NwDataFieldType.TEXT);
    this.tableEntry = new NwDbTableTypeEntry(
        migratableRelationshipTable.getRelationshipTableName(),
        migratableRelationshipTable.getRelationshipTableType());
  }

  /**
   * Gets all relationships for mainObjectName directly involved,  and
   * Identifies all relationships for objects that are parent (determined by following records in
   * which mainObjectName is child) or
   * child (determined by following records in which mainObjectName is parent)
   * of mainObjectName and then re-runs the algorithm for these objects.
   *
   * @return relationships to be migrated
   */
  public Set<Document> determineRelationshipsToMigrate() throws NwException {
    // A set drops duplicate relationship rows found by more than one of the three queries below.
    Set<Document> relationships = new HashSet<>();
    relationships.addAll(getDirectlyInvolvedRelationships(mainObjectName, true));
    // First pass: rows where the main object is the child, which collects its parents.
    relationships.addAll(
        getParentChildRelationships(
            migratableRelationshipTable.getChildFieldName(),
            migratableRelationshipTable.getParentFieldName()));
    // Second pass: rows where the main object is the parent, which collects its children.
    relationships.addAll(
        getParentChildRelationships(
            migratableRelationshipTable.getParentFieldName(),
            migratableRelationshipTable.getChildFieldName()));
    return relationships;
  }


  /**
   * Gets all relationships for mainObjectName directly involved,
   * i.e., in which mainObjectName appears in parent or child field.
   *
   * @param mainObjectName object name
   * @param clearTarget    clear target on retrieval?
   * @return set of relationships involved
   */
  public Set<Document> getDirectlyInvolvedRelationships(String mainObjectName,
      boolean clearTarget) throws NwException {
    // Matches rows that name the object as either parent or child.
    Document mainObjectRelationshipsFilterDoc =
        new Document(
            "$or",
            List.of(
                new Document(
                    migratableRelationshipTable.getParentFieldName(), mainObjectName),
                new Document(
                    migratableRelationshipTable.getChildFieldName(), mainObjectName)));

    return getRelationshipsByFilter(mainObjectRelationshipsFilterDoc, clearTarget);
  }

  /**
   * Identifies all relationships for objects that are parent (determined by following records in
   * which mainObjectName is child) or
   * child (determined by following records in which mainObjectName is parent)
   * of mainObjectName.
   * The two types of relationship queries are distinquished here:
   * <code>mainObjectRelation</code> is the field which determined what objects to find relationships
   * for, and the <code>relationToMigrate</code> is the field from which objects in the relationships
   * will be used.
   *
   * @param mainObjectRelation the field holding the main object name
   * @param relationToMigrate  the field holding the related objects.
   * @return the set of relationships
   */
  private Set<Document> getParentChildRelationships(String mainObjectRelation,
      String relationToMigrate) throws NwException {
    // Rows are limited to the source tenant explicitly because tenancy handling is skipped in the
    // query below.
    Document filterDoc = new Document(mainObjectRelation, mainObjectName);
    filterDoc.put("nwTenantStripe", migrationUtil.getNwFromCtx().getTenant());
    List<String> objectsInQuestion = new ArrayList<>();

    // Retrieve the objects related to this object first
    NwDbConnection fromConn = migrationUtil.getFromConn();
    NwDbQueryStatement statement =
        new NwDbQueryStatementLowLevelBuilder(
            migrationUtil.getNwFromCtx(), tableEntry)
            .setStreamMode(true)
            .setFilterCriteria(filterDoc)
            .setFieldTypeMap(fieldTypeMap)
            .setSkipTenancy(true)
            .build();
    NwDbQueryResultSet resultSet = statement.execute(fromConn);
    while (resultSet.hasNext()) {
      Document relationship = resultSet.next();
      // Rows with a missing or empty related name are left out of the follow-up query.
      String objectName = relationship.getString(relationToMigrate, "");
      if (!StringUtils.isEmpty(objectName)) {
        objectsInQuestion.add(objectName);
      }
    }
    // With no related objects there is nothing to fetch, and the target rows are not cleared.
    if (!objectsInQuestion.isEmpty()) {
      // Gets every relationship the related objects appear in on the same side; for example,
      // parents P1 and P2 give an $in filter over [P1, P2].
      filterDoc = new Document(relationToMigrate, new Document("$in", objectsInQuestion));
      return getRelationshipsByFilter(filterDoc, true);
    }
    return new HashSet<>();
  }

  private Set<Document> getRelationshipsByFilter(Document filterDoc, boolean clearTarget)
      throws NwException {
    NwDbConnection toConn = migrationUtil.getToConn();
    // This mutates the caller's filter so the read is held to the source tenant; the delete uses a
    // copy held to the target tenant.
    filterDoc.put("nwTenantStripe", migrationUtil.getNwFromCtx().getTenant());
    if (clearTarget) {
      Document deleteFilterDoc = new Document(filterDoc);
      deleteFilterDoc.put("nwTenantStripe", migrationUtil.getNwToCtx().getTenant());
      // Target rows matching the filter are deleted before the source is read, so the migration
      // replaces them rather than adding to them.
      new NwDbDeleteStatementLowLevelBuilder(
          migrationUtil.getNwToCtx(), tableEntry)
          .setSkipNateProcessing(true)
          .setSkipTenancy(true)
          .setFilterCriteriaAndFieldTypeMap(deleteFilterDoc, fieldTypeMap)
          .build()
          .execute(toConn);
    }
    //Get relationships to migrate based on filter
    NwDbConnection fromConn = migrationUtil.getFromConn();
    NwDbQueryStatement statement =
        new NwDbQueryStatementLowLevelBuilder(
            migrationUtil.getNwFromCtx(), tableEntry)
            .setStreamMode(true)
            .setFilterCriteria(filterDoc)
            .setFieldTypeMap(fieldTypeMap)
            .setSkipTenancy(true)
            .build();
    NwDbQueryResultSet resultSet = statement.execute(fromConn);
    Set<Document> relationships = new HashSet<>();
    while (resultSet.hasNext()) {
      Document relationship = resultSet.next();
      // Only parent and child names are carried over; any other source columns are dropped and the
      // three flags are set on every copy.
      Document newData = new Document();
      newData.put(migratableRelationshipTable.getChildFieldName(),
          relationship.getString(migratableRelationshipTable.getChildFieldName()));
      newData.put(migratableRelationshipTable.getParentFieldName(),
          relationship.getString(migratableRelationshipTable.getParentFieldName()));
      newData.put("Auto", true);
      newData.put("ForceIgnore", true);
      newData.put("IsDependent", true);
      relationships.add(newData);
    }
    return relationships;
  }

}
