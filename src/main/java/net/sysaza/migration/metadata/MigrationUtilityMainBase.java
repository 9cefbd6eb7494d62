package net.sysaza.migration.metadata;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.tables.NwGenericObject;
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
 * The `table` attribute and `PERSISTED_TABLE_NAME` are written as separate literals, so changing
 * one does not change the other. `getTable` below reads neither of them.
 */
@NwDataEnabled(table = "MigrationUtility")
public class MigrationUtilityMainBase extends NwGenericObject
{
    /**
     * A plain constant. Nothing in this class reads it, and `getTable` resolves its result from
     * another class.
     */
    public static final String PERSISTED_TABLE_NAME = "MigrationUtility";

    /**
     * The string value of each `*_KEY`-style constant, not the Java constant name, is the key
     * written to storage. Renaming a constant is therefore invisible to stored data, but editing
     * its string changes which stored field is read. Zones, lifecycles and the migration name are
     * the only plain fields flagged `required`.
     */
    public static final String FROM_ZONE = "FromZone";
    @NwDataField( key = FROM_ZONE , type = NwDataFieldType.TEXT , required = true )
    protected String fromZone;
    
    public static final String TO_ZONE = "ToZone";
    @NwDataField( key = TO_ZONE , type = NwDataFieldType.TEXT , required = true )
    protected String toZone;
    
    public static final String FROM_LIFECYCLE = "FromLifecycle";
    @NwDataField( key = FROM_LIFECYCLE , type = NwDataFieldType.TEXT , required = true )
    protected String fromLifecycle;
    
    public static final String TO_LIFECYCLE = "ToLifecycle";
    @NwDataField( key = TO_LIFECYCLE , type = NwDataFieldType.TEXT , required = true )
    protected String toLifecycle;
    
