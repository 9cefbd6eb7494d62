-- Seed rows for a database made by schema.sql: one zone, the base tenant "_base", one database
-- record pointing at this machine, one server record, one user able to log in, its role, and the
-- TableSchemas and DataItems rows the server reads first. Run as a superuser or the database
-- owner; safe to run again (each row is replaced by its key). psql variables (setup.sh passes
-- them; these are the defaults): dbhost, dbport, dbname, dbuser, dbpassword, zone, server,
-- admin, adminpassword.
\if :{?dbhost} \else \set dbhost localhost \endif
\if :{?dbport} \else \set dbport 5432 \endif
\if :{?dbname} \else \set dbname sysaza \endif
\if :{?dbuser} \else \set dbuser sysaza \endif
\if :{?dbpassword} \else \set dbpassword sysaza \endif
\if :{?zone} \else \set zone local \endif
\if :{?server} \else \set server local \endif
\if :{?admin} \else \set admin admin \endif
\if :{?adminpassword} \else \set adminpassword admin \endif

DO $$ BEGIN
    EXECUTE format('SET ROLE %I', (SELECT pg_get_userbyid(datdba) FROM pg_database
                                   WHERE datname = current_database()));
END $$;
-- The seed's own writes are not audited (see auditFunction).
SET application_name = '$1tx`setup';
SET client_min_messages = warning;

-- The stored form of a password that net.sysaza.utilities.PasswordHash.check accepts:
-- "<iterations>$<Base64 salt>$<Base64 PBKDF2-HMAC-SHA256 of 32 bytes>", random 16-byte salt.
CREATE OR REPLACE FUNCTION nw_password_hash(p text) RETURNS text LANGUAGE plpgsql AS $$
DECLARE
    n int := 210000;
    salt bytea := gen_random_bytes(16);
    u bytea := hmac(salt || '\x00000001'::bytea, convert_to(p, 'UTF8'), 'sha256');
    t bit(256) := ('x' || encode(u, 'hex'))::bit(256);
BEGIN
    FOR i IN 2..n LOOP
        u := hmac(u, convert_to(p, 'UTF8'), 'sha256');
        t := t # ('x' || encode(u, 'hex'))::bit(256);
    END LOOP;
    FOR i IN 0..31 LOOP
        u := set_byte(u, i, substring(t FROM i * 8 + 1 FOR 8)::int);
    END LOOP;
    RETURN n || '$' || encode(salt, 'base64') || '$' || encode(u, 'base64');
END $$;

-- Replaces the live row of table s.t whose nwData field k equals d->>k, in the base tenant.
CREATE OR REPLACE FUNCTION nw_put(s text, t text, k text, d jsonb) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('DELETE FROM %I.%I WHERE nwData->>%L = $1 AND nwTenantStripe = ''_base''', s, lower(t), k)
        USING d->>k;
    EXECUTE format('INSERT INTO %I.%I VALUES (uuid_generate_v1(), $1, NULL, ''_base'', now(), ''setup'','
        ' now(), ''setup'', ''00000000-0000-0000-0000-000000000000'')', s, lower(t)) USING d;
END $$;

-- A TableSchemas row in the base lifecycle and the security group System (which the permission
-- Administrator opens), with a DataItems row for each of its fields; each
-- field is given as "Name" or "Name:DataItemType" (Text by default). The row's other fields
-- (Triggers, keys, indexes ...), if any, are given as extra.
DROP FUNCTION IF EXISTS nw_schema_row(text, text, text, text[]);
CREATE OR REPLACE FUNCTION nw_schema_row(t text, category text, tabletype text, fields text[],
    extra jsonb DEFAULT '{}') RETURNS void LANGUAGE plpgsql AS $$
DECLARE f text;
BEGIN
    PERFORM nw_put('core', 'TableSchemas', 'TableSchema', jsonb_build_object('TableSchema', t,
        'SchemaCategory', category, 'TableSchemaType', tabletype, 'Lifecycle', 'base',
        'SystemGroup', 'System', 'TableSecurityGroup', 'System', 'ObjectState', 'Active',
        'Fields', coalesce((SELECT jsonb_agg(jsonb_build_object('Field', split_part(x, ':', 1))) FROM unnest(fields) x),
            '[]'))
        || extra);
    FOREACH f IN ARRAY fields LOOP
        PERFORM nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', split_part(f, ':', 1),
            'DataItemType', coalesce(nullif(split_part(f, ':', 2), ''), 'Text'), 'Lifecycle', 'base'));
    END LOOP;
END $$;

