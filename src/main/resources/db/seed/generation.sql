-- The system tables that the actions of generated logic blocks read and that the seed does not
-- define elsewhere yet, in their plainest form (each to be replaced by its fuller definition).

-- EndpointConfig, EndpointResponse and EndpointResponseCode (CallExternalEndpoint): an endpoint
-- with its request mapping, its answer set, and the mapping of each answer code into the answer
-- table.
SELECT nw_schema_row('EndpointRequestFieldMap', 'TenantCoreAdmin', 'Sub', ARRAY['SchemaField', 'JSONPath',
    'RequestMappingType']);
SELECT nw_schema_row('EndpointConfig', 'TenantCoreAdmin', 'Main', ARRAY['EndpointName', 'Lifecycle', 'EndpointVerb',
    'EndpointURL', 'RequestTableSchema', 'EndpointRequestFieldMap:SchemaList', 'EndpointResponseName']);
SELECT nw_schema_row('EndpointResponse', 'TenantCoreAdmin', 'Main', ARRAY['EndpointResponseName', 'Lifecycle',
    'ResponseTableSchema']);
SELECT nw_schema_row('EndpointResponseFieldMap', 'TenantCoreAdmin', 'Sub', ARRAY['SchemaField', 'JSONPath',
    'ResponseMappingType']);
SELECT nw_schema_row('EndpointResponseCode', 'TenantCoreAdmin', 'Main', ARRAY['EndpointResponseName', 'Lifecycle',
    'ResponseCodeText', 'EndpointResponseFieldMap:SchemaList']);

-- Reports, ReportSettings and ReportExecutions (ExecuteReport): the report definitions, their
-- settings, and the executions that the report batch job runs; Applications: the report
-- application that ExecuteReport names, with its ReportName.
SELECT nw_schema_row('Reports', 'TenantCore', 'Main', ARRAY['ReportName', 'Lifecycle', 'ReportJson:Object']);
SELECT nw_schema_row('ReportSettings', 'Tenant', 'Main', ARRAY['ReportSettingName', 'ReportNameTextTL']);
SELECT nw_schema_row('ReportExecutions', 'Tenant', 'Main', ARRAY['ReportName', 'ReportExecutionStatus',
    'ReportExecutionErrors']);
SELECT nw_schema_row('Applications', 'TenantCore', 'Main', ARRAY['ApplicationName', 'Lifecycle', 'ReportName']);

-- SystemValues: the system values that a report's queries may name, each read as text.
SELECT nw_schema_row('SystemValues', 'CoreAdmin', 'Main', ARRAY['SystemValueKey', 'SystemEngineKey', 'DataItem']);
SELECT nw_put('core', 'SystemValues', 'SystemValueKey', jsonb_build_object('SystemValueKey', k,
    'SystemEngineKey', 'ALL', 'DataItem', 'Text'))
FROM unnest(ARRAY['USER', 'TENANT', 'ZONE', 'LIFECYCLE', 'TENANT_TIME_ZONE', 'CURRENT_DATE', 'CURRENT_TIME', 'NOW']) k;

-- Cubes and what a cube load reads and writes (FetchCube reads a loaded cube): the cube
-- definitions, their status (joined to them), the cube events with their targeted cubes and
-- messages, and the cross-references of loaded records; CubeLoadLb loads a cube from its record.
-- TableSchemas as seed.sql defines it, with the index subtables Indexes and IndexFields: a cube's
-- continuous table has the unique index of the cube's dimensions.
SELECT nw_schema_row('Indexes', 'TenantCore', 'Sub', ARRAY['IndexId', 'PrimaryIndex:TrueFalse', 'Unique:TrueFalse']);
SELECT nw_schema_row('IndexFields', 'TenantCore', 'Sub', ARRAY['IndexId', 'IndexFieldName']);
SELECT nw_schema_row('TableSchemas', 'TenantCore', 'Main', ARRAY['TableSchema', 'SchemaCategory',
    'TableSchemaType', 'Lifecycle', 'SystemGroup', 'TableSecurityGroup', 'ObjectState', 'Fields:SchemaList',
    'Indexes:SchemaList', 'IndexFields:SchemaList']);
