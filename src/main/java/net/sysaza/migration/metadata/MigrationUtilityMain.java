/*
 * A mutable builder over the fields that MigrationUtilityMainImmutable declares. Each setter
 * assigns one inherited field, and each add method appends to one inherited list. Both kinds
 * return this, so a whole migration request can be built in one chained expression. Lists are held
 * by reference, so a set call shares the caller's list and later add calls on this object write
 * into that same list. fromDoc works in the other direction and builds an instance from a BSON
 * Document through NwDataUtils. No method here checks its argument before storing it.
 */
package net.sysaza.migration.metadata;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Unlike the annotation on MigrationTransferSub, this one names no table. This class declares no
 * fields of its own, only mutators over the inherited ones.
 */
@NwDataEnabled
public class MigrationUtilityMain extends MigrationUtilityMainImmutable {

    /**
     * fromZone and toZone are set separately. Nothing here rejects equal values for the two, and
     * either one may be left null.
     */
    public MigrationUtilityMain setFromZone(String value) {
        this.fromZone = value;
        return this;
    }

    public MigrationUtilityMain setToZone(String value) {
        this.toZone = value;
        return this;
    }

    /**
     * The lifecycle pair is kept apart from the zone pair, so a caller can change one pair without
     * touching the other.
     */
    public MigrationUtilityMain setFromLifecycle(String value) {
        this.fromLifecycle = value;
        return this;
    }

    public MigrationUtilityMain setToLifecycle(String value) {
        this.toLifecycle = value;
        return this;
    }

    /**
     * The parameter is Boolean rather than boolean, so passing null stores null, which is a third
     * state separate from false.
     */
    public MigrationUtilityMain setPurgeOriginals(Boolean value) {
        this.purgeOriginals = value;
        return this;
    }

    /**
     * This takes a LocalDate, which has no time or zone, while setDateLast takes a ZonedDateTime.
     * Neither value is derived from the other here.
     */
    public MigrationUtilityMain setDateExecuted(LocalDate value) {
        this.dateExecuted = value;
        return this;
    }

    /**
     * This appends to whatever list the field already holds instead of replacing it. If
     * setApplicationTransfer ran earlier, the new element lands in the caller's own list.
     */
    public MigrationUtilityMain addApplicationTransfer(ApplicationTransferSub value) {
        this.applicationTransfer.add(value);
        return this;
    }

    /**
     * The reference is stored without a copy. After setApplicationTransfer(list) followed by
     * addApplicationTransfer(x), list itself has grown by one. An unmodifiable list such as
     * List.of() makes any later add on this field throw UnsupportedOperationException.
     */
    public MigrationUtilityMain setApplicationTransfer(List<ApplicationTransferSub> value) {
        this.applicationTransfer = value;
        return this;
    }