-- DatabasePassword is kept as plain text: EncryptData.getDecryptedValue returns a value that is not
-- in its encrypted form as it is (an encrypted one would need the server's EncryptionKey).
SELECT nw_put('cloudauth', 'znwDatabases', 'DatabaseKey', jsonb_build_object('DatabaseKey', 'local',
    'DatabaseType', 'PostgreSQL', 'URL', 'jdbc:postgresql://' || :'dbhost' || ':' || :'dbport',
    'Database', :'dbname', 'User', :'dbuser', 'DatabasePassword', :'dbpassword',
    'DbSchema', 'tenant', 'CoreSchema', 'core', 'CloudSchema', 'cloud', 'CloudAuthSchema', 'cloudauth'));

-- Release: the zone's release; logic blocks are generated only up to it (LogicBlockVersioning),
-- those that name no version being of release 2000.1.
SELECT nw_put('cloudauth', 'znwZones', 'Zone', jsonb_build_object('Zone', :'zone', 'Active', true,
    'TenantDatabase', 'local', 'TenantCoreDatabase', 'local', 'CloudAdminDB', 'local',
    'Release', '2026.1', 'znwServerList', '[]'::jsonb));

SELECT nw_put('cloudauth', 'znwTenants', 'TenantID', jsonb_build_object('TenantID', '_base',
    'TenantName', 'Base tenant', 'BaseTenant', '_base', 'Active', true, 'DefaultZone', :'zone',
    'DefaultLifecycle', 'base', 'MultiTenancyOption', 'stripe', 'SessionTimeout', 12,
    'znwTenantZones', jsonb_build_array(jsonb_build_object('Zone', :'zone'))));

SELECT nw_put('cloudauth', 'TenantLocalizationConfig', 'TenantLanguageTag', jsonb_build_object(
    'TenantLanguageTag', 'en-US', 'CountryCode', '840', 'SupportedLanguages',
    jsonb_build_array(jsonb_build_object('TenantLanguageTag', 'en-US', 'SupportedLanguageState', 'ACTIVE'))));

-- ConnectionPoolSize: the start applies it to the JDBC pools (none gives 2, too few for a cube load).
-- ServerKeyValue: settings the start applies (CloudServers.setCacheProperties); EncryptionKey, the
-- key of the secrets the server stores (a user's multi-factor secret ...), is made for this
-- database at its first set-up and kept when the seed is loaded again.
SELECT nw_put('cloudauth', 'znwServers', 'ServerName', jsonb_build_object('ServerName', :'server',
    'SystemUser', :'admin', 'AuthenticationServerName', :'server', 'DefaultZone', :'zone',
    'ServerPath', 'http://localhost:8080', 'Port', '8080', 'InternalPort', '8080', 'ConnectionPoolSize', 10,
    'ServerInstructions', jsonb_build_array('API', 'AUTH', 'ASYNC'),
    'znwServerZones', jsonb_build_array(jsonb_build_object('Zone', :'zone')),
    'ServerKeyValue', jsonb_build_array(jsonb_build_object('ServerKey', 'EncryptionKey', 'ServerValue',
        coalesce((SELECT kv->>'ServerValue' FROM cloudauth.znwservers, jsonb_array_elements(nwData->'ServerKeyValue') kv
                  WHERE nwData->>'ServerName' = :'server' AND kv->>'ServerKey' = 'EncryptionKey'),
                 encode(gen_random_bytes(32), 'base64'))))));

-- The token signing keys' shared state of the server's authentication server; AuthId "0" marks
-- a record that no server has written yet, which the first save of the keys takes over.
SELECT nw_put('cloudauth', 'znwAuthState', 'ServerIdentifier', jsonb_build_object('ServerIdentifier',
    :'server', 'AuthId', '0', 'ServerOnly', false));

SELECT nw_put('cloudauth', 'znwUsers', 'UserName', jsonb_build_object('UserName', lower(:'admin'),
    'Password', nw_password_hash(:'adminpassword'), 'Active', true, 'IsConverted', true,
    'SkipPasswordReset', true, 'DefaultZone', :'zone', 'DefaultLifecycle', 'base',
    'EmailAddress', lower(:'admin') || '@localhost',
    'AssignedRoles', jsonb_build_array(jsonb_build_object('Role', 'Administrator'))));

SELECT nw_put('cloud', 'Roles', 'Role', jsonb_build_object('Role', 'Administrator', 'Active', true,
    'PermissionsList', jsonb_build_array(jsonb_build_object('Permission', 'Administrator')),
    'znwServerZones', jsonb_build_array(jsonb_build_object('Zone', :'zone'))));
SELECT nw_put('cloud', 'Permissions', 'Permission', jsonb_build_object('Permission', 'Administrator',
    'Active', true, 'AccessRules', jsonb_build_array(jsonb_build_object('SecurityGroup', 'System',
    'AllowRead', true, 'AllowInsert', true, 'AllowUpdate', true, 'AllowDelete', true))));

SELECT nw_put('core', 'Lifecycles', 'Lifecycle', jsonb_build_object('Lifecycle', 'base', 'LifecycleType', 'Base'));
-- The lookup of the metadata tables kept as sparse rows (read for every table the server opens);
-- a fresh database has none.
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'SparseTables',
    'SystemGroup', 'System', 'Lifecycle', 'base', 'LookupKeys', '[]'::jsonb));

