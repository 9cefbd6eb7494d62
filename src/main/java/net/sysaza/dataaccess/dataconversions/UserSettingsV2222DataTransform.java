/*
 * Moves per-user settings rows from the V2 table on the CLOUDTENANTADMIN store into the V3 table
 * on the TENANT store, limited to the current tenant and zone. executeTransform streams the V2
 * rows and checks once per user whether that user already has a migration-version marker in V3.
 * For users without a marker it copies each row and deletes the V2 original after the insert
 * succeeds; for users with a marker it deletes the V2 rows outright. Once the stream ends, it
 * writes a marker for each newly migrated user who had no failed inserts, then posts summary
 * messages to the active transform.
 */
package net.sysaza.dataaccess.dataconversions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class UserSettingsV2222DataTransform extends LogicBlockBase {
  // user setting bdm info
  public static final BdmType USER_SETTINGS_V2_BDM_TYPE = BdmType.CLOUDTENANTADMIN;
  /**
   * Pairs the table name with its BDM type; the query, insert and delete builders take this entry
   * to locate the table.
   */
  public static final Map.Entry<String, BdmType> USER_SETTINGS_V2_TABLE_ENTRY =
      Map.entry("UserSettingsV2", USER_SETTINGS_V2_BDM_TYPE);
  public static final BdmType USER_SETTINGS_V3_BDM_TYPE = BdmType.TENANT;
  public static final Map.Entry<String, BdmType> USER_SETTINGS_V3_TABLE_ENTRY =
      Map.entry("UserSettingsV3", USER_SETTINGS_V3_BDM_TYPE);

  // record fields
  public static final String ZONE_NAME = "ZoneName";
  public static final String USER = "User";
  public static final String OBJECT_TYPE = "UserSettingObjectType";
  public static final String KEY = "UserSettingKey";
  public static final String OBJECT = "UserSettingObject";
  /**
   * UserSettingObjectType value that marks a per-user migration record rather than a real setting;
   * the record's object carries MIGRATION_VERSION_VALUE.
   */
  public static final String MIGRATION_VERSION = "MIGRATIONVERSION";
  public static final int MIGRATION_VERSION_VALUE = 3;

  // data types for fields
  public static final Map<String, NwDataFieldType> USER_SETTINGS_V2_FIELD_TYPE_MAP = Map.of(
      USER, NwDataFieldType.TEXT,
      ZONE_NAME, NwDataFieldType.TEXT,
      OBJECT_TYPE, NwDataFieldType.TEXT,
      KEY, NwDataFieldType.TEXT,
      "nwTenantStripe", NwDataFieldType.TEXT,
      OBJECT, NwDataFieldType.OBJECT);
  /**
   * Leaves out ZoneName because V3 rows hold no zone, and migrateRecord never copies it.
   */
  public static final Map<String, NwDataFieldType> USER_SETTINGS_V3_FIELD_TYPE_MAP = Map.of(
      USER, NwDataFieldType.TEXT,
      OBJECT_TYPE, NwDataFieldType.TEXT,
      KEY, NwDataFieldType.TEXT,
      "nwTenantStripe", NwDataFieldType.TEXT,
      OBJECT, NwDataFieldType.OBJECT);

  public static Document executeTransform(
          @NonNull NwContext nwCtx, Document driverDoc) {
    int count = 0;
    int errors = 0;
    try {
      // The filter names the tenant stripe and zone itself, and the query also sets
      // setSkipTenancy(true).
      Document queryDoc =
          new Document("nwTenantStripe", nwCtx.getTenant())
              .append(ZONE_NAME, nwCtx.getZone());
      // Maps each user to whether a marker existed when the user was first seen; failedUsers
      // gathers users with at least one failed insert, so no marker is written for them.
      Map<String, Boolean> userMigrationVersions = new HashMap<>();
      Set<String> failedUsers = new HashSet<>();
      // The three resources close in reverse order: zoneConnection first, then the streaming
      // result, then cloudConnection.
      try (NwDbConnection cloudConnection =
               NwDbConnection.getConnection(nwCtx, USER_SETTINGS_V2_BDM_TYPE);
           NwDbQueryResultSet queryResult =
               new NwDbQueryStatementLowLevelBuilder(nwCtx, USER_SETTINGS_V2_TABLE_ENTRY)
                   .setFilterCriteria(queryDoc)
                   .setSkipTenancy(true)
                   .setStreamMode(true)
                   .setFieldTypeMap(USER_SETTINGS_V2_FIELD_TYPE_MAP)
                   .build()
                   .execute(cloudConnection);
           NwDbConnection zoneConnection =
               NwDbConnection.getConnection(nwCtx, USER_SETTINGS_V3_BDM_TYPE)) {
        while (queryResult.hasNext()) {
          Document userSettingV2Doc = queryResult.next();
          // Old marker rows are deleted and never copied, so V3 gets only the marker that
          // setMigrationVersion writes below.
          if (MIGRATION_VERSION.equals(userSettingV2Doc.getString(OBJECT_TYPE))) {
            // migration version records in the old table are removed without migration
            deleteRecord(nwCtx, cloudConnection, userSettingV2Doc.getString("nwId"));
            continue;
          }
          // determine if client has been migrated
          String user = userSettingV2Doc.getString(USER);
          // Each user is looked up once per run; later rows for the same user reuse the cached
          // answer; markers are written only after all rows have been processed.
          Boolean clientMigrated = userMigrationVersions.get(user);
          // Only the first row for a user triggers a V3 query; a user with 50 rows is checked
          // once.
          if (clientMigrated == null) { // not already checked
            clientMigrated = hasMigrationRecord(zoneConnection, nwCtx, user);
            userMigrationVersions.put(user, clientMigrated);
          }
          // FALSE means no marker was found, so the row is copied; TRUE means the user was
          // migrated earlier, so the leftover V2 row is only removed.
          if (Boolean.FALSE.equals(clientMigrated)) {
            if (migrateRecord(nwCtx, cloudConnection, zoneConnection, userSettingV2Doc)) {
              count++;
            } else {
              errors++;
              failedUsers.add(user);
            }
          } else {
            deleteRecord(nwCtx, cloudConnection, userSettingV2Doc.getString("nwId"));
          }
        }
        // Suppose user A has three rows and the second insert fails. Rows one and three are
        // deleted from V2, A lands in failedUsers and gets no marker. The next run then finds no
        // marker and retries only the remaining failed row.
        for (Map.Entry<String, Boolean> entry : userMigrationVersions.entrySet()) {
          if (Boolean.FALSE.equals(entry.getValue()) && !failedUsers.contains(entry.getKey())) {
            setMigrationVersion(nwCtx, zoneConnection, entry.getKey());
          }
        }
      }
    } catch (NwException ex) {
      // Any NwException ends the stream early; rows already handled stay migrated, and the summary
      // below still reports the partial counts.
      NwServerLogger.warning(() -> "UserSettingV2 data transform failure", ex);
      DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setDescription(ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));
      message.insertToActiveTransform(nwCtx);
    }
    // Both branches report SUCCESS severity; each failed record already got its own ERROR message
    // in migrateRecord.
    if (errors == 0) {
      DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.SUCCESS_SEVERITY);
      message.setDescription(String.format("Successfully migrated %d settings", count));
      message.insertToActiveTransform(nwCtx);
    } else {
      DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.SUCCESS_SEVERITY);
      message.setDescription(
          String.format(
              "Successfully migrated %d settings and failed to migrate %d settings",
              count, errors));
      message.insertToActiveTransform(nwCtx);
    }
    // The driver document passes through unchanged; this transform's work happens only as database
    // side effects.
    return driverDoc;
  }

  /**
   * Removes one V2 row chosen by its nwId, using whichever connection the caller passes.
   */
  private static void deleteRecord(
      @NonNull NwContext nwCtx, @NonNull NwDbConnection cloudConnect, @NonNull String settingV2Nwid)
      throws NwException {
    new NwDbDeleteStatementLowLevelBuilder(nwCtx, USER_SETTINGS_V2_TABLE_ENTRY)
        .setSkipNateProcessing(true)
        .setNwIdFilterCriteria(settingV2Nwid)
        .build()
        .execute(cloudConnect);
  }

  private static void setMigrationVersion(
      @NonNull NwContext nwCtx, @NonNull NwDbConnection zoneConnect, @NonNull String user)
      throws NwException {
    // Passing null as the cloud connection makes migrateRecord insert without deleting anything.
    // The marker document has no key, so the KEY append is skipped. The boolean result is ignored,
    // so a failed marker insert yields an ERROR message but does not change count or errors.
    migrateRecord(
        nwCtx,
        null,
        zoneConnect,
        new Document(
            Map.of(USER, user,
                OBJECT_TYPE, MIGRATION_VERSION,
                OBJECT, new Document("migrationVersion", MIGRATION_VERSION_VALUE))));
  }

  /**
   * Returns true only when exactly one V3 row was inserted. Map.of rejects null values, so a V2
   * row missing User or UserSettingObjectType throws NullPointerException here rather than being
   * reported.
   */
  private static boolean migrateRecord(
      @NonNull NwContext nwCtx,
      @Nullable NwDbConnection cloudConnection,
      @NonNull NwDbConnection zoneConnection,
      Document userSettingV2Doc)
      throws NwException {
    // create new user setting v3 row
    Document userSettingV3Record =
        new Document(Map.of(
            USER, userSettingV2Doc.getString(USER),
            OBJECT_TYPE, userSettingV2Doc.getString(OBJECT_TYPE)));
    // Object and key are optional, and V3 gets them only when they are present.
    Object object = userSettingV2Doc.get(OBJECT);
    if (object != null) {
      userSettingV3Record.append(OBJECT, object);
    }
    String key = userSettingV2Doc.getString(KEY);
    if (key != null) {
      userSettingV3Record.append(KEY, key);
    }
    NwDbInsertResult insertResult =
        new NwDbInsertStatementLowLevelBuilder(nwCtx, USER_SETTINGS_V3_TABLE_ENTRY, userSettingV3Record)
            .setSkipNateProcessing(true)
            .build()
            .execute(zoneConnection);
    // Any count other than one is treated as a failure. The message records the V2 nwId, and the
    // V2 row is kept so a later run can retry it.
    if (insertResult.getNumberOfRecordsInserted() != 1) {
      DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
      message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
      message.setTableName("UserSettingsV2");
      message.setTransformedRecordNwId(userSettingV2Doc.getString("nwId"));
      message.setDescription(
          String.format(
              "Failed to create V3 setting for type: %s and key: %s in zone %s",
              userSettingV3Record.getString(OBJECT_TYPE),
              userSettingV3Record.getString(KEY),
              userSettingV2Doc.getString(ZONE_NAME)));
      message.insertToActiveTransform(nwCtx);
      return false;
    }
    // The delete runs only after a confirmed insert, so an interruption in between leaves a
    // duplicate rather than losing the setting.
    if (cloudConnection != null) {
      // delete old setting from cloud zone
      deleteRecord(nwCtx, cloudConnection, userSettingV2Doc.getString("nwId"));
    }
    return true;
  }

  private static boolean hasMigrationRecord(
      @NonNull NwDbConnection zoneConnection, @NonNull NwContext nwCtx, @NonNull String user)
      throws NwException {
    // The filter sets the tenant stripe explicitly, because the query skips tenancy handling.
    Document queryDoc =
        new Document("nwTenantStripe", nwCtx.getTenant())
            .append(USER, user)
            .append(OBJECT_TYPE, MIGRATION_VERSION);
    try (NwDbQueryResultSet queryResult =
        new NwDbQueryStatementLowLevelBuilder(nwCtx, USER_SETTINGS_V3_TABLE_ENTRY)
            .setFieldTypeMap(USER_SETTINGS_V3_FIELD_TYPE_MAP)
            .setSkipTenancy(true)
            .setFilterCriteria(queryDoc)
            .setStreamMode(true)
            .build()
            .execute(zoneConnection)) {
      // Only existence matters: one matching marker row is enough to return true.
      return queryResult.hasNext();
    }
  }

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    // The framework's input record is threaded through executeTransform and returned as this
    // block's output data.
    Document driverDoc = logicBlockInput.getInputRecordData();
    return new LogicBlockOutputDefault.Builder()
        .setOutputRecordData(executeTransform(getNwContext(), driverDoc))
        .build();
  }
}
