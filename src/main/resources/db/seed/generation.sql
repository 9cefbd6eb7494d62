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