-- The system fields every persisted table gets (BdmProcessor adds znwSystemInfo's fields; nwBaseVersion:
-- the version a pending record was made from, which a NATE fetch of chosen fields asks for), and
-- the tables that the start, log-in and the background jobs read through BdmProcessor.
SELECT nw_schema_row('znwSystemInfo', 'TenantCore', 'Component', ARRAY['nwId:Id', 'nwTenantStripe',
    'nwCreatedDate:DateTime', 'nwCreatedByUser', 'nwLastModifiedDate:DateTime', 'nwLastModifiedByUser',
    'znwWorkflowInstance:Object', 'nwNateId:Id', 'nwNateDisposition', 'nwNatePendingTime:DateTime', 'nwBaseVersion']);
-- The system fields every subtable row gets, and the TableSchemas fields that define a table.
SELECT nw_schema_row('znwSubTableInfo', 'TenantCore', 'Component', ARRAY['nwSubTableRecordId:Id']);
-- InternalSeq: a subtable row's position (SubTableMainExpansion), a hidden field of every subtable
-- that an application's generation lays out.
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'InternalSeq',
    'DataItemType', 'Number', 'Lifecycle', 'base'));
-- A table's triggers (BdmProcessor.loadTriggers), indexes and their fields (the primary and unique
-- keys; TableSchemaDDLSync makes the indexes).
SELECT nw_schema_row('Fields', 'TenantCore', 'Sub', ARRAY['Field', 'Required:TrueFalse', 'znwSparseOwner',
    'Locked:TrueFalse', 'MasterLookup:TrueFalse', 'TypeAheadOnly:TrueFalse', 'WorkField:TrueFalse']);
SELECT nw_schema_row('Triggers', 'TenantCore', 'Sub', ARRAY['LogicBlock', 'TriggerType', 'Active:TrueFalse',
    'ForceRollback:TrueFalse', 'PreventRecursion:TrueFalse']);
SELECT nw_schema_row('Indexes', 'TenantCore', 'Sub', ARRAY['IndexId', 'PrimaryIndex:TrueFalse', 'Unique:TrueFalse',
    'BaseIndex:TrueFalse']);
SELECT nw_schema_row('IndexFields', 'TenantCore', 'Sub', ARRAY['IndexId', 'IndexFieldName', 'IgnoreCase:TrueFalse',
    'IndexType', 'IndexSubFieldName']);
-- A header detail table (TableSchemaType Header/Detail, over a Header and its Detail tables; BdmProcessor)
-- names its header, its details (whose DetailTableArray populatedetailarray keeps) and the header
-- fields its details share.
SELECT nw_schema_row('DetailTables', 'TenantCore', 'Sub', ARRAY['DetailTable']);
SELECT nw_schema_row('CommonFields', 'TenantCore', 'Sub', ARRAY['HeaderItem', 'DetailItem', 'AllowChanges:TrueFalse']);
-- What else BdmProcessor reads of a table: a view's fields (ViewFieldSelections, which ViewFieldsLoaderLb fills
-- from its ViewTableName), a join's tables and fields, a settings table's fields, the cached fields of a cached
-- table, its actions' blocks, its dependent and filtered lookups, the country code fields of a localizable
-- table, the auto indexes (TableIndexAutoSuggestionHandler) and the purge group that a PurgeConfiguration
-- record of PurgeGroup deletes (PurgeHandler).
SELECT nw_schema_row('ViewFieldSelections', 'TenantCore', 'Sub', ARRAY['ViewField']);
SELECT nw_schema_row('JoinTables', 'TenantCore', 'Sub', ARRAY['TableSchema']);
SELECT nw_schema_row('JoinFields', 'TenantCore', 'Sub', ARRAY['TableSchemaForJoins', 'TableSchemaForJoins2',
    'Table1Fields', 'Table2Fields']);
SELECT nw_schema_row('SettingsFields', 'TenantCore', 'Sub', ARRAY['Field', 'OrganizationType',
    'DoNotTraverseOnNullSetting:TrueFalse']);
SELECT nw_schema_row('CacheAdditionalFields', 'TenantCore', 'Sub', ARRAY['CacheFieldName']);
SELECT nw_schema_row('ActionBlocks', 'TenantCore', 'Sub', ARRAY['SchemaAction', 'LogicBlock']);
SELECT nw_schema_row('FilteredLookups', 'TenantCore', 'Sub', ARRAY['ControllingDataItem', 'DependentDataItem',
    'ReverseDependentLookupEnable:TrueFalse']);
