/*
 * Read-only view of one migration run's settings. It adds no state of its own, only public getters
 * over fields held by MigrationUtilityMainBase, plus a static fromDoc that fills an instance from
 * a BSON Document through NwDataUtils. The settings cover source and target zones, lifecycles and
 * tenants, flags that steer what is copied and how, dates, and one list per kind of object to
 * transfer, each typed to a Sub class such as TableTransferSub. A caller builds the object with
 * fromDoc and then reads it; this class declares no setters.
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
 * The annotation gets no table argument, unlike the transfer Sub classes, which each pass their
 * PERSISTED_TABLE_NAME.
 */
@NwDataEnabled
public class MigrationUtilityMainImmutable extends MigrationUtilityMainBase {

	public String getFromZone() {
		return this.fromZone;
	}

	public String getToZone() {
		return this.toZone;
	}

	public String getFromLifecycle() {
		return this.fromLifecycle;
	}

	public String getToLifecycle() {
		return this.toLifecycle;
	}

	/**
	 * Like the other Boolean getters, this returns a boxed value that Java allows to be null.
	 * Unboxing a null in an if statement throws NullPointerException, so Boolean.TRUE.equals(...)
	 * is the null-tolerant test.
	 */
	public Boolean getPurgeOriginals() {
		return this.purgeOriginals;
	}

	public LocalDate getDateExecuted() {
		return this.dateExecuted;
	}

	/**
	 * Hands back the field's own List reference, not a copy. A caller that adds or removes entries
	 * changes what every later call sees, and this holds for each List and Document getter in this
	 * class.
	 */
	public List<ApplicationTransferSub> getApplicationTransfer() {
		return this.applicationTransfer;
	}

	public List<TableTransferSub> getTableTransfer() {
		return this.tableTransfer;
	}

	public List<LogicBlockTransferSub> getLogicBlockTransfer() {
		return this.logicBlockTransfer;
	}

	public List<MigrationDetailsSub> getMigrationDetails() {
		return this.migrationDetails;
	}

	/**
	 * The getter name differs from the field it reads: this one reads includeLookups, and the next
	 * two read includeValidations and includeFieldFormat. The is prefix still returns a boxed
	 * Boolean.
	 */
	public Boolean isDataItemLookups() {
		return this.includeLookups;
	}

	public Boolean isDataItemValidations() {
		return this.includeValidations;
	}

	public Boolean isDataItemFormats() {
		return this.includeFieldFormat;
	}

	public Boolean getCheckForChanges() {
		return this.checkForChanges;
	}

	public Boolean isAllObjects() {
		return this.allObjects;
	}

	public String getMigrationName() {
		return this.migrationName;
	}

	public List<AppSettingTransferSub> getAppSettingTransfer() {
		return this.appSettingTransfer;
	}

	public List<LookupTransferSub> getLookupTransfer() {
		return this.lookupTransfer;
	}

	public List<MenuTransferSub> getMenuTransfer() {
		return this.menuTransfer;
	}

	public Boolean getCopyDraftMode() {
		return this.copyDraftMode;
	}

	public Boolean getIgnoreLocks() {
		return this.ignoreLocks;
	}

	/**
	 * As at isDataItemLookups, the name differs from the field it reads (automaticNumberTansfer),
	 * so searching by the getter name will not find the field.
	 */
	public List<AutomaticNumberTansferSub> getAutomaticNumberTransfer() {
		return this.automaticNumberTansfer;
	}

	public Boolean getIncludeDataItems() {
		return this.includeDataItems;
	}

	public Boolean getObscureCtxUser() {
		return this.obscureCtxUser;
	}

	public List<DataCopySub> getDataCopy() {
		return this.dataCopy;
	}

	public String getSourceTenant() {
		return this.sourceTenant;
	}

	public String getTargetTenant() {
		return this.targetTenant;
	}

	public Boolean getCreateTables() {
		return this.createTables;
	}

	public Boolean isDeleteWhenDone() {
		return this.deleteWhenDone;
	}

	/**
	 * Reads the field generateCopied.
	 */
	public Boolean isGeneratedCopied() {
		return this.generateCopied;
	}

	public Boolean getExpandTableLookups() {
		return this.expandTableLookups;
	}

	public ZonedDateTime getDateLast() {
		return this.dateLast;
	}

	public String getProductModule() {
		return this.productModule;
	}

	public List<CardListSub> getCardList() {
		return this.cardList;
	}

	public List<ThemeListSub> getThemeList() {
		return this.themeList;
	}

	public List<DashboardListSub> getDashboardList() {
		return this.dashboardList;
	}