    /**
     * Call order matters for each add/set pair. addTableTransfer(a), then addTableTransfer(b),
     * then setTableTransfer(List.of(c)) leaves only c, because the set discards the list that held
     * a and b.
     */
    public MigrationUtilityMain addTableTransfer(TableTransferSub value) {
        this.tableTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setTableTransfer(List<TableTransferSub> value) {
        this.tableTransfer = value;
        return this;
    }

    /**
     * Each call appends one element. Two calls with an equal LogicBlockTransferSub give two
     * entries, because nothing here merges or looks for an existing match.
     */
    public MigrationUtilityMain addLogicBlockTransfer(LogicBlockTransferSub value) {
        this.logicBlockTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setLogicBlockTransfer(List<LogicBlockTransferSub> value) {
        this.logicBlockTransfer = value;
        return this;
    }

    /**
     * The object returned is this same instance, not a copy, so every step of a chain changes one
     * shared object.
     */
    public MigrationUtilityMain addMigrationDetails(MigrationDetailsSub value) {
        this.migrationDetails.add(value);
        return this;
    }

    public MigrationUtilityMain setMigrationDetails(List<MigrationDetailsSub> value) {
        this.migrationDetails = value;
        return this;
    }

    /**
     * The include flags stand apart from each other, so setting one leaves the others as they
     * were.
     */
    public MigrationUtilityMain setIncludeLookups(Boolean value) {
        this.includeLookups = value;
        return this;
    }

    public MigrationUtilityMain setIncludeValidations(Boolean value) {
        this.includeValidations = value;
        return this;
    }

    public MigrationUtilityMain setIncludeFieldFormat(Boolean value) {
        this.includeFieldFormat = value;
        return this;
    }

    public MigrationUtilityMain setCheckForChanges(Boolean value) {
        this.checkForChanges = value;
        return this;
    }

    /**
     * This stores the flag only. The per-type transfer lists keep their contents, so a caller can
     * set both the flag and specific entries.
     */
    public MigrationUtilityMain setAllObjects(Boolean value) {
        this.allObjects = value;
        return this;
    }

    /**
     * This migrationName belongs to the request itself. It is separate from the names carried by
     * MigrationTransferSub entries added through addMigrationTransfer.
     */
    public MigrationUtilityMain setMigrationName(String value) {
        this.migrationName = value;
        return this;
    }

    /**
     * The appSettingTransfer list follows the same rules as the others: add appends to the current
     * list, and set swaps in the caller's list by reference.
     */
    public MigrationUtilityMain addAppSettingTransfer(AppSettingTransferSub value) {
        this.appSettingTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setAppSettingTransfer(List<AppSettingTransferSub> value) {
        this.appSettingTransfer = value;
        return this;
    }

    public MigrationUtilityMain addLookupTransfer(LookupTransferSub value) {
        this.lookupTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setLookupTransfer(List<LookupTransferSub> value) {
        this.lookupTransfer = value;
        return this;
    }

    public MigrationUtilityMain addMenuTransfer(MenuTransferSub value) {
        this.menuTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setMenuTransfer(List<MenuTransferSub> value) {
        this.menuTransfer = value;
        return this;
    }

    /**
     * Notification entries are kept in notificationTransfer, a different list from the merge-text
     * entries below, even though their methods sit side by side.
     */
    public MigrationUtilityMain addNotificationTransfer(NotificationTransferSub value) {
        this.notificationTransfer.add(value);
        return this;
    }

    /**
     * mergeTextTransfer has no matching setter in this class, so here it can only be grown, never
     * replaced. It is the one list whose element type, MergeTextTemplateSub, does not follow the
     * TransferSub naming of its neighbours.
     */
    public MigrationUtilityMain addMergeTextTransfer(MergeTextTemplateSub value) {
        this.mergeTextTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setNotificationTransfer(List<NotificationTransferSub> value) {
        this.notificationTransfer = value;
        return this;
    }

    public MigrationUtilityMain setCopyDraftMode(Boolean value) {
        this.copyDraftMode = value;
        return this;
    }

    public MigrationUtilityMain setIgnoreLocks(Boolean value) {
        this.ignoreLocks = value;
        return this;
    }

    /**
     * The name is spelled as the field and type are, automaticNumberTansfer, so any reflective or
     * document key that follows this name must match it exactly.
     */
    public MigrationUtilityMain addAutomaticNumberTansfer(AutomaticNumberTansferSub value) {
        this.automaticNumberTansfer.add(value);
        return this;
    }

    /**
     * siteBuilderTransfer also has no setter here, so entries can only be appended to the list the
     * object already holds.
     */
    public MigrationUtilityMain addSiteBuilderTransfer(SiteBuilderTransferSub value) {
        this.siteBuilderTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setAutomaticNumberTansfer(List<AutomaticNumberTansferSub> value) {
        this.automaticNumberTansfer = value;
        return this;
    }

    /**
     * includeDataItems is stored on its own and is not tied to the contents of dataItemTransfer.
     */
    public MigrationUtilityMain setIncludeDataItems(Boolean value) {
        this.includeDataItems = value;
        return this;
    }

    public MigrationUtilityMain addDataCopy(DataCopySub value) {
        this.dataCopy.add(value);
        return this;
    }

    public MigrationUtilityMain setDataCopy(List<DataCopySub> value) {
        this.dataCopy = value;
        return this;
    }

    /**
     * sourceTenant and targetTenant are plain strings. The same tenant may be given for both, and
     * neither one is checked for emptiness.
     */
    public MigrationUtilityMain setSourceTenant(String value) {
        this.sourceTenant = value;
        return this;
    }

    public MigrationUtilityMain setTargetTenant(String value) {
        this.targetTenant = value;
        return this;
    }

    /**
     * createTables and deleteWhenDone are independent flags, and nothing stops both from being
     * true at once.
     */
    public MigrationUtilityMain setCreateTables(Boolean value) {
        this.createTables = value;
        return this;
    }

    public MigrationUtilityMain setDeleteWhenDone(Boolean value) {
        this.deleteWhenDone = value;
        return this;
    }

    public MigrationUtilityMain setGenerateCopied(Boolean value) {
        this.generateCopied = value;
        return this;
    }

    public MigrationUtilityMain setExpandTableLookups(Boolean value) {
        this.expandTableLookups = value;
        return this;
    }

    /**
     * A ZonedDateTime keeps its own zone, so two instants that are equal but carry different zones
     * are stored as given and not normalised.
     */
    public MigrationUtilityMain setDateLast(ZonedDateTime value) {
        this.dateLast = value;
        return this;
    }

    /**
     * productModule is free text; any string, including an empty one, is stored.
     */
    public MigrationUtilityMain setProductModule(String value) {
        this.productModule = value;
        return this;
    }

    public MigrationUtilityMain addCardList(CardListSub value) {
        this.cardList.add(value);
        return this;
    }

    public MigrationUtilityMain setCardList(List<CardListSub> value) {
        this.cardList = value;
        return this;
    }

    public MigrationUtilityMain addThemeList(ThemeListSub value) {
        this.themeList.add(value);
        return this;
    }

    public MigrationUtilityMain setThemeList(List<ThemeListSub> value) {
        this.themeList = value;
        return this;
    }

    public MigrationUtilityMain addDashboardList(DashboardListSub value) {
        this.dashboardList.add(value);
        return this;
    }

    public MigrationUtilityMain setDashboardList(List<DashboardListSub> value) {
        this.dashboardList = value;
        return this;
    }

    /**
     * Unlike the other lists, metaDataType holds plain strings, so any text is accepted with no
     * type check.
     */
    public MigrationUtilityMain addMetaDataType(String value) {
        this.metaDataType.add(value);
        return this;
    }

    public MigrationUtilityMain setMetaDataType(List<String> value) {
        this.metaDataType = value;
        return this;
    }

    public MigrationUtilityMain addImportList(ImportListSub value) {
        this.importList.add(value);
        return this;
    }

    public MigrationUtilityMain setImportList(List<ImportListSub> value) {
        this.importList = value;
        return this;
    }

    public MigrationUtilityMain addExportList(ExportListSub value) {
        this.exportList.add(value);
        return this;
    }

    public MigrationUtilityMain setExportList(List<ExportListSub> value) {
        this.exportList = value;
        return this;
    }

    public MigrationUtilityMain addWorkflowList(WorkflowListSub value) {
        this.workflowList.add(value);
        return this;
    }

    public MigrationUtilityMain setWorkflowList(List<WorkflowListSub> value) {
        this.workflowList = value;
        return this;
    }

    public MigrationUtilityMain addFormatList(FormatListSub value) {
        this.formatList.add(value);
        return this;
    }

    public MigrationUtilityMain setFormatList(List<FormatListSub> value) {
        this.formatList = value;
        return this;
    }

    public MigrationUtilityMain addApprovalList(ApprovalListSub value) {
        this.approvalList.add(value);
        return this;
    }

    public MigrationUtilityMain setApprovalList(List<ApprovalListSub> value) {
        this.approvalList = value;
        return this;
    }

    /**
     * patchMode and loadDependent are separate Boolean flags, and each one accepts null.
     */
    public MigrationUtilityMain setPatchMode(Boolean value) {
        this.patchMode = value;
        return this;
    }

    public MigrationUtilityMain setLoadDependent(Boolean value) {
        this.loadDependent = value;
        return this;
    }

    /**
     * familyFilter, like the other lists, holds exactly what is added, in the order of the add
     * calls.
     */
    public MigrationUtilityMain addFamilyFilter(FamilyFilterSub value) {
        this.familyFilter.add(value);
        return this;
    }

    public MigrationUtilityMain setFamilyFilter(List<FamilyFilterSub> value) {
        this.familyFilter = value;
        return this;
    }

    public MigrationUtilityMain addWorkflowTypeMig(WorkflowTypeMigSub value) {
        this.workflowTypeMig.add(value);
        return this;
    }

    public MigrationUtilityMain setWorkflowTypeMig(List<WorkflowTypeMigSub> value) {
        this.workflowTypeMig = value;
        return this;
    }

    public MigrationUtilityMain addReportingMigrationEntries(ReportingMigrationEntriesSub value) {
        this.reportingMigrationEntries.add(value);
        return this;
    }

    public MigrationUtilityMain setReportingMigrationEntries(List<ReportingMigrationEntriesSub> value) {
        this.reportingMigrationEntries = value;
        return this;
    }

    public MigrationUtilityMain addDataItemTransfer(DataItemTransferSub value) {
        this.dataItemTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDataItemTransfer(List<DataItemTransferSub> value) {
        this.dataItemTransfer = value;
        return this;
    }

    /**
     * clearCache, obscureCtxUser and disableDebugMode are each set on their own, and none of these
     * setters changes any other field.
     */
    public MigrationUtilityMain setClearCache(Boolean value) {
        this.clearCache = value;
        return this;
    }

    public MigrationUtilityMain setObscureCtxUser(Boolean value) {
        this.obscureCtxUser = value;
        return this;
    }

    public MigrationUtilityMain setDisableDebugMode(Boolean value) {
        this.disableDebugMode = value;
        return this;
    }

    public MigrationUtilityMain addPlannerDefinitionTransfer(PlannerDefinitionTransferSub value) {
        this.plannerDefinitionTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setPlannerDefinitionTransfer(List<PlannerDefinitionTransferSub> value) {
        this.plannerDefinitionTransfer = value;
        return this;
    }

    public MigrationUtilityMain addWorkflowOrchestrationTransfer(WorkflowOrchestrationTransferSub value) {
        this.workflowOrchestrationTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setWorkflowOrchestrationTransfer(List<WorkflowOrchestrationTransferSub> value) {
        this.workflowOrchestrationTransfer = value;
        return this;
    }

    public MigrationUtilityMain addReportTransfer(ReportTransferSub value) {
        this.reportTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setReportTransfer(List<ReportTransferSub> value) {
        this.reportTransfer = value;
        return this;
    }

    public MigrationUtilityMain addEndpointConfigTransfer(EndpointConfigTransferSub value) {
        this.endpointConfigTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setEndpointConfigTransfer(List<EndpointConfigTransferSub> value) {
        this.endpointConfigTransfer = value;
        return this;
    }

    public MigrationUtilityMain addCalendarTransfer(CalendarTransferSub value) {
        this.calendarTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setCalendarTransfer(List<CalendarTransferSub> value) {
        this.calendarTransfer = value;
        return this;
    }

    public MigrationUtilityMain addAutoNumberV2Transfer(AutoNumberV2TransferSub value) {
        this.autoNumberV2Transfer.add(value);
        return this;
    }

    public MigrationUtilityMain setAutoNumberV2Transfer(List<AutoNumberV2TransferSub> value) {
        this.autoNumberV2Transfer = value;
        return this;
    }

    public MigrationUtilityMain addJobCompositionTransfer(JobCompositionTransferSub value) {
        this.jobCompositionTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setJobCompositionTransfer(List<JobCompositionTransferSub> value) {
        this.jobCompositionTransfer = value;
        return this;
    }

    /**
     * processDependencies and depDataItems are separate flags, so setting one does not imply the
     * other.
     */
    public MigrationUtilityMain setProcessDependencies(Boolean value) {
        this.processDependencies = value;
        return this;
    }

    public MigrationUtilityMain setDepDataItems(Boolean value) {
        this.depDataItems = value;
        return this;
    }

    public MigrationUtilityMain addCubeDefinitionTransfer(CubeDefinitionTransferSub value) {
        this.cubeDefinitionTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setCubeDefinitionTransfer(List<CubeDefinitionTransferSub> value) {
        this.cubeDefinitionTransfer = value;
        return this;
    }

    /**
     * Each MigrationTransferSub carries a single migration name, so this list gains one name per
     * call.
     */
    public MigrationUtilityMain addMigrationTransfer(MigrationTransferSub value) {
        this.migrationTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setMigrationTransfer(List<MigrationTransferSub> value) {
        this.migrationTransfer = value;
        return this;
    }

    /**
     * This takes a raw BSON Document rather than a typed list, so its keys are not checked here.
     * The caller's Document is stored without a copy, and later changes to it show through this
     * object.
     */
    public MigrationUtilityMain setObjectManagementGroup(Document value) {
        this.objectManagementGroup = value;
        return this;
    }

    public MigrationUtilityMain addDataMartDefinitionTransfer(DataMartDefinitionTransferSub value) {
        this.dataMartDefinitionTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDataMartDefinitionTransfer(List<DataMartDefinitionTransferSub> value) {
        this.dataMartDefinitionTransfer = value;
        return this;
    }

    /**
     * disablePages is a flag like the others and does not clear any of the page-related lists.
     */
    public MigrationUtilityMain setDisablePages(Boolean value) {
        this.disablePages = value;
        return this;
    }

    public MigrationUtilityMain addContentItemCollectionTransfer(ContentItemCollectionTransferSub value) {
        this.contentItemCollectionTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setContentItemCollectionTransfer(List<ContentItemCollectionTransferSub> value) {
        this.contentItemCollectionTransfer = value;
        return this;
    }

    public MigrationUtilityMain addDecisionsTransfer(DecisionsTransferSub value) {
        this.decisionsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDecisionsTransfer(List<DecisionsTransferSub> value) {
        this.decisionsTransfer = value;
        return this;
    }

    public MigrationUtilityMain addRolesTransfer(RolesTransferSub value) {
        this.rolesTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setRolesTransfer(List<RolesTransferSub> value) {
        this.rolesTransfer = value;
        return this;
    }

    public MigrationUtilityMain addDocsTransfer(DocsTransferSub value) {
        this.docsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDocsTransfer(List<DocsTransferSub> value) {
        this.docsTransfer = value;
        return this;
    }

    public MigrationUtilityMain addDocAuthoredContentTransfer(DocAuthoredContentTransferSub value) {
        this.docAuthoredContentTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDocAuthoredContentTransfer(List<DocAuthoredContentTransferSub> value) {
        this.docAuthoredContentTransfer = value;
        return this;
    }

    public MigrationUtilityMain addSolutionDefinitionsTransfer(SolutionDefinitionsTransferSub value) {
        this.solutionDefinitionsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setSolutionDefinitionsTransfer(List<SolutionDefinitionsTransferSub> value) {
        this.solutionDefinitionsTransfer = value;
        return this;
    }

    /**
     * This takes a primitive boolean, unlike the Boolean setters, so a caller cannot pass null
     * through it; autoboxing, if the field is Boolean, always stores true or false.
     */
    public MigrationUtilityMain setDeactivateJobComps(boolean value) {
        this.deactivateJobComps = value;
        return this;
    }

    /**
     * There is no range check, so zero, negative numbers and null are all stored unchanged.
     */
    public MigrationUtilityMain setMaxWait(Integer value) {
        this.maxWait = value;
        return this;
    }

    /**
     * reloadRef accepts null as well as true or false.
     */
    public MigrationUtilityMain setReloadRef(Boolean value) {
        this.reloadRef = value;
        return this;
    }

    /**
     * The four generator lists that follow are changed independently. Adding a record generator,
     * for example, adds no matching data generator entry.
     */
    public MigrationUtilityMain addDataGeneratorsTransfer(DataGeneratorsTransferSub value) {
        this.dataGeneratorsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDataGeneratorsTransfer(List<DataGeneratorsTransferSub> value) {
        this.dataGeneratorsTransfer = value;
        return this;
    }

    public MigrationUtilityMain addRecordGeneratorsTransfer(RecordGeneratorsTransferSub value) {
        this.recordGeneratorsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setRecordGeneratorsTransfer(List<RecordGeneratorsTransferSub> value) {
        this.recordGeneratorsTransfer = value;
        return this;
    }

    public MigrationUtilityMain addFieldValueGeneratorsTransfer(FieldValueGeneratorsTransferSub value) {
        this.fieldValueGeneratorsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setFieldValueGeneratorsTransfer(List<FieldValueGeneratorsTransferSub> value) {
        this.fieldValueGeneratorsTransfer = value;
        return this;
    }

    public MigrationUtilityMain addDataGenSubDetailConfigsTransfer(DataGenSubDetailConfigsTransferSub value) {
        this.dataGenSubDetailConfigsTransfer.add(value);
        return this;
    }

    public MigrationUtilityMain setDataGenSubDetailConfigsTransfer(List<DataGenSubDetailConfigsTransferSub> value) {
        this.dataGenSubDetailConfigsTransfer = value;
        return this;
    }

    /**
     * The method asks NwDataUtils for MigrationUtilityMain.class rather than the parent class, so
     * the result already has the chained mutators and can be adjusted right after loading, as in
     * fromDoc(doc).setMaxWait(30). Because it is static and returns a new object, it never merges
     * into an instance that already exists.
     */
    public static MigrationUtilityMain fromDoc(Document doc) throws NwException {

		// Builds a fresh instance from the document through NwDataUtils, and any NwException it
		// raises is propagated.
		return NwDataUtils.documentToObject(MigrationUtilityMain.class, doc);
	}
}