SELECT nw_schema_row('FilteredSchemaLookups', 'TenantCore', 'Sub', ARRAY['SchemaLookupField', 'DataMapperObject:Object']);
SELECT nw_schema_row('SubListCommon', 'TenantCore', 'Sub', ARRAY['SubList', 'HeaderItem', 'DetailItem',
    'AllowChanges:TrueFalse']);
SELECT nw_schema_row('DeriveCountryCodeList', 'TenantCore', 'Sub', ARRAY['Field']);
SELECT nw_schema_row('IndexAuto', 'TenantCore', 'Sub', ARRAY['IndexFieldName', 'IndexDisabled:TrueFalse']);
-- A record of a customizable table (TableSchemas, DataItems, Lookups, WorkflowHeader, LogicBlocks,
-- Applications, AppSettings, Menus) that a tenant customizes (om_copy) keeps its delta from the base
-- (nwObjectDelta), its owner (znwSparseOwner, also on its Fields and LookupKeys rows), IsCustomization
-- and the pattern that names the fields a tenant may change (CustomPattern). A table's archive
-- settings and record notes (seed/workflow.sql) are its last fields.
SELECT nw_schema_row('TableSchemas', 'TenantCore', 'Main', ARRAY['TableSchema', 'SchemaCategory',
    'TableSchemaType', 'Lifecycle', 'SystemGroup', 'TableSecurityGroup', 'ObjectState', 'Fields:SchemaList',
    'LookupField', 'CreateAudit:TrueFalse', 'Indexes:SchemaList', 'IndexFields:SchemaList', 'Triggers:SchemaList',
    'IsExtensionV3:TrueFalse', 'ExtensionBaseTable', 'PrimaryField', 'ParentField', 'nwObjectDelta:Object',
    'znwSparseOwner', 'IsCustomization:TrueFalse', 'CustomPattern', 'HeaderSchema', 'DetailTables:SchemaList',
    'CommonFields:SchemaList', 'AllowArchiving:TrueFalse', 'AllowAdditionalFilters:TrueFalse', 'ArchiveWorkflowState',
    'ArchiveWorkflowStateType', 'ArchiveGroup', 'ArchiveFilterCriteria:SchemaList', 'AllowRecordNotes:TrueFalse',
    'DataItem', 'ProductModule', 'TableLabels', 'LookupFieldSecondary', 'LookupFieldTertiary', 'DetailSchema',
    'IndexQueryRestriction:TrueFalse', 'IndexAuto:SchemaList', 'ViewTableName', 'ViewFieldSelections:SchemaList',
    'ViewSort:Object', 'ViewFilter:Object', 'JoinSchema', 'PrimaryJoinSchema', 'JoinTables:SchemaList',
    'JoinFields:SchemaList', 'PrimaryJoinSchemaField', 'SecondaryJoinSchemaField', 'RelationshipCardinality',
    'SettingsFields:SchemaList', 'CustomSettingFilter', 'CacheBackingTable:TrueFalse', 'CacheNameField',
    'CacheAdditionalFields:SchemaList', 'ActionBlocks:SchemaList', 'FilteredLookups:SchemaList',
    'FilteredSchemaLookups:SchemaList', 'SubListCommon:SchemaList', 'IsLocalizable:TrueFalse',
    'DeriveCountryCodeList:SchemaList', 'PurgeActive:TrueFalse', 'PurgeGroupLookup']);
-- A data item's synonyms: its labels and help text, each where it applies (Synonym,
-- GlobalizationUtils): families and modules are lists of text.
SELECT nw_schema_row('Synonyms', 'TenantCore', 'Sub', ARRAY['Label', 'ShortLabel', 'HelpText', 'SynFamily',
    'SynModule', 'ApplicationName', 'JoinTable', 'SubtableField', 'TableLookupDataItem']);
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', d, 'DataItemType', 'Text',
    'LookupType', 'Multiple', 'Lifecycle', 'base')) FROM unnest(ARRAY['SynFamily', 'SynModule']) d;
