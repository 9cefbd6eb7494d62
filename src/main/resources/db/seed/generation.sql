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
