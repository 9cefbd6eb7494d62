-- Schema of an empty database for the server: run once per database, as a superuser, on a
-- database owned by the server's login role (see setup.sh). Safe to run again.
--
-- Schemas (the names the seed's znwDatabases row and the settings' CloudAuthSchema give):
--   cloudauth  CLOUDAUTH, CLOUDAUTHCORE tables (users, tenants, zones, databases, servers ...)
--   cloud      CLOUDNATE tables (the code fixes this name) and the CLOUDADMIN,
--              CLOUDTENANTADMIN, CLOUDCOREADMIN tables (CloudSchema)
--   core       TENANTCORE, TENANTCOREADMIN, COREADMIN tables (metadata: CoreSchema)
--   tenant     TENANT tables (DbSchema)
-- each with its "_audit" and "_archive" companion, as NwDbJDBCDataDefinition.createSchema makes.
-- The tables created here are those the code names with a fixed table type; every other table
-- is made by the code's DDL path (TableSchemaDDLSync) from its TableSchemas row.

SET client_min_messages = warning;

CREATE EXTENSION IF NOT EXISTS "uuid-ossp";   -- uuid_generate_v1()
CREATE EXTENSION IF NOT EXISTS pg_trgm;       -- gin_trgm_ops indexes
CREATE EXTENSION IF NOT EXISTS pgcrypto;      -- seed.sql's password hash

DO $$ BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'views_read_only') THEN
        CREATE ROLE views_read_only NOLOGIN;
    END IF;
END $$;

-- Everything below belongs to the database's owner, the role the server logs in with.
DO $$ BEGIN
    EXECUTE format('SET ROLE %I', (SELECT pg_get_userbyid(datdba) FROM pg_database
                                   WHERE datname = current_database()));
END $$;

-- Audit trigger procedure: copies the row (the new image, or the old one for a delete) into the
-- audit table named by the trigger argument ("schema_audit.table_audit"). The connection's
-- application_name, set by NwContext as "$1" + 't'/'f' (audit disabled) + "x`" + user, turns
-- auditing off when its third character is 't'.
CREATE OR REPLACE FUNCTION auditFunction() RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
    app text := coalesce(current_setting('application_name', true), '');
    r record;
BEGIN
    IF substr(app, 1, 2) = '$1' AND substr(app, 3, 1) = 't' THEN
        RETURN NULL;
    END IF;
    IF TG_OP = 'DELETE' THEN r := OLD; ELSE r := NEW; END IF;
    EXECUTE format('INSERT INTO %s (AuditNwId, nwId, nwData, nwCustom, nwTenantStripe, nwCreatedDate,'
            ' nwCreatedByUser, nwLastModifiedDate, nwLastModifiedByUser, nwNateId, Application, Action,'
            ' Status, nwTransactionId) VALUES (uuid_generate_v1(), ($1).nwId, ($1).nwData, ($1).nwCustom,'
            ' ($1).nwTenantStripe, ($1).nwCreatedDate, ($1).nwCreatedByUser, ($1).nwLastModifiedDate,'
            ' ($1).nwLastModifiedByUser, ($1).nwNateId, $2, $3, $4, $5)', TG_ARGV[0])
        USING r, app, TG_OP, CASE WHEN TG_OP = 'DELETE' THEN 'OLD' ELSE 'NEW' END, txid_current()::text;
    RETURN NULL;
END $$;