    /**
     * Every `Boolean` option starts at `false`, so a new object has each option off until it is
     * set. Because these are wrappers, a null can still be assigned, which an unboxing `if
     * (purgeOriginals)` would reject with a `NullPointerException`.
     */
    public static final String PURGE_ORIGINALS = "PurgeOriginals";
    @NwDataField( key = PURGE_ORIGINALS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean purgeOriginals = false;

    public static final String DATE_EXECUTED = "DateExecuted";
    /**
     * The stored form of the executed date. It is paired with the transient `dateExecuted` below,
     * and the two hooks at the end of the class keep them in step.
     */
    @NwDataField( key = DATE_EXECUTED , type = NwDataFieldType.DATE )
    protected String dateExecutedRaw;
    /**
     * Carries no annotation, so it is never stored under its own key. It is only filled from
     * `dateExecutedRaw` and written back through it.
     */
    protected transient LocalDate dateExecuted;

    public static final String APPLICATION_TRANSFER = "ApplicationTransfer";
    /**
     * Every subtable list starts as an empty `ArrayList` rather than null, so callers can iterate
     * or add without a null check on a freshly built object. The `transient` modifier keeps these
     * lists out of Java's built-in serialization. Their storage key comes from the annotation.
     */
    @NwDataField( key = APPLICATION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<ApplicationTransferSub> applicationTransfer = new ArrayList<>();
    
    public static final String TABLE_TRANSFER = "TableTransfer";
    @NwDataField( key = TABLE_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<TableTransferSub> tableTransfer = new ArrayList<>();
    
    public static final String LOGIC_BLOCK_TRANSFER = "LogicBlockTransfer";
    @NwDataField( key = LOGIC_BLOCK_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<LogicBlockTransferSub> logicBlockTransfer = new ArrayList<>();
    
    public static final String MIGRATION_DETAILS = "MigrationDetails";
    @NwDataField( key = MIGRATION_DETAILS , type = NwDataFieldType.SUBTABLE )
    protected transient List<MigrationDetailsSub> migrationDetails = new ArrayList<>();
    
    public static final String INCLUDE_LOOKUPS = "IncludeLookups";
    @NwDataField( key = INCLUDE_LOOKUPS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean includeLookups = false;
    
    public static final String INCLUDE_VALIDATIONS = "IncludeValidations";
    @NwDataField( key = INCLUDE_VALIDATIONS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean includeValidations = false;

    public static final String INCLUDE_FIELD_FORMAT = "IncludeFieldFormat";
    @NwDataField( key = INCLUDE_FIELD_FORMAT , type = NwDataFieldType.TRUEFALSE )
    protected Boolean includeFieldFormat = false;

    public static final String CHECK_FOR_CHANGES = "CheckForChanges";
    @NwDataField( key = CHECK_FOR_CHANGES , type = NwDataFieldType.TRUEFALSE )
    protected Boolean checkForChanges = false;

    public static final String ALL_OBJECTS = "AllObjects";
    @NwDataField( key = ALL_OBJECTS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean allObjects = false;

    /**
     * Required text, alongside the zone and lifecycle fields.
     */
    public static final String MIGRATION_NAME = "MigrationName";
    @NwDataField( key = MIGRATION_NAME , type = NwDataFieldType.TEXT , required = true )
    protected String migrationName;
    
    public static final String APP_SETTING_TRANSFER = "AppSettingTransfer";
    @NwDataField( key = APP_SETTING_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<AppSettingTransferSub> appSettingTransfer = new ArrayList<>();
    
    public static final String LOOKUP_TRANSFER = "LookupTransfer";
    @NwDataField( key = LOOKUP_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<LookupTransferSub> lookupTransfer = new ArrayList<>();
    
    public static final String MENU_TRANSFER = "MenuTransfer";
    @NwDataField( key = MENU_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<MenuTransferSub> menuTransfer = new ArrayList<>();
    
    public static final String COPY_DRAFT_MODE = "CopyDraftMode";
    @NwDataField( key = COPY_DRAFT_MODE , type = NwDataFieldType.TRUEFALSE )
    protected Boolean copyDraftMode = false;
    
    public static final String IGNORE_LOCKS = "IgnoreLocks";
    @NwDataField( key = IGNORE_LOCKS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean ignoreLocks = false;
    
    /**
     * The misspelling `Tansfer` is part of the stored key `AutomaticNumberTansfer`. Correcting it
     * in the string would stop existing records from mapping to this field.
     */
    public static final String AUTOMATIC_NUMBER_TANSFER = "AutomaticNumberTansfer";
    @NwDataField( key = AUTOMATIC_NUMBER_TANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<AutomaticNumberTansferSub> automaticNumberTansfer = new ArrayList<>();
    
    
    public static final String INCLUDE_DATA_ITEMS = "IncludeDataItems";
    @NwDataField( key = INCLUDE_DATA_ITEMS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean includeDataItems = false;
    
    public static final String OBSCURE_CTX_USER = "ObscureCtxUser";
    @NwDataField( key = OBSCURE_CTX_USER , type = NwDataFieldType.TRUEFALSE )
    protected Boolean obscureCtxUser = false;
    
    
    public static final String DATA_COPY = "DataCopy";
    @NwDataField( key = DATA_COPY , type = NwDataFieldType.SUBTABLE )
    protected transient List<DataCopySub> dataCopy = new ArrayList<>();
    

    public static final String SOURCE_TENANT = "SourceTenant";
    /**
     * Source and target tenant are optional text, unlike the required zone and lifecycle pair
     * above.
     */
    @NwDataField( key = SOURCE_TENANT , type = NwDataFieldType.TEXT )
    protected String sourceTenant;

    public static final String TARGET_TENANT = "TargetTenant";
    @NwDataField( key = TARGET_TENANT , type = NwDataFieldType.TEXT )
    protected String targetTenant;
    
    
    public static final String CREATE_TABLES = "CreateTables";
    @NwDataField( key = CREATE_TABLES , type = NwDataFieldType.TRUEFALSE )
    protected Boolean createTables = false;
    
    public static final String DELETE_WHEN_DONE = "DeleteWhenDone";
    @NwDataField( key = DELETE_WHEN_DONE , type = NwDataFieldType.TRUEFALSE )
    protected Boolean deleteWhenDone = false;
    
    public static final String GENERATE_COPIED = "GenerateCopied";
    @NwDataField( key = GENERATE_COPIED , type = NwDataFieldType.TRUEFALSE )
    protected Boolean generateCopied = false;
    
    public static final String EXPAND_TABLE_LOOKUPS = "ExpandTableLookups";
    @NwDataField( key = EXPAND_TABLE_LOOKUPS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean expandTableLookups = false;
    
    public static final String DATE_LAST = "DateLast";
    /**
     * Stored as a `DATETIME` string, paired with the transient `ZonedDateTime` below, in the same
     * way as the executed date.
     */
    @NwDataField( key = DATE_LAST , type = NwDataFieldType.DATETIME )
    protected String dateLastRaw;
    /**
     * Holds zone information as well as the instant. When written back, its `toString` form
     * includes the offset and, for region zones, a bracketed zone id.
     */
    protected transient ZonedDateTime dateLast;

    public static final String PRODUCT_MODULE = "ProductModule";
    @NwDataField( key = PRODUCT_MODULE , type = NwDataFieldType.TEXT )
    protected String productModule;
    
    public static final String CARD_LIST = "CardList";
    @NwDataField( key = CARD_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<CardListSub> cardList = new ArrayList<>();
    
    public static final String THEME_LIST = "ThemeList";
    @NwDataField( key = THEME_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<ThemeListSub> themeList = new ArrayList<>();
    
    public static final String DASHBOARD_LIST = "DashboardList";
    @NwDataField( key = DASHBOARD_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<DashboardListSub> dashboardList = new ArrayList<>();
    
    public static final String NOTIFICATION_TRANSFER = "NotificationTransfer";
    @NwDataField( key = NOTIFICATION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<NotificationTransferSub> notificationTransfer = new ArrayList<>();
    
    public static final String META_DATA_TYPE = "MetaDataType";
    /**
     * A multiselect holds plain strings rather than sub-objects, so each entry is one selected
     * value.
     */
    @NwDataField( key = META_DATA_TYPE , type = NwDataFieldType.MULTISELECT_TEXT )
    protected transient List<String> metaDataType = new ArrayList<>();
    
    /**
     * The stored key `MergeTextTemplateTransfer` differs from the constant name. Searches for the
     * key text will not match the constant, and the reverse.
     */
    public static final String MERGE_TEXT_TRANSFER = "MergeTextTemplateTransfer";
    @NwDataField( key = MERGE_TEXT_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<MergeTextTemplateSub> mergeTextTransfer = new ArrayList<>();
    
    public static final String IMPORT_LIST = "ImportList";
    @NwDataField( key = IMPORT_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<ImportListSub> importList = new ArrayList<>();
    
    public static final String EXPORT_LIST = "ExportList";
    @NwDataField( key = EXPORT_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<ExportListSub> exportList = new ArrayList<>();
    
    public static final String WORKFLOW_LIST = "WorkflowList";
    @NwDataField( key = WORKFLOW_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<WorkflowListSub> workflowList = new ArrayList<>();
    
    public static final String FORMAT_LIST = "FormatList";
    @NwDataField( key = FORMAT_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<FormatListSub> formatList = new ArrayList<>();
    
    public static final String APPROVAL_LIST = "ApprovalList";
    @NwDataField( key = APPROVAL_LIST , type = NwDataFieldType.SUBTABLE )
    protected transient List<ApprovalListSub> approvalList = new ArrayList<>();

    public static final String PATCH_MODE = "PatchMode";
    @NwDataField( key = PATCH_MODE , type = NwDataFieldType.TRUEFALSE )
    protected Boolean patchMode = false;
    
    public static final String LOAD_DEPENDENT = "LoadDependent";
    @NwDataField( key = LOAD_DEPENDENT , type = NwDataFieldType.TRUEFALSE )
    protected Boolean loadDependent = false;
    
    public static final String FAMILY_FILTER = "FamilyFilter";
    /**
     * The only subtable flagged `required`. It is still initialised to an empty list, so whether
     * an empty list satisfies the requirement depends on how `NwDataUtils` checks `required`.
     */
    @NwDataField( key = FAMILY_FILTER , type = NwDataFieldType.SUBTABLE , required = true )
    protected transient List<FamilyFilterSub> familyFilter = new ArrayList<>();
    
    public static final String WORKFLOW_TYPE_MIG = "WorkflowTypeMig";
    @NwDataField( key = WORKFLOW_TYPE_MIG , type = NwDataFieldType.SUBTABLE )
    protected transient List<WorkflowTypeMigSub> workflowTypeMig = new ArrayList<>();
    
    public static final String REPORTING_MIGRATION_ENTRIES = "ReportingMigrationEntries";
    @NwDataField( key = REPORTING_MIGRATION_ENTRIES , type = NwDataFieldType.SUBTABLE )
    protected transient List<ReportingMigrationEntriesSub> reportingMigrationEntries = new ArrayList<>();

    public static final String DATA_ITEM_TRANSFER = "DataItemTransfer";
    @NwDataField( key = DATA_ITEM_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DataItemTransferSub> dataItemTransfer = new ArrayList<>();
    
    public static final String CLEAR_CACHE = "ClearCache";
    @NwDataField( key = CLEAR_CACHE , type = NwDataFieldType.TRUEFALSE )
    protected Boolean clearCache = false;
    
    public static final String DISABLE_DEBUG_MODE = "DisableDebugMode";
    @NwDataField( key = DISABLE_DEBUG_MODE , type = NwDataFieldType.TRUEFALSE )
    protected Boolean disableDebugMode = false;
    
    public static final String PLANNER_DEFINITION_TRANSFER = "PlannerDefinitionTransfer";
    @NwDataField( key = PLANNER_DEFINITION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<PlannerDefinitionTransferSub> plannerDefinitionTransfer = new ArrayList<>();
    
    public static final String WORKFLOW_ORCHESTRATION_TRANSFER = "WorkflowOrchestrationTransfer";
    @NwDataField( key = WORKFLOW_ORCHESTRATION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<WorkflowOrchestrationTransferSub> workflowOrchestrationTransfer = new ArrayList<>();

    public static final String REPORT_TRANSFER = "ReportTransfer";
    @NwDataField( key = REPORT_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<ReportTransferSub> reportTransfer = new ArrayList<>();
    
    public static final String ENDPOINT_CONFIG_TRANSFER = "EndpointConfigTransfer";
    @NwDataField( key = ENDPOINT_CONFIG_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<EndpointConfigTransferSub> endpointConfigTransfer = new ArrayList<>();

    public static final String CALENDAR_TRANSFER = "CalendarTransfer";
    @NwDataField( key = CALENDAR_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<CalendarTransferSub> calendarTransfer = new ArrayList<>();

    public static final String AUTO_NUMBER_V2_TRANSFER = "AutoNumberV2Transfer";
    @NwDataField( key = AUTO_NUMBER_V2_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<AutoNumberV2TransferSub> autoNumberV2Transfer = new ArrayList<>();
    
    public static final String JOB_COMPOSITION_TRANSFER = "JobCompositionTransfer";
    @NwDataField( key = JOB_COMPOSITION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<JobCompositionTransferSub> jobCompositionTransfer = new ArrayList<>();
    
    
    public static final String PROCESS_DEPENDENCIES = "ProcessDependencies";
    @NwDataField( key = PROCESS_DEPENDENCIES , type = NwDataFieldType.TRUEFALSE )
    protected Boolean processDependencies = false;
    
    
    public static final String DEP_DATA_ITEMS = "DepDataItems";
    @NwDataField( key = DEP_DATA_ITEMS , type = NwDataFieldType.TRUEFALSE )
    protected Boolean depDataItems = false;
    
    public static final String CUBE_DEFINITION_TRANSFER = "CubeDefinitionTransfer";
    @NwDataField( key = CUBE_DEFINITION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<CubeDefinitionTransferSub> cubeDefinitionTransfer = new ArrayList<>();
    
    public static final String MIGRATION_TRANSFER = "MigrationTransfer";
    @NwDataField( key = MIGRATION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<MigrationTransferSub> migrationTransfer = new ArrayList<>();

    public static final String OBJECT_MANAGEMENT_GROUP = "ObjectManagementGroup";
    /**
     * Kept as an untyped BSON `Document` of type `OBJECT`. Its inner fields are not described by
     * any annotation here and must be read by key.
     */
    @NwDataField( key = OBJECT_MANAGEMENT_GROUP , type = NwDataFieldType.OBJECT )
    protected Document objectManagementGroup;
    
    public static final String DATA_MART_DEFINITION_TRANSFER = "DataMartDefinitionTransfer";
    @NwDataField( key = DATA_MART_DEFINITION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DataMartDefinitionTransferSub> dataMartDefinitionTransfer = new ArrayList<>();
    
    public static final String DISABLE_PAGES = "DisablePages";
    @NwDataField( key = DISABLE_PAGES , type = NwDataFieldType.TRUEFALSE )
    protected Boolean disablePages = false;

    public static final String CONTENT_ITEM_COLLECTION_TRANSFER = "ContentItemCollectionTransfer";
    @NwDataField( key = CONTENT_ITEM_COLLECTION_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<ContentItemCollectionTransferSub> contentItemCollectionTransfer = new ArrayList<>();

    public static final String DECISIONS_TRANSFER = "DecisionsTransfer";
    @NwDataField( key = DECISIONS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DecisionsTransferSub> decisionsTransfer = new ArrayList<>();
    
    public static final String ROLES_TRANSFER = "RolesTransfer";
    @NwDataField( key = ROLES_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<RolesTransferSub> rolesTransfer = new ArrayList<>();
    
    public static final String DOCS_TRANSFER = "DocsTransfer";
    @NwDataField( key = DOCS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DocsTransferSub> docsTransfer = new ArrayList<>();

    public static final String DOC_AUTHORED_CONTENT_TRANSFER = "DocAuthoredContentTransfer";
    @NwDataField( key = DOC_AUTHORED_CONTENT_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DocAuthoredContentTransferSub> docAuthoredContentTransfer = new ArrayList<>();
    
    public static final String SOLUTION_DEFINITIONS_TRANSFER = "SolutionDefinitionsTransfer";
    @NwDataField( key = SOLUTION_DEFINITIONS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<SolutionDefinitionsTransferSub> solutionDefinitionsTransfer = new ArrayList<>();
    
    public static final String DATA_GENERATORS_TRANSFER = "DataGeneratorsTransfer";
    @NwDataField( key = DATA_GENERATORS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DataGeneratorsTransferSub> dataGeneratorsTransfer = new ArrayList<>();
    
    public static final String RECORD_GENERATORS_TRANSFER = "RecordGeneratorsTransfer";
    @NwDataField( key = RECORD_GENERATORS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<RecordGeneratorsTransferSub> recordGeneratorsTransfer = new ArrayList<>();

    public static final String FIELD_VALUE_GENERATORS_TRANSFER = "FieldValueGeneratorsTransfer";
    @NwDataField( key = FIELD_VALUE_GENERATORS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<FieldValueGeneratorsTransferSub> fieldValueGeneratorsTransfer = new ArrayList<>();

    public static final String DATA_GEN_SUB_DETAIL_CONFIGS_TRANSFER = "DataGenSubDetailConfigsTransfer";
    @NwDataField( key = DATA_GEN_SUB_DETAIL_CONFIGS_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<DataGenSubDetailConfigsTransferSub> dataGenSubDetailConfigsTransfer = new ArrayList<>();
    
    public static final String SITE_BUILDER_TRANSFER = "SiteBuilderTransfer";
    @NwDataField( key = SITE_BUILDER_TRANSFER , type = NwDataFieldType.SUBTABLE )
    protected transient List<SiteBuilderTransferSub> siteBuilderTransfer = new ArrayList<>();


    /**
     * The stored key `DeactivateJCompsOnMigration` does not follow the constant name. This is a
     * primitive `boolean`, so unlike the `Boolean` options it can never hold null.
     */
    public static final String DEACTIVATE_JOB_COMPS = "DeactivateJCompsOnMigration";
    @NwDataField( key = DEACTIVATE_JOB_COMPS, type = NwDataFieldType.TRUEFALSE )
    protected boolean deactivateJobComps = false;
    
    public static final String MAX_WAIT_MS = "MaxWaitMs";
    /**
     * Starts at 0, as an `Integer` wrapper, so it can hold null if one is assigned. It is the only
     * `NUMBER` field in the class.
     */
    @NwDataField( key = MAX_WAIT_MS, type = NwDataFieldType.NUMBER )
    protected Integer maxWait = 0;
    
    /**
     * The key says `Objects` while the constant says `OBJECT`, and the field name differs from
     * both. As with the other primitives, this value cannot be null.
     */
    public static final String MOVE_SOURCE_TENANT_OBJECT_TO_TARGET_TENANT = "MoveSourceTenantObjectsToTargetTenant";
    @NwDataField( key = MOVE_SOURCE_TENANT_OBJECT_TO_TARGET_TENANT, type = NwDataFieldType.TRUEFALSE )
    protected boolean moveTenantObjects = false;
    
    
    public static final String AUTO_RELOAD_REF_INT = "AutoReloadRefInt";
    /**
     * The field name `reloadRef` shares little with its key `AutoReloadRefInt`, so look fields up
     * by key when tracing stored data.
     */
    @NwDataField( key = AUTO_RELOAD_REF_INT, type = NwDataFieldType.TRUEFALSE )
    protected Boolean reloadRef = false;
    
    // Parses the persisted date strings into their typed counterparts
    @NwDataPostDeserialization
    private void postDeserialize()
    {
        // Only a non-null raw string is parsed. When it is null, `dateExecuted` keeps whatever
        // value it already held rather than being reset to null.
        if( dateExecutedRaw != null )
            dateExecuted = NwDateUtils.toLocalDate( dateExecutedRaw );
        // Same rule for the date-time: a null raw string leaves `dateLast` untouched, and parsing
        // is delegated to `NwDateUtils`.
        if( dateLastRaw != null )
            dateLast = NwDateUtils.toZonedDateTime( dateLastRaw );
    }

    // Writes the typed dates back into their persisted string form
    @NwDataPreSerialization
    private void preSerialize()
    {
        // `LocalDate.toString` yields the ISO-8601 `yyyy-MM-dd` form. When the typed date is null,
        // the raw string is not cleared, so setting `dateExecuted` to null leaves the earlier
        // stored text in place.
        if( dateExecuted != null )
            dateExecutedRaw = dateExecuted.toString();
        // `ZonedDateTime.toString` gives an ISO-style text with offset and optional `[zone]`
        // suffix. A null `dateLast` likewise leaves `dateLastRaw` as it was. Nothing in this class
        // calls either private hook, so the raw fields change only when the framework runs it.
        if( dateLast != null )
            dateLastRaw = dateLast.toString();
    }

    /**
     * Returns the BSON form of the current field values.
     */
    public Document toDoc() throws NwException
    {
        // The whole conversion is delegated to `NwDataUtils.objectToDocument`, which works from
        // the annotated fields. If the typed dates were changed but the pre-serialization hook has
        // not run, the raw strings seen here may still hold the older text.
        return NwDataUtils.objectToDocument( this );
    }
    
    /**
     * The result comes from the class passed in below, not from this object's runtime class.
     */
    public String getTable() throws NwException
    {
        // `MigrationUtilityMainImmutable.class` is passed explicitly, so a subclass calling
        // `getTable` gets that class's table rather than one from its own annotation. Changing
        // this class's `@NwDataEnabled` or `PERSISTED_TABLE_NAME` does not affect the value
        // returned here.
        return NwDataUtils.getPersistenceTable( MigrationUtilityMainImmutable.class );
    }
}