SELECT nw_schema_row('CubePrimaryDataSourcesST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSource']);
SELECT nw_schema_row('CubeDimensionsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDimensionDataSource',
    'CubeDimensionField', 'CubeDimensionAlias', 'CubeDimensionSpecifierType', 'CubeDimensionRollUpSpecifier:Object',
    'CubeDimensionEmptySpecifier:Object']);
SELECT nw_schema_row('CubeTimeDimensionsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeTimeDimensionAlias']);
SELECT nw_schema_row('CubeFiltersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeFilterDataSource']);
SELECT nw_schema_row('CubeMetricsST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeMetricAlias', 'CubeMetricAggregation',
    'CubeMetricParamOneDataSource', 'CubeMetricParamOne']);
SELECT nw_schema_row('CubeMutationTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY['CubeDataSourceTable',
    'CubeMutationTriggerType']);
SELECT nw_schema_row('Cubes', 'TenantCoreAdmin', 'Main', ARRAY['Cube', 'CubeType', 'CubeContinuousTable',
    'CubeTransitionalTable', 'CubeTimeZone', 'CubeVersion', 'CubeFiscalDimensionIsEnabled:TrueFalse',
    'CubeSynchronousProcessingIsEnabled:TrueFalse', 'CubePrimaryDataSourcesST:SchemaList', 'CubeDimensionsST:SchemaList',
    'CubeTimeDimensionsST:SchemaList', 'CubeFiltersST:SchemaList', 'CubeMetricsST:SchemaList',
    'CubeMutationTriggersST:SchemaList', 'SystemGroup', 'Lifecycle']);
SELECT nw_schema_row('CubeStatus', 'Tenant', 'Main', ARRAY['Cube', 'CubeStatus', 'CubeInitStart:DateTime',
    'CubePerformedLoaderAction', 'CubeFinishedLoading:TrueFalse', 'CubeVersion']);
SELECT nw_schema_row('CubeStatusJoin', 'TenantCoreAdmin', 'Join', ARRAY['Cube', 'CubeContinuousTable',
    'CubeTransitionalTable'], '{"JoinSchema": "LeftOuter", "PrimaryJoinSchema": "Cubes",
    "JoinTables": [{"TableSchema": "CubeStatus"}], "JoinFields": [{"TableSchemaForJoins": "Cubes",
    "Table1Fields": "Cube", "TableSchemaForJoins2": "CubeStatus", "Table2Fields": "Cube"}]}');
SELECT nw_schema_row('CubeEventTargetedCubes', 'Tenant', 'Sub', ARRAY['Cube', 'CubeEventCubeIsProcessed:TrueFalse',
    'CubeEventCubeIsSkipped:TrueFalse']);
SELECT nw_schema_row('CubeEventInsightMessages', 'Tenant', 'Sub', ARRAY['CubeEventInsightMessage']);
SELECT nw_schema_row('CubeEvents', 'Tenant', 'Main', ARRAY['CubeEventStatus', 'CubeEventTransactionType',
    'CubeEventTriggerType', 'CubeEventFailureCount:Number', 'CubeEventZone', 'LocalRunId', 'KeepForever:TrueFalse',
    'CubeEventInsightMessages:SchemaList', 'CubeEventWorkflowFromState', 'CubeEventWorkflowFromStateType',
    'CubeEventWorkflowToState', 'CubeEventWorkflowToStateType', 'CubeEventWorkflowCurrentState',
    'CubeEventWorkflowCurrentStateType', 'CubeEventDataTable', 'CubeEventDataNwId:Id', 'CubeEventData:Object',
    'CubeEventType', 'CubeEventTargetedCubes:SchemaList']);
SELECT nw_schema_row('CubeRecordCrossReference', 'Tenant', 'Main', ARRAY['TableSchema', 'CubeCrossReferenceRecordId']);
SELECT nw_table('tenant', 'CubeRecordCrossReference');
SELECT nw_block('CubeLoadLb', 'Cubes', 'TRANS', 'net.sysaza.cubes.system.CubeLoadLb');
