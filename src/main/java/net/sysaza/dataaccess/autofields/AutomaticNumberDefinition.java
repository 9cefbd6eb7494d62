/*
 * Defines one automatic numbering sequence for a target table and data item, optionally narrowed
 * by up to two category field/value pairs, and hands out its next number from a per-key value
 * record. incrementAndGet opens an uncached tenant connection, locks the value record whose key
 * column matches the key hash, computes the next number through increment and basicIncrement (with
 * an optional yearly reset), patches the record and commits. When no value record exists,
 * backupInsertAutomaticNumberValue creates one and the lookup is retried once. format renders a
 * number through an auto format that only postAutoNumberDeserialization loads, so format fails on
 * an instance that skipped that hook.
 */
package net.sysaza.dataaccess.autofields;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticFormatException;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Annotated fields are mapped to columns of the definition table; unannotated autoFormat is filled
 * in after loading instead.
 */
@NwDataEnabled(table = AutomaticNumberDefinition.PERSISTED_TABLE_NAME)
public class AutomaticNumberDefinition extends NwGenericObject implements Serializable {

  public static final String PERSISTED_TABLE_NAME = "AutomaticNumberDefinition";
  /**
   * Value records holding the running counter live in a tenant table, separate from the
   * definitions table below.
   */
  private static final NwDbTableTypeEntry AUTO_NUM_VALUE_TABLE_ENTRY =
      new NwDbTableTypeEntry("AutomaticNumberValue", BdmType.TENANT);
  private static final NwDbTableTypeEntry TABLE_ENTRY =
      new NwDbTableTypeEntry(PERSISTED_TABLE_NAME, BdmType.TENANTCOREADMIN);
  /**
   * Built from this class's annotations and reused as the field map when querying and patching
   * value records.
   */
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(AutomaticNumberDefinition.class);
  public static final String NEXT_NUMBER = "NextNumber";
  public static final String AUTOMATIC_STATUS = "AutomaticNumberStatus";
  public static final String AUTOMATIC_KEY = "AutomaticNumberKey";
  public static final String AUTOMATIC_VALUE = "AutomaticNumberValue";
  public static final String AUTOMATIC_NUMBERING = "AutomaticNumbering";
  public static final String AUTOMATIC_DEFINITION = "AutomaticNumberDefinition";
  public static final String LAST_YEAR_INCREMENTED = "LastIncrementYear";
  public static final String AUTOMATIC_NAME = "AutomaticNumberName";

  @NwDataField(key=AUTOMATIC_NAME, required = true, type = NwDataFieldType.TEXT)
  private String name;

  public static final String START_SEQUENCE = "StartSequence";
  /**
   * First number handed out, both for a fresh value record and after a yearly reset.
   */
  @NwDataField(key=START_SEQUENCE, required = true, type = NwDataFieldType.NUMBER)
  private int start = 0;

  public static final String INCREMENT_VALUE = "Increment";
  /**
   * Added to the stored number on each call; with start 100 and increment 5 the sequence runs 100,
   * 105, 110.
   */
  @NwDataField(key=INCREMENT_VALUE, required = true, type = NwDataFieldType.NUMBER)
  private int increment = 1;

  @NwDataField(key="TableSchema", required = true, type = NwDataFieldType.TEXT)
  private String targetTable;
  @NwDataField(key = "DataItem", required = true, type = NwDataFieldType.TEXT)
  private String targetDataItem;

  /**
   * Category field/value pairs are part of the key, so each distinct combination gets its own
   * counter.
   */
  public static final String DEPENDENT_FIELD_ONE = "CategoryField";
  @NwDataField(key = DEPENDENT_FIELD_ONE, type = NwDataFieldType.TEXT)
  private String depFieldOne;

  public static final String DEPENDENT_VALUE_ONE = "CategoryValue";
  @NwDataField(key = DEPENDENT_VALUE_ONE, type = NwDataFieldType.TEXT)
  private String depValueOne;

