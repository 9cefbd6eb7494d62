-- The area "data" of the seed: the definitions of the system tables of reports, cubes, machine
-- learning, migration, customization merges, data transforms, merge texts, data generation, table
-- comparison, test-suite runs and stats collection (their fields as the code's classes map them),
-- the lookup the stats collector reads, and the hand-thrown logic blocks of these packages. Loaded
-- after seed.sql (its functions nw_put, nw_schema_row and nw_block).

-- Cubes: the definition (with its subtables), its load status (CubeStatus, also read through the
-- join CubeStatusJoin), the events that keep mutation cubes, and the template of a cube's load
-- tracking table (CubeRecordCrossReference, copied under the cube's name by a load from current).
SELECT nw_schema_row('CubePrimaryDataSourcesST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSource']);
SELECT nw_schema_row('CubeSecondaryDataSourcesST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSource',
    'CubeDataSourceIndex', 'CubeDataSourceJoinField', 'CubeDataSourceJoinFieldTwo', 'CubeDataSourceJoinFieldThree',
    'CubeDataSourceJoinTablePrimary', 'CubeDataSourceJoinIndexPrimary', 'CubeDataSourceJoinFieldPrimary',
    'CubeDataSourceJoinFieldPrimaryTwo', 'CubeDataSourceJoinFieldPrimaryThree',
    'CubeDataSourceAllowMisjoins:TrueFalse']);
SELECT nw_schema_row('CubeFiltersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeFilterDataSource', 'CubeDataSourceIndex',
    'CubeFilterField', 'CubeFilterType', 'CubeFilterValue:Object', 'CubeFilterBeforeJoins:TrueFalse']);
SELECT nw_schema_row('CubeDimensionsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDimensionDataSource',
    'CubeDimensionDataSourceIndex', 'CubeDimensionField', 'CubeDimensionAlias', 'CubeDimensionSpecifierType',
    'CubeDimensionRollUpSpecifier:Object', 'CubeDimensionEmptySpecifier:Object',
    'CubeDimensionRelationshipHierarchyTable']);
SELECT nw_schema_row('CubeDimensionRelatedFieldsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDimensionRelatedField',
    'CubeDimensionRelatedFieldTable', 'CubeDimensionRelatedFieldEnabled:TrueFalse']);
SELECT nw_schema_row('CubeTimeDimensionsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDimensionDataSource',
    'CubeDimensionDataSourceIndex', 'CubeDimensionField', 'CubeDimensionExtractedYearAlias',
    'CubeDimensionExtractedQuarterAlias', 'CubeDimensionExtractedMonthAlias', 'CubeDimensionExtractedYearWeekAlias',
    'CubeDimensionExtractedYearDayAlias', 'CubeDimensionExtractedMonthDayAlias',
    'CubeDimensionExtractedWeekDayAlias', 'CubeTimeDimensionRollUpSpecifier:Number',
    'CubeTimeDimensionEmptySpecifier:Number']);
SELECT nw_schema_row('CubeMetricsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeMetricAlias', 'CubeMetricAggregation',
    'CubeMetricParamOneDataSource', 'CubeMetricParamOneDataSourceIndex', 'CubeMetricParamOne',
    'CubeMetricParamTwoDataSource', 'CubeMetricParamTwoDataSourceIndex', 'CubeMetricParamTwo',
    'CubeMetricRoutingFilter', 'CubeDifferentiatingDimension']);
SELECT nw_schema_row('CubeRoutingFiltersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeRoutingFilterName',
    'CubeRoutingFilterDataSource', 'CubeRoutingFilterDataSourceIndex', 'CubeRoutingFilterField',
    'CubeRoutingFilterType', 'CubeRoutingFilterValue:Object']);
SELECT nw_schema_row('CubeWorkflowTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSourceTable',
    'WorkflowStateLookup', 'WorkflowStateTypeLookup', 'CubeWorkflowTriggerType', 'WorkflowFromState',
    'WorkflowFromStateType', 'WorkflowToState', 'WorkflowToStateType']);
SELECT nw_schema_row('CubeWorkflowCurrentTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSourceTable',
    'WorkflowStateLookup', 'WorkflowStateTypeLookup', 'WorkflowCurrentState', 'WorkflowCurrentStateType']);
SELECT nw_schema_row('CubeMutationTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSourceTable',
    'CubeMutationTriggerType', 'CubeMutationField']);
SELECT nw_schema_row('CubeLogicBlockTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeLogicBlockTrigger',
    'CubeHookDataSourceTable', 'CubeLogicBlockTriggerType']);
SELECT nw_schema_row('CubeLogicBlockWorkflowCurrentTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY[
    'CubeLogicBlockTrigger', 'CubeHookDataSourceTable']);
SELECT nw_schema_row('CubeCalculationFieldsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeCalculationFieldAlias',
    'CubeCalculationFieldDataSource', 'CubeCalculationFieldDataSourceIndex', 'CubeCalculationFieldField',
    'CubeHookDataSourceTable', 'CubeLogicBlockTrigger']);
SELECT nw_schema_row('CubeDisplayFieldsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDisplayFieldAlias']);
SELECT nw_schema_row('Cubes', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'Cube', 'Description',
    'CubeTransitionalTable', 'CubeContinuousTable', 'SystemGroup', 'ProductModule',
    'CubePrimaryDataSourcesST:SchemaList', 'CubeSecondaryDataSourcesST:SchemaList', 'CubeFiltersST:SchemaList',
    'CubeTimeZone', 'CubeDimensionsST:SchemaList', 'CubeDimensionRelatedFieldsST:SchemaList',
    'CubeWorkflowFromStateDimensionAlias', 'CubeWorkflowFromStateTypeDimensionAlias',
    'CubeWorkflowToStateDimensionAlias', 'CubeWorkflowToStateTypeDimensionAlias', 'CubeTimeDimensionsST:SchemaList',
    'CubeFiscalDimensionIsEnabled:TrueFalse', 'CubeFiscalDimensionDataSource', 'CubeFiscalDimensionCompanyField',
    'CubeFiscalDimensionAccountingBookField', 'CubeFiscalDimensionTimestampField', 'CubeMetricsST:SchemaList',
    'CubeRoutingFiltersST:SchemaList', 'CubeWorkflowTriggersST:SchemaList',
    'CubeWorkflowCurrentTriggersST:SchemaList', 'CubeMutationTriggersST:SchemaList',
    'CubeSynchronousProcessingIsEnabled:TrueFalse', 'CubeLogicBlockTriggersST:SchemaList',
    'CubeLogicBlockWorkflowCurrentTriggersST:SchemaList', 'CubeForceMultiDetailSafety:TrueFalse', 'CubeVersion',
    'CubeType', 'CubeCalculationFieldsST:SchemaList', 'CubeDisplayFieldsST:SchemaList']);