-- A data item's list lookup, related table and field, the Name/Address object it holds, and
-- whether it is numbered on insert (AutomaticNumberDefinition); the format and validation that a
-- name space gives it (namespaceupdate); and what else DataDictBuilder reads of it.
SELECT nw_schema_row('DataItems', 'TenantCore', 'Main', ARRAY['DataItem', 'DataItemType', 'Lifecycle',
    'LookupName', 'RelatedTableSchema', 'RelatedSchemaField', 'ObjectSchema', 'IsNextNumber:TrueFalse',
    'FieldFormat', 'Validation', 'nwObjectDelta:Object', 'znwSparseOwner', 'IsCustomization:TrueFalse', 'CustomPattern',
    'SystemGroup', 'ObjectOwner', 'ObjectStamp', 'ObjectStatus', 'ReleasedWith', 'LookupType',
    'LookupMinimumSelection:Number', 'LookupFieldPrimary', 'LookupFieldSecondary', 'LookupFieldTertiary',
    'DisplaySecondaryLookup:TrueFalse', 'DisplayWorkflowLookup:TrueFalse', 'TertiaryAsDisplayOnly:TrueFalse',
    'DynamicLookup', 'DynamicTableLookupField', 'UseDynamicTableLookupFields:TrueFalse', 'DataPrecision:Number',
    'DisplayPrecision:Number', 'NumberCommaSeparated:TrueFalse', 'NumberPercent:TrueFalse', 'DateFormat',
    'TimeFormat', 'TimeAsDuration:TrueFalse', 'EncryptType', 'MultiSegment:TrueFalse', 'Synonyms:SchemaList']);
SELECT nw_schema_row('LookupKeys', 'TenantCoreAdmin', 'Sub', ARRAY['LookupValue', 'LookupDescription',
    'LookupValueDisabled:TrueFalse', 'znwSparseOwner', 'DependentValue']);
SELECT nw_schema_row('Lookups', 'TenantCore', 'Main', ARRAY['LookupName', 'SystemGroup', 'Lifecycle',
    'LookupDisplay', 'LookupKeys:SchemaList', 'nwObjectDelta:Object', 'znwSparseOwner', 'IsCustomization:TrueFalse',
    'CustomPattern', 'LookupShowAll:TrueFalse', 'IsExtension:TrueFalse', 'ExtensionBaseLookup']);
-- Fields that hold a list of texts (a table's labels, the controlling values a dependent lookup key allows).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', d, 'DataItemType', 'Text',
    'LookupType', 'Multiple', 'Lifecycle', 'base')) FROM unnest(ARRAY['TableLabels', 'DependentValue']) d;
-- A Branch lifecycle's workbench status (WorkbenchHandler: Active to track its changes) and whether its
-- objects change in place (ObjectLifecycleUtils: a record without AllowInPlace is not locked, one posted
-- without it holds false, locked).
SELECT nw_schema_row('Lifecycles', 'TenantCoreAdmin', 'Main', ARRAY['Lifecycle', 'LifecycleType',
    'WorkbenchLifecycleStatus', 'AllowInPlace:TrueFalse']);
-- A user's roles: kept on the user record (log-in reads them there) and as AssignedRoles rows
-- (UserSubTableHandler), each with the zone it holds in and its expiration (UpdateUserRoleExpiration).
SELECT nw_schema_row('AssignedRoles', 'CloudAuth', 'Sub', ARRAY['Role', 'Zone', 'ZoneExclusive:TrueFalse',
    'ExpirationDate:Date']);
-- The zones and other tenants a user may use (JwtTokenHandler, RefreshUserZones) and what its log-in reads.
SELECT nw_schema_row('AllowedZones', 'CloudAuth', 'Sub', ARRAY['Zone']);
SELECT nw_schema_row('AllowedTenants', 'CloudAuth', 'Sub', ARRAY['TenantID']);
SELECT nw_schema_row('znwUsers', 'CloudAuth', 'Main', ARRAY['UserName', 'EmailAddress', 'Active:TrueFalse',
    'DefaultZone', 'DefaultLifecycle', 'Password', 'RequiredPasswordChange:TrueFalse', 'IsConverted:TrueFalse',
    'AssignedRoles:SchemaList', 'SsoLoginOnly:TrueFalse', 'TwoFactorAuth:TrueFalse', 'RequireTwoFactor:TrueFalse',
    'MobileNumber', 'TwoFactorSecret', 'FirstName', 'LastLoginDateTime:DateTime', 'AllowedZones:SchemaList',
    'ExplicitZones:TrueFalse', 'AllowedTenants:SchemaList', 'TrustIPMFA:TrueFalse', 'RestrictIP:TrueFalse',
    'LifecycleChange:TrueFalse', 'RoleChange:TrueFalse', 'ZoneChange:TrueFalse', 'ClientSwitchesUIConfigProfile',
    'TestUser:TrueFalse', 'DeactivationDelegate']);
SELECT nw_schema_row('NateContainers', 'Tenant', 'Main', ARRAY['NateContainerState',
    'NateContainerType', 'NateContainerZone', 'NateContainerId', 'NateContainerData:Object',
    'NateContainerFormatVersion:Number', 'NateContainerListenerData:Object', 'NateContainerIsAsync:TrueFalse',
    'NateContainerIsNested:TrueFalse', 'NateParentId:Id', 'NateContainerTemplateMode:TrueFalse', 'UserNwId:Id']);