  public static final String DEPENDENT_FIELD_TWO = "CategoryField2";
  @NwDataField(key = DEPENDENT_FIELD_TWO, type = NwDataFieldType.TEXT)
  private String depFieldTwo;

  public static final String DEPENDENT_VALUE_TWO = "CategoryValue2";
  @NwDataField(key = DEPENDENT_VALUE_TWO, type = NwDataFieldType.TEXT)
  private String depValueTwo;

  public static final String RESET_ON_NEW_YEAR = "ResetToStartingValueOnNewYear";
  @NwDataField(key = RESET_ON_NEW_YEAR, type = NwDataFieldType.TRUEFALSE)
  private boolean isResetOnNewYear;

  public static final String AUTO_FORMAT = "AutoFormat";
  @NwDataField(key = AUTO_FORMAT, type = NwDataFieldType.TEXT)
  private String autoFormatName;

  public static final String AUTO_NUMBER_AUTO_FORMAT_FIELD = "AutoNumberAutoFormatField";
  @NwDataField(key = AUTO_NUMBER_AUTO_FORMAT_FIELD, type = NwDataFieldType.TEXT)
  private String autoFormatField;

  /**
   * Stays null unless autoFormatName named a format at deserialization; null makes format throw.
   */
  private AutomaticFormat autoFormat;

  public static final String AUTO_NUMBER_PASSTHROUGHS_ST = "AutoNumberPassthroughsST";
  @NwDataField(key = AUTO_NUMBER_PASSTHROUGHS_ST, type = NwDataFieldType.SUBTABLE)
  private transient List<AutomaticFormatPassthrough> autoFormatPassthroughs;

  /**
   * Same column name as AUTOMATIC_KEY; value records are looked up by the key hash stored under
   * it.
   */
  public static final String AUTOMATIC_NUMBER_KEY = "AutomaticNumberKey";
  @NwDataField(key = AUTOMATIC_NUMBER_KEY, type = NwDataFieldType.NUMBER)
  private AutomaticNumberKey key;

  public AutomaticNumberDefinition setName(String name) {
    this.name = name;
    return this;
  }

  public AutomaticNumberDefinition setStart(int start) {
    this.start = start;
    return this;
  }

  public AutomaticNumberDefinition setIncrement(int increment) {
    this.increment = increment;
    return this;
  }

  public AutomaticNumberDefinition setTargetTable(String targetTable) {
    this.targetTable = targetTable;
    return this;
  }

  public AutomaticNumberDefinition setTargetDataItem(String targetDataItem) {
    this.targetDataItem = targetDataItem;
    return this;
  }

  @NwDataPostDeserialization
  private void postAutoNumberDeserialization(@NonNull NwContext nwContext) throws NwException {
    Objects.requireNonNull(nwContext, "A Context is required in order to load any Auto Format defined for this Auto Number.");
    if (StringUtils.isNotEmpty(autoFormatName)) {
      this.autoFormat = AutomaticFormat.load(nwContext, null, autoFormatName);
    }
  }

  /**
   * Built once from the six identifying fields and cached, so later calls to setTargetTable or
   * setTargetDataItem do not change the key or its hash.
   */
  AutomaticNumberKey getKey() {
    if (key == null) {
      this.key = new AutomaticNumberKey(depFieldOne, depValueOne, depFieldTwo, depValueTwo, targetTable, targetDataItem);
    }
    return key;
  }

  boolean hasAutoFormat() {
    return autoFormat != null;
  }

  boolean hasAutoFormatField() {
    return StringUtils.isNotEmpty(autoFormatField);
  }

  String getAutoFormatField() {
    return autoFormatField;
  }

  public int incrementAndGet(@NonNull NwContext nwContext) throws NwException {
    return incrementAndGet(nwContext, 0);
  }

