package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Utility class to assist with managing the table schema include meta-data.
 * <p>
 * TableSchema records exist in the nwtenant zone and within the 'TableSchemas' collection.
 * These records define a 'Table', which is the underlying store of Business Data.
 * The definition includes an optional link to other tables, via the join mechanism.
 * <p>
 * <b>Usage guidelines:</b>
 * <ul>
 * <li>Modifications <b>must</b> use the normal {@code NwDb*UpdateStatement}
 * <li>Read-only requests <b>should</b> use the {@code MetadataQuery} (for cache assistance)
 * <li>Read-only requests requiring other field must use BdmProcessor.createBdmProcessor
 * </ul>
 */
public class TableSchemaUtils {
  public static final String PRIMARY_JOIN_FIELD = "PrimaryJoinSchema";
  public static final String JOIN_TABLES_FIELD = "JoinTables";
  public static final String DEFAULT_SEARCH_APP = "DefaultSearchApp";
  public static final String DEPRECATED_FILTER_CRITERIA = "FilterCriteria";
  public static final String TABLE_TYPE_FIELD = "TableSchemaType";

  private static final String TABLE_NAME = "TableSchemas";
  private static final String KEY_FIELD = "TableSchema";
  private static final BdmType TABLE_TYPE = BdmType.TENANTCORE;
  private static final NwDbTableTypeEntry TABLE_ENTRY =
      new NwDbTableTypeEntry(TABLE_NAME, TABLE_TYPE);
  /**
   * Field types used when reading a schema row through MetadataQuery; only these fields are typed,
   * so filtering or sorting on another field gets no declared type here.
   */
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      Map.of(KEY_FIELD, NwDataFieldType.TEXT,
             TABLE_TYPE_FIELD, NwDataFieldType.TEXT,
             "SystemGroup", NwDataFieldType.TEXT,
             "ProductModule", NwDataFieldType.TEXT,
             "Lifecycle", NwDataFieldType.TEXT,
             "nwId", NwDataFieldType.ID,
             "nwTenantStripe", NwDataFieldType.TEXT,
             "IsExtension", NwDataFieldType.TRUEFALSE,
             "IsExtensionV3", NwDataFieldType.TRUEFALSE,
             "nwNateId", NwDataFieldType.ID);

  /**
   * Private constructor to prevent any instantiation.
   *
   * @throws NwSysDataAccessException automatically thrown if called.
   */
  @SuppressWarnings("checkstyle:DesignForExtension")
  private TableSchemaUtils() throws NwSysDataAccessException {
    // Throwing rather than leaving the constructor empty blocks reflective instantiation as well
    // as ordinary calls.
    throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.CANNOT_CREATE_TABLESCHEMAUTILS);
  }

  /**
   * Gets the table name to which the class relates.
   *
   * @return the table name (not its metadata definition).
   */
  public static String getTableName() {
    return TABLE_NAME;
  }

  /**
   * Gets the key field that defines the uniqueness of a record for the given table.
   *
   * @return the key field for the table.
   */
  public static String getKeyField() {
    return KEY_FIELD;
  }

  /**
   * Gets the type of the table to which the class relates.
   *
   * @return the table type.
   */
  public static BdmType getTableType() {
    return TABLE_TYPE;
  }

  /**
   * Gets the entry object for the table this object relates to.
   *
   * @return relevant table entry.
   */
  public static NwDbTableTypeEntry getTableEntry() {
    return TABLE_ENTRY;
  }

  /**
   * Gets a map of the table fields and their corresponding types.
   *
   * @return the data field map entry for standard queries.
   */
  public static Map<String, NwDataFieldType> getFieldTypeMap() {
    return FIELD_TYPE_MAP;
  }

  /**
   * Updates the table schemas with the detail tables, and update DetailTableArray
   *
   * @param nwCtx nwcontext of the user
   * @param doc bson document
   * @throws NwException
   */
  public static void populateDetailMultiSelect(final NwContext nwCtx, final Document doc) throws NwException {

    // The connection is opened for the tenant-core type, matching TABLE_TYPE, and is closed when
    // the update and cache notice are done.
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TABLE_TYPE)) {

      // Stays empty when DetailTables is absent or not a list, so the update then writes an empty
      // DetailTableArray and clears any earlier value.
      final List<String> detailTables = new ArrayList<>();
      // The instanceof check alone also rejects null; the extra null test changes nothing. A list
      // holding non-Document items will fail inside getDocumentList.
      if (doc.get("DetailTables") != null && doc.get("DetailTables") instanceof List) {
        for (final Document detailTable : doc.getDocumentList("DetailTables")) {
          // Rows with a null or empty DetailTable are skipped, so the array holds only named
          // tables, in input order, duplicates kept.
          if (StringUtils.isEmpty(detailTable.getString("DetailTable"))) {
            continue;
          }
          detailTables.add(detailTable.getString("DetailTable"));
        }
      }

      final Document updateDoc = new Document("DetailTableArray", detailTables);

      // Patch mode writes only DetailTableArray onto the record picked by nwId, leaving its other
      // fields as they are; the doc must carry an nwId.
      final NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwCtx, getTableEntry(), updateDoc)
                                                .setPatchMode(true)
                                                .setNwIdFilterCriteria(doc.getString("nwId"))
                                                .build();
      update.execute(connect);
      // The cache notice comes after the write so that readers reloading on the notice see the new
      // array. It is keyed by the TableSchema field of the incoming doc.
      ObjectCacheService.getService().notifyTableOperation(nwCtx,
          ObjectCacheService.TableOperationType.UPDATE,
          BdmType.TENANTCORE,
          TABLE_NAME,
          Collections.singletonList(KEY_FIELD),
          doc);
    }
  }

  /**
   * Read a row from the TableSchema table.
   *
   * @param nwCtx Application Context
   * @param table Table name
   * @return The table data
   * @throws NwSysDataAccessException If an error is encountered
   */
  @NonNull
  public static Document readTable(final NwContext nwCtx, final String table) throws NwSysDataAccessException {
    // The query reads at the context lifecycle, so the same table name can give different rows in
    // different lifecycles.
    try (MetadataQuery tableQuery = new MetadataQuery()) {
      tableQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(), TABLE_NAME, KEY_FIELD, table, TABLE_TYPE, FIELD_TYPE_MAP);
      // No match is raised as an error, which is why the method is marked NonNull.
      if (!tableQuery.hasNext()) {
        throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_TABLE, table, nwCtx.getLifecycle());
      }
      return tableQuery.getNextDocument();
    } catch (final NwException ex) {
      throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_TABLE, table, nwCtx.getLifecycle());
    }
  }
}