SELECT nw_schema_row('CubeStatus', 'Tenant', 'Main', ARRAY['Cube', 'CubeStatus', 'CubeInitStart:DateTime',
    'CubePerformedLoaderAction', 'CubeFinishedLoading:TrueFalse', 'CubeVersion']);
SELECT nw_schema_row('CubeStatusJoin', 'TenantCoreAdmin', 'Join', ARRAY['Cube', 'CubeContinuousTable',
    'CubeTransitionalTable'], '{"JoinSchema": "LeftOuter", "PrimaryJoinSchema": "Cubes",
    "JoinTables": [{"TableSchema": "CubeStatus"}], "JoinFields": [{"TableSchemaForJoins": "Cubes",
    "Table1Fields": "Cube", "TableSchemaForJoins2": "CubeStatus", "Table2Fields": "Cube"}]}');
SELECT nw_schema_row('CubeEventInsightMessages', 'Tenant', 'Sub', ARRAY['CubeEventInsightMessage']);
SELECT nw_schema_row('CubeEventTargetedCubes', 'Tenant', 'Sub', ARRAY['Cube', 'CubeEventCubeIsProcessed:TrueFalse',
    'CubeEventCubeIsSkipped:TrueFalse']);
SELECT nw_schema_row('CubeEvents', 'Tenant', 'Main', ARRAY['CubeEventStatus', 'CubeEventTransactionType',
    'CubeEventTriggerType', 'CubeEventFailureCount:Number', 'CubeEventZone', 'LocalRunId', 'KeepForever:TrueFalse',
    'CubeEventInsightMessages:SchemaList', 'CubeEventWorkflowFromState', 'CubeEventWorkflowFromStateType',
    'CubeEventWorkflowToState', 'CubeEventWorkflowToStateType', 'CubeEventWorkflowCurrentState',
    'CubeEventWorkflowCurrentStateType', 'CubeEventDataTable', 'CubeEventDataNwId:Id', 'CubeEventData:Object',
    'CubeEventType', 'CubeEventTargetedCubes:SchemaList']);
SELECT nw_schema_row('CubeRecordCrossReference', 'Tenant', 'Main', ARRAY['TableSchema', 'CubeCrossReferenceRecordId']);
SELECT nw_schema_row('DataMartCubes', 'TenantCoreAdmin', 'Sub', ARRAY['Cube']);
SELECT nw_schema_row('DataMarts', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'DataMart',
    'DataMartCubes:SchemaList', 'DataMartContinuousTable']);

-- Reports: the definitions, the settings (checked by ValidateReportSetting as they are written),
-- the executions and what they make, and the published copies of their outputs with the requests
-- (records of the publish logic blocks) that make them.
SELECT nw_schema_row('Reports', 'TenantCore', 'Main', ARRAY['ReportName', 'Lifecycle', 'SystemGroup',
    'ProductModule', 'TableSchema', 'ReportResourceRelativeUri', 'IsFlatDataReport:TrueFalse',
    'ReportExternallyDefined:TrueFalse', 'ReportJson:Object', 'ReportDataLogicBlock',
    'ReportLbPreProcessOnly:TrueFalse', 'ExternalReportJrxml', 'ReportSynonymApplication',
    'ReportAlternateLayoutName', 'ReportIsAlternateLayout:TrueFalse', 'ReportLayoutParentName']);
SELECT nw_schema_row('ReportContentFormats', 'Tenant', 'Sub', ARRAY['ReportSection', 'ContentItemSelector',
    'BoldReportStyling', 'UnderlineReportStyling', 'ItalicReportStyling', 'ReportSettingContentItemFont',
    'ReportSettingContentItemFontSize:Number', 'FontColorReportStyling:Color', 'BackgroundReportStyling:Color']);
SELECT nw_schema_row('ReportSettings', 'Tenant', 'Main', ARRAY['ReportSettingName', 'ReportNameTextTL',
    'ReportSettingWatermark', 'ReportSettingPaperSize', 'ReportSettingCurrencyOptions', 'DisableAppLinks:TrueFalse',
    'ReportContentFormats:SchemaList'],
    '{"Triggers": [{"LogicBlock": "ValidateReportSetting", "TriggerType": "PRE_INSERT", "ForceRollback": true,
    "Active": true}, {"LogicBlock": "ValidateReportSetting", "TriggerType": "PRE_UPDATE", "ForceRollback": true,
    "Active": true}]}');
SELECT nw_schema_row('ReportExecutions', 'Tenant', 'Main', ARRAY['ReportAsyncJobId', 'ReportExecutionStatus',
    'ReportName', 'ReportAppName', 'ReportAppTitle', 'ReportVersion', 'ReportParametersObject:Object',
    'znwReportDetail:Object', 'ReportRelativeUri', 'ReportDataLogicBlock', 'JobDetails:Object', 'ReportUser',
    'ReportExecutionErrors', 'UpdatedDate', 'ReportParametersPreFormatted:TrueFalse', 'ReportPostProcessingTable',
    'ReportPostProcessingNwId', 'JobCompositionSubmissionId', 'JobCompositionNotifyUser',
    'ReportLbPreProcessOnly:TrueFalse', 'ReportApplyFlatDataSecurity:TrueFalse',
    'ReportAutoWorkflowTriggered:TrueFalse', 'ReportSynonymApplication', 'PrinterAdjustmentId', 'SystemGroup',
    'ProductModule', 'ReportAvailableOutputTypes', 'ReportLocales', 'ReportType', 'AppliedReportSetting:Object',
    'ReportAlternateLayoutName']);
-- Lists of text: a setting's currency options (ReportSetting), an execution's output types and
-- locales (ReportExecution).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', d, 'DataItemType', 'Text',
    'LookupType', 'Multiple', 'Lifecycle', 'base'))
    FROM unnest(ARRAY['ReportSettingCurrencyOptions', 'ReportAvailableOutputTypes', 'ReportLocales']) d;
SELECT nw_schema_row('ReportEngineArtifacts', 'Tenant', 'Main', ARRAY['ReportNameFull', 'ReportExecutionId',
    'ExternalReportJrxml', 'ReportOutputLocale']);
SELECT nw_schema_row('ReportPrinterAdjustments', 'Tenant', 'Main', ARRAY['ReportAdjustmentOffsetX:Number',
    'ReportAdjustmentOffsetY:Number', 'ReportExecutionId', 'ReportAdjustmentStatus', 'ReportAppName',
    'ReportAdjustmentError:TextArea', 'ReportName', 'ReportUser', 'Zone', 'Lifecycle']);