  /**
   * numberOfAttempts counts insert-and-retry rounds; 0 is the first call and 1 the single allowed
   * retry.
   */
  int incrementAndGet(@NonNull NwContext nwContext, int numberOfAttempts) throws NwException {

    Objects.requireNonNull(nwContext, "A Context is required to retrieve the next increment of this Auto Number.");

    // A second missing record after an insert leads to a call with 2, which ends here instead of
    // recursing again.
    if (numberOfAttempts != 0 && numberOfAttempts != 1) {
      throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.TOO_MANY_RECURSIVE_ATTEMPTS_AT_INSERT,
          name, targetTable, targetDataItem, depFieldOne, depValueOne, depFieldTwo, depValueTwo);
    }

    // -1 marks "no number yet"; basicIncrement turns it into start.
    int nextNumber = -1;
    int keyHash = getKey().hashCode();
    // The for-update query locks the value record on this dedicated uncached connection until the
    // commit below, so concurrent callers for the same key wait rather than read the same number.
    try (NwDbConnection valueConnection = NwDbConnection.getUncachedConnection(nwContext, BdmType.TENANT, nwContext.getZoneData(), null);
        NwDbQueryResultSet valueQuery =
            new NwDbQueryStatementLowLevelBuilder(nwContext, AUTO_NUM_VALUE_TABLE_ENTRY)
                .setFilterCriteria(new Document(AUTOMATIC_NUMBER_KEY, keyHash))
                .setForUpdate(true)
                .setFieldTypeMap(FIELD_TYPE_MAP)
                .setStreamMode(true)
                .build()
                .execute(valueConnection)) {
      if (valueQuery.hasNext()) {
        Document autoNumberRecord = valueQuery.next();
        // A null NextNumber, as written by backupInsertAutomaticNumberValue, reads as -1 and
        // yields start.
        nextNumber = autoNumberRecord.getInteger(NEXT_NUMBER, -1);
        int yearOfLastIncrement = autoNumberRecord.getInteger(LAST_YEAR_INCREMENTED, -1);
        nextNumber = increment(nextNumber, yearOfLastIncrement);
        String debugMessage = String.format("Incremented automatic number %s by %d to %d", name, increment, nextNumber);
        NwServerLogger.debug(() -> debugMessage);
        // The patch runs on the same connection so it lands inside the locked transaction.
        updateAutoNumRecord(nwContext, valueConnection, nextNumber, autoNumberRecord);
        // Committing persists the new number and releases the row lock.
        valueConnection.commit();
        return nextNumber;
      }
      // No value record exists yet: create one and try again
      backupInsertAutomaticNumberValue(nwContext, keyHash);
      // Retries on the now-inserted record; the inserted record carries no number, so this call
      // returns start.
      return incrementAndGet(nwContext, numberOfAttempts + 1);
    }
  }

  /**
   * Inserts a blank value record (status New, no number, year -1) so the retry in incrementAndGet
   * finds a record to lock.
   */
  private void backupInsertAutomaticNumberValue(NwContext nwCtx, int keyHash) throws NwException {
    AutomaticNumberValue automaticNumberValueToInsert = new AutomaticNumberValue();
    automaticNumberValueToInsert
        .setDepValueTwo(depValueTwo)
        .setDepFieldTwo(depFieldTwo)
        .setDepFieldOne(depFieldOne)
        .setDepValueOne(depValueOne)
        .setTargetDataItem(targetDataItem)
        .setTargetTable(targetTable)
        .setAutomaticNumberStatus("New")
        .setNextNumber(null)
        .setKey(keyHash)
        .setName(name)
        .setLastYearIncremented(-1);
    // Its own connection and commit make the record visible to the retry's separate query.
    try (NwDbConnection valueConnection = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT, nwCtx.getZoneData(), null)) {
      new NwDbInsertStatementLowLevelBuilder(nwCtx, AUTO_NUM_VALUE_TABLE_ENTRY, NwDataUtils.objectToDocument(automaticNumberValueToInsert))
          .setSkipNateProcessing(true)
          .build()
          .execute(valueConnection);
      valueConnection.commit();
    } catch (NwSysDBException ex) {
      // A duplicate key means another caller inserted the same record first; that record serves
      // the retry just as well, so only other errors propagate.
      if (ex.getErrorCode() != NwSysDBException.ErrorCode.DUPLICATE_KEY) {
        throw ex;
      }
    }
  }

  /**
   * With reset on and a recorded year: start 1, increment 1, stored 57 gives 58 in the same year
   * and 1 in any other year. A year of -1 means never incremented, so the reset check is skipped.
   */
  private int increment(int nextNumber, int yearOfLastIncrement) {
    if (isResetOnNewYear && yearOfLastIncrement != -1) {
      if (yearOfLastIncrement == NwDateUtils.toLocalDate().getYear()) {
        nextNumber = basicIncrement(nextNumber);
      } else {
        nextNumber = start;
      }
    } else {
      nextNumber = basicIncrement(nextNumber);
    }
    return nextNumber;
  }

  /**
   * -1 becomes start; anything else grows by increment.
   */
  private int basicIncrement(int nextNumber) {
    if (nextNumber == -1) {
      nextNumber = start;
    } else {
      nextNumber += increment;
    }
    return nextNumber;
  }

  /**
   * Patches the locked record's number, status and current year without committing;
   * incrementAndGet commits afterwards.
   */
  private void updateAutoNumRecord(
      NwContext nwCtx,
      NwDbConnection connect,
      int nextNumber,
      Document autoNumberOriginal)
      throws NwException {

    // Throws an increment-failed error when no original record was passed.
    if (autoNumberOriginal == null) {
      throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.INCREMENT_ERROR_INCREMENT_FAILED, targetTable, targetDataItem);
    }

    Document updateDoc = new Document(NEXT_NUMBER, nextNumber);
    updateDoc.put(AUTOMATIC_STATUS, AutomaticNumberStatus.IN_USE.getValue());
    // Storing the current year is what lets increment detect a new year on the next call.
    updateDoc.put(LAST_YEAR_INCREMENTED, NwDateUtils.toLocalDate().getYear());

    // Targets the live copy of the record by its nwId.
    Document updateFilter = new Document("nwNateId", NateRecordType.LIVE_NATE_ID);
    updateFilter.put("nwId", autoNumberOriginal.getString("nwId"));

    new NwDbUpdateStatementLowLevelBuilder(nwCtx, AUTO_NUM_VALUE_TABLE_ENTRY, updateDoc)
        .setFilterCriteriaAndFieldMap(updateFilter, FIELD_TYPE_MAP)
        .setSkipNateProcessing(true)
        .setPatchMode(true)
        .build()
        .execute(connect);
  }

  /**
   * record is required and passed to the format builder together with any passthroughs; nwContext
   * may be null and is passed on as is.
   */
  public String format(
      @Nullable NwContext nwContext,
      @NonNull Document record,
      int number
  ) throws NwSysAutomaticNumberingException, NwSysAutomaticFormatException {
    Objects.requireNonNull(record, "The record for which the number is being formatted is required.");
    if (hasAutoFormat()) {
      // Passthroughs are indexed by their key; Collectors.toMap throws IllegalStateException if
      // two share a key.
      Map<String, AutomaticFormatPassthrough> passthroughs = autoFormatPassthroughs == null ?
          new HashMap<>() :
          autoFormatPassthroughs.stream()
              .collect(Collectors.toMap(AutomaticFormatPassthrough::getKey, Function.identity()));
      return autoFormat.build(nwContext, number, record, passthroughs);
    } else {
      // Without a loaded auto format there is no way to render the number, so this always throws.
      throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.FORMAT_ERROR_NO_AUTO_FORMAT_DEFINED, targetTable, targetDataItem);
    }
  }

  /**
   * Entry for the definitions table, under the tenant core admin type.
   */
  public static NwDbTableTypeEntry getTableEntry() {
    return TABLE_ENTRY;
  }

  /**
   * The shared map, not a copy; callers that change it affect every user.
   */
  public static Map<String, NwDataFieldType> getFieldTypeMap() {
    return FIELD_TYPE_MAP;
  }
}
