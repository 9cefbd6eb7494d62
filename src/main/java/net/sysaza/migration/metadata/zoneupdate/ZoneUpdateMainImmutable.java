/*
 * Exposes the persisted zone update fields inherited from ZoneUpdateMainBase through getters only,
 * with no setters. Values reach those fields through fromDoc, which maps a BSON Document onto this
 * subclass using NwDataUtils and the field annotations on the base class. Each getter returns its
 * field as held, so the Boolean flags start at false and fields without an initializer stay null
 * until deserialization sets them.
 */
package net.sysaza.migration.metadata.zoneupdate;

import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * <p>
 * Immutable implementation of the ZoneUpdateMain metadata object.
 *
 */
@NwDataEnabled
public class ZoneUpdateMainImmutable extends ZoneUpdateMainBase {
    public String getTargetDatabase() {
        return targetDatabase;
    }

    public String getZoneCreateMode() {
        return zoneCreateMode;
    }

    public String getTenantSchema() {
        return tenantSchema;
    }

    public String getCoreSchema() {
        return coreSchema;
    }

    public List<MigrationListSub> getMigrationList() {
        return migrationList;
    }

    /**
     * Reads the toZone field, which is persisted under the Zone key, so the getter name follows
     * the key rather than the field.
     */
    public String getZone() {
        return toZone;
    }

    public String getZoneUpdateName() {
        return zoneUpdateName;
    }

    public Boolean isAutoCreateJob() {
        return autoCreateJob;
    }

    public Boolean isGenerateWhenDone() {
        return generateWhenDone;
    }

    public String getFromZone() {
        return fromZone;
    }

    public String getFromLifecycle() {
        return fromLifecycle;
    }

    public String getToLifecycle() {
        return toLifecycle;
    }

    public String getZonePatchMode() {
        return zonePatchMode;
    }

    public Boolean isCreateTablesCore() {
        return createTablesCore;
    }

    public Boolean isCreateTablesTenant() {
        return createTablesTenant;
    }

    public List<TenantUpdateListSub> getTenantUpdateList() {
        return tenantUpdateList;
    }

    /**
     * Returns the converted transient value, not dateLastRaw; it stays null when the stored
     * DateLast value is absent.
     */
    public ZonedDateTime getDateLast() {
        return dateLast;
    }

    public Boolean isDraftMode() {
        return draftMode;
    }

    public Boolean isClearCache() {
        return clearCache;
    }

    public Boolean isCreateCloudTables() {
        return createCloudTables;
    }

    public String getSourceTenant() {
        return sourceTenant;
    }

    public String getTargetTenant() {
        return targetTenant;
    }

    public Boolean isGenerateMigrationSetting() {
        return generateMigrationSetting;
    }

    public Boolean isEnableParallel() {
        return enableParallel;
    }

    /**
     * The field is declared with ATTEMPT_CONVERSION for type mismatches and has no initial value,
     * so this returns null when the value is unset.
     */
    public Long getNumberParallel() {
        return numberParallel;
    }

    public Boolean isDeleteTenantTables() {
        return deleteTenantTables;
    }

    public Boolean isDeleteCoreTables() {
        return deleteCoreTables;
    }

    public Boolean isDeleteCloudReleaseTables() {
        return deleteCloudReleaseTables;
    }

    public String getClearTablesConfitm() {
        return clearTablesConfitm;
    }

    public Boolean isClearAllTenantTables() {
        return clearAllTenantTables;
    }

    public Boolean isRefreshTriggers() {
        return refreshTriggers;
    }

    /**
     * Declared with the TIME field type but held as an Integer, with no initial value, so this can
     * return null.
     */
    public Integer getMaxWaitMs() {
        return maxWaitMs;
    }

    public Boolean isAutoReloadRefInt() {
        return autoReloadRefInt;
    }

    /**
     * Hides the base fromDoc so callers receive this getter-only type; the class passed to
     * documentToObject decides which class is built.
     */
    public static ZoneUpdateMainImmutable fromDoc(Document doc) throws NwException {
        // The NwDataPostDeserialization hook fills dateLast.
        return NwDataUtils.documentToObject(ZoneUpdateMainImmutable.class,
                doc);
    }
}
