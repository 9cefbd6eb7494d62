package net.sysaza.migration.metadata.zoneupdate;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * <p>
 * Mutable base implementation of the ZoneUpdateMain metadata object. Each field is backed by a
 * variable and, if applicable, a raw variable:<br>
 * - variable: the name of the variable that is used to store the field.<br>
 * - raw variable: (if applicable) the name of the persisted variable that is used to store the raw
 * data; the converted value is then kept in a transient variable.<br>
 * If no raw variable is mentioned, no raw variable exists.<br>
 * <br>
 *
 */
@NwDataEnabled(table = "ZoneUpdate")
public class ZoneUpdateMainBase extends NwGenericObject {
    public static final String PERSISTED_TABLE_NAME = "ZoneUpdate";
    /**
     * Pairs the ZoneUpdate table with the CLOUDTENANTADMIN data type; this must match the table
     * named in the NwDataEnabled annotation above.
     */
    public static final NwDbTableTypeEntry TABLE_ENTRY =
            new NwDbTableTypeEntry(PERSISTED_TABLE_NAME, BdmType.CLOUDTENANTADMIN);
    /**
     * Map of all NwDataPersisted fields and their type.
     */
    public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
            Map.copyOf(NwDataUtils.getFieldsTypeMap(ZoneUpdateMainBase.class));

    public static final String TARGET_DATABASE = "TargetDatabase";
    /**
     * The name of the target tenant database.
     */
    @NwDataField(key = TARGET_DATABASE, type = NwDataFieldType.TEXT)
    protected String targetDatabase;

    public static final String ZONE_CREATE_MODE = "ZoneCreateMode";
    /**
     * Mode used when creating the zone.
     */
    @NwDataField(key = ZONE_CREATE_MODE, type = NwDataFieldType.TEXT)
    protected String zoneCreateMode;

    public static final String TENANT_SCHEMA = "TenantSchema";
    /**
     * Schema to include based on tenant configuration.
     */
    @NwDataField(key = TENANT_SCHEMA, type = NwDataFieldType.TEXT)
    protected String tenantSchema;

    public static final String CORE_SCHEMA = "CoreSchema";
    /**
     * Schema that represents the Core of this Tenant.
     */
    @NwDataField(key = CORE_SCHEMA, type = NwDataFieldType.TEXT)
    protected String coreSchema;

    public static final String MIGRATION_LIST = "MigrationList";
    /**
     * Pending list of migrations that have not been updated to the target tenant.
     */
    @NwDataField(key = MIGRATION_LIST, type = NwDataFieldType.SUBTABLE)
    protected transient List<MigrationListSub> migrationList = new ArrayList<>();

    public static final String ZONE = "Zone";
    /**
     * The zone to be updated / patched.
     */
    @NwDataField(key = ZONE, type = NwDataFieldType.TEXT, required = true)
    protected String toZone;

    public static final String ZONE_UPDATE_NAME = "ZoneUpdateName";
    /**
     * The name of the release.
     */
    @NwDataField(key = ZONE_UPDATE_NAME, type = NwDataFieldType.TEXT, required = true)
    protected String zoneUpdateName;

    public static final String AUTO_CREATE_JOB = "AutoCreateJob";
    /**
     * By default no scheduled job will be created.
     */
    @NwDataField(key = AUTO_CREATE_JOB, type = NwDataFieldType.TRUEFALSE)
    protected Boolean autoCreateJob = false;

    public static final String GENERATE_WHEN_DONE = "GenerateWhenDone";
    /**
     * Whether to generate when done; off by default.
     */
    @NwDataField(key = GENERATE_WHEN_DONE, type = NwDataFieldType.TRUEFALSE)
    protected Boolean generateWhenDone = false;

    public static final String FROM_ZONE = "FromZone";
    /**
     * Version that will be updated.
     */
    @NwDataField(key = FROM_ZONE, type = NwDataFieldType.TEXT, required = true)
    protected String fromZone;

    public static final String FROM_LIFECYCLE = "FromLifecycle";
    /**
     * The from lifecycle of this version.
     */
    @NwDataField(key = FROM_LIFECYCLE, type = NwDataFieldType.TEXT, required = true)
    protected String fromLifecycle;