SELECT nw_schema_row('CompensatingTransactions', 'Tenant', 'Main', ARRAY['CTState', 'CTZone', 'CTNateContainerId',
    'CTAppKey', 'CTUserId', 'CTTable', 'CTLogicBlock', 'CTDriverRecord:Object', 'CTTimeoutInterval:Number',
    'CTQueuedTime', 'CTTargetExecuteTime', 'CTErrors:Object', 'CTLocalRunId']);
SELECT nw_schema_row('znwAsyncJobs', 'CloudAdmin', 'Main', ARRAY['JobStatus', 'JobSummary', 'JobProgress',
    'JobErrorMessage', 'JobSubmitted', 'JobRunning', 'JobCompleted', 'JobType', 'JobDetails:Object',
    'JobResults:Object', 'JobDependencies:Object', 'JobSkipOnDependencyFailure:TrueFalse', 'JobWaiting:TrueFalse',
    'JobSequentialKey', 'JobServer', 'JobServerRunId', 'JobClaim', 'JobAdoptionCount:Number', 'JobUser', 'JobTenant']);
-- WorkflowWildcardedPostRunLogicBlocks: the header's post run blocks for the transitions that match
-- their states (WorkflowCompilePostRunLBs), rows as WorkflowDetail's post run blocks.
SELECT nw_schema_row('WorkflowHeader', 'TenantCore', 'Main', ARRAY['WorkflowName', 'TableSchema',
    'WorkflowProduction:TrueFalse', 'Lifecycle', 'SystemGroup', 'nwObjectDelta:Object', 'znwSparseOwner',
    'IsCustomization:TrueFalse', 'CustomPattern', 'WorkflowCustomStatus', 'WorkflowWildcardedPostRunLogicBlocks:Object']);

-- The logic blocks (core.LogicBlocks) and their generations, which the logic block loader reads;
-- a block's status row goes with it (its pre-delete trigger).
SELECT nw_schema_row('LogicBlocks', 'TenantCore', 'Main', ARRAY['LogicBlock', 'BlockVersion', 'TableSchema',
    'ObjectOwner', 'BaseObjectStamp', 'LogicBlockData:Object', 'BuildMessage', 'FieldUsageXref:Object',
    'ProductModule', 'LogicBlockArchetype', 'HDHeaderTableSchema', 'HDDetailTableSchema', 'ParentObjectBlock',
    'LBGenBootstrap:TrueFalse', 'PublicPrivate', 'SecBlock:TrueFalse', 'BlockType', 'DraftMode:TrueFalse',
    'LogicBlockSecurityGroup', 'LbRequireNewTxn:TrueFalse', 'LogicBlockVersion', 'UserLock', 'ObjectStatus',
    'SystemGroup', 'UseNATEContainer:TrueFalse', 'SaveSource:TrueFalse', 'IsExtension:TrueFalse',
    'ParentCommitId:Id', 'CurrentCommitId:Id', 'FullyQualifiedName', 'IsLocalization:TrueFalse',
    'HandThrown:TrueFalse', 'IsCustomization:TrueFalse', 'CustomPattern', 'Lifecycle', 'nwObjectDelta:Object',
    'znwSparseOwner', 'LogicBlockExtensionSub:SchemaList'], '{"Triggers": [{"LogicBlock":
    "LogicBlocksPreDeleteCleanUpLogicBlocksStatus", "TriggerType": "PRE_DELETE", "Active": true}]}');
-- The blocks that a specialization block runs before or after (ProcessLogicBlockSpecializations).
SELECT nw_schema_row('LogicBlockExtensionSub', 'TenantCore', 'Sub', ARRAY['LogicBlockLookup', 'PreExecute:TrueFalse',
    'PostExecute:TrueFalse']);
SELECT nw_schema_row('LogicBlocksGenerations', 'TenantCore', 'Main', ARRAY['LogicBlock', 'Zone', 'Lifecycle',
    'LbSnippetChecksum', 'GenerationDate:DateTime', 'GenerationStatus', 'ServerSource', 'GitSource',
    'HostServerID', 'SystemGroup', 'PublicPrivate', 'BlockType', 'IsExtension:TrueFalse',
    'IsLocalization:TrueFalse', 'LogicBlockSecurityGroup', 'TableSchema', 'FullyQualifiedName',
    'HandThrown:TrueFalse', 'LbRequireNewTxn:TrueFalse', 'UseNATEContainer:TrueFalse', 'ClassBytes:Binary']);