SELECT nw_schema_row('ReportPublishContent', 'Tenant', 'Main', ARRAY['ReportPublishName', 'ReportPublishDescription',
    'ReportExecutionId', 'OrganizationalUnit:Id', 'ReportVersion', 'ReportName', 'SystemGroup', 'ProductModule',
    'ReportExecutionDate', 'ReportPublishedDate', 'ReportPublishedBy']);
SELECT nw_schema_row('ReportPublishRequestNew', 'Tenant', 'LogicBlock', ARRAY['ReportPublishName',
    'ReportExecutionId', 'ReportPublishDescription', 'ReportPublishOrgUnit:Id']);
SELECT nw_schema_row('ReportPublishRequestOverwrite', 'Tenant', 'LogicBlock', ARRAY['ReportPublishNameTL:Id',
    'ReportExecutionId', 'ReportPublishDescription', 'ReportPublishUseExistingDescription:TrueFalse',
    'ReportPublishOrgUnit:Id', 'ReportPublishUseExistingOrgUnit:TrueFalse']);
-- The fields of each view made from a table's definition, as the report views read them (ViewSync,
-- NwDbJDBCDataDefinition.createViewMappings).
SELECT nw_schema_row('ReportFieldMappings', 'TenantCore', 'Sub', ARRAY['ViewFieldName', 'TableSchemaName', 'ViewAlias']);
SELECT nw_schema_row('ViewMappings', 'TenantCore', 'Main', ARRAY['ViewName', 'TableSchemaName', 'Lifecycle',
    'ReportFieldMappings:SchemaList']);

-- Machine learning: a model definition (MLModelDefs) and its attributes, data sources and joins
-- (rows of their own, under the definition's nwId as nwHeaderId), the model built from it and the
-- stored model.
SELECT nw_schema_row('MLModelDefs', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'MLModelName', 'MLModelType',
    'MLModelAlgo', 'MLModelDefPrimaryTable']);
SELECT nw_schema_row('MLAttrDefs', 'TenantCoreAdmin', 'Main', ARRAY['nwHeaderId:Id', 'Lifecycle', 'MLAttrDataItem',
    'MLAttrType', 'MLAttrIsClass:TrueFalse']);
SELECT nw_schema_row('MLDataSrcDefs', 'TenantCoreAdmin', 'Main', ARRAY['nwHeaderId:Id', 'Lifecycle', 'MLDataSrcTable']);
SELECT nw_schema_row('MLDataSrcJoinDefs', 'TenantCoreAdmin', 'Main', ARRAY['nwHeaderId:Id', 'Lifecycle',
    'MLDataSrcJoinTable1', 'MLDataSrcJoinField1', 'MLDataSrcJoinTable2', 'MLDataSrcJoinField2']);
SELECT nw_schema_row('MLModels', 'Tenant', 'Main', ARRAY['MLModelDefName', 'MLModelShouldUpdate:TrueFalse',
    'MLModelType', 'MLModelAlgo', 'MLModelStatus', 'MLModelLastTrainedDate:DateTime',
    'MLModelOldestInstCreatedDate:DateTime']);
SELECT nw_schema_row('MLModelStore', 'Tenant', 'Main', ARRAY['MLModelId', 'MLModelBytes:Binary',
    'MLInstsBytes:Binary']);

-- Data generation.
SELECT nw_schema_row('DataGeneratorRecordGenerators', 'TenantCoreAdmin', 'Sub', ARRAY[
    'DataGenRecordGenRepeatCount:Number', 'DataGenRecordGenerator', 'DataGenRecordGenDeleteTableData:TrueFalse']);
SELECT nw_schema_row('DataGenerators', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'DataGenName',
    'DataGenDescription', 'Specification:TextEditor', 'DataGeneratorRecordGenerators:SchemaList']);
SELECT nw_schema_row('RecordGeneratorFieldValueGenerators', 'TenantCoreAdmin', 'Sub', ARRAY['RecordGenField',
    'RecordGenFieldValueGenerator']);
SELECT nw_schema_row('RecordGenDataGenSubtableDetailConfigs', 'TenantCoreAdmin', 'Sub', ARRAY[
    'RecordGenSubtableDetailTable', 'RecordGenDataGenSubtableDetailConfig']);
SELECT nw_schema_row('RecordGenerators', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'RecordGenName',
    'RecordGenTableName', 'RecordGenTableType', 'RecordGenPreInsertLB', 'Specification:TextEditor',
    'RecordGeneratorFieldValueGenerators:SchemaList', 'RecordGenDataGenSubtableDetailConfigs:SchemaList']);
SELECT nw_schema_row('FieldValueGeneratorCustomDistPercentages', 'TenantCoreAdmin', 'Sub', ARRAY[
    'FieldValueGenCustomDistPercentage:Number', 'FieldValueGenCustomDistPercentValue:Object']);
SELECT nw_schema_row('FieldValueGeneratorTableLookupFilters', 'TenantCoreAdmin', 'Sub', ARRAY[
    'FieldValueGenTLFilterField', 'FieldValueGenTLFilterValue:Object', 'FieldValueGenTLFilterOtherFieldValue',
    'FieldValueGenTLFilterParentFieldValue']);
SELECT nw_schema_row('FieldValueGenerators', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'FieldValueGenName',
    'FieldValueGenFieldName', 'FieldValueGenFieldType', 'FieldValueGenType', 'Specification:TextEditor',
    'FieldValueGenConstantValue:Object', 'FieldValueGeneratorCustomDistPercentages:SchemaList',
    'FieldValueGenLowerBound:Object', 'FieldValueGenUpperBound:Object', 'FieldValueGenTLTable',
    'FieldValueGenTLFilterType', 'FieldValueGeneratorTableLookupFilters:SchemaList', 'FieldValueGenTLRecordGenerator']);
SELECT nw_schema_row('DataGeneratorSubtableDetailConfigs', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle',
    'DataGenSubtableDetailConfigName', 'DataGenSubtableDetailConfigTableName',
    'DataGenSubtableDetailConfigTableType', 'Specification:TextEditor',
    'DataGenSubtableDetailConfigRecordCounts:SchemaList', 'DataGenSubtableDetailRecordVariabilities:SchemaList']);
SELECT nw_schema_row('DataGenSubtableDetailConfigRecordCounts', 'TenantCoreAdmin', 'Sub', ARRAY[
    'DataGenSubtableDetailRecordCountPercentage:Number', 'DataGenSubtableDetailRecordCount:Number']);