    public static final String TO_LIFECYCLE = "ToLifecycle";
    /**
     * The lifecycle of this new version.
     */
    @NwDataField(key = TO_LIFECYCLE, type = NwDataFieldType.TEXT, required = true)
    protected String toLifecycle;

    public static final String ZONE_PATCH_MODE = "ZonePatchMode";
    /**
     * Used when generating an update in a chain of zones.
     */
    @NwDataField(key = ZONE_PATCH_MODE, type = NwDataFieldType.TEXT)
    protected String zonePatchMode;

    public static final String CREATE_TABLES_CORE = "CreateTablesCore";
    /**
     * Not active by default. Create tables in the DB based on this Zone (This can delete data).
     */
    @NwDataField(key = CREATE_TABLES_CORE, type = NwDataFieldType.TRUEFALSE)
    protected Boolean createTablesCore = false;

    public static final String CREATE_TABLES_TENANT = "CreateTablesTenant";
    /**
     * Not active by default. Create the tenant tables in the DB.
     */
    @NwDataField(key = CREATE_TABLES_TENANT, type = NwDataFieldType.TRUEFALSE)
    protected Boolean createTablesTenant = false;

    public static final String TENANT_UPDATE_LIST = "TenantUpdateList";
    /**
     * Subtable with all the tenants that should be updated.
     */
    @NwDataField(key = TENANT_UPDATE_LIST, type = NwDataFieldType.SUBTABLE)
    protected transient List<TenantUpdateListSub> tenantUpdateList = new ArrayList<>();

    public static final String DATE_LAST = "DateLast";
    /**
     * Last time this zone update was generated.
     */
    @NwDataField(key = DATE_LAST, type = NwDataFieldType.DATETIME)
    protected String dateLastRaw;
    /**
     * Transient, so it is never persisted directly: dateLastRaw is the stored form and this field
     * is rebuilt from it after loading and written back to it before saving.
     */
    protected transient ZonedDateTime dateLast;

    public static final String DRAFT_MODE = "DraftMode";
    /**
     * Only show as a draft.
     */
    @NwDataField(key = DRAFT_MODE, type = NwDataFieldType.TRUEFALSE)
    protected Boolean draftMode = false;

    public static final String CLEAR_CACHE = "ClearCache";
    /**
     * If enabled, clear cache at the end of the generate process.
     */
    @NwDataField(key = CLEAR_CACHE, type = NwDataFieldType.TRUEFALSE)
    protected Boolean clearCache = false;

    public static final String CREATE_CLOUD_TABLES = "CreateCloudTables";
    /**
     * Will create all the tables in the cloud update if this is the selected database.
     */
    @NwDataField(key = CREATE_CLOUD_TABLES, type = NwDataFieldType.TRUEFALSE)
    protected Boolean createCloudTables = false;

    public static final String SOURCE_TENANT = "SourceTenant";
    /**
     * Source tenant to copy to the target tenant.
     */
    @NwDataField(key = SOURCE_TENANT, type = NwDataFieldType.TEXT)
    protected String sourceTenant;

    public static final String TARGET_TENANT = "TargetTenant";
    /**
     * Target (new) tenant.
     */
    @NwDataField(key = TARGET_TENANT, type = NwDataFieldType.TEXT)
    protected String targetTenant;

    public static final String GENERATE_MIGRATION_SETTING = "GenerateMigrationSetting";
    /**
     * Keep migration settings when zone creation is used to migrate to a new tenant.
     */
    @NwDataField(key = GENERATE_MIGRATION_SETTING, type = NwDataFieldType.TRUEFALSE)
    protected Boolean generateMigrationSetting = false;

    public static final String ENABLE_PARALLEL = "EnableParallel";
    /**
     * Indicates if parallel execution should be used.
     */
    @NwDataField(key = ENABLE_PARALLEL, type = NwDataFieldType.TRUEFALSE)
    protected Boolean enableParallel = false;