-- A block's generation status in its zone (GenerationDriver; read by NwFetch, deleted with the block),
-- its versions (system library LbVersions and LbDeleteVersions, LBSlimerWithVersions, the diff tool),
-- the audit of its fetches against the tables' indexes with a row per action (system library
-- LogicBlockIndexAudit), the debugger's breakpoints kept per user and block, the block scans
-- (system library lbscan) and the catalogue of logic actions (LogicBlockValidation, AssetUsage).
SELECT nw_schema_row('LogicBlocksStatus', 'TenantCore', 'Main', ARRAY['LogicBlock', 'Lifecycle', 'Zone',
    'GenerationStatus', 'GenerationDate:DateTime']);
SELECT nw_schema_row('LogicBlockVersions', 'TenantCore', 'Main', ARRAY['LogicBlock', 'Lifecycle',
    'LogicBlockVersionName', 'LogicBlockVersionDescription', 'LogicBlockVersionNwId', 'LogicBlockData:Object']);
SELECT nw_schema_row('LogicBlockInformation', 'TenantCore', 'Sub', ARRAY['ActionName', 'ActionNumber:Number',
    'FilterFields', 'MatchesIndices:TrueFalse', 'TableSchema', 'IndexId', 'IndexFieldsList', 'LogicBlock',
    'ContainsOR:TrueFalse', 'ContainsSort:TrueFalse', 'ContainsDynamicExpr:TrueFalse']);
SELECT nw_schema_row('LogicBlocksIndexAudit', 'TenantCore', 'Main', ARRAY['LogicBlock', 'SystemGroup', 'ProductModule',
    'RequiresReview:TrueFalse', 'Lifecycle', 'DataCollectionDate:DateTime', 'LogicBlockInformation:SchemaList']);
SELECT nw_schema_row('LogicBlockBreakpointsActionsSubTable', 'Tenant', 'Sub', ARRAY['LogicBlockActionGuId']);
SELECT nw_schema_row('LogicBlockBreakpoints', 'Tenant', 'Main', ARRAY['UserNameLookupText', 'Lifecycle',
    'LogicBlockLookup', 'LogicBlockBreakpointsActionsSubTable:SchemaList']);
SELECT nw_schema_row('LbScanResultEntries', 'Tenant', 'Sub', ARRAY['LbScanResultEntryTextArea:TextArea']);
SELECT nw_schema_row('LbScanSequenceExecution', 'Tenant', 'Sub', ARRAY['LbScanCrossActionSequenceNumber:Number',
    'LbScanSequenceNumberIsIndependentResult:TrueFalse']);
SELECT nw_schema_row('LbScanLogicActionsList', 'Tenant', 'Sub', ARRAY['LbScanLogicAction']);
SELECT nw_schema_row('LbScanZonesList', 'Tenant', 'Sub', ARRAY['LbScanZone']);
SELECT nw_schema_row('LbScanFamiliesList', 'Tenant', 'Sub', ARRAY['LbScanFamily', 'LbScanZone']);
SELECT nw_schema_row('LbScanLifecyclesList', 'Tenant', 'Sub', ARRAY['LbScanLifecycle']);
SELECT nw_schema_row('LbScanSearchExpressions', 'Tenant', 'Sub', ARRAY['LbScanJsonSearchBlockType',
    'LbScanCrossActionSequenceNumber:Number', 'LbScanJsonSearchBlock', 'LbScanJsonSearchBlockVariable', 'LbScanAndId',
    'LbScanOrId:Number', 'LbScanCondition', 'LbScanAttribute', 'LbScanValue:Object']);
SELECT nw_schema_row('LbScanDefinition', 'Tenant', 'Main', ARRAY['LbScanName', 'LbScanSearchType',
    'LbScanClearPreviousResults:TrueFalse', 'LbScanNumResults:Number', 'LbScanMostRecentResultId',
    'LbScanResultEntries:SchemaList', 'LbScanSequenceExecution:SchemaList', 'LbScanLogicActionsList:SchemaList',
    'LbScanZonesList:SchemaList', 'LbScanFamiliesList:SchemaList', 'LbScanLifecyclesList:SchemaList',
    'LbScanSearchExpressions:SchemaList']);
SELECT nw_schema_row('LogicActions', 'CloudCoreAdmin', 'Main', ARRAY['DisplayName', 'BlockTypeMS',
    'ActionValidation:Object']);
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'BlockTypeMS', 'DataItemType', 'Text',
    'LookupName', 'BLockType', 'LookupType', 'Multiple', 'Lifecycle', 'base'));