SELECT nw_schema_row('DataGenSubtableDetailRecordVariabilities', 'TenantCoreAdmin', 'Sub', ARRAY[
    'DataGenSubtableDetailRecordVariabilityPercentage:Number', 'DataGenSubtableDetailRecordGenerator']);
-- The percentages are fractions of 1 (0.25 for a quarter).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', d, 'DataItemType', 'Number',
    'DataPrecision', 2, 'Lifecycle', 'base'))
    FROM unnest(ARRAY['FieldValueGenCustomDistPercentage', 'DataGenSubtableDetailRecordCountPercentage',
    'DataGenSubtableDetailRecordVariabilityPercentage']) d;

-- Data transforms: the transforms, the plan a user gives (DataTransformExecutionPlan, or
-- DataTransformTestExecution for one test tenant), the execution it makes (header, a detail per
-- transform, tenant and zone) and the transforms' messages.
SELECT nw_schema_row('TablesModified', 'CloudAdmin', 'Sub', ARRAY['TableSchema']);
SELECT nw_schema_row('TablesRead', 'CloudAdmin', 'Sub', ARRAY['TableSchema']);
SELECT nw_schema_row('DataTransforms', 'CloudAdmin', 'Main', ARRAY['TransformName', 'LogicBlockLookup',
    'TableSchema', 'DataTransformDependency', 'TablesModified:SchemaList', 'TablesRead:SchemaList', 'SystemGroup',
    'InputRecord', 'BulkAuditEligible:TrueFalse']);
SELECT nw_schema_row('DataTransformSub', 'CloudAdmin', 'Sub', ARRAY['DataTransformLookup']);
SELECT nw_schema_row('DataTransformZonesSub', 'CloudAdmin', 'Sub', ARRAY['DataTransformZone', 'TenantID']);
SELECT nw_schema_row('DataTransformExecutionPlan', 'CloudAdmin', 'LogicBlock', ARRAY['DataTransformExecutionName',
    'DataTransformSub:SchemaList', 'DataTransformZonesSub:SchemaList', 'ZoneGroup', 'TransformTargetRelease',
    'DraftMode:TrueFalse', 'DataTransformDisableAudit:TrueFalse', 'DataTransformIncludeDependencies:TrueFalse']);
SELECT nw_schema_row('DataTransformTestExecution', 'CloudAdmin', 'LogicBlock', ARRAY['DataTransformExecutionName',
    'DataTransformLookup', 'DataTransformTestTenant', 'DataTransformZone', 'TransformTargetRelease', 'Lifecycle',
    'DataTransformUpdateRelease:TrueFalse', 'DataTransformIncludeDependencies:TrueFalse']);
SELECT nw_schema_row('DataTransformExecutionHeader', 'CloudAdmin', 'Main', ARRAY['DataTransformExecutionName',
    'DataTransformStatus', 'TransformTargetRelease', 'DraftMode:TrueFalse', 'Lifecycle', 'DevelopmentTest:TrueFalse',
    'DataTransformDisableAudit:TrueFalse', 'DataTransformIncludeDependencies:TrueFalse']);
SELECT nw_schema_row('DataTransformExecutionDetail', 'CloudAdmin', 'Main', ARRAY['nwHeaderId:Id',
    'DataTransformLookup', 'TenantID', 'DataTransformZone', 'DataTransformStatus', 'ExecutionBegan',
    'ExecutionEnded', 'JobID', 'JobStatus', 'JobSummary', 'JobProgress', 'IsTest:TrueFalse',
    'DataTransformDisableAudit:TrueFalse']);
SELECT nw_schema_row('DataTransformMessages', 'CloudAdmin', 'Main', ARRAY['nwHeaderId:Id', 'LBMessageSeverity',
    'DataTransformMessage:TextArea', 'TransformedNwId', 'TableSchema']);

-- Merge texts.
SELECT nw_schema_row('MergeTextTemplateTypeHints', 'TenantCore', 'Sub', ARRAY['MergeTextTemplateTypeHintInput',
    'MergeTextTemplateTypeHintInputType']);
SELECT nw_schema_row('MergeTextTemplates', 'TenantCore', 'Main', ARRAY['Lifecycle', 'MergeTextTemplateName',
    'MergeTextTemplateType', 'MergeTextTemplateText:Object',
    'MergeTextTemplateTextArea:Object', 'MergeTextTemplateTextEditor:Object',
    'MergeTextTemplateTypeHints:SchemaList']);

-- Migration: a migration (what moves, by kind of object, from one lifecycle or zone to another)
-- and a zone update (the migrations and tenants it runs in a zone).
SELECT nw_schema_row('ApplicationTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['ApplicationName',
    'IncludeTables:TrueFalse', 'IncludeLogicBlocks:TrueFalse', 'IncludeDataItems:TrueFalse',
    'CheckForChanges:TrueFalse', 'IncludeAppSettings:TrueFalse', 'IncludeAppLinks:TrueFalse',
    'IncludeAuto:TrueFalse', 'MigrateRef:TrueFalse']);
SELECT nw_schema_row('TableTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['TableSchema', 'IncludeLogicBlocks:TrueFalse',
    'IncludeDataItems:TrueFalse', 'CheckForChanges:TrueFalse', 'IncludeAuto:TrueFalse', 'MigrateRef:TrueFalse',
    'IncludeAppLinks:TrueFalse']);
SELECT nw_schema_row('LogicBlockTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['IncludeTables:TrueFalse',
    'IncludeDataItems:TrueFalse', 'CheckForChanges:TrueFalse', 'LoadDependent:TrueFalse', 'LogicBlockLookup']);
SELECT nw_schema_row('MigrationDetails', 'CloudTenantAdmin', 'Sub', ARRAY['Message:TextArea', 'Deleted:Number',
    'Updated:Number', 'Added:Number', 'CopyDetails']);
