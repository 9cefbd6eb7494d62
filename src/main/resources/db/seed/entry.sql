-- What the entry points handed on by the routes and the start need of system tables that the seed
-- does not define yet (the fuller definitions of the other areas replace these at merge).

-- TableSchemas with PrimaryField and ParentField, which make a table relational (the tree walk);
-- also of area sec.
SELECT nw_schema_row('TableSchemas', 'TenantCore', 'Main', ARRAY['TableSchema', 'SchemaCategory',
    'TableSchemaType', 'Lifecycle', 'SystemGroup', 'TableSecurityGroup', 'ObjectState', 'Fields:SchemaList',
    'PrimaryField', 'ParentField']);

-- Applications (what a copy and a generation read of an application, FieldSelection being its
-- detail fields), and the application under which the table description reads TableSchemas; also
-- of area sec.
SELECT nw_schema_row('FieldSelection', 'TenantCore', 'Sub', ARRAY['Field']);
SELECT nw_schema_row('Applications', 'TenantCore', 'Main', ARRAY['ApplicationName', 'SystemGroup',
    'TableSchema', 'ApplicationType', 'ReadOnlyApplication:TrueFalse', 'Lifecycle', 'FieldSelection:SchemaList']);
SELECT nw_put('core', 'Applications', 'ApplicationName', jsonb_build_object('ApplicationName',
    'TableSchemasLogicBuilderLoader', 'TableSchema', 'TableSchemas', 'ApplicationType', 'Standard',
    'SystemGroup', 'System', 'Lifecycle', 'base'));

-- The scheduled data purges (PurgeHandler): a table's rows older than PurgeAge hours, every
-- PurgeFrequency hours.
SELECT nw_schema_row('PurgeConfiguration', 'CloudAdmin', 'Main', ARRAY['TableSchema', 'PurgeGroup',
    'PurgeFrequency:Number', 'PurgeAge:Number', 'PurgeActive:TrueFalse', 'PurgeSingleZone:TrueFalse',
    'PurgeQuery:Object', 'NextPurge:DateTime', 'LastPurge:DateTime', 'PurgeResults:Object', 'PurgeMessage',
    'RowsDeletedLastPurge:Number']);

-- The attachments of a record (also of area sec).
SELECT nw_schema_row('AttachmentsCrossReference', 'Tenant', 'Main', ARRAY['OwningSchema', 'OwningId',
    'AttachmentName', 'Status', 'AttachmentZone', 'AttachmentGroupId:Id', 'AttachmentDeleteDate:Date']);