	/**
	 * Unlike the other lists, this holds plain strings rather than Sub objects.
	 */
	public List<String> getMetaDataType() {
		return this.metaDataType;
	}

	public List<ImportListSub> getImportList() {
		return this.importList;
	}

	public List<ExportListSub> getExportList() {
		return this.exportList;
	}

	public List<WorkflowListSub> getWorkflowList() {
		return this.workflowList;
	}

	public List<FormatListSub> getFormatList() {
		return this.formatList;
	}

	public List<ApprovalListSub> getApprovalList() {
		return this.approvalList;
	}

	public Boolean isPatchMode() {
		return this.patchMode;
	}

	public Boolean getLoadDependent() {
		return this.loadDependent;
	}

	public List<FamilyFilterSub> getFamilyFilter() {
		return this.familyFilter;
	}

	public List<WorkflowTypeMigSub> getWorkflowTypeMig() {
		return this.workflowTypeMig;
	}

	public List<ReportingMigrationEntriesSub> getReportingMigrationEntries() {
		return this.reportingMigrationEntries;
	}

	public List<DataItemTransferSub> getDataItemTransfer() {
		return this.dataItemTransfer;
	}

	public Boolean getClearCache() {
		return this.clearCache;
	}

	public Boolean isDisableDebugMode() {
		return this.disableDebugMode;
	}

	public List<PlannerDefinitionTransferSub> getPlannerDefinitionTransfer() {
		return this.plannerDefinitionTransfer;
	}

	public List<WorkflowOrchestrationTransferSub> getWorkflowOrchestrationTransfer() {
		return this.workflowOrchestrationTransfer;
	}

	public List<ReportTransferSub> getReportTransfer() {
		return this.reportTransfer;
	}

	public List<EndpointConfigTransferSub> getEndpointConfigTransfer() {
		return this.endpointConfigTransfer;
	}

	public List<CalendarTransferSub> getCalendarTransfer() {
		return this.calendarTransfer;
	}

	public List<AutoNumberV2TransferSub> getAutoNumberV2Transfer() {
		return this.autoNumberV2Transfer;
	}

	public List<JobCompositionTransferSub> getJobCompositionTransfer() {
		return this.jobCompositionTransfer;
	}

	public Boolean isProcessDependencies() {
		return this.processDependencies;
	}

	public Boolean isDepDataItems() {
		return this.depDataItems;
	}

	public List<CubeDefinitionTransferSub> getCubeDefinitionTransfer() {
		return this.cubeDefinitionTransfer;
	}

	public List<MigrationTransferSub> getMigrationTransfer() {
		return this.migrationTransfer;
	}

	/**
	 * Returns a raw BSON Document rather than a mapped Sub object, so callers read its keys
	 * directly by name.
	 */
	public Document getObjectManagementGroup() {
		return this.objectManagementGroup;
	}

	public List<DataMartDefinitionTransferSub> getDataMartDefinitionTransfer() {
		return this.dataMartDefinitionTransfer;
	}

	public Boolean getDisablePages() {
		return this.disablePages;
	}

	public List<ContentItemCollectionTransferSub> getContentItemCollectionTransfer() {
		return this.contentItemCollectionTransfer;
	}

	public List<DecisionsTransferSub> getDecisionsTransfer() {
		return this.decisionsTransfer;
	}

	public List<RolesTransferSub> getRolesTransfer() {
		return this.rolesTransfer;
	}

	public List<DocsTransferSub> getDocsTransfer() {
		return this.docsTransfer;
	}

	public List<DocAuthoredContentTransferSub> getDocAuthoredContentTransfer() {
		return this.docAuthoredContentTransfer;
	}

	public List<SolutionDefinitionsTransferSub> getSolutionDefinitionsTransfer() {
		return this.solutionDefinitionsTransfer;
	}

	/**
	 * This getter and the last two declare primitive boolean, so a value that comes back is never
	 * null. getMaxWait, between them, is a boxed Integer.
	 */
	public boolean isDeactivateJobComps() {
		return this.deactivateJobComps;
	}

	public Integer getMaxWait() {
		return this.maxWait;
	}

	public boolean isMoveTenantObjects() {
		return this.moveTenantObjects;
	}

	public boolean isReloadRef() {
		return this.reloadRef;
	}

	/**
	 * Builds the object reflectively through the NwDataEnabled mapping. Any failure in the mapping
	 * is raised as NwException.
	 */
	public static MigrationUtilityMainImmutable fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(MigrationUtilityMainImmutable.class, doc);
	}

}