SELECT nw_schema_row('AppSettingTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['AppSettingName']);
SELECT nw_schema_row('LookupTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['LookupName']);
SELECT nw_schema_row('MenuTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['MenuFamily', 'MenuModule', 'MenuCategory2',
    'MenuUniqueKey', 'IncludeAppSettings:TrueFalse']);
SELECT nw_schema_row('AutomaticNumberTansfer', 'CloudTenantAdmin', 'Sub', ARRAY['AutoNumberType']);
SELECT nw_schema_row('DataCopy', 'CloudTenantAdmin', 'Sub', ARRAY['FromTable', 'ToTable', 'CopyData:TrueFalse',
    'ClearTarget:TrueFalse', 'ReplaceStripe:TrueFalse', 'PublishSearch:TrueFalse', 'ProcessAttachments:TrueFalse',
    'ChangeId:TrueFalse', 'ApplyFamilyFilter:TrueFalse', 'EnforceAuditHistory:TrueFalse', 'FromSchema', 'ToSchema',
    'ParentTable']);
SELECT nw_schema_row('CardList', 'CloudTenantAdmin', 'Sub', ARRAY['CardName',
    'IncludeContentItemCollection:TrueFalse']);
SELECT nw_schema_row('ThemeList', 'CloudTenantAdmin', 'Sub', ARRAY['ThemeName']);
SELECT nw_schema_row('DashboardList', 'CloudTenantAdmin', 'Sub', ARRAY['DashboardPageName',
    'IncludeDashboardCards:TrueFalse']);
SELECT nw_schema_row('NotificationTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['NotificationChannelKey']);
SELECT nw_schema_row('MergeTextTemplateTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['MergeTextTemplateName']);
SELECT nw_schema_row('ImportList', 'CloudTenantAdmin', 'Sub', ARRAY['DataImportName']);
SELECT nw_schema_row('ExportList', 'CloudTenantAdmin', 'Sub', ARRAY['ExportName']);
SELECT nw_schema_row('WorkflowList', 'CloudTenantAdmin', 'Sub', ARRAY['WorkflowName']);
SELECT nw_schema_row('FormatList', 'CloudTenantAdmin', 'Sub', ARRAY['FormatKeyValue']);
SELECT nw_schema_row('ApprovalList', 'CloudTenantAdmin', 'Sub', ARRAY['ApprovalName']);
SELECT nw_schema_row('FamilyFilter', 'CloudTenantAdmin', 'Sub', ARRAY['SystemGroup']);
SELECT nw_schema_row('WorkflowTypeMig', 'CloudTenantAdmin', 'Sub', ARRAY['WorkflowTypeName']);
SELECT nw_schema_row('ReportingMigrationEntries', 'CloudTenantAdmin', 'Sub', ARRAY['znwReportDetail:Object']);
SELECT nw_schema_row('DataItemTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['DataItem']);
SELECT nw_schema_row('PlannerDefinitionTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['IncludeTables:TrueFalse',
    'IncludeLogicBlocks:TrueFalse', 'IncludeDataItems:TrueFalse', 'PlannerDefinitionName']);
SELECT nw_schema_row('WorkflowOrchestrationTransfer', 'CloudTenantAdmin', 'Sub', ARRAY[
    'WorkflowOrchestrationConfigProfile']);
SELECT nw_schema_row('ReportTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['ReportNameTextTL',
    'IncludeFlatDataTable:TrueFalse', 'IncludeLogicBlocks:TrueFalse']);
SELECT nw_schema_row('EndpointConfigTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['EndpointName',
    'IncludeEndpointResponse:TrueFalse', 'IncludeTables:TrueFalse', 'IncludeDataItems:TrueFalse']);
SELECT nw_schema_row('CalendarTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['CalendarDefinitionName',
    'IncludeEvents:TrueFalse', 'IncludeSubscriptions:TrueFalse', 'IncludeLogicBlocks:TrueFalse']);
SELECT nw_schema_row('AutoNumberV2Transfer', 'CloudTenantAdmin', 'Sub', ARRAY['AutomaticNumberName']);
SELECT nw_schema_row('JobCompositionTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['JobCompositionName',
    'ChangeZone:TrueFalse', 'ChangeLifecycle:TrueFalse', 'EnableOnceTransferred:TrueFalse']);
SELECT nw_schema_row('CubeDefinitionTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['Cube', 'IncludeTables:TrueFalse',
    'IncludeDataItems:TrueFalse', 'IncludeLogicBlocks:TrueFalse', 'ActivateCubeOnTransfer:TrueFalse']);
SELECT nw_schema_row('MigrationTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['MigrationName']);
SELECT nw_schema_row('DataMartDefinitionTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['DataMart',
    'ActivateCubeOnTransfer:TrueFalse']);
SELECT nw_schema_row('ContentItemCollectionTransfer', 'CloudTenantAdmin', 'Sub', ARRAY[
    'ContentItemCollectionToTransfer']);
