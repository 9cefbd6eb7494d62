package net.sysaza.dataaccess.referentialintegrity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.specializations.SpecializationUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Checks whether records matched by a delete query may be removed without orphaning records in
 * other tables. Violations surface as RefIntegrityException; otherwise the caller gets the nwIds
 * to delete.
 */
public class RefIntegrityRuntime
{
  /**
   * Field names on role relationship records; also the RefDataItem values that mark a role
   * relationship definition.
   */
  public static final String PARENT_ROLE = "ParentRoleName";
  public static final String CHILD_ROLE = "ChildRoleName";
  /**
   * Key of the per-context property holding, per foreign table, the list [baseMap, userDefBaseMap,
   * textLookupBaseMap].
   */
  public static final String REF_INTEGRITY_CACHE = "ReferentialIntegrityCache";

  private RefIntegrityRuntime()

  {}

  /**
   * return the list of nwIds that are to be deleted if the referential integrity evaluation passes.
   */

  public static List<String> referentialIntegrityCheck(NwContext nwCtx, BdmProcessor bdm, String object, QueryGenerator query,
      boolean useRefIntegrityCache) throws NwException
  {
    Map<String, List<String>> baseMap = new HashMap<>();
    Map<String, List<Document>> userDefBaseMap = new HashMap<>();
    Map<String, List<Document>> textLookupBaseMap = new HashMap<>();

    if (useRefIntegrityCache && referentialIntegrityInCache(nwCtx, object))
    {
      // the referential integrity maps have been cached in the nwContext. Retrieve them from the cache.

      List<Map<String, ?>> refIntCache = getReferentialIntegrityRecsFromCache(nwCtx, object);

      // Cache entries are stored by buildReferentialIntegrityMaps in this fixed order: basic, user
      // defined, text lookup. Reordering either side breaks these casts.
      baseMap = (Map<String, List<String>>) refIntCache.get(0);

      userDefBaseMap = (Map<String, List<Document>>) refIntCache.get(1);

      textLookupBaseMap = (Map<String, List<Document>>) refIntCache.get(2);
    }
    else
    {
      // Gather the referential integrity meta data and store into the baseMap for basic and userDefBaseMap for userDefined.
      // and add it to the cache when caching is requested

      buildReferentialIntegrityMaps(nwCtx, object, baseMap, userDefBaseMap, textLookupBaseMap, useRefIntegrityCache);
    }

    boolean hasUserDefined = !userDefBaseMap.keySet().isEmpty();
    boolean hasTextLookup = !textLookupBaseMap.keySet().isEmpty();

    // Copies the caller's filter so adding the tenant stripe does not change the query's own
    // criteria.
    Document deleteItemsQueryDoc = new Document(query.getFetchSpec().getFilterCriteria());
    deleteItemsQueryDoc.put("nwTenantStripe", nwCtx.getTenant());

    // Tenancy is skipped by the builder because the tenant stripe is already set explicitly on the
    // filter.
    try (
        NwDbConnection tableConn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
        NwDbQueryResultSet deleteItemsResultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, bdm.getbdmName()).setStreamMode(true)
            .setSkipTenancy(true)
            .setFilterCriteria(deleteItemsQueryDoc)
            .build()
            .execute(tableConn))
    {
      // now prepare to check against the foreign table

      List<String> nwIds = new ArrayList<>();

      Document foreignTableRecord;

      // Every matched record is added to nwIds before its wildcard checks run, so a violation on
      // any record aborts the whole delete.
      while (deleteItemsResultSet.hasNext())
      {
        // for each object to be deleted, check the user defined and text lookup integrity maps.

        foreignTableRecord = deleteItemsResultSet.next();

        nwIds.add(foreignTableRecord.getString("nwId"));

        if (hasUserDefined)
        {
          wildCardRefIntegrityCheck(userDefBaseMap, foreignTableRecord, nwCtx);
        }

        if (hasTextLookup)
        {
          wildCardRefIntegrityCheck(textLookupBaseMap, foreignTableRecord, nwCtx);
        }
      }

      // An empty list would produce an empty $in in the basic check, so return before building
      // that query.
      if (nwIds.isEmpty())
      {
        // we need to exit to avoid exception error on $in.
        return nwIds;
      }

      if (baseMap.isEmpty())
      {
        // If we are here it means there are no base tables to be checked against.
        return nwIds;
      }

      // Throws on the first base table holding a reference; returning means no basic reference was
      // found.
      basicRefIntegrityCheck(baseMap, nwIds, nwCtx);

      return nwIds;
    }
  }

  /**
   * Reads the enforced definitions whose foreign table is the given table and splits them into
   * three maps keyed by base table. User defined and text lookup definitions keep the whole
   * document; basic ones keep only the data item name.
   */
  private static void buildReferentialIntegrityMaps(NwContext nwCtx, String table, Map<String, List<String>> baseMap,
      Map<String, List<Document>> userDefBaseMap, Map<String, List<Document>> textLookupBaseMap, boolean buildCache) throws NwException
  {
    Document refIntegrityQuery = new Document("RefStatus", "Enforced").append("RefForeignTable", table);

    // Sorting by base table then data item puts duplicate basic pairs next to each other, which
    // the prior-item comparison below relies on to skip them.
    List<String> refIntegritySort = List.of("RefBaseTable", "RefDataItem");

    try (
        NwDbConnection refConn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
        NwDbQueryResultSet refIntegrityResultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, RefIntegrityDbUtils.REFERENTIAL_INTEGRITY_ENTRY)
            .setStreamMode(true)
            .setFilterCriteria(refIntegrityQuery)
            .setFieldTypeMap(RefIntegrityDbUtils.REF_INTEGRITY_FIELD_MAP)
            .setSortOrder(refIntegritySort)
            .build()
            .execute(refConn))
    {
      String refPriorItem = null;
      String refPriorTable = null;

      while (refIntegrityResultSet.hasNext())
      {
        Document refDoc = refIntegrityResultSet.next();

        String refDataItem = refDoc.getString("RefDataItem");

        String refBaseTable = refDoc.getString("RefBaseTable");

        // A definition flagged both user defined and text lookup goes only to the user defined
        // map.
        if (refDoc.getBoolean("RefIntegrityUserDefined", false))
        {
          List<Document> otherUserDefintions = userDefBaseMap.computeIfAbsent(refBaseTable, k -> new ArrayList<>());

          otherUserDefintions.add(refDoc);
        }
        else if (refDoc.getBoolean("RefIntegrityTextLookup", false))

        {
          List<Document> otherTextLookups = textLookupBaseMap.computeIfAbsent(refBaseTable, k -> new ArrayList<>());

          otherTextLookups.add(refDoc);
        }
        else if (!StringUtils.equals(refBaseTable, refPriorTable) || !StringUtils.equals(refDataItem, refPriorItem))
        {
          // building a simple base table to data item map. If we have just created the link
          // then skip ...

          List<String> fields = baseMap.computeIfAbsent(refBaseTable, k -> new ArrayList<>());

          fields.add(refDataItem);

          // Only basic entries update the prior pair, so wildcard rows between duplicates do not
          // reset duplicate detection.
          refPriorItem = refDataItem;
          refPriorTable = refBaseTable;
        }
      }
    }

    if (buildCache)
    {
      // The maps are cached by reference, so later changes to them would show through the cache.
      buildOrAddToRefIntegrityCache(nwCtx, table, List.of(baseMap, userDefBaseMap, textLookupBaseMap));
    }
  }

  /**
   * Stores the three maps for a table in the context, creating the cache map on first use. An
   * existing entry for the same table is replaced.
   */
  static void buildOrAddToRefIntegrityCache(NwContext nwCtx, String table, List<Map<String, ?>> maps)
  {
    // build the nwCtx cache of three maps

    if (nwCtx.hasProperty(REF_INTEGRITY_CACHE))
    {
      // get the already built cache and add to that original.

      Map<String, List<Map<String, ?>>> refCache = nwCtx.getProperty(Map.class, REF_INTEGRITY_CACHE);

      refCache.put(table, maps);
    }
    else
    {
      Map<String, List<Map<String, ?>>> refCache = new HashMap<>();

      refCache.put(table, maps);

      nwCtx.setProperty(REF_INTEGRITY_CACHE, refCache);
    }
  }

  static boolean referentialIntegrityInCache(NwContext nwCtx, String table)
  {
    if (!nwCtx.hasProperty(REF_INTEGRITY_CACHE))
    {
      return false;
    }

    return nwCtx.getProperty(HashMap.class, REF_INTEGRITY_CACHE)
                .containsKey(table);
  }

  static List<Map<String, ?>> getReferentialIntegrityRecsFromCache(NwContext nwCtx, String table)
  {
    return (List<Map<String, ?>>) nwCtx.getProperty(HashMap.class, REF_INTEGRITY_CACHE)
                .get(table);
  }

  /**
   * For each user defined or text lookup definition, finds a base table record matching the
   * deleted record's mapped field values. If one exists and no other foreign record carries the
   * same values, the delete would orphan it, so it throws.
   */
  private static void wildCardRefIntegrityCheck(Map<String, List<Document>> baseMap, Document foreignTableDoc, NwContext nwCtx)
      throws NwException
  {
    // For each table in the map, fetch the list of User Defined Integrity fields.

    for (Map.Entry<String, List<Document>> entry : baseMap.entrySet())
    {
      String baseTableName = entry.getKey();

      BdmProcessor baseTableBdm = BdmProcessor.createBdmProcessor(nwCtx, baseTableName);

      if (!validTable(nwCtx, baseTableBdm))
      {
        continue;
      }

      List<Document> refIntegrityDefs = entry.getValue();

      for (Document refDef : refIntegrityDefs)
      {
        // for this definition, get all the fields that are being checked. And Later see if
        // there is a record in the base table that links to this value.

        List<Document> refFieldMappings = refDef.getDocumentList("RefIntegrityFieldMappings");
        // The same values are put under base field names for the base query and under foreign
        // field names for the foreign query.
        Document userDefRefBaseTableQuery = new Document();
        Document userDefRefForeignTableQuery = new Document();

        for (Document mapping : refFieldMappings)
        {
          String foreignFieldName = mapping.getString("UserDefinedForeignFields");

          // Mappings whose field is a document type are dropped from both queries. If all are
          // dropped, the base query is empty and matches any record.
          if (!validDataItem(foreignFieldName, baseTableBdm))
          {
            continue;
          }

          // Query using the base table e.g. AccessControl
          userDefRefBaseTableQuery.put(mapping.getString("UserDefinedBaseFields"),
              foreignTableDoc.get(foreignFieldName));

          // Query using the foreign table e.g. Entities
          userDefRefForeignTableQuery.put(mapping.getString("UserDefinedForeignFields"),
              foreignTableDoc.get(foreignFieldName));
        }

        try (
            NwDbConnection baseTableConn = NwDbConnection.getConnection(nwCtx, baseTableBdm.getBdmType());
            NwDbQueryResultSet baseTableResultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, baseTableBdm.getbdmName())
                .setStreamMode(true)
                .setFilterCriteria(userDefRefBaseTableQuery)
                .build()
                .execute(baseTableConn))
        {
          // Only the first matching base record is examined; it supplies the role names for the
          // error.
          if (baseTableResultSet.hasNext())
          {
            // we have a user defined ref on the base table. The record must correspond to that
            // of the foreign table record being tested.

            Document baseTableDoc = baseTableResultSet.next();

            // look for another foreign table record than the one being deleted.
            userDefRefForeignTableQuery.put("nwId", new Document("$ne", foreignTableDoc.get("nwId")));

            // Taken from the definition; the cache keys by this same table, so it normally names
            // the table being deleted from.
            String foreignTableName = refDef.getString("RefForeignTable");

            BdmProcessor foreignTableBdm = BdmProcessor.createBdmProcessor(nwCtx, foreignTableName);

            try (
                NwDbConnection foreignTableConn = NwDbConnection.getConnection(nwCtx, foreignTableBdm.getBdmType());
                NwDbQueryResultSet foreignTableResultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, foreignTableBdm.getbdmName())
                    .setStreamMode(true)
                    .setFilterCriteria(userDefRefForeignTableQuery)
                    .build()
                    .execute(foreignTableConn))
            {
              // No other foreign record can satisfy the reference, so deleting this one would
              // leave the base record dangling.
              if (!foreignTableResultSet.hasNext())
              {
                // User Defined Referential intergrity has been violated on the Base Table
                // identified by the 'ref' we are processing. Role relationships get their
                // own message.

                if (roleRelationshipRefError(refDef))
                {
                  throw new RefIntegrityException(RefIntegrityException.ErrorCode.GENERATED_ENFORCED_ROLES, baseTableDoc.getString(PARENT_ROLE),
                      baseTableDoc.getString(CHILD_ROLE));
                }

                throwUserDefinedRefError(baseTableName, refFieldMappings);
              }
            }
          }
        }
      }
    }
  }

  // roleRelationship table has fields thats are generated by the relationship between roles and need
  // to be discribed a bit differently.

  private static boolean roleRelationshipRefError(Document refDefDoc)
  {

    String baseTable = refDefDoc.getString("RefBaseTable");

    String foreignTable = refDefDoc.getString("RefForeignTable");

    String foreignKeyField = refDefDoc.getString("RefDataItem");

    return StringUtils.equals(baseTable, "RoleRelationships") && StringUtils.equals(foreignTable, "Roles") &&
        StringUtils.equalsAny(foreignKeyField, PARENT_ROLE, CHILD_ROLE);
  }

  /**
   * Skips base tables whose family is inactive, that are not persisted, or that are LogicBlock
   * tables; their references are not enforced.
   */
  private static boolean validTable(NwContext nwCtx, BdmProcessor baseTable) throws NwException
  {
    // Tables of families that are not active are skipped.
    Set<String> activeFamilies = new HashSet<>(SpecializationUtils.getActiveFamilies(nwCtx));

    if (!activeFamilies.contains(baseTable.getFamily()))
    {
      return false;
    }

    // If the table is not Persisted ( Sub table ) or a Logicblock table,
    // then exit.
    return baseTable.getTableType().isPersisted() && baseTable.getTableType() != NwTableType.LogicBlock;
  }

  /**
   * Returns false only when the item exists and is a document type. Unknown fields pass and are
   * queried as given.
   */
  private static boolean validDataItem(String field, BdmProcessor baseTable)
  {
    DataDictBuilder dict = baseTable.getDataItem(field);

    if (dict == null || !dict.getDataItemType().isDocument())
    {
      return true;
    }

    // Referential Integrity cannot be enforced on complex types.

    NwServerLogger.error(() -> "Referential Integrity Runtime is attempting to enforce an invalid Referential Definition. " +
        "Base Table : " + baseTable + ", Base Key Field: " + field + "(" + dict.getDataItemType() + ")");

    return false;
  }

  /**
   * Throws on the first base table with a record whose basic foreign key field holds any nwId
   * being deleted.
   */
  private static void basicRefIntegrityCheck(Map<String, List<String>> baseMap, List<String> nwIds, NwContext nwCtx) throws NwException
  {
    for (Map.Entry<String, List<String>> entry : baseMap.entrySet())
    {
      // Table will be something like "LeaseContracts"
      String tableName = entry.getKey();

      BdmProcessor baseTableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);

      if (!validTable(nwCtx, baseTableBdm))
      {
        continue;
      }

      List<Document> foreignFields = new ArrayList<>();

      // Add filter criteria for each valid field. Each field uses an $in filter
      // against the nwIds being deleted.

      for (String field : entry.getValue())
      {
        if (validDataItem(field, baseTableBdm))
        {
          foreignFields.add(new Document(field, new Document("$in", nwIds)));
        }
      }

      // If no field on this table passed validDataItem, the $or receives an empty list.
      Document query = new Document("$or", foreignFields);

      try (
          NwDbConnection tableConn = NwDbConnection.getConnection(nwCtx, baseTableBdm.getBdmType());
          NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, baseTableBdm.getbdmName()).setStreamMode(true)
              .setFilterCriteria(query)
              .build()
              .execute(tableConn))
      {
        // Read before iterating; the count minus one is passed to the error, next to the first
        // record's nwId, as the number of other referencing records.
        long totalRecordCount = resultSet.getTotalRecordCount();

        if (resultSet.hasNext())
        {
          Document tableDoc = resultSet.next();
          String referenceNwId = tableDoc.getString("nwId");

          List<String> referencedFields = new ArrayList<>();

          // Lists which fields of the first referencing record hold a deleted id, for the message.
          // Only string field values are compared.
          for (String field : entry.getValue())
          {
            for (String id : nwIds)
            {
              // A field is added once for each matching id, so duplicate nwIds would list it
              // twice.
              if (id.equals(tableDoc.getString(field)))
              {
                referencedFields.add(field);
              }
            }
          }

          if (!referencedFields.isEmpty())
          {
            String refFields = String.join(", ", referencedFields);

            // We have a record with a foreign key field that is referencing one of the keys
            // we are about to delete.

            throw new RefIntegrityException(RefIntegrityException.ErrorCode.GENERATED_ENFORCED, referenceNwId, tableName, refFields,
                String.valueOf(totalRecordCount - 1));
          }
        }
      }
    }
  }

  // Throws the user defined referential integrity error listing the mapped fields.

  private static void throwUserDefinedRefError(String tableName, List<Document> fieldMappings) throws NwException
  {
    List<String> foreignFields = new ArrayList<>();
    List<String> baseFields = new ArrayList<>();

    for (Document mapping : fieldMappings)
    {
      foreignFields.add(mapping.getString("UserDefinedForeignFields"));
      baseFields.add(mapping.getString("UserDefinedBaseFields"));
    }

    throw new RefIntegrityException(RefIntegrityException.ErrorCode.USER_DEFINED_ENFORCED, tableName, foreignFields.toString(), baseFields.toString());
  }
}