    public static final String NUMBER_PARALLEL = "NumberParallel";
    /**
     * Number of parallel tasks to be executed.
     */
    @NwDataField(key = NUMBER_PARALLEL, type = NwDataFieldType.NUMBER,
            mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    protected Long numberParallel;

    public static final String DELETE_TENANT_TABLES = "DeleteTenantTables";
    /**
     * Not active by default. Delete any related tenant table (This can delete data).
     */
    @NwDataField(key = DELETE_TENANT_TABLES, type = NwDataFieldType.TRUEFALSE)
    protected Boolean deleteTenantTables = false;

    public static final String DELETE_CORE_TABLES = "DeleteCoreTables";
    /**
     * Not active by default. Delete any related core table (This can delete data).
     */
    @NwDataField(key = DELETE_CORE_TABLES, type = NwDataFieldType.TRUEFALSE)
    protected Boolean deleteCoreTables = false;

    public static final String DELETE_CLOUD_RELEASE_TABLES = "DeleteCloudReleaseTables";
    /**
     * Not active by default. Delete closed cloud release tables.
     */
    @NwDataField(key = DELETE_CLOUD_RELEASE_TABLES, type = NwDataFieldType.TRUEFALSE)
    protected Boolean deleteCloudReleaseTables = false;

    /**
     * The key string is spelled ClearTablesConfitm and is the name stored in documents, so
     * changing the spelling would stop existing records from matching.
     */
    public static final String CLEAR_TABLES_CONFITM = "ClearTablesConfitm";
    /**
     * TEXT Confirmation that the tables should be cleared.
     */
    @NwDataField(key = CLEAR_TABLES_CONFITM, type = NwDataFieldType.TEXT)
    protected String clearTablesConfitm;

    public static final String CLEAR_ALL_TENANT_TABLES = "ClearAllTenantTables";
    /**
     * Not active by default. Delete any related tenant metadata table.
     */
    @NwDataField(key = CLEAR_ALL_TENANT_TABLES, type = NwDataFieldType.TRUEFALSE)
    protected Boolean clearAllTenantTables = false;

    public static final String REFRESH_TRIGGERS = "RefreshTriggers";
    /**
     * Refresh the trigger list with the triggers included in the schema.
     */
    @NwDataField(key = REFRESH_TRIGGERS, type = NwDataFieldType.TRUEFALSE)
    protected Boolean refreshTriggers = false;

    public static final String MAX_WAIT_MS = "MaxWaitMs";
    /**
     * Time to wait when clearing a cache.
     */
    @NwDataField(key = MAX_WAIT_MS, type = NwDataFieldType.TIME)
    protected Integer maxWaitMs;

    public static final String AUTO_RELOAD_REF_INT = "AutoReloadRefInt";
    /**
     * Persisted under AutoReloadRefInt and false unless a document sets it.
     */
    @NwDataField(key = AUTO_RELOAD_REF_INT, type = NwDataFieldType.TRUEFALSE)
    protected Boolean autoReloadRefInt = false;

    @NwDataPostDeserialization
    private void postDeserialize() throws NwException {
        // A missing or null DateLast leaves dateLast as it was rather than clearing it, so an
        // object loaded without the field keeps any value it already held.
        if (dateLastRaw != null) {
            dateLast = NwDateUtils.toZonedDateTime(dateLastRaw);
        }
    }

    @NwDataPreSerialization
    private void preSerialize() throws NwException {
        // A null dateLast leaves dateLastRaw untouched, so clearing dateLast alone will not remove
        // a previously loaded DateLast from the saved document.
        if (dateLast != null) {
            // ZonedDateTime.toString writes ISO form with offset and zone id, for example
            // 2024-01-05T10:00Z; postDeserialize parses this same text back.
            dateLastRaw = dateLast.toString();
        }
    }

    public final Document toDoc() throws NwException {
        // Runs the NwDataPreSerialization hook first, so dateLastRaw reflects dateLast in the
        // produced document.
        return NwDataUtils.objectToDocument(this);
    }

    public static ZoneUpdateMainBase fromDoc(Document doc) throws NwException {
        // Always builds the base type; use ZoneUpdateMainImmutable.fromDoc to get the read-only
        // view with getters.
        return NwDataUtils.documentToObject(ZoneUpdateMainBase.class, doc);
    }

    // Utilities.
    public static final String getTable() throws NwException {
        // The table name comes from the class annotation, which here matches PERSISTED_TABLE_NAME.
        return NwDataUtils.getPersistenceTable(ZoneUpdateMainBase.class);
    }
}