SELECT nw_schema_row('DecisionsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['DecisionName']);
SELECT nw_schema_row('RolesTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['Role', 'IncludePermissions:TrueFalse']);
SELECT nw_schema_row('DocsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['DocContentUnitNameLookup',
    'IncludeAuthoredContent:TrueFalse', 'IncludeRelationships:TrueFalse']);
SELECT nw_schema_row('DocAuthoredContentTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['DocAuthoredContentName']);
SELECT nw_schema_row('SolutionDefinitionsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['SolutionName']);
SELECT nw_schema_row('DataGeneratorsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['DataGenName']);
SELECT nw_schema_row('RecordGeneratorsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['RecordGenName']);
SELECT nw_schema_row('FieldValueGeneratorsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['FieldValueGenName']);
SELECT nw_schema_row('DataGenSubDetailConfigsTransfer', 'CloudTenantAdmin', 'Sub', ARRAY[
    'DataGenSubtableDetailConfigName']);
SELECT nw_schema_row('SiteBuilderTransfer', 'CloudTenantAdmin', 'Sub', ARRAY['SiteName']);
SELECT nw_schema_row('MigrationUtility', 'CloudTenantAdmin', 'Main', ARRAY['FromZone', 'ToZone', 'FromLifecycle',
    'ToLifecycle', 'PurgeOriginals:TrueFalse', 'DateExecuted:Date', 'ApplicationTransfer:SchemaList',
    'TableTransfer:SchemaList', 'LogicBlockTransfer:SchemaList', 'MigrationDetails:SchemaList',
    'IncludeLookups:TrueFalse', 'IncludeValidations:TrueFalse', 'IncludeFieldFormat:TrueFalse',
    'CheckForChanges:TrueFalse', 'AllObjects:TrueFalse', 'MigrationName', 'AppSettingTransfer:SchemaList',
    'LookupTransfer:SchemaList', 'MenuTransfer:SchemaList', 'CopyDraftMode:TrueFalse', 'IgnoreLocks:TrueFalse',
    'AutomaticNumberTansfer:SchemaList', 'IncludeDataItems:TrueFalse', 'ObscureCtxUser:TrueFalse',
    'DataCopy:SchemaList', 'SourceTenant', 'TargetTenant', 'CreateTables:TrueFalse', 'DeleteWhenDone:TrueFalse',
    'GenerateCopied:TrueFalse', 'ExpandTableLookups:TrueFalse', 'DateLast:DateTime', 'ProductModule',
    'CardList:SchemaList', 'ThemeList:SchemaList', 'DashboardList:SchemaList', 'NotificationTransfer:SchemaList',
    'MetaDataType', 'MergeTextTemplateTransfer:SchemaList', 'ImportList:SchemaList', 'ExportList:SchemaList',
    'WorkflowList:SchemaList', 'FormatList:SchemaList', 'ApprovalList:SchemaList', 'PatchMode:TrueFalse',
    'LoadDependent:TrueFalse', 'FamilyFilter:SchemaList', 'WorkflowTypeMig:SchemaList',
    'ReportingMigrationEntries:SchemaList', 'DataItemTransfer:SchemaList', 'ClearCache:TrueFalse',
    'DisableDebugMode:TrueFalse', 'PlannerDefinitionTransfer:SchemaList', 'WorkflowOrchestrationTransfer:SchemaList',
    'ReportTransfer:SchemaList', 'EndpointConfigTransfer:SchemaList', 'CalendarTransfer:SchemaList',
    'AutoNumberV2Transfer:SchemaList', 'JobCompositionTransfer:SchemaList', 'ProcessDependencies:TrueFalse',
    'DepDataItems:TrueFalse', 'CubeDefinitionTransfer:SchemaList', 'MigrationTransfer:SchemaList',
    'ObjectManagementGroup:Object', 'DataMartDefinitionTransfer:SchemaList', 'DisablePages:TrueFalse',
    'ContentItemCollectionTransfer:SchemaList', 'DecisionsTransfer:SchemaList', 'RolesTransfer:SchemaList',
    'DocsTransfer:SchemaList', 'DocAuthoredContentTransfer:SchemaList', 'SolutionDefinitionsTransfer:SchemaList',
    'DataGeneratorsTransfer:SchemaList', 'RecordGeneratorsTransfer:SchemaList',
    'FieldValueGeneratorsTransfer:SchemaList', 'DataGenSubDetailConfigsTransfer:SchemaList',
    'SiteBuilderTransfer:SchemaList', 'DeactivateJCompsOnMigration:TrueFalse', 'MaxWaitMs:Number',
    'MoveSourceTenantObjectsToTargetTenant:TrueFalse', 'AutoReloadRefInt:TrueFalse', 'VerifyTenantTables:TrueFalse',
    'VerifyTenantTablesTime:DateTime', 'RefreshTriggers:TrueFalse', 'PatchCreate:TrueFalse']);
-- The kinds of metadata object, each by its table (Migration.runTransferLists): a migration of all
-- objects (AllObjects) moves those of the kinds its MetaDataType names.
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'MetadataType', 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupKeys', (SELECT jsonb_agg(jsonb_build_object('LookupValue', t)) FROM unnest(ARRAY[
    'Applications', 'TableSchemas', 'DataItems', 'Reports', 'SecurityGroups', 'AppSettings', 'LogicBlocks', 'Menus',
    'ContentItemCollection', 'Lookups', 'Translations', 'AutomaticNumberDefinition', 'Validations', 'FieldFormat',
    'Themes', 'Card', 'DashboardPages', 'DataExportDefinition', 'DataImportTemplates', 'FormatDefinitions',
    'Approvals', 'WorkflowTypes', 'ReferentialIntegrity', 'WorkflowHeader', 'WorkflowOrchestrationConfig',
    'Decisions', 'PlannerDefinitions', 'CalendarDefinitions', 'EndpointConfig', 'Cubes', 'DataMarts',
    'DocV2ContentUnits', 'DocAuthoredContent', 'SolutionDefinitions', 'BusinessEventDefinitions',
    'NotificationChannelDefinition', 'DataGenerators', 'RecordGenerators', 'FieldValueGenerators',
    'DataGeneratorSubtableDetailConfigs', 'MergeTextTemplates', 'SiteBuilder', 'DocV2ContentRelationship',
    'JobCompositions', 'MigrationUtility', 'Roles', 'RestrictedFields', 'WorkflowSecurity',
    'WorkflowRestrictedFields', 'Permissions', 'RoleRelationships']) t)));
-- A migration's MetaDataType holds several keys of that lookup (MigrationUtilityMainBase).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'MetaDataType', 'DataItemType', 'Text',
    'LookupName', 'MetadataType', 'LookupType', 'Multiple', 'Lifecycle', 'base'));
SELECT nw_schema_row('MigrationList', 'CloudTenantAdmin', 'Sub', ARRAY['MigrationName', 'DependsPrior:TrueFalse',
    'DisablePages:TrueFalse']);
SELECT nw_schema_row('TenantUpdateList', 'CloudTenantAdmin', 'Sub', ARRAY['ToZone', 'TenantID',
    'GenerateWhenDone:TrueFalse', 'CreateTablesTenant:TrueFalse', 'ProcessAllTables:TrueFalse',
    'AutoMergeCustomizations:TrueFalse']);
SELECT nw_schema_row('ZoneUpdate', 'CloudTenantAdmin', 'Main', ARRAY['TargetDatabase', 'ZoneCreateMode',
    'TenantSchema', 'CoreSchema', 'MigrationList:SchemaList', 'Zone', 'ZoneUpdateName', 'AutoCreateJob:TrueFalse',
    'GenerateWhenDone:TrueFalse', 'FromZone', 'FromLifecycle', 'ToLifecycle', 'ZonePatchMode',
    'CreateTablesCore:TrueFalse', 'CreateTablesTenant:TrueFalse', 'TenantUpdateList:SchemaList', 'DateLast:DateTime',
    'DraftMode:TrueFalse', 'ClearCache:TrueFalse', 'CreateCloudTables:TrueFalse', 'SourceTenant', 'TargetTenant',
    'GenerateMigrationSetting:TrueFalse', 'EnableParallel:TrueFalse', 'NumberParallel:Number',
    'DeleteTenantTables:TrueFalse', 'DeleteCoreTables:TrueFalse', 'DeleteCloudReleaseTables:TrueFalse',
    'ClearTablesConfitm', 'ClearAllTenantTables:TrueFalse', 'RefreshTriggers:TrueFalse', 'MaxWaitMs:Number',
    'AutoReloadRefInt:TrueFalse', 'ObscureCtxUser:TrueFalse', 'MoveSourceTenantObjectsToTargetTenant:TrueFalse']);
-- The job compositions that a migration moves (JobCompositionTransfer) and a template's delete
-- removes with the record that owns them.
SELECT nw_schema_row('JobCompositions', 'CloudCoreAdmin', 'Main', ARRAY['JobCompositionName', 'SystemGroup',
    'JobCompositionOwningRecordNwId']);
SELECT nw_schema_row('PatchDefinition', 'TenantCoreAdmin', 'Main', ARRAY['PatchName', 'PatchContents:Object',
    'Lifecycle']);