-- A schema with its audit and archive companions.
CREATE OR REPLACE FUNCTION nw_schema(s text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('CREATE SCHEMA IF NOT EXISTS %I', s);
    EXECUTE format('CREATE SCHEMA IF NOT EXISTS %I', s || '_audit');
    EXECUTE format('CREATE SCHEMA IF NOT EXISTS %I', s || '_archive');
END $$;

-- A table in the fixed shape with its audit twin and trigger, the DDL that
-- NwDbJDBCDataDefinition.createTable runs (unquoted names, so lower case). NateTransactions has
-- no audit, as there.
CREATE OR REPLACE FUNCTION nw_table(s text, t text) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    tbl text := format('%I.%I', s, lower(t));
    aud text := format('%I.%I', s || '_audit', lower(t) || '_audit');
BEGIN
    EXECUTE 'CREATE TABLE IF NOT EXISTS ' || tbl || ' (nwId UUID not null, nwData jsonb not null,'
        ' nwCustom jsonb, nwTenantStripe text not null,'
        ' nwCreatedDate timestamp with time zone not null, nwCreatedByUser text not null,'
        ' nwLastModifiedDate timestamp with time zone not null, nwLastModifiedByUser text not null,'
        ' nwNateId UUID not null, PRIMARY KEY (nwTenantStripe, nwNateId, nwId))';
    IF lower(t) = 'natetransactions' THEN
        RETURN;
    END IF;
    EXECUTE 'CREATE TABLE IF NOT EXISTS ' || aud || ' (AuditNwId UUID not null, nwId UUID not null,'
        ' nwData jsonb not null, nwCustom jsonb, nwTenantStripe text not null,'
        ' nwCreatedDate timestamp with time zone not null, nwCreatedByUser text not null,'
        ' nwLastModifiedDate timestamp with time zone not null, nwLastModifiedByUser text not null,'
        ' nwNateId UUID not null, Application text not null, Action text not null,'
        ' Status text not null, nwTransactionId text, nwDiff text,'
        ' PRIMARY KEY (nwTenantStripe, AuditNwId))';
    EXECUTE format('DROP TRIGGER IF EXISTS %I ON %s', lower(t) || '_trigger', tbl);
    EXECUTE format('CREATE TRIGGER %I AFTER INSERT OR UPDATE OR DELETE ON %s'
        ' FOR EACH ROW EXECUTE PROCEDURE auditFunction(%L)', lower(t) || '_trigger', tbl,
        s || '_audit.' || lower(t) || '_audit');
END $$;

SELECT nw_schema(s) FROM unnest(ARRAY['cloudauth', 'cloud', 'core', 'tenant']) s;

SELECT nw_table('cloudauth', t) FROM unnest(ARRAY[
    'znwUsers', 'znwTenants', 'znwZones', 'znwDatabases', 'znwServers', 'znwTenantZoneLookup',
    'znwAuthState', 'znwSecurityKeys', 'znwSecurityTokens', 'TenantLocalizationConfig',
    'LoginHistory', 'DebugRequests', 'ShareableLinksTable', 'OptInFeatures', 'SystemLockout',
    'ZoneGroupDefinition', 'ZoneOverrideConfigAssignments', 'ZoneOverrideConfigDetail',
    'SsoIdentityProviderMetadata', 'SsoKeys', 'SsoServiceProviderMetadata',
    'LocalizationAuthorizationDetail', 'SolutionAuthorizationDetail',
    'SpecializationAuthorizationHeader', 'AssignedRoles', 'SupportedLanguages',
    'EmailDomainManagement',
    'MLIDLoginIntrusionDetection', 'MLIDLoginRiskLevelCounts', 'ZonesAndUsers']) t;

SELECT nw_table('cloud', t) FROM unnest(ARRAY[
    'Permissions', 'Roles', 'RoleRelationships', 'RestrictedFields', 'WorkflowRestrictedFields',
    'WorkflowSecurity', 'FlattenedRoleHierarchy', 'UserConfiguration', 'UserSettingsV2',
    'ClientSwitches', 'AuthorizedVerboseUsers', 'znwAsyncJobs', 'ZoneUpdate', 'MigrationUtility',
    'CustomizationConfig', 'CustomizationPatterns', 'NameSpaces', 'LanguageCrossReference',
    'DataTransformExecutionHeader', 'DataTransformExecutionDetail', 'NatePendingRecordCounts',
    'PurgeConfiguration', 'QueryOptimization', 'ServerTestSuiteRun', 'TableComparisonRuns',
    'TableComparisonResults', 'TenantWorkLimit', 'SpecializationHeader',
    'SpecializationLocalizationDetail', 'SpecializationSolutionDetail', 'LogicActions',
    'JobCompositions', 'ServerTestSuite', 'TenantConfig', 'DataTransforms', 'DataTransformMessages',
    'CustomizationMerge', 'TableStatistics',
    'MLIDConfigureTool', 'Globalization']) t;

SELECT nw_table('core', t) FROM unnest(ARRAY[
    'TableSchemas', 'DataItems', 'Lookups', 'LookupKeys', 'Lifecycles', 'Applications',
    'AppSettings', 'Menus', 'LogicBlocks', 'LogicBlocksGenerations', 'LogicBlocksStatus',
    'LogicBlockVersions', 'LogicBlockInformation', 'LogicBlocksIndexAudit',
    'LogicBlockAssetUsage', 'ViewMappings', 'Reports', 'Cubes', 'DataMarts', 'Approvals',
    'CalendarDefinitions', 'EndpointConfig', 'EndpointJWTokens', 'EndpointResponse',
    'EndpointResponseCode', 'FieldFormat', 'Groups', 'ListLookupCrossReference',
    'LocalizationDefinitions', 'SolutionDefinitions', 'NotificationChannelDefinition',
    'PatchDefinition', 'TableSchemasStatus', 'TableSchemasStatusInvalidTables', 'TaggingSetup',
    'Translations', 'UserOutOfOfficeState', 'WorkbenchLifecyclesHeader',
    'WorkbenchMetadataChangesDetail', 'WorkflowHeader', 'WorkflowDetail', 'ReferentialIntegrity',
    'AutomaticNumberDefinition', 'Card', 'DashboardPages', 'WorkflowTypes', 'WorkflowRules',
    'BusinessEventDefinitions', 'SystemValues', 'Decisions', 'MLModelDefs', 'MLAttrDefs', 'MLDataSrcDefs',
    'MLDataSrcJoinDefs', 'DataGenerators', 'RecordGenerators', 'FieldValueGenerators',
    'DataGeneratorSubtableDetailConfigs', 'OAuthConfig',
    'WorkflowOrchestrationConfig', 'AutomaticFormats',
    'LogicBlockExtensions', 'ApplicationsGeneration', 'TenantCoreTranslationTable', 'MergeTextTemplates',
    'FormatDefinitions', 'SecurityGroups']) t;

SELECT nw_table('tenant', t) FROM unnest(ARRAY[
    'NateContainers', 'CompensatingTransactions', 'Directory', 'UserOverrides',
    'NwDirUserLinkTest', 'CompanyStructureFlat', 'RecordNotes', 'WorkList', 'WorkflowInstance',
    'WorkflowNotificationConfigs', 'ApprovalInstance', 'EscalationConfig', 'TelemetrySession',
    'UserSettingsV3', 'CurrencyConfig', 'CalendarEventDefinitions', 'MessageDefinition',
    'MessageRecords', 'MessageTemplates', 'NwMessages', 'ReportExecutions',
    'ReportEngineArtifacts', 'ReportPrinterAdjustments', 'ReportPublishContent', 'ArchiveConfig',
    'GroupArchiveConfig', 'AttachmentsCrossReference', 'GenAppPerformance', 'LbScanDefinition',
    'LogicBlockBreakpoints', 'MLModels', 'MLModelStore', 'RoleAccessTool',
    'RoleAccessToolFilteredRowSecurity', 'RoleAccessToolFilteredWorkflow', 'AutomaticNumberValue',
    'AutomaticNumbering', 'CubeEvents', 'CubeStatus', 'NotificationInbox',
    'NotificationPayload', 'ReportSettings',
    'CurrencyConversion', 'TelemetrySessionSQLSummary']) t;

RESET ROLE;
