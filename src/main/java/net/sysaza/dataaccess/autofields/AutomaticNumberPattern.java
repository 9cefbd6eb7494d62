/*
 * Loads all numbering definitions for one table and data item from the tenant-core definition
 * table, and later picks the one whose category (dependent field) values match a given record.
 * While loading, each definition row is paired with a value row in the tenant value table, which
 * is created when absent. A new value row is seeded from a matching legacy numbering row if one
 * exists, otherwise it gets a null next number. The dependent field names kept on the instance
 * come from the last definition row read, so getDefinition can only match definitions that use
 * those same category fields. Instances are built only through load.
 */
package net.sysaza.dataaccess.autofields;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticFormatException;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.dataaccess.autofields.validation.AutoNumberValidations;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AutomaticNumberPattern implements Serializable {
  private final String targetTable;
  private final String targetDataItem;
  private final String depFieldOne;
  private final String depFieldTwo;
  /**
   * One definition per key, where the key combines category fields and values with the table and
   * data item; a later definition with an equal key replaces the earlier one.
   */
  private final Map<AutomaticNumberKey, AutomaticNumberDefinition> autoNumbers;

  /**
   * Definitions live in tenant-core scope while values and the legacy table live in tenant scope,
   * which is why load and queryAndCreateIfMissing each open their own connection.
   */
  private static final NwDbTableTypeEntry AUTO_NUM_DEF_TABLE_ENTRY =
      new NwDbTableTypeEntry("AutomaticNumberDefinition", BdmType.TENANTCORE);
  private static final NwDbTableTypeEntry AUTO_NUM_VALUE_TABLE_ENTRY =
      new NwDbTableTypeEntry("AutomaticNumberValue", BdmType.TENANT);
  private static final NwDbTableTypeEntry OLD_AUTO_NUM_TABLE_ENTRY =
      new NwDbTableTypeEntry("AutomaticNumbering", BdmType.TENANT);

  /**
   * Built once at class init from AutomaticNumberDefinition and reused as the field type map for
   * every query in this class.
   */
  private static final Map<String, NwDataFieldType> AUTO_NUMBER_FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(AutomaticNumberDefinition.class, true);

  private AutomaticNumberPattern(String targetTable, String targetDataItem,
      Map<AutomaticNumberKey, AutomaticNumberDefinition> autoNumbers, String dependentFieldOne,
      String dependentFieldTwo) {
    this.targetTable = targetTable;
    this.targetDataItem = targetDataItem;
    this.autoNumbers = autoNumbers;
    depFieldOne = dependentFieldOne;
    depFieldTwo = dependentFieldTwo;
  }

  /**
   * Streams definition rows filtered by TableSchema and DataItem, caches each one and ensures its
   * value row exists. If no definition ends up cached, including when no rows match, it throws
   * LOAD_ERROR_LOAD_FAILED. That error is rethrown without logging; any other NwException is
   * logged at debug with its class name and then rethrown.
   */
  public static AutomaticNumberPattern load(@NonNull NwContext nwContext,
      @NonNull String targetTable, @NonNull String targetDataItem) throws NwException {
    Objects.requireNonNull(nwContext,
        "A context within which to load the Auto Number is required.");
    Objects.requireNonNull(targetTable,
        "The target Table for which the Auto Number is being loaded is required.");
    Objects.requireNonNull(targetDataItem,
        "The target Data Item for which the Auto Number is being loaded is required.");
    final Map<AutomaticNumberKey, AutomaticNumberDefinition> autoNumbers = new HashMap<>();
    Document queryFilters = new Document().append("TableSchema", targetTable).append("DataItem",
        targetDataItem);
    String dependentField1 = "";
    String dependentField2 = "";
    try (
        NwDbConnection connect1 = NwDbConnection.getUncachedConnection(nwContext, BdmType.TENANTCORE,
            nwContext.getZoneData(), null); NwDbQueryResultSet query =
            new NwDbQueryStatementLowLevelBuilder(nwContext, AUTO_NUM_DEF_TABLE_ENTRY).setStreamMode(true)
                .setFilterCriteria(queryFilters).setFieldTypeMap(AUTO_NUMBER_FIELD_TYPE_MAP)
                .build().execute(connect1)) {
      while (query.hasNext()) {
        Document definitionRecord = query.next();
        // Overwritten on every row, so the values of the last row read are the ones stored on the
        // pattern.
        dependentField1 = definitionRecord.getString("CategoryField");
        dependentField2 = definitionRecord.getString("CategoryField2");
        // If deserialization fails and the exception is filtered rather than rethrown, this row is
        // not cached, but its value row is still ensured below.
        deserializeAndCacheAutoNumberRecord(nwContext, autoNumbers, definitionRecord);

        // Built from the raw row strings; its hashCode is what links the definition to its value
        // row.
        AutomaticNumberKey key = new AutomaticNumberKey(dependentField1,
            definitionRecord.getString("CategoryValue"),
            dependentField2,
            definitionRecord.getString("CategoryValue2"),
            targetTable, targetDataItem);
        queryAndCreateIfMissing(nwContext, definitionRecord, key);
      }
      if (autoNumbers.isEmpty()) {
        throw new NwSysAutomaticNumberingException(
            NwSysAutomaticNumberingException.ErrorCode.LOAD_ERROR_LOAD_FAILED, targetTable,
            targetDataItem);
      }
    } catch (NwException e) {
      if (e.getErrorCode() != NwSysAutomaticNumberingException.ErrorCode.LOAD_ERROR_LOAD_FAILED) {
        NwServerLogger.debug(
            () -> String.format(
                "Automatic Numbering load failed for table = %s and data item = %s with a %s.",
                targetTable, targetDataItem, e.getClass().getCanonicalName()), e);
      }
      throw e;
    }
    return new AutomaticNumberPattern(targetTable, targetDataItem, autoNumbers, dependentField1,
        dependentField2);
  }

  /**
   * Looks up the value row by the key's int hash alone, and leaves an existing row untouched. With
   * no row, it queries the legacy table on the same tenant connection, using a filter derived from
   * the definition. A legacy match supplies the name (its AutoNumberType) and its NextNumber.
   * Otherwise the definition's AutomaticNumberName is used with a null next number.
   */
  private static void queryAndCreateIfMissing(NwContext nwCtx, Document definitionRecord,
      AutomaticNumberKey key) throws NwException {
    try (NwDbConnection valueConnect =
        NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT, nwCtx.getZoneData(), null);
        NwDbQueryResultSet valueQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx,
            AUTO_NUM_VALUE_TABLE_ENTRY).setStreamMode(true)
                .setFilterCriteria(new Document(
                    "AutomaticNumberKey", key.hashCode()))
                .setFieldTypeMap(AUTO_NUMBER_FIELD_TYPE_MAP).build()
                .execute(valueConnect)) {
      if (!valueQuery.hasNext()) {
        // No value record yet: seed it from the legacy numbering table if a match exists there
        try (NwDbQueryResultSet oldDefQuery =
            new NwDbQueryStatementLowLevelBuilder(nwCtx, OLD_AUTO_NUM_TABLE_ENTRY)
                .setFieldTypeMap(AUTO_NUMBER_FIELD_TYPE_MAP)
                .setFilterCriteria(AutoNumberValidations.setQueryDoc(definitionRecord))
                .setStreamMode(true).build().execute(valueConnect)) {
          if (oldDefQuery.hasNext()) {
            Document oldDefData = oldDefQuery.next();
            insertAutoNumRecord(nwCtx, valueConnect, oldDefData,
                oldDefData.getString("AutoNumberType"),
                key.hashCode(), oldDefData.getInteger("NextNumber"));
          } else insertAutoNumRecord(nwCtx, valueConnect, definitionRecord,
              definitionRecord.getString("AutomaticNumberName"), key.hashCode(),
              null);
          // Commits the single insert on this uncached connection before the resources close.
          valueConnect.commit();
        }
      }
    }
  }

  /**
   * Copies the six category and target fields from whichever document is the source, then sets
   * status New, LastIncrementYear -1, the given name, key hash and next number. The next number
   * may be null.
   */
  private static void insertAutoNumRecord(NwContext nwCtx, NwDbConnection connect,
      Document infoSource, String name, int keyHash, Integer nextNumber) throws NwException {
    final Document autoValueInsert =
        new Document().append("CategoryValue2",
            infoSource.getString("CategoryValue2"))
            .append("CategoryField2",
                infoSource.getString("CategoryField2"))
            .append("CategoryField",
                infoSource.getString("CategoryField"))
            .append("CategoryValue",
                infoSource.getString("CategoryValue"))
            .append("DataItem",
                infoSource.getString("DataItem"))
            .append("TableSchema",
                infoSource.getString("TableSchema"))
            .append(AutomaticNumberValue.AUTOMATIC_NUMBER_STATUS, "New")
            .append(AutomaticNumberValue.NEXT_NUMBER, nextNumber)
            .append("AutomaticNumberKey", keyHash)
            .append("AutomaticNumberName", name)
            .append("LastIncrementYear", -1);
    new NwDbInsertStatementLowLevelBuilder(nwCtx, AUTO_NUM_VALUE_TABLE_ENTRY, autoValueInsert)
        .setSkipNateProcessing(true).build().execute(connect);
  }

  /**
   * A null record is accepted only when at most one pattern exists. A dependent value is taken
   * from the record only when the field name is non-empty and the record holds a non-null value
   * under it, and it is converted with toString. Example: depFieldOne "Region" with record
   * {Region: 5} gives depValueOne "5", while an empty depFieldTwo gives a null value. The
   * resulting key must equal a cached key, or PATTERN_ERROR_NO_MATCH is thrown. This applies even
   * to a single pattern with a null record, which matches only if that pattern's category values
   * are null.
   */
  public AutomaticNumberDefinition getDefinition(@Nullable Document definitionRecord)
      throws NwSysAutomaticNumberingException {
    final boolean multiplePatternsExist = autoNumbers.size() > 1;
    if (null == definitionRecord && multiplePatternsExist) {
      throw new NwSysAutomaticNumberingException(
          NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_RECORD_REQUIRED_FOR_MATCHING,
          targetTable, targetDataItem);
    }
    final boolean addExplicitDepFilterOne = null != definitionRecord
        && StringUtils.isNotEmpty(depFieldOne) && definitionRecord.containsKey(depFieldOne)
        && null != definitionRecord.get(depFieldOne);
    final boolean addExplicitDepFilterTwo = null != definitionRecord
        && StringUtils.isNotEmpty(depFieldTwo) && definitionRecord.containsKey(depFieldTwo)
        && null != definitionRecord.get(depFieldTwo);
    final String depValueOne =
        addExplicitDepFilterOne ? definitionRecord.get(depFieldOne).toString() : null;
    final String depValueTwo =
        addExplicitDepFilterTwo ? definitionRecord.get(depFieldTwo).toString() : null;
    AutomaticNumberKey autoNumberKey = new AutomaticNumberKey(depFieldOne, depValueOne,
        depFieldTwo, depValueTwo, targetTable, targetDataItem);
    if (!autoNumbers.containsKey(autoNumberKey)) {
      throw new NwSysAutomaticNumberingException(
          NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_NO_MATCH, targetTable,
          targetDataItem, depFieldOne, depValueOne, depFieldTwo, depValueTwo);
    }
    return autoNumbers.get(autoNumberKey);
  }

  @Override
  public String toString() {
    return String.format("Target Table = %s, Target Data item = %s, Patterns = %d", targetTable,
        targetDataItem, autoNumbers.size());
  }

  /**
   * Converts the row with NwDataUtils.documentToObject and stores it under the key the definition
   * itself reports. A NwSysDataUtilsException goes to filterException with the single allowed code
   * LOADING_ERROR_NOT_FOUND; if that call returns normally, the row is simply not cached.
   */
  private static void deserializeAndCacheAutoNumberRecord(NwContext nwContext,
      Map<AutomaticNumberKey, AutomaticNumberDefinition> cache, Document definitionRecord)
      throws NwException {
    try {
      AutomaticNumberDefinition autoNumber = NwDataUtils
          .documentToObject(AutomaticNumberDefinition.class, definitionRecord, nwContext);
      AutomaticNumberKey autoNumberKey = autoNumber.getKey();
      cache.put(autoNumberKey, autoNumber);
    } catch (NwSysDataUtilsException e) {
      NwException.filterException(e, Collections
          .singletonList(NwSysAutomaticFormatException.ErrorCode.LOADING_ERROR_NOT_FOUND));
    }
  }

  public String getDefTable() {
    return targetTable;
  }

  public String getDataItem() {
    return targetDataItem;
  }

  /**
   * Number of distinct keyed definitions, also used by getDefinition to decide whether a null
   * record is acceptable.
   */
  public int getAutoNumberCount() {
    return autoNumbers.size();
  }

  public String getDependentFieldOne() {
    return depFieldOne;
  }

  public String getDependentFieldTwo() {
    return depFieldTwo;
  }
}