-- Customization: merges of base changes into customizations, customization patterns and their
-- configuration, name spaces.
SELECT nw_schema_row('CustomizationMergeTables', 'CloudAdmin', 'Sub', ARRAY['CustomizationMergeTable']);
SELECT nw_schema_row('CustomizationMergeTenants', 'CloudAdmin', 'Sub', ARRAY['CustomizationMergeZone',
    'CustomizationMergeTenant']);
SELECT nw_schema_row('CustomizationMergeObjects', 'CloudAdmin', 'Sub', ARRAY['CustomizationMergeTable',
    'CustomizationMergeObject', 'CustomizationMergeZone', 'CustomizationMergeTenant']);
SELECT nw_schema_row('CustomizationMerge', 'CloudAdmin', 'Main', ARRAY['CustomizationMergeName',
    'CustomizationMergeDescription', 'SystemGroup', 'CustomizationMergeDraftMode:TrueFalse',
    'CustomizationMergeVerbose:TrueFalse', 'CustomizationMergeAllowFailures:TrueFalse',
    'CustomizationMergeObjectMode:TrueFalse', 'CustomizationUpdateDeltaMode:TrueFalse',
    'CustomizationMergeAllTables:TrueFalse', 'CustomizationMergeTables:SchemaList',
    'CustomizationMergeTenants:SchemaList', 'CustomizationMergeObjects:SchemaList']);
SELECT nw_schema_row('CustomizationPatterns', 'CloudAdmin', 'Main', ARRAY['TableSchema', 'CustomPatternName',
    'IsDefaultPattern:TrueFalse']);
SELECT nw_schema_row('CustomizationConfig', 'CloudCoreAdmin', 'Main', ARRAY['CustomDefTable', 'CustomDefName',
    'CustomVersion:Number', 'CustomDef:Object']);
SELECT nw_schema_row('NameSpaceTables', 'CloudAdmin', 'Sub', ARRAY['TableSchema']);
SELECT nw_schema_row('NameSpaces', 'CloudAdmin', 'Main', ARRAY['DataItem', 'Validation',
    'NameSpaceTables:SchemaList']);

-- Table comparison.
SELECT nw_schema_row('ComparisonTables', 'CloudCoreAdmin', 'Sub', ARRAY['TableSchema']);
SELECT nw_schema_row('TableComparisonRuns', 'CloudCoreAdmin', 'Main', ARRAY['TableComparisonRun', 'ToZone',
    'FromZone', 'SystemGroup', 'ProductModule', 'ComparisonTables:SchemaList']);
SELECT nw_schema_row('ModifiedFields', 'CloudCoreAdmin', 'Sub', ARRAY['DataItem', 'FieldModificationStatus',
    'DataItemTypeChanged:TrueFalse', 'ListLookupTypeChanged:TrueFalse', 'RequiredChanged:TrueFalse',
    'LockedChanged:TrueFalse', 'WorkFieldValueChanged:TrueFalse', 'TableLookupFieldValueChanged:TrueFalse',
    'TypeAheadOnlyFieldValueChanged:TrueFalse', 'PriorReleaseValue:TextArea', 'CurrentReleaseValue:TextArea',
    'TableSchema']);
SELECT nw_schema_row('GeneralConfigChanges', 'CloudCoreAdmin', 'Sub', ARRAY['DataItem', 'PriorValue:Object',
    'CurrentValue:Object']);
SELECT nw_schema_row('TableIndexChanges', 'CloudCoreAdmin', 'Sub', ARRAY['IndexId', 'IndexModificationStatus',
    'PriorReleaseValue:TextArea', 'CurrentReleaseValue:TextArea']);
-- The index's changes, several at once (TableIndexComparison).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'IndexModificationStatus',
    'DataItemType', 'Text', 'LookupType', 'Multiple', 'Lifecycle', 'base'));
SELECT nw_schema_row('TableComparisonResults', 'CloudCoreAdmin', 'Main', ARRAY['TableComparisonRunKey',
    'TableSchema', 'ModifiedFields:SchemaList', 'GeneralConfigChanges:SchemaList', 'TableIndexChanges:SchemaList',
    'Reviewed:TrueFalse', 'NewTable:TrueFalse', 'ErrorDetailsTextArea:TextArea']);

-- Test-suite runs: the suites and their runs (each a test tenant).
SELECT nw_schema_row('ServerTestSuite', 'CloudAdmin', 'Main', ARRAY['ServerTestSuite', 'BaseVersion:Number']);
SELECT nw_schema_row('ServerTestSuiteRun', 'CloudAdmin', 'Main', ARRAY['ServerTestSuite', 'TestTenant',
    'ServerTestStatus', 'RunOwner', 'PersonalRun:TrueFalse', 'ExpirationDate:DateTime', 'BaseVersion:Number']);

-- Stats collection (system library table_daily_stats_collector): the table sizes of the schemas
-- that the lookup StatsCollectorDbSchemaList lists (its keys are LookupKeys rows under the lookup).
SELECT nw_schema_row('TableStatistics', 'CloudAdmin', 'Main', ARRAY['TableStatsSchema', 'TableStatsTable',
    'TableStatsTotalSize:Number', 'TableStatsDataSize:Number', 'TableStatsIndexSize:Number',
    'TableStatsNumRowsEstimate:Number', 'TableStatsDateTime:DateTime', 'TableStatisticsSchemaType']);
-- The sizes are in MB with two decimals.
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', d, 'DataItemType', 'Number',
    'DataPrecision', 2, 'Lifecycle', 'base'))
    FROM unnest(ARRAY['TableStatsTotalSize', 'TableStatsDataSize', 'TableStatsIndexSize']) d;
DELETE FROM core.lookupkeys WHERE nwData->>'nwHeaderId' IN (SELECT nwId::text FROM core.lookups
    WHERE nwData->>'LookupName' = 'StatsCollectorDbSchemaList' AND nwTenantStripe = '_base');
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'StatsCollectorDbSchemaList',
    'SystemGroup', 'System', 'Lifecycle', 'base'));
INSERT INTO core.lookupkeys SELECT uuid_generate_v1(), jsonb_build_object('nwHeaderId', l.nwId::text,
    'LookupName', 'StatsCollectorDbSchemaList', 'LookupValue', s, 'Lifecycle', 'base'), NULL, '_base', now(), 'setup',
    now(), 'setup', '00000000-0000-0000-0000-000000000000'
    FROM core.lookups l, unnest(ARRAY['cloudauth', 'cloud', 'core', 'tenant']) s
    WHERE l.nwData->>'LookupName' = 'StatsCollectorDbSchemaList' AND l.nwTenantStripe = '_base';