-- The logic actions (LogicActionID), each under the ID that an action's LogicActionId holds: the block
-- validation keys its catalogue by the record's nwId, which the nwData's nwId stands for. BlockTypeMS: the
-- kinds of block that may use it; the test harness's calls and asserts only in a TEST block (a call runs in the
-- harness only from one). NewDSNValidation: it creates a doc source under its docSourceName.
SELECT nw_put('cloud', 'LogicActions', 'nwId', jsonb_build_object('nwId', a, 'DisplayName', a, 'BlockTypeMS',
    CASE WHEN a IN ('AssertMessage', 'AssertRecord', 'TestLogicBlock', 'TestLogicBlockV2') THEN jsonb_build_array('TEST')
    ELSE jsonb_build_array('TRANS', 'ASYNC', 'BACK', 'VALID', 'TEST', 'CONV', 'FINAL') END)
    || CASE WHEN a IN ('AddSubtableRecord', 'AssertMessage', 'CallLogicBlock', 'CallLogicBlockDynamic',
        'CallLogicBlockDynamicV2', 'CallLogicBlockV2', 'FetchDistinct', 'FetchOriginalRecord', 'FetchWithLock', 'Insert',
        'LoopMessageList', 'LoopMultiselect', 'LoopTempList', 'Query', 'QueryContextTable', 'QueryDataTable',
        'QueryEntityTable', 'QueryHeaderDetail', 'QueryMessages', 'QuerySubtable', 'QueryTableLookup', 'TestLogicBlock',
        'TestLogicBlockV2') THEN jsonb_build_object('ActionValidation', jsonb_build_object('NewDSNValidation', true))
    ELSE '{}' END)
FROM unnest(ARRAY['AddAllMessages', 'AddNotifyUser', 'AddSubtableRecord', 'AssertMessage', 'AssertRecord',
    'AssignValue', 'AutoNumber', 'BuildDateEventCriteria', 'BuildDynamicExpression', 'BuildDynamicSort', 'BulkUpdate',
    'CallExternalEndpoint', 'CallLogicBlock', 'CallLogicBlockDynamic', 'CallLogicBlockDynamicV2', 'CallLogicBlockV2',
    'ClearContextTable', 'ClearMessages', 'ClearSubtable', 'ClearTempTable', 'Comment', 'ConcatenateText', 'Conditional',
    'ConvertCurrency', 'ConvertToText', 'CopyAttachments', 'CreateHDStructure', 'CreateInterpolatedMessage',
    'CreateMessage', 'CreateTempTable', 'CustomizeLB', 'DateMath', 'DateTimeComposition', 'DateTimeDecomposition',
    'DateTimeMath', 'Delete', 'DeleteFromSubtable', 'Divide', 'ExecuteReport', 'FetchCube', 'FetchDistinct',
    'FetchOriginalRecord', 'FetchWithLock', 'FindBusySlots', 'FindDate', 'FindFreeSlot', 'HideShowEnableDisableFields',
    'Insert', 'InsertToContextTable', 'InterruptWithError', 'InterruptWithInterpolatedError', 'LogMessage', 'Loop',
    'LoopMessageList', 'LoopMultiselect', 'LoopTempList', 'MathExpression', 'Minus', 'Multiply', 'Query',
    'QueryContextTable', 'QueryDataTable', 'QueryEntityTable', 'QueryHeaderDetail', 'QueryMessages', 'QuerySubtable',
    'QueryTableLookup', 'QueueBackgroundLogicBlock', 'QueueBusinessEvent', 'QueueCompensatingTransaction',
    'QueueWorkflowStateChange', 'RandomNumber', 'RemoveCompensatingTransaction', 'RethrowError',
    'RetrieveModuleSettings', 'Round', 'SaveHD', 'SetMessage', 'StringOperations', 'Sum', 'SystemLibraryCall',
    'TestLogicBlock', 'TestLogicBlockV2', 'TraverseTree', 'Update', 'UpdateReturnValue', 'UpdateScore']) a;

-- A public hand-thrown logic block of table t that runs the class cls, with the Active generation
-- record of the zone that the logic block loader reads.
CREATE OR REPLACE FUNCTION nw_block(name text, t text, blocktype text, cls text) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE b jsonb := jsonb_build_object('LogicBlock', name, 'TableSchema', t, 'BlockType', blocktype,
    'HandThrown', true, 'FullyQualifiedName', cls, 'PublicPrivate', 'PUB', 'SystemGroup', 'System',
    'ProductModule', 'System', 'Lifecycle', 'base');
BEGIN
    PERFORM nw_put('core', 'LogicBlocks', 'LogicBlock', b);
    PERFORM nw_put('core', 'LogicBlocksGenerations', 'LogicBlock', b || jsonb_build_object('Zone',
        current_setting('nw.zone'), 'GenerationStatus', 'Active'));
END $$;
SELECT set_config('nw.zone', :'zone', false);

-- The seed's other files (db/seed/*.sql, setup.sh loads them after this one) follow.
