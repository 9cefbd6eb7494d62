/*
 * Adds chaining setters and a fromDoc factory on top of ZoneUpdateMainImmutable, and those setters
 * and adders write its inherited fields directly. Together they hold a zone update's settings:
 * zones, lifecycles, schemas and tenants, table create, delete and clear flags, parallelism and
 * wait limits, plus lists of MigrationListSub and TenantUpdateListSub entries. Each setter returns
 * this, so a whole update can be built in one expression. fromDoc builds an instance from a BSON
 * Document through NwDataUtils.documentToObject.
 */
package net.sysaza.migration.metadata.zoneupdate;

import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled
public class ZoneUpdateMain extends ZoneUpdateMainImmutable {

    /**
     * Stores the value as given, null included; like every setter below, it does no validation.
     */
    public ZoneUpdateMain setTargetDatabase(String value) {
        this.targetDatabase = value;
        return this;
    }
    public ZoneUpdateMain setZoneCreateMode(String value) {
        this.zoneCreateMode = value;
        return this;
    }
    public ZoneUpdateMain setTenantSchema(String value) {
        this.tenantSchema = value;
        return this;
    }
    public ZoneUpdateMain setCoreSchema(String value) {
        this.coreSchema = value;
        return this;
    }
    /**
     * Appends to whatever list object the field holds. After setMigrationList(list), that object
     * is the caller's own list, so the entry also shows through the caller's reference. If the
     * field is null, this throws NullPointerException.
     */
    public ZoneUpdateMain addMigrationList(MigrationListSub value) {
        this.migrationList.add(value);
        return this;
    }
    /**
     * Replaces the reference without copying entries, so this object and the caller share one
     * list.
     */
    public ZoneUpdateMain setMigrationList(List<MigrationListSub> value) {
        this.migrationList = value;
        return this;
    }
    public ZoneUpdateMain setToZone(String value) {
        this.toZone = value;
        return this;
    }
    public ZoneUpdateMain setZoneUpdateName(String value) {
        this.zoneUpdateName = value;
        return this;
    }
    /**
     * Setters named setIs... write the field without the Is prefix, here autoCreateJob, and the
     * other setIs methods follow the same pattern.
     */
    public ZoneUpdateMain setIsAutoCreateJob(Boolean value) {
        this.autoCreateJob = value;
        return this;
    }
    public ZoneUpdateMain setIsGenerateWhenDone(Boolean value) {
        this.generateWhenDone = value;
        return this;
    }
    public ZoneUpdateMain setFromZone(String value) {
        this.fromZone = value;
        return this;
    }
    public ZoneUpdateMain setFromLifecycle(String value) {
        this.fromLifecycle = value;
        return this;
    }
    public ZoneUpdateMain setToLifecycle(String value) {
        this.toLifecycle = value;
        return this;
    }
    public ZoneUpdateMain setZonePatchMode(String value) {
        this.zonePatchMode = value;
        return this;
    }
    public ZoneUpdateMain setIsCreateTablesCore(Boolean value) {
        this.createTablesCore = value;
        return this;
    }
    public ZoneUpdateMain setIsCreateTablesTenant(Boolean value) {
        this.createTablesTenant = value;
        return this;
    }
    /**
     * Like addMigrationList: it appends to the held list object, which may be a list supplied
     * through setTenantUpdateList, and it fails with NullPointerException if the field is null.
     */
    public ZoneUpdateMain addTenantUpdateList(TenantUpdateListSub value) {
        this.tenantUpdateList.add(value);
        return this;
    }
    /**
     * Keeps the caller's list reference, so later changes on either side affect both.
     */
    public ZoneUpdateMain setTenantUpdateList(List<TenantUpdateListSub> value) {
        this.tenantUpdateList = value;
        return this;
    }
    public ZoneUpdateMain setDateLast(ZonedDateTime value) {
        this.dateLast = value;
        return this;
    }
    public ZoneUpdateMain setIsDraftMode(Boolean value) {
        this.draftMode = value;
        return this;
    }
    public ZoneUpdateMain setIsClearCache(Boolean value) {
        this.clearCache = value;
        return this;
    }
    public ZoneUpdateMain setIsCreateCloudTables(Boolean value) {
        this.createCloudTables = value;
        return this;
    }
    public ZoneUpdateMain setSourceTenant(String value) {
        this.sourceTenant = value;
        return this;
    }
    public ZoneUpdateMain setTargetTenant(String value) {
        this.targetTenant = value;
        return this;
    }
    public ZoneUpdateMain setIsGenerateMigrationSetting(Boolean value) {
        this.generateMigrationSetting = value;
        return this;
    }
    public ZoneUpdateMain setIsEnableParallel(Boolean value) {
        this.enableParallel = value;
        return this;
    }
    /**
     * Takes a Long, whereas setMaxWaitMs takes an Integer, so a literal needs the L suffix here
     * (4L) but not there (4).
     */
    public ZoneUpdateMain setNumberParallel(Long value) {
        this.numberParallel = value;
        return this;
    }
    public ZoneUpdateMain setIsDeleteTenantTables(Boolean value) {
        this.deleteTenantTables = value;
        return this;
    }
    public ZoneUpdateMain setIsDeleteCoreTables(Boolean value) {
        this.deleteCoreTables = value;
        return this;
    }
    public ZoneUpdateMain setIsDeleteCloudReleaseTables(Boolean value) {
        this.deleteCloudReleaseTables = value;
        return this;
    }
    /**
     * Writes clearTablesConfitm under that spelling, which is the one callers must use.
     */
    public ZoneUpdateMain setClearTablesConfitm(String value) {
        this.clearTablesConfitm = value;
        return this;
    }
    public ZoneUpdateMain setIsClearAllTenantTables(Boolean value) {
        this.clearAllTenantTables = value;
        return this;
    }
    public ZoneUpdateMain setIsRefreshTriggers(Boolean value) {
        this.refreshTriggers = value;
        return this;
    }
    public ZoneUpdateMain setMaxWaitMs(Integer value) {
        this.maxWaitMs = value;
        return this;
    }
    public ZoneUpdateMain setAutoReloadRefInt(Boolean value) {
        this.autoReloadRefInt = value;
        return this;
    }

    /**
     * Passes ZoneUpdateMain.class rather than the parent class, so the result is this mutable type
     * and can still be adjusted with the setters above.
     */
    public static ZoneUpdateMain fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ZoneUpdateMain.class, doc);
    }

}