-- The hand-thrown logic blocks of the area: POST /v1/logicblock/{table}/{name} runs them on a record
-- of their table; VALID blocks only check a record; CONV blocks are data transforms, run through a
-- DataTransforms row that names them (LogicBlockLookup) by DataTransformExecute.
SELECT nw_block('CubeLoadLb', 'Cubes', 'TRANS', 'net.sysaza.cubes.system.CubeLoadLb');
SELECT nw_block('CubeContinuousTableGeneratorLb', 'Cubes', 'TRANS',
    'net.sysaza.cubes.utils.CubeContinuousTableGeneratorLb');
SELECT nw_block('CubeDimensionRelatedFieldsLoaderLb', 'Cubes', 'TRANS',
    'net.sysaza.cubes.system.CubeDimensionRelatedFieldsLoaderLb');
SELECT nw_block('CubeEventReprocessFailedEvents', 'CubeEvents', 'TRANS',
    'net.sysaza.cubes.system.CubeEventReprocessFailedEvents');

SELECT nw_block('ValidateReportSetting', 'ReportSettings', 'VALID',
    'net.sysaza.reporting.handthrownlb.ValidateReportSetting');
SELECT nw_block('ReportPublishRequestNewLb', 'ReportPublishRequestNew', 'TRANS',
    'net.sysaza.reporting.handthrownlb.ReportPublishRequestNewLb');
SELECT nw_block('ReportPublishRequestOverwriteLb', 'ReportPublishRequestOverwrite', 'TRANS',
    'net.sysaza.reporting.handthrownlb.ReportPublishRequestOverwriteLb');
SELECT nw_block('ReportParamTablesSlimer', 'Applications', 'CONV',
    'net.sysaza.reporting.handthrownlb.ReportParamTablesSlimer');

SELECT nw_block('BuildModelLogicBlock', 'MLModels', 'TRANS', 'net.sysaza.ml.system.BuildModelLogicBlock');
SELECT nw_block('TrainModelLogicBlock', 'MLModels', 'TRANS', 'net.sysaza.ml.system.TrainModelLogicBlock');
SELECT nw_block('RunModelLogicBlock', 'MLModels', 'TRANS', 'net.sysaza.ml.system.RunModelLogicBlock');
SELECT nw_block('ModelDefValidationLogicBlock', 'MLModelDefs', 'VALID',
    'net.sysaza.ml.system.ModelDefValidationLogicBlock');
-- nwGeneric: the table of the blocks that run on a record of any table (LogicBlockGenerationSupplier);
-- a call's output passes the read security of the block's table, so it has a definition, without fields.
SELECT nw_schema_row('nwGeneric', 'TenantCore', 'Component', ARRAY[]::text[]);
-- Classifies a record of any table with the model definition named as the table.
SELECT nw_block('DemoPayablesClassifierLogicBlock', 'nwGeneric', 'TRANS',
    'net.sysaza.ml.system.DemoPayablesClassifierLogicBlock');

SELECT nw_block('DataGeneratorExecutor', 'DataGenerators', 'TRANS',
    'net.sysaza.datagenerator.logicblocks.DataGeneratorExecutor');
SELECT nw_block('DataGeneratorValidator', 'DataGenerators', 'VALID',
    'net.sysaza.datagenerator.logicblocks.DataGeneratorValidator');
SELECT nw_block('RecordGeneratorExecutor', 'RecordGenerators', 'TRANS',
    'net.sysaza.datagenerator.logicblocks.RecordGeneratorExecutor');
SELECT nw_block('RecordGeneratorValidator', 'RecordGenerators', 'VALID',
    'net.sysaza.datagenerator.logicblocks.RecordGeneratorValidator');
SELECT nw_block('FieldValueGeneratorValidator', 'FieldValueGenerators', 'VALID',
    'net.sysaza.datagenerator.logicblocks.FieldValueGeneratorValidator');
SELECT nw_block('DataGeneratorSubtableDetailConfigValidator', 'DataGeneratorSubtableDetailConfigs', 'VALID',
    'net.sysaza.datagenerator.logicblocks.DataGeneratorSubtableDetailConfigValidator');

SELECT nw_block('DataTransformInitializeExecutionPlan', 'DataTransformExecutionPlan', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformInitializeExecutionPlan');
SELECT nw_block('DataTransformCreateExecution', 'DataTransformExecutionPlan', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformCreateExecution');
SELECT nw_block('DataTransformCreateTestExecution', 'DataTransformTestExecution', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformCreateTestExecution');
SELECT nw_block('DataTransformInitializeExecution', 'DataTransformExecutionHeader', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformInitializeExecution');
SELECT nw_block('DataTransformExecute', 'DataTransformExecutionHeader', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformExecute');
SELECT nw_block('DataTransformRefreshFromJob', 'DataTransformExecutionHeader', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformRefreshFromJob');
SELECT nw_block('DataTransformRecreateExecution', 'DataTransformExecutionHeader', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformRecreateExecution');
SELECT nw_block('DataTransformParse', 'DataTransforms', 'TRANS',
    'net.sysaza.logicblocks.datatransform.DataTransformParse');

SELECT nw_block('MergeTextTemplateValidationLB', 'MergeTextTemplates', 'VALID',
    'net.sysaza.textinterpolation.MergeTextTemplateValidationLB');
SELECT nw_block('ZoneUpdateValidations', 'ZoneUpdate', 'VALID', 'net.sysaza.migration.ZoneUpdateValidations');

-- Data transforms of customizations, on the tables they change.
SELECT nw_block('TranslationTransform', 'nwGeneric', 'CONV',
    'net.sysaza.customization.transforms.translationtransform.Transform');
SELECT nw_block('Lookups20221DataTransform', 'Lookups', 'CONV',
    'net.sysaza.customization.utils.Lookups20221DataTransform');
SELECT nw_block('ListLookupKeysFamilySlimer', 'Lookups', 'CONV', 'net.sysaza.transforms.ListLookupKeysFamilySlimer');
SELECT nw_block('RoleRelationshipLookupFieldSlimer', 'RoleRelationships', 'CONV',
    'net.sysaza.customization.utils.RoleRelationshipLookupFieldSlimer');
SELECT nw_block('WorkflowDetail20212DataTransform', 'WorkflowDetail', 'CONV',
    'net.sysaza.customization.utils.WorkflowDetail20212DataTransform');
SELECT nw_block('WorkflowInstanceCustomizeTransform', 'WorkflowHeader', 'CONV',
    'net.sysaza.transforms.WorkflowInstanceCustomizeTransform');
SELECT nw_block('WorkflowInstancesCustomizeTransform2', 'WorkflowInstance', 'CONV',
    'net.sysaza.transforms.WorkflowInstancesCustomizeTransform2');
