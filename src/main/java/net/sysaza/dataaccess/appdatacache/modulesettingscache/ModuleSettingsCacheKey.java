package net.sysaza.dataaccess.appdatacache.modulesettingscache;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This key represents a cache record identifier. An instance of this class can be used as key in
 * HashMap.
 */
public class ModuleSettingsCacheKey {

  private final String settingsTable;
  private final String orgUnitId;
  private final boolean isGlobal;
  private final String inquiringNateId;

  /**
   * Constructs a module cache key.
   *
   * @param settingsTable A non-null table schema name is expected. No check has been performed
   *        whether the it is a valid table schema name.
   * @param orgUnitId An org unit ID is expected, only if {@code isGlobal} is {@code false}.
   * @param isGlobal If {@code true}, indicates that global settings have been stored in the cache.
   * @param inquiringNateId A non-null request context NATE ID.
   * @throws ModuleSettingsCacheException
   *         <ul>
   *         <li><b>SETTINGS_TABLE_MISSING</b> if {@code settingsTable} is null or empty.
   *         <li><b>NATE_ID_MISSING</b> if {@code inquiringNateId} is null or empty.
   *         <li><b>ORG_UNIT_MISSING</b> if {@code orgUnitId} is null or empty, and {@code isGlobal}
   *         is {@code false}.
   *         <li><b>GLOBAL_SETTING_HAS_ORG</b> if {@code orgUnitId} is not null, and
   *         {@code isGlobal} is {@code true}.
   *         </ul>
   */
  public ModuleSettingsCacheKey(@NonNull String settingsTable, @Nullable String orgUnitId,
      boolean isGlobal, @NonNull String inquiringNateId) throws ModuleSettingsCacheException {
    // The key checks run in this order: table, NATE ID, org unit; only the first failure is
    // reported.
    if (StringUtils.isEmpty(settingsTable)) {
      throw new ModuleSettingsCacheException(
          ModuleSettingsCacheException.ErrorCode.SETTINGS_TABLE_MISSING);
    }

    if (StringUtils.isEmpty(inquiringNateId)) {
      throw new ModuleSettingsCacheException(
          ModuleSettingsCacheException.ErrorCode.NATE_ID_MISSING);
    }

    // An empty string org unit counts as missing for org unit keys.
    if (StringUtils.isEmpty(orgUnitId) && !isGlobal) {
      throw new ModuleSettingsCacheException(
          ModuleSettingsCacheException.ErrorCode.ORG_UNIT_MISSING, settingsTable);
    }

    // This uses a null check rather than an empty check, so a global key with orgUnitId "" is
    // rejected here even though "" fails the org unit check above.
    if (isGlobal && orgUnitId != null) {
      throw new ModuleSettingsCacheException(
          ModuleSettingsCacheException.ErrorCode.GLOBAL_SETTING_HAS_ORG, orgUnitId, settingsTable);
    }

    this.settingsTable = settingsTable;
    this.orgUnitId = orgUnitId;
    this.isGlobal = isGlobal;
    this.inquiringNateId = inquiringNateId;
  }

  String getSettingsTable() {
    return settingsTable;
  }

  boolean isGlobal() {
    return isGlobal;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ModuleSettingsCacheKey that = (ModuleSettingsCacheKey) o;
    // Every field takes part in equality, so the same table and org unit cached for two NATE IDs
    // are two separate entries.
    return isGlobal == that.isGlobal && StringUtils.equals(settingsTable, that.settingsTable)
        && StringUtils.equals(orgUnitId, that.orgUnitId)
        && StringUtils.equals(inquiringNateId, that.inquiringNateId);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping hashing consistent with equality.
    return Objects.hash(settingsTable, orgUnitId, isGlobal, inquiringNateId);
  }
}
