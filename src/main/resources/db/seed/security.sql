-- Seed of the security area (loaded by setup.sh after seed.sql, with its functions nw_put,
-- nw_schema_row and nw_block): the definitions of the tables of users, roles and permissions,
-- settings, formats, translations, currencies, calendars, decisions, specializations, zone
-- overrides, log-in history and its intrusion detection ..., the rows their jobs read by name,
-- and the hand-thrown logic blocks of these packages. Each field is one that the code reads or
-- writes (its NwData classes, field-type maps and constants).

-- Permissions, roles and the restricted-field profiles (PermissionsRoles, SecurePermissions,
-- PermissionsValidation, ValidateRoles).
SELECT nw_schema_row('AccessRules', 'CloudCoreAdmin', 'Sub', ARRAY['TableSchema', 'SecurityGroup',
    'AllowRead:TrueFalse', 'AllowInsert:TrueFalse', 'AllowUpdate:TrueFalse', 'AllowDelete:TrueFalse',
    'SkipRowSecurity:TrueFalse', 'FullUpdateAccess:TrueFalse', 'FilterFieldChameleon',
    'FilterValueChameleon:Object', 'RowSecurityGroup', 'TableLookupFilterField', 'SystemValue', 'Exclusive:TrueFalse',
    'AndRule:TrueFalse', 'FromValueChameleon:Object', 'ToValueChameleon:Object']);
SELECT nw_schema_row('FieldSecurity', 'CloudCoreAdmin', 'Sub', ARRAY['RestrictedFields', 'AllowRead:TrueFalse',
    'AllowInsert:TrueFalse', 'AllowUpdate:TrueFalse', 'TableSchema']);
-- A permission's rules on logic blocks, system actions, audit, application forms, app settings, workflow
-- transitions and organizational units (PermissionsHandler and its Permissions*Rules).
SELECT nw_schema_row('ActionSecurityLogicBlocks', 'CloudCoreAdmin', 'Sub', ARRAY['LogicBlockLookup', 'SecurityGroup',
    'SkipFieldSecurity:TrueFalse', 'SkipRowSecurity:TrueFalse', 'AllowFullUpdate:TrueFalse']);
SELECT nw_schema_row('ActionSecuritySystemAction', 'CloudCoreAdmin', 'Sub', ARRAY['TableSchema', 'SecurityGroup',
    'SystemActionType', 'AllowRead:TrueFalse', 'AllowModify:TrueFalse']);
SELECT nw_schema_row('ActionSecurityAudit', 'CloudCoreAdmin', 'Sub', ARRAY['TableSchema', 'SecurityGroup',
    'ActionSecurityAuditFullAccess:TrueFalse']);
SELECT nw_schema_row('ApplicationSecurityForm', 'CloudCoreAdmin', 'Sub', ARRAY['ApplicationName', 'FormType',
    'SecurityGroup']);
SELECT nw_schema_row('AppSettingSecurity', 'CloudCoreAdmin', 'Sub', ARRAY['AppSettingName', 'SecurityGroup']);
SELECT nw_schema_row('WorkflowTransitionSecurity', 'CloudCoreAdmin', 'Sub', ARRAY['WorkflowDefinition']);
SELECT nw_schema_row('OrgSecurity', 'CloudCoreAdmin', 'Sub', ARRAY['TableSchema', 'SecurityGroup', 'AllowRead:TrueFalse',
    'AllowInsert:TrueFalse', 'AllowUpdate:TrueFalse', 'AllowDelete:TrueFalse', 'UserOrg:TrueFalse',
    'OrganizationalUnit:Id', 'ApplyHierarchy:TrueFalse']);
SELECT nw_schema_row('Permissions', 'CloudCoreAdmin', 'Main', ARRAY['Permission', 'Active:TrueFalse', 'SystemGroup',
    'AccessRules:SchemaList', 'FieldSecurity:SchemaList', 'WorkflowSecurityProfiles:SchemaList',
    'ActionSecurityLogicBlocks:SchemaList', 'ActionSecuritySystemAction:SchemaList', 'ActionSecurityAudit:SchemaList',
    'ApplicationSecurityForm:SchemaList', 'AppSettingSecurity:SchemaList', 'WorkflowTransitionSecurity:SchemaList',
    'OrgSecurity:SchemaList']);
SELECT nw_schema_row('PermissionsList', 'CloudCoreAdmin', 'Sub', ARRAY['Permission', 'Permission_SystemGroup']);
SELECT nw_schema_row('znwServerZones', 'CloudCoreAdmin', 'Sub', ARRAY['Zone']);
-- The menus a role opens (Role, AllowedMenus): a family, or a module or category of it.
SELECT nw_schema_row('MenuRole', 'CloudCoreAdmin', 'Sub', ARRAY['MenuFamily', 'MenuModule', 'MenuCategory2']);
SELECT nw_schema_row('Roles', 'CloudCoreAdmin', 'Main', ARRAY['Role', 'Active:TrueFalse', 'SystemGroup',
    'PermissionsList:SchemaList', 'znwServerZones:SchemaList', 'MenuRole:SchemaList']);
SELECT nw_schema_row('FilterDataItems', 'CloudCoreAdmin', 'Sub', ARRAY['FilterDataItemName', 'HideField:TrueFalse',
    'DisableField:TrueFalse', 'ReplacementOptions', 'ReplaceText']);
SELECT nw_schema_row('RestrictedFields', 'CloudCoreAdmin', 'Main', ARRAY['ProfileName', 'TableSchema', 'SystemGroup',
    'Active:TrueFalse', 'FilterDataItems:SchemaList']);
-- A role's child roles (PermissionsRoles, AccessVisualization; MainRole and ParentRole as the
-- RoleRelationshipLookupFieldSlimer reads them), the organizational units each unit reaches, which
-- row security expands (CompanyStructureFlat), and the role access tool's rows per role, table and
-- rule (system library roleaccesstool).
SELECT nw_schema_row('RoleRelationships', 'CloudCoreAdmin', 'Main', ARRAY['ChildRoleName', 'ParentRoleName', 'MainRole',
    'ParentRole', 'znwSparseOwner']);
SELECT nw_schema_row('CompanyStructureFlat', 'Tenant', 'Main', ARRAY['OrganizationalUnit:Id',
    'AssociatedOrganizationalUnit:Id']);
SELECT nw_schema_row('RoleAccessTool', 'Tenant', 'Main', ARRAY['Role', 'SystemGroup', 'TableSchema', 'AllowRead:TrueFalse',
    'AllowUpdate:TrueFalse', 'AllowInsert:TrueFalse', 'AllowDelete:TrueFalse', 'FilteredAccess:TrueFalse',
    'WorkflowStateLookup', 'WorkflowStateTypeLookup']);
SELECT nw_schema_row('RoleAccessToolFilteredRowSecurity', 'Tenant', 'Main', ARRAY['nwHeaderId:Id', 'Role', 'SystemGroup',
    'TableSchema', 'RowSecurityGroup', 'TableLookupFilterField', 'FilterFieldChameleon',
    'FilterValueChameleon:Object', 'Exclusive:TrueFalse', 'AllowRead:TrueFalse', 'AllowUpdate:TrueFalse',
    'AllowInsert:TrueFalse', 'AllowDelete:TrueFalse', 'AndRule:TrueFalse']);
SELECT nw_schema_row('RoleAccessToolFilteredWorkflow', 'Tenant', 'Main', ARRAY['nwHeaderId:Id', 'Role', 'SystemGroup',
    'TableSchema', 'WorkflowDefinition', 'WorkflowTypeNameLookup', 'WorkflowFromState', 'WorkflowFromStateType',
    'WorkflowStateLookup', 'WorkflowStateTypeLookup', 'AllowRead:TrueFalse', 'AllowUpdate:TrueFalse',
    'AllowInsert:TrueFalse', 'AllowDelete:TrueFalse']);

-- The admin's role as the AssignedRoles row that role queries join against (UserSubTableHandler),
-- under the admin's record (a reload replaces both, so rows of replaced users go).
DELETE FROM cloudauth.assignedroles a WHERE NOT EXISTS (SELECT 1 FROM cloudauth.znwusers u
    WHERE u.nwId::text = a.nwData->>'nwHeaderId');
SELECT nw_put('cloudauth', 'AssignedRoles', 'nwHeaderId', jsonb_build_object('nwHeaderId', nwId::text,
    'Role', 'Administrator', 'InternalSeq', 0))
FROM cloudauth.znwusers WHERE nwData->>'UserName' = lower(:'admin') AND nwTenantStripe = '_base';

-- Name and address formats (FormatDefinitions): the parts each line holds, the parts required;
-- the Name and Address objects that data items of those types hold (NameObject, AddressObject).
SELECT nw_schema_row('FormatPartConfig', 'TenantCoreAdmin', 'Sub', ARRAY['FormatPart', 'FormatPartRequired:TrueFalse',
    'FormatPartViewExclude:TrueFalse']);
SELECT nw_schema_row('FormatDefinitions', 'TenantCoreAdmin', 'Main', ARRAY['FormatKeyValue', 'FormatType',
    'FormatLine01', 'FormatLine02', 'FormatLine03', 'FormatLine04', 'FormatLine05', 'FormatLine06', 'FormatLine07',
    'FormatLine08', 'FormatLine09', 'FormatLine10', 'FormatDefault:TrueFalse', 'FormatPartConfig:SchemaList']);
SELECT nw_schema_row('Address', 'TenantCore', 'Component', ARRAY['AddressFull', 'AddressMultiLine',
    'AddressStreetNumber', 'AddressStreetDirection', 'AddressStreetName', 'AddressStreetType', 'AddressLineAlternate',
    'AddressLine1', 'AddressLine2', 'AddressLine3', 'AddressPremiseType', 'AddressPremiseIdentifier',
    'AddressMajorMunicipality', 'AddressMinorMunicipality', 'AddressGoverningDistrict', 'AddressCity', 'AddressState',
    'AddressPostalCode', 'AddressCountry', 'FormatUsed', 'FormatKeyValue', 'AddressPostalCodePlusFour',
    'AddressCountryIsoAlpha3', 'AddressCountryIsoNumeric']);
SELECT nw_schema_row('Name', 'TenantCore', 'Component', ARRAY['NameName', 'NameNameInverted', 'NameTitleBeforeName',
    'NameNamesBeforeKeyNames', 'NamePrefixKeyNames', 'NameKeyNames', 'NameNamesAfterKeyNames', 'NameSuffixAfterKeyNames',
    'NameQualificationsHonorsAfterKeyNames', 'NameTitlesAfterNames', 'FormatUsed', 'FormatKeyValue']);
-- A data item's field format (FieldFormatDefinition, the table description).
SELECT nw_schema_row('FieldFormat', 'TenantCoreAdmin', 'Main', ARRAY['FieldFormat', 'FieldFormatMask',
    'FieldFormatPlaceholder', 'FieldFormatAlignRight:TrueFalse', 'PadWith']);
-- The default formats: an address as street lines then city, state and postal code; a name as
-- its parts in order.
SELECT nw_put('core', 'FormatDefinitions', 'FormatKeyValue', jsonb_build_object('FormatKeyValue', 'Address',
    'FormatType', 'ADDR', 'FormatDefault', true, 'FormatLine01', 'AddressLine1', 'FormatLine02', 'AddressLine2',
    'FormatLine03', 'AddrCityStatePostal'));
SELECT nw_put('core', 'FormatDefinitions', 'FormatKeyValue', jsonb_build_object('FormatKeyValue', 'Name',
    'FormatType', 'NAME', 'FormatDefault', true, 'FormatLine01', 'NameTitleBeforeName',
    'FormatLine02', 'NameNamesBeforeKeyNames', 'FormatLine03', 'NamePrefixKeyNames', 'FormatLine04', 'NameKeyNames',
    'FormatLine05', 'NameNamesAfterKeyNames', 'FormatLine06', 'NameSuffixAfterKeyNames'));
-- The lookup of an address's state that the address format reads by name (AddressState), shown
-- by its description.
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'States', 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupDisplay', 'Description',
    'LookupKeys', (SELECT jsonb_agg(jsonb_build_object('LookupValue', split_part(s, ':', 1),
    'LookupDescription', split_part(s, ':', 2))) FROM unnest(ARRAY['AL:Alabama', 'AK:Alaska', 'AZ:Arizona',
    'AR:Arkansas', 'CA:California', 'CO:Colorado', 'CT:Connecticut', 'DE:Delaware', 'DC:District of Columbia',
    'FL:Florida', 'GA:Georgia', 'HI:Hawaii', 'ID:Idaho', 'IL:Illinois', 'IN:Indiana', 'IA:Iowa', 'KS:Kansas',
    'KY:Kentucky', 'LA:Louisiana', 'ME:Maine', 'MD:Maryland', 'MA:Massachusetts', 'MI:Michigan', 'MN:Minnesota',
    'MS:Mississippi', 'MO:Missouri', 'MT:Montana', 'NE:Nebraska', 'NV:Nevada', 'NH:New Hampshire', 'NJ:New Jersey',
    'NM:New Mexico', 'NY:New York', 'NC:North Carolina', 'ND:North Dakota', 'OH:Ohio', 'OK:Oklahoma', 'OR:Oregon',
    'PA:Pennsylvania', 'RI:Rhode Island', 'SC:South Carolina', 'SD:South Dakota', 'TN:Tennessee', 'TX:Texas',
    'UT:Utah', 'VT:Vermont', 'VA:Virginia', 'WA:Washington', 'WV:West Virginia', 'WI:Wisconsin', 'WY:Wyoming']) s)));

-- Zone overrides: a zone's configuration and the fields it overrides per record of a table
-- (ZoneOverrideAssignment, ZoneOverrideConfigDetail), checked by ZoneOverrideConfigDetailTrigger.
SELECT nw_schema_row('ZoneOverrideConfigAssignments', 'CloudAuth', 'Main', ARRAY['ZoneOverrideZone',
    'ZoneOverrideConfigName']);
SELECT nw_schema_row('ZoneFieldOverridesSub', 'CloudAuth', 'Sub', ARRAY['ZoneOverrideDataItem', 'ZoneOverrideValue:Object']);
SELECT nw_schema_row('ZoneOverrideConfigDetail', 'CloudAuth', 'Main', ARRAY['ZoneOverrideConfigName', 'TableSchema',
    'ZoneOverrideTableLookup', 'ZoneFieldOverridesSub:SchemaList'], jsonb_build_object('Triggers', jsonb_build_array(
    jsonb_build_object('LogicBlock', 'ZoneOverrideConfigDetailTrigger', 'TriggerType', 'PRE_INSERT', 'Active', true,
        'ForceRollback', true),
    jsonb_build_object('LogicBlock', 'ZoneOverrideConfigDetailTrigger', 'TriggerType', 'PRE_UPDATE', 'Active', true,
        'ForceRollback', true))));

-- Specializations: a tenant and zone's header, its solutions and localizations with their states
-- and jobs (SpecializationHeaderImpl, Specialization*DetailImpl), the solutions' and
-- localizations' definitions with their families (SolutionDefinitionImpl,
-- LocalizationDefinitionImpl), and the authorization records (authorizationverification).
SELECT nw_schema_row('SpecializationHeader', 'CloudTenantAdmin', 'Main', ARRAY['SpecializationTenant',
    'SpecializationZone', 'TenantZoneKey', 'Notes:TextArea']);
SELECT nw_schema_row('CustomizedApplications', 'CloudTenantAdmin', 'Sub', ARRAY['ApplicationName', 'GenerationStatus']);
SELECT nw_schema_row('SpecializationJobStatus', 'CloudTenantAdmin', 'Sub', ARRAY['SpecializationJobSubmitTime',
    'SpecializationJobCompleteTime', 'SpecializationJobId', 'SpecializationJobFinalStatus', 'SpecializationJobResults',
    'SpecializationJobErrors']);
SELECT nw_schema_row('SpecializationSolutionDetail', 'CloudTenantAdmin', 'Main', ARRAY['nwHeaderId:Id',
    'SolutionsDefinitionsLookup', 'SpecializationStateLL', 'TenantZoneKey', 'TenantZoneSpecializationKey',
    'CustomizedApplications:SchemaList', 'SpecializationJobStatus:SchemaList']);
SELECT nw_schema_row('SpecializationLocalizationDetail', 'CloudTenantAdmin', 'Main', ARRAY['nwHeaderId:Id',
    'LocalizationDefinitionsLookup', 'SpecializationStateLL', 'TenantZoneKey', 'TenantZoneSpecializationKey',
    'SpecializationJobStatus:SchemaList']);
SELECT nw_schema_row('SolutionFamilySubTable', 'TenantCoreAdmin', 'Sub', ARRAY['SolutionFamily']);
SELECT nw_schema_row('SolutionMenuPages', 'TenantCoreAdmin', 'Sub', ARRAY['MenuPage']);
SELECT nw_schema_row('SolutionDefinitions', 'TenantCoreAdmin', 'Main', ARRAY['SolutionName', 'SystemGroup',
    'ProductModule', 'Lifecycle', 'SolutionIsDefault:TrueFalse', 'SpecializationActivationEmail:Email', 'ReleasedWith',
    'SolutionFamilySubTable:SchemaList', 'SolutionMenuPages:SchemaList'], jsonb_build_object('Triggers',
    jsonb_build_array(jsonb_build_object('LogicBlock', 'SolutionPreDelete', 'TriggerType', 'PRE_DELETE', 'Active', true,
        'ForceRollback', true))));
SELECT nw_schema_row('LocalizationFamilySubTable', 'TenantCoreAdmin', 'Sub', ARRAY['SolutionFamily']);
SELECT nw_schema_row('LocalizationMenuPageSubTable', 'TenantCoreAdmin', 'Sub', ARRAY['MenuPage']);
SELECT nw_schema_row('LocalizationDefinitions', 'TenantCoreAdmin', 'Main', ARRAY['LocalizationDefinition',
    'AlphabeticCountryCode', 'LocalizationActive:TrueFalse', 'SpecializationActivationEmail:Email', 'SystemGroup',
    'Lifecycle', 'ReleasedWith', 'LocalizationFamilySubTable:SchemaList', 'LocalizationMenuPageSubTable:SchemaList'],
    jsonb_build_object('Triggers', jsonb_build_array(jsonb_build_object('LogicBlock', 'LocalizationPreDelete',
        'TriggerType', 'PRE_DELETE', 'Active', true, 'ForceRollback', true))));
SELECT nw_schema_row('SpecializationAuthorizationHeader', 'CloudAuth', 'Main', ARRAY['CustomerTenant',
    'SpecializationAuthZone', 'Notes:TextArea', 'SpecializationActivationMessageContent:TextEditor']);
SELECT nw_schema_row('SolutionAuthorizationDetail', 'CloudAuth', 'Main', ARRAY['nwHeaderId:Id', 'SolutionName',
    'SpecializationAuthorizationStatus']);
SELECT nw_schema_row('LocalizationAuthorizationDetail', 'CloudAuth', 'Main', ARRAY['nwHeaderId:Id',
    'LocalizationDefinition', 'SpecializationAuthorizationStatus']);
-- The blocks that each specialization block extends (ProcessLogicBlockSpecializations, from the
-- block's LogicBlockExtensionSub).
SELECT nw_schema_row('LogicBlockExtensions', 'TenantCore', 'Main', ARRAY['LogicBlock', 'Lifecycle', 'SystemGroup',
    'LogicBlockLookup', 'PreExecute:TrueFalse', 'PostExecute:TrueFalse']);

-- Translations (TranslationDefinition) and a tenant's languages (TenantLocalizationConfig).
SELECT nw_schema_row('Translations', 'TenantCoreAdmin', 'Main', ARRAY['TranslationItemTypeChameleon',
    'TranslationItemType', 'SystemGroup', 'ObjectSource', 'TranslationIdentifier', 'SourceLanguage',
    'SourceValueChameleonDependent:Object', 'TranslationLanguage', 'TranslationValueChameleonDependent:Object',
    'TranslationStatus', 'Dirty', 'TranslationDirty:TrueFalse', 'TranslationLastExportedDate:DateTime',
    'TranslationLastImportedDate:DateTime', 'ReloadTimestamp:Number']);
SELECT nw_schema_row('SupportedLanguages', 'CloudAuth', 'Sub', ARRAY['TenantLanguageTag', 'SupportedLanguageState']);
SELECT nw_schema_row('TenantLocalizationConfig', 'CloudAuth', 'Main', ARRAY['TenantLanguageTag', 'CountryCode',
    'EnableAutoTranslation:TrueFalse', 'SupportedLanguages:SchemaList', 'EnableOrgUnitSecurity:TrueFalse'],
    jsonb_build_object('Triggers',
    jsonb_build_array(jsonb_build_object('LogicBlock', 'TenantLocalizationConfigPreInsert', 'TriggerType', 'PRE_INSERT',
        'Active', true, 'ForceRollback', true))));
-- The translations of the translatable fields of tenant-core records (GlobalizationUtils; the
-- menus join their titles), and the machine translation's language of each language code
-- (TranslationServiceImpl).
SELECT nw_schema_row('TenantCoreTranslationTable', 'TenantCore', 'Main', ARRAY['TranslationId:Id', 'TranslationDirty:TrueFalse',
    'TranslationBaseTable', 'TranslationBaseTableNwId:Id', 'TranslationBaseTableField', 'TranslationSourceLanguage',
    'TranslationSourceValue', 'TranslationSourceValueCham:Object', 'TranslationLanguage', 'TranslationValue',
    'TranslationValueCham:Object']);
SELECT nw_schema_row('LanguageCrossReference', 'CloudAdmin', 'Main', ARRAY['NextworldLanguageCode', 'AWSLanguage']);
-- The languages that machine translation takes as they are where the cross reference names none
-- (TranslationServiceImpl): the source of an auto translation, en-US.
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'AWSLanguages', 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupKeys', jsonb_build_array(jsonb_build_object('LookupValue', 'en-US'))));

-- Currencies (CurrencyConfig) and the change of a currency code in the tables that hold it
-- (system library dataconversioncurrency, CurrencyCodeConversion).
SELECT nw_schema_row('ExtendedPrecisionDefinitions', 'Tenant', 'Sub', ARRAY['AssociatedProfileGroup',
    'ExtendedPrecision:Number', 'UseExtendedPrecisionOnDisplay:TrueFalse']);
SELECT nw_schema_row('CurrencyConfig', 'Tenant', 'Main', ARRAY['CurrencyCode', 'CurrencyDecimals:Number', 'CurrencySymbol',
    'ExtendedPrecisionDefinitions:SchemaList']);
SELECT nw_schema_row('CurrencyConversion', 'Tenant', 'Main', ARRAY['NewCurrencyValue', 'DraftMode:TrueFalse',
    'CurrencyConvertTables:Object', 'CurrencyConvertErrors:Object', 'LastRunTimestamp:DateTime', 'RunByUser']);

-- System values (SystemValueDefinition) and decisions with their rules (NwDecision, NwDecisionRule).
SELECT nw_schema_row('SystemValues', 'CoreAdmin', 'Main', ARRAY['SystemValueKey', 'SystemEngineKey', 'DataItem',
    'SystemValueDefaultValue:Object']);
-- The system values that a report's queries may name (a report execution resolves USER, ZONE,
-- TENANT and LIFECYCLE), each read as text.
SELECT nw_put('core', 'SystemValues', 'SystemValueKey', jsonb_build_object('SystemValueKey', k,
    'SystemEngineKey', 'ALL', 'DataItem', 'Text'))
FROM unnest(ARRAY['USER', 'TENANT', 'ZONE', 'LIFECYCLE', 'TENANT_TIME_ZONE', 'CURRENT_DATE', 'CURRENT_TIME', 'NOW']) k;
SELECT nw_schema_row('DecisionRules', 'TenantCore', 'Sub', ARRAY['DecisionRuleSystemInput1Expression:Object',
    'DecisionRuleTable1Input1Expression:Object', 'DecisionRuleTable1Input2Expression:Object',
    'DecisionRuleTable1Input3Expression:Object', 'DecisionRuleTable1Input4Expression:Object',
    'DecisionRuleTable1Output1Value:Object', 'DecisionRuleTable1Output2Value:Object', 'DecisionRuleNextDecision',
    'DecisionRuleAction', 'DecisionRuleActionApprovalGroup', 'DecisionRuleActionLogicBlock',
    'DecisionRuleActionMessageTemplate', 'DecisionRuleActionDetails', 'DecisionRuleActionWorkflowTransitionKey']);
SELECT nw_schema_row('Decisions', 'TenantCore', 'Main', ARRAY['DecisionName', 'Lifecycle', 'SystemGroup', 'DecisionType',
    'DecisionTable1', 'SystemEngineKey', 'DecisionHitPolicy', 'DecisionSystemInput1', 'DecisionTable1InputField1',
    'DecisionTable1InputField2', 'DecisionTable1InputField3', 'DecisionTable1InputField4', 'DecisionTable1OutputField1',
    'DecisionTable1OutputField2', 'DecisionRules:SchemaList']);

-- Calendars and their events (CalendarDefinition, CalendarEventDefinition and their parts); a
-- calendar's delete destroys its events (DestroyCalendarLogicBlock).
SELECT nw_schema_row('CalendarDefinitionSubscribedCalendarsST', 'TenantCoreAdmin', 'Sub', ARRAY['CalendarDefinitionTL']);
SELECT nw_schema_row('CalendarDefinitionTriggersST', 'TenantCoreAdmin', 'Sub', ARRAY['CalendarDefinitionTriggersSTType',
    'CalendarDefinitionTriggersSTLB']);
SELECT nw_schema_row('CalendarDefinitions', 'TenantCoreAdmin', 'Main', ARRAY['CalendarDefinitionName', 'SystemGroup',
    'ProductModule', 'Lifecycle', 'CalendarDefinitionDescription', 'CalendarDefinitionReadOnly:TrueFalse',
    'CalendarDefinitionDefaultTimeZone', 'Specification:TextEditor', 'CalendarDefinitionSubscribedCalendarsST:SchemaList',
    'CalendarDefinitionAuxEventDataTable', 'CalendarDefinitionAuxEventDataTableKeyDataItem',
    'CalendarDefinitionOwnerObjectsTable', 'CalendarDefinitionTriggersST:SchemaList'], jsonb_build_object('Triggers',
    jsonb_build_array(jsonb_build_object('LogicBlock', 'DestroyCalendarLogicBlock', 'TriggerType', 'PRE_DELETE',
        'Active', true, 'ForceRollback', true))));
SELECT nw_schema_row('CalendarEventDefinitionRRST', 'Tenant', 'Sub', ARRAY['CalendarEventDefinitionRRSTWeekStartDay',
    'CalendarEventDefinitionRRSTFrequency', 'CalendarEventDefinitionRRSTUntil', 'CalendarEventDefinitionRRSTCount:Number',
    'CalendarEventDefinitionRRSTInterval:Number', 'CalendarEventDefinitionRRSTByWeekDays',
    'CalendarEventDefinitionRRSTByMonthDays', 'CalendarEventDefinitionRRSTByYearDays',
    'CalendarEventDefinitionRRSTByWeekNumbers', 'CalendarEventDefinitionRRSTByMonthNumbers',
    'CalendarEventDefinitionRRSTBySetPosition', 'CalendarEventDefinitionRRSTBuiltRule']);
-- A recurrence rule's filters are lists of texts (CalendarEventDefinitionRecurrenceRule).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'CalendarEventDefinitionRRSTBy' || d,
    'DataItemType', 'Text', 'LookupType', 'Multiple', 'Lifecycle', 'base'))
FROM unnest(ARRAY['WeekDays', 'MonthDays', 'YearDays', 'WeekNumbers', 'MonthNumbers', 'SetPosition']) d;
SELECT nw_schema_row('CalendarEventDefinitionEDST', 'Tenant', 'Sub', ARRAY['CalendarEventDefinitionEDSTDate:Date',
    'CalendarEventDefinitionEDSTTime:Number', 'CalendarEventDefinitionEDSTTimeZone']);
SELECT nw_schema_row('CalendarEventDefinitionEPST', 'Tenant', 'Sub', ARRAY['CalendarEventDefinitionExtendedPropertyKey',
    'CalendarEventDefinitionExtendedPropertyType', 'CalendarEventDefinitionExtendedPropertyValue:Object']);
SELECT nw_schema_row('CalendarEventDefinitionTriggersST', 'Tenant', 'Sub', ARRAY['CalendarDefinitionTriggersSTType',
    'CalendarDefinitionTriggersSTLB']);
SELECT nw_schema_row('CalendarEventDefinitions', 'Tenant', 'Main', ARRAY['CalendarEventDefinitionId',
    'CalendarEventDefinitionName', 'CalendarEventDefinitionDescription', 'CalendarEventDefinitionType',
    'CalendarEventDefinitionTypeCategory', 'CalendarEventDefinitionLocalStartDate:Date',
    'CalendarEventDefinitionLocalStartTime:Time', 'CalendarEventDefinitionLocalEndDate:Date',
    'CalendarEventDefinitionLocalEndTime:Time', 'CalendarEventDefinitionLocalTimeZone',
    'CalendarEventDefinitionStartTime:DateTime', 'CalendarEventDefinitionEndTime:DateTime',
    'CalendarEventDefinitionAllDay:TrueFalse', 'CalendarEventDefinitionBusy:TrueFalse',
    'CalendarEventDefinitionAuxEventDataTL', 'CalendarDefinitionTL', 'CalendarEventDefinitionInheritExclusion:TrueFalse',
    'CalendarEventDefinitionInheritRecurrence:TrueFalse', 'CalendarEventDefinitionTriggersST:SchemaList',
    'CalendarEventDefinitionGroupParentEventTL', 'CalendarEventDefinitionRecurrenceParentEventTL',
    'CalendarEventDefinitionReservedEventExpiration:DateTime', 'CalendarEventDefinitionRRST:SchemaList',
    'CalendarEventDefinitionLastBlowoutEndTime:DateTime', 'CalendarEventDefinitionEDST:SchemaList',
    'CalendarEventDefinitionEPST:SchemaList']);

-- A record's attachments (AttachmentCrossReference, AttachmentCrossReferenceQueries) and the links
-- to a record that the server hands out (ShareableLinkBuilder, NotificationUtilities).
SELECT nw_schema_row('AttachmentsCrossReference', 'Tenant', 'Main', ARRAY['AttachmentName', 'AttachmentGroupId:Id',
    'OwningSchema', 'OwningId', 'AttachmentFileSize:Number', 'Description', 'Status', 'AttachmentZone', 'User',
    'AttachDate:Date', 'AttachmentDeleteDate:Date', 'AttachmentLanguageTag', 'AttachmentExternalLink', 'AttachmentType',
    'AttachmentSubType', 'AttachmentMimeType']);
-- The sub types a link attachment may have (AttachmentServiceImpl); the code names none, a tenant
-- lists its own.
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'AttachmentSubTypes', 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupKeys', '[]'::jsonb));
SELECT nw_schema_row('ShareableLinksTable', 'CloudAuth', 'Main', ARRAY['ShareableNWID', 'ShareableLinkFormType',
    'ShareableLinkApplicationName', 'ShareableLinkObject:Object', 'MenuTitle', 'Lifecycle', 'Zone']);

-- Applications and app settings (ApplicationDefinition and its field selections, AppSettings),
-- with the triggers that reload their translations (ApplicationPreUpdate, AppSettingPreUpdate) and
-- name detail applications (GenerateDetailAppDisplayNameTrigger); menus (Menus, MenuConstants).
SELECT nw_schema_row('FieldSelection', 'TenantCore', 'Sub', ARRAY['Field', 'MultiSegAutoFields', 'MultiSegment:TrueFalse',
    'ClearOnCopy:TrueFalse']);
SELECT nw_schema_row('ListFieldSelection', 'TenantCore', 'Sub', ARRAY['Field', 'MultiSegAutoFields', 'TableSchema',
    'ListViewDisplayOption']);
SELECT nw_schema_row('CardLayoutFieldSelection', 'TenantCore', 'Sub', ARRAY['Field', 'MultiSegAutoFields']);
-- The detail applications of a header application (DetailApplicationConfig, or the one
-- DetailApplication; the copy of a record with its details, CopyServiceImpl).
SELECT nw_schema_row('DetailApplications', 'TenantCore', 'Sub', ARRAY['DetailApplication', 'DisplayName']);
SELECT nw_schema_row('Applications', 'TenantCore', 'Main', ARRAY['ApplicationName', 'SystemGroup', 'ProductModule',
    'TableSchema', 'ApplicationType', 'ApplicationStyle', 'HeaderApplication', 'Lifecycle', 'IsExtensionV3:TrueFalse',
    'ReadOnlyApplication:TrueFalse', 'ObjectOwner', 'SecureAppSettings:TrueFalse', 'ApplicationSecurityGroup',
    'CardLayoutCardsPerRow:Number', 'ReportName', 'DetailApplication', 'DetailApplications:SchemaList',
    'FieldSelection:SchemaList', 'ListFieldSelection:SchemaList', 'CardLayoutFieldSelection:SchemaList',
    'nwObjectDelta:Object', 'znwSparseOwner', 'IsCustomization:TrueFalse', 'CustomPattern'],
    jsonb_build_object('Triggers', jsonb_build_array(
        jsonb_build_object('LogicBlock', 'GenerateDetailAppDisplayNameTrigger', 'TriggerType', 'PRE_INSERT', 'Active', true,
            'ForceRollback', true),
        jsonb_build_object('LogicBlock', 'GenerateDetailAppDisplayNameTrigger', 'TriggerType', 'PRE_UPDATE', 'Active', true,
            'ForceRollback', true),
        jsonb_build_object('LogicBlock', 'ApplicationPreUpdate', 'TriggerType', 'PRE_UPDATE', 'Active', true,
            'ForceRollback', true))));
-- The applications under which the table description and the cube's continuous table generator
-- (CubeContinuousTableGenerator) read TableSchemas.
SELECT nw_put('core', 'Applications', 'ApplicationName', jsonb_build_object('ApplicationName',
    a, 'TableSchema', 'TableSchemas', 'ApplicationType', 'Standard', 'SystemGroup', 'System', 'Lifecycle', 'base'))
    FROM unnest(ARRAY['TableSchemasLogicBuilderLoader', 'TableSchemas']) a;
SELECT nw_schema_row('AppSettings', 'TenantCore', 'Main', ARRAY['AppSettingName', 'SecurityGroup', 'SystemGroup',
    'Lifecycle', 'ObjectStamp', 'DataMapperObject:Object', 'nwObjectDelta:Object', 'znwSparseOwner',
    'IsCustomization:TrueFalse', 'CustomPattern'], jsonb_build_object('Triggers', jsonb_build_array(
    jsonb_build_object('LogicBlock', 'AppSettingPreUpdate', 'TriggerType', 'PRE_UPDATE', 'Active', true,
        'ForceRollback', true))));
-- An application's generation in a zone (GenerationDriver; read by NwFetch) and the times of each
-- generation step.
SELECT nw_schema_row('ApplicationsGeneration', 'TenantCore', 'Main', ARRAY['ApplicationName', 'Lifecycle', 'Zone',
    'Stamp', 'GenerationStatus', 'GenerationDate:DateTime', 'ApplicationStyle', 'TableSchema', 'SystemGroup',
    'GenerationAOT:TrueFalse', 'DataItems:Object']);
SELECT nw_schema_row('GenAppPerformance', 'Tenant', 'Main', ARRAY['GenPerfApplicationName', 'ApplicationType',
    'ApplicationStyle', 'SystemGroup', 'ProductModule', 'GenPerfStartTime', 'GenPerfHost', 'GenPerfTET:Number',
    'GenPerfTSA:Number', 'GenPerfTLS:Number', 'GenPerfLLGR:Number', 'GenPerfFMR:Number', 'GenPerfCES:Number',
    'GenPerfGSF:Number', 'GenPerfCSF:Number', 'GenPerfUTS3:Number', 'GenerationStatus', 'GenPerfVersion']);
SELECT nw_schema_row('Menus', 'TenantCoreAdmin', 'Main', ARRAY['MenuUniqueKey', 'MenuFamily', 'MenuModule',
    'MenuCategory2', 'MenuTitle2:TranslatableText', 'MenuDescription', 'ApplicationName', 'AppSettingName',
    'RelatedAppSettingName', 'DisableMenu:TrueFalse', 'EntryPoint', 'Status', 'InsertAccess:TrueFalse',
    'SystemGroup', 'Lifecycle', 'nwObjectDelta:Object', 'znwSparseOwner', 'IsCustomization:TrueFalse', 'CustomPattern']);
-- The lookup of curated tags of a table (TaggingHandler, the report field map).
SELECT nw_schema_row('TaggingSetup', 'CoreAdmin', 'Main', ARRAY['TaggingBaseTable', 'TaggingCuratedValues']);

-- Opt-in features by zone and lifecycle (OptInFeatureLoader), a tenant's work limit on a server
-- (TenantWorkLimit), a tenant's mail domains (EmailDomainManagementUtils).
SELECT nw_schema_row('OptInFeatures', 'CloudAuth', 'Main', ARRAY['OptInFeatureLookupText', 'EnableFeature:TrueFalse',
    'Zone', 'Lifecycle']);
SELECT nw_schema_row('TenantWorkLimit', 'CloudAdmin', 'Main', ARRAY['TWTenantId', 'TWServerName', 'TWActive:TrueFalse',
    'TWLimit:Number', 'TWInUse:Number']);
SELECT nw_schema_row('EasyDkimCnameRecordSubtable', 'CloudAuth', 'Sub', ARRAY['EasyDkimCnameRecord',
    'DkimRecordHostName', 'DkimPointsToData', 'DnsRecordType', 'DnsTTL']);
SELECT nw_schema_row('EmailDomainManagement', 'CloudAuth', 'Main', ARRAY['CustomerDomain', 'VerificationEmailAddress',
    'DomainVerificationStatus', 'IsPrimaryCustomerDomain:TrueFalse', 'DomainVerificationTxtRecord', 'TXTRecordHostName',
    'TXTRecordValueData', 'DnsRecordType', 'DnsTTL', 'EasyDkimCnameRecordSubtable:SchemaList']);

-- Log-in and its tokens (JwtTokenHandler): the token signing keys and their shared state of each
-- authentication server, the issued refresh tokens, the users of other tenants who may ask for
-- verbose logging, the debug log-in requests (AuthDebugHandler), a UI profile's client switches,
-- a user's settings (its locale; the V2 rows that UserSettingsV2222DataTransform moves to V3) and
-- organizations (UserConfiguration, below with the zones' users), a tenant's settings in a zone
-- (TenantConfig: theme, time zone, outbound mail), the sign-on rows (SingleSignOnSetup) and the
-- lockouts and freezes of zones and zone groups (ZoneStatusLoader).
SELECT nw_schema_row('znwSecurityKeys', 'CloudAuth', 'Main', ARRAY['KeyType', 'ServerIdentifier', 'CurrentKey', 'PriorKey',
    'NextKey', 'TimeStamp']);
SELECT nw_schema_row('znwAuthState', 'CloudAuth', 'Main', ARRAY['ServerIdentifier', 'AuthId', 'ServerOnly:TrueFalse',
    'IntKey']);
SELECT nw_schema_row('znwSecurityTokens', 'CloudAuth', 'Main', ARRAY['UserName', 'TenantName', 'Status',
    'LifeSpan:Number', 'ServerIdentifier']);
SELECT nw_schema_row('AuthorizedVerboseUsers', 'CloudNate', 'Main', ARRAY['UserName']);
SELECT nw_schema_row('DebugRequests', 'CloudAuth', 'Main', ARRAY['RequestingUser', 'GrantingUser', 'RequestingUserApproval',
    'GrantingUserApproval', 'ActiveForNextLogin:TrueFalse', 'PermissionExpiration:DateTime', 'DisableExpiration:TrueFalse']);
SELECT nw_schema_row('ClientSwitches', 'CloudTenantAdmin', 'Main', ARRAY['ClientSwitchProfileName', 'Zone']);
SELECT nw_schema_row('UserSettingsV2', 'CloudCoreAdmin', 'Main', ARRAY['User', 'ZoneName', 'UserSettingObjectType',
    'UserSettingKey', 'UserSettingObject:Object']);
SELECT nw_schema_row('UserSettingsV3', 'Tenant', 'Main', ARRAY['User', 'UserSettingObjectType', 'UserSettingKey',
    'UserSettingObject:Object']);
SELECT nw_schema_row('TenantConfig', 'CloudTenantAdmin', 'Main', ARRAY['TenantConfigZone', 'Zone', 'DefaultTheme',
    'TimeZone', 'OutboundMail', 'OutboundRedirectAddress']);
SELECT nw_schema_row('SsoIdentityProviderMetadata', 'CloudAuth', 'Main', ARRAY['SsoEntityId', 'Active:TrueFalse',
    'SsoSamlUrl', 'SsoProtocolBinding', 'SsoSignedRequests:TrueFalse', 'SsoX509Cert', 'LoginNameEncoding',
    'LoginWithEmail:TrueFalse', 'EmailExtension']);
SELECT nw_schema_row('SsoServiceProviderMetadata', 'CloudAuth', 'Main', ARRAY['SsoSamlUrl', 'Active:TrueFalse']);
SELECT nw_schema_row('SsoKeys', 'CloudAuth', 'Main', ARRAY['SsoX509Cert', 'SsoPrivateKey']);
SELECT nw_schema_row('ZonesSubtable', 'CloudAuth', 'Sub', ARRAY['Zone']);
SELECT nw_schema_row('ZoneGroupsSubtable', 'CloudAuth', 'Sub', ARRAY['ZoneGroup']);
SELECT nw_schema_row('SystemLockoutRolesExemptSubtable', 'CloudAuth', 'Sub', ARRAY['Role']);
SELECT nw_schema_row('SystemLockout', 'CloudAuth', 'Main', ARRAY['SystemLockoutTitle', 'Description',
    'SystemLockoutIsActive:TrueFalse', 'SystemLockoutEffectiveFrom:DateTime', 'SystemLockoutEffectiveThrough:DateTime',
    'SystemLockoutIsLoginLockout:TrueFalse', 'SystemLockoutIsFreeze:TrueFalse', 'SystemLockoutTerminateJobs:TrueFalse',
    'SystemLockoutIsPauseJobQueue:TrueFalse', 'SystemLockoutEarlyJobQueuePauseWhen:Number',
    'ZoneGroupsSubtable:SchemaList', 'ZonesSubtable:SchemaList', 'SystemLockoutRolesExemptSubtable:SchemaList']);
SELECT nw_schema_row('ZoneGroupDefinition', 'CloudAuth', 'Main', ARRAY['ZoneGroupName', 'ZonesSubtable:SchemaList']);

-- Log-in history (LoginHistoryUtils) and its intrusion detection (ml/intrusiondetection): a
-- tenant's settings (IntrusionDetectionTenantSettings), a record per log-in with the outliers its
-- models found and the daily counts per risk level; the purge of the records, which training
-- moves back.
SELECT nw_schema_row('LoginHistory', 'CloudAuth', 'Main', ARRAY['UserName', 'TenantName', 'ServerIdentifier',
    'LoginAuthenticationType', 'AuthenticationStatus', 'Environment', 'Lifecycle', 'IPAddress', 'UsageCount:Number',
    'TokenId']);
SELECT nw_schema_row('MLIDUsersToSkip', 'CloudTenantAdmin', 'Sub', ARRAY['MLIDUser']);
SELECT nw_schema_row('MLIDEnabledEnvironments', 'CloudTenantAdmin', 'Sub', ARRAY['Zone']);
SELECT nw_schema_row('MLIDRiskLevelOutlierCount', 'CloudTenantAdmin', 'Sub', ARRAY['MLIDUserType',
    'MLIDMedRiskNumOutliers:Number', 'MLIDHighRiskNumOutliers:Number']);
SELECT nw_schema_row('MLIDConfigureTool', 'CloudTenantAdmin', 'Main', ARRAY['MLIDEnableDisable:TrueFalse',
    'MLIDUsersToSkip:SchemaList', 'MLIDEnabledEnvironments:SchemaList', 'MLIDModelSensitivity', 'MLIDNewUserThreshold:Number',
    'MLModelNuValue:Number', 'MLIDRiskLevelOutlierCount:SchemaList', 'MLModelShouldNormalize:TrueFalse',
    'MLModelSVMKernelType']);
SELECT nw_schema_row('MLIDLoginIntrusionDetection', 'CloudAuth', 'Main', ARRAY['MLIDUser', 'MLIDLoginHistoryRecord',
    'MLIDLoginDate:Date', 'MLIDLoginTime:Number', 'MLIDLoginDayOfWeek', 'MLIDMLIDLoginLastActivityTime:DateTime',
    'MLIDLoginTimeIsOutlier:TrueFalse', 'MLIDAuthIsOutlier:TrueFalse', 'MLIDEnvironmentIsOutlier:TrueFalse',
    'MLIDUsageCountIsOutlier:TrueFalse', 'MLIDIPAddressIsOutlier:TrueFalse', 'MLIDRiskLevel', 'MLIDUserType']);
SELECT nw_schema_row('MLIDLoginRiskLevelCounts', 'CloudAuth', 'Main', ARRAY['MLIDLoginDate:Date', 'Environment',
    'MLIDLowRiskCount:Number', 'MLIDMedRiskCount:Number', 'MLIDHighRiskCount:Number']);
SELECT nw_schema_row('PurgeConfiguration', 'CloudAdmin', 'Main', ARRAY['TableSchema', 'PurgeGroup', 'PurgeQuery:Object',
    'PurgeAge:Number', 'PurgeFrequency:Number', 'PurgeSingleZone:TrueFalse', 'PurgeActive:TrueFalse',
    'NextPurge:DateTime', 'LastPurge:DateTime', 'PurgeResults:Object', 'PurgeMessage', 'RowsDeletedLastPurge:Number']);
SELECT nw_put('cloud', 'PurgeConfiguration', 'TableSchema', jsonb_build_object('TableSchema',
    'MLIDLoginIntrusionDetection'));

-- The intrusion detection models (IntrusionDetectionUtils.GENERIC_MODELS, USER_SPECIFIC_MODELS):
-- one-class SVM classifiers over the intrusion records joined to their log-in history rows, each
-- with the attributes it looks at and its outlier field as class; the user-specific ones also by
-- user. A model record is made once (NEW), so that a load again keeps what training stored.
CREATE OR REPLACE FUNCTION nw_intrusion_model(name text, attrs text[]) RETURNS void LANGUAGE plpgsql AS $$
DECLARE a text; header text; detail jsonb;
BEGIN
    FOREACH a IN ARRAY ARRAY['mlattrdefs', 'mldatasrcdefs', 'mldatasrcjoindefs'] LOOP
        EXECUTE format('DELETE FROM core.%I WHERE nwData->>''nwHeaderId'' IN (SELECT nwId::text FROM core.mlmodeldefs'
            ' WHERE nwData->>''MLModelName'' = $1)', a) USING name;
    END LOOP;
    PERFORM nw_put('core', 'MLModelDefs', 'MLModelName', jsonb_build_object('MLModelName', name, 'MLModelType',
        'CLASSIFIER', 'MLModelAlgo', 'ONE_CLASS_SVM', 'MLModelDefPrimaryTable', 'MLIDLoginIntrusionDetection',
        'SystemGroup', 'System', 'Lifecycle', 'base'));
    SELECT nwId::text INTO header FROM core.mlmodeldefs WHERE nwData->>'MLModelName' = name;
    FOREACH a IN ARRAY attrs LOOP
        detail := jsonb_build_object('MLAttrDataItem', split_part(a, ':', 1), 'MLAttrType', split_part(a, ':', 2));
        IF split_part(a, ':', 3) = 'class' THEN
            detail := detail || '{"MLAttrIsClass": true}';
        END IF;
        INSERT INTO core.mlattrdefs VALUES (uuid_generate_v1(), detail || jsonb_build_object('nwHeaderId', header,
            'Lifecycle', 'base'), NULL, '_base', now(), 'setup', now(), 'setup', '00000000-0000-0000-0000-000000000000');
    END LOOP;
    FOREACH a IN ARRAY ARRAY['MLIDLoginIntrusionDetection', 'LoginHistory'] LOOP
        INSERT INTO core.mldatasrcdefs VALUES (uuid_generate_v1(), jsonb_build_object('MLDataSrcTable', a, 'nwHeaderId',
            header, 'Lifecycle', 'base'), NULL, '_base', now(), 'setup', now(), 'setup', '00000000-0000-0000-0000-000000000000');
    END LOOP;
    INSERT INTO core.mldatasrcjoindefs VALUES (uuid_generate_v1(), jsonb_build_object('MLDataSrcJoinTable1',
        'MLIDLoginIntrusionDetection', 'MLDataSrcJoinField1', 'MLIDLoginHistoryRecord', 'MLDataSrcJoinTable2', 'LoginHistory',
        'MLDataSrcJoinField2', 'nwId', 'nwHeaderId', header, 'Lifecycle', 'base'), NULL, '_base', now(), 'setup', now(),
        'setup', '00000000-0000-0000-0000-000000000000');
    INSERT INTO tenant.mlmodels SELECT uuid_generate_v1(), jsonb_build_object('MLModelDefName', name, 'MLModelType',
        'CLASSIFIER', 'MLModelAlgo', 'ONE_CLASS_SVM', 'MLModelStatus', 'NEW', 'MLModelShouldUpdate', false), NULL, '_base',
        now(), 'setup', now(), 'setup', '00000000-0000-0000-0000-000000000000'
    WHERE NOT EXISTS (SELECT 1 FROM tenant.mlmodels WHERE nwData->>'MLModelDefName' = name AND nwTenantStripe = '_base');
END $$;
SELECT nw_intrusion_model(m[1], m[2:]) FROM (VALUES
    (ARRAY['MLIDLoginTimeGeneral', 'MLIDLoginTime:NUM', 'MLIDLoginDayOfWeek:TEXT', 'MLIDLoginTimeIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDAuthenticationGeneral', 'LoginAuthenticationType:TEXT', 'AuthenticationStatus:TEXT',
        'MLIDAuthIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDUsageCountGeneral', 'UsageCount:NUM', 'MLIDUsageCountIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDLoginTimeUserSpecific', 'MLIDUser:TEXT', 'MLIDLoginTime:NUM', 'MLIDLoginDayOfWeek:TEXT',
        'MLIDLoginTimeIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDAuthenticationUserSpecific', 'MLIDUser:TEXT', 'LoginAuthenticationType:TEXT', 'AuthenticationStatus:TEXT',
        'MLIDAuthIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDUsageCountUserSpecific', 'MLIDUser:TEXT', 'UsageCount:NUM', 'MLIDUsageCountIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDIPAddressUserSpecific', 'MLIDUser:TEXT', 'IPAddress:TEXT', 'MLIDIPAddressIsOutlier:TRUE_FALSE:class']),
    (ARRAY['MLIDEnvironmentUserSpecific', 'MLIDUser:TEXT', 'Environment:TEXT', 'MLIDEnvironmentIsOutlier:TRUE_FALSE:class'])
) v(m);

-- Tenants and databases as their checks read them (TenantValidation, AllowAutoTranslation,
-- ValidateDatabaseUrl, CloudDatabases), the users of each zone (RefreshUserZones), and the security groups that
-- the permission checks look up (SecurePermissions), with the one the seed's tables use.
SELECT nw_schema_row('znwTenantZones', 'CloudAuth', 'Sub', ARRAY['Zone']);
-- A tenant's log-in and password rules, its IP allow list, roles, domains, time zone and theme (CloudTenants).
SELECT nw_schema_row('AllowedIPList', 'CloudAuth', 'Sub', ARRAY['AllowedIP']);
SELECT nw_schema_row('znwTenants', 'CloudAuth', 'Main', ARRAY['TenantID', 'TenantName', 'BaseTenant', 'ParentTenant',
    'MetadataTenant', 'Active:TrueFalse', 'DefaultZone', 'DefaultLifecycle', 'MultiTenancyOption', 'SessionTimeout:Number',
    'AllowAutoTranslation:TrueFalse', 'RequireEmailUsername:TrueFalse', 'znwTenantZones:SchemaList', 'NameSpace',
    'PasswordLength:Number', 'RequireTwoFactor:TrueFalse', 'RequireSpecial:TrueFalse', 'RequireNumber:TrueFalse',
    'RequireUpperCase:TrueFalse', 'PreventReuse:TrueFalse', 'PriorMemory:Number', 'ChangeFrequency:Number',
    'AllowRoleSelection:TrueFalse', 'EnableAccounts:TrueFalse', 'EnableSearch:TrueFalse', 'IsTestTenant:TrueFalse',
    'IsChildOfBaseTenant:TrueFalse', 'WhiteList:TrueFalse', 'AllowedIPList:SchemaList', 'AssignedRoles:SchemaList',
    'TenantDomain', 'TenantEmailDomain', 'TimeZone', 'DefaultTheme']);
SELECT nw_schema_row('znwDatabases', 'CloudAuth', 'Main', ARRAY['DatabaseKey', 'DatabaseType', 'URL', 'Database', 'User',
    'DatabasePassword', 'DbSchema', 'CoreSchema', 'CloudSchema', 'CloudAuthSchema', 'SecretName',
    'MonitorQueries:TrueFalse']);
-- The zones and server records as their start and caches read them (CloudZones, CloudServers), and
-- the zones of each tenant (CloudTenantZones). Invalid is no field: the load marks a zone so
-- (CloudZones.processZone), and a zone whose record holds the key at all is dropped (CloudTenants).
SELECT nw_schema_row('znwServerList', 'CloudAuth', 'Sub', ARRAY['ServerType', 'ServerName']);
SELECT nw_schema_row('znwZones', 'CloudAuth', 'Main', ARRAY['Zone', 'Active:TrueFalse', 'TenantDatabase',
    'TenantCoreDatabase', 'CloudAdminDB', 'CloudCentral', 'CloudRelease', 'CloudAuth', 'Release', 'znwServerList:SchemaList',
    'ZoneProxyHost', 'NotifyExtConnect', 'IsZoneMap:TrueFalse', 'MappedZone', 'MirrorZone', 'RestrictedZone:TrueFalse',
    'DevZone:TrueFalse', 'DisabledZone:TrueFalse', 'MaxCustomizationVersion:Number', 'ServerZonePath',
    'ClientPath', 'AttachmentPath', 'ClientURL', 'AllowClearing:TrueFalse', 'NateAuditDisabled:TrueFalse',
    'SkipAutoHandling:TrueFalse', 'AllowDataGeneration:TrueFalse', 'EnforceFamFilterForDataItemTransfer:TrueFalse',
    'ExcludeTranslations:TrueFalse', 'ZoneGenStamp', 'ZoneGenBlockStamp', 'ZoneGenConfig', 'ZoneGenBlockConfig',
    'GenDeployFolder', 'GitBranch']);
SELECT nw_schema_row('ServerKeyValue', 'CloudAuth', 'Sub', ARRAY['ServerKey', 'ServerValue']);
SELECT nw_schema_row('PublishSkipList', 'CloudAuth', 'Sub', ARRAY['TableSchema']);
SELECT nw_schema_row('znwServers', 'CloudAuth', 'Main', ARRAY['ServerName', 'SystemUser', 'AuthenticationServerName',
    'DefaultZone', 'ServerPath', 'Port', 'InternalPort', 'ConnectionPoolSize:Number', 'ServerInstructions',
    'znwServerZones:SchemaList', 'ServerKeyValue:SchemaList', 'ServerType', 'AuthenticationKey', 'AuthenticationSecret',
    'S3Bucket', 'S3Region', 'SecretName', 'AWSGen', 'ClientBuildS3', 'RedisPath', 'MQClusterName', 'Release', 'LogLevel',
    'TraceLimit:Number', 'TrackMemory:TrueFalse', 'RecordLbExeTime:TrueFalse', 'PublishSkipList:SchemaList',
    'AuditBuffer:Number', 'ServerWorkLimitId', 'GenerationThreads:Number', 'AutoScalingEnabled:TrueFalse',
    'AutoScalingCooldownPeriod:Number', 'AsyncGenAllWeight:Number', 'AsyncAgeUnit:Number', 'AsyncAgeWeight:Number',
    'AsyncScaleInThreshold:Number', 'AsyncScaleOutThreshold:Number', 'AsyncScaleMaxThreshold:Number',
    'AsyncScaleErrorThreshold:Number', 'AsyncScaleErrorWait:Number']);
-- ServerInstructions: the list of the server's roles (API, AUTH, ASYNC ...) that CloudServers reads.
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'ServerInstructions', 'DataItemType', 'Text',
    'LookupType', 'Multiple', 'Lifecycle', 'base'));
SELECT nw_schema_row('znwTenantZoneLookup', 'CloudAuth', 'Main', ARRAY['ZoneText']);
SELECT nw_schema_row('UserOrgs', 'CloudCoreAdmin', 'Sub', ARRAY['OrganizationalUnit:Id']);
SELECT nw_schema_row('UserConfiguration', 'CloudCoreAdmin', 'Main', ARRAY['UserLookup', 'Contact',
    'UserOrgs:SchemaList']);
SELECT nw_schema_row('ZonesAndUsers', 'CloudAuth', 'Main', ARRAY['Zone', 'UserLookup:Schema Lookup']);
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'UserLookup', 'DataItemType', 'Schema Lookup',
    'Lifecycle', 'base', 'RelatedTableSchema', 'znwUsers', 'RelatedSchemaField', 'UserName'));
SELECT nw_schema_row('SecurityGroups', 'TenantCoreAdmin', 'Main', ARRAY['SecurityGroup', 'SystemGroup', 'Lifecycle']);
SELECT nw_put('core', 'SecurityGroups', 'SecurityGroup', jsonb_build_object('SecurityGroup', 'System', 'SystemGroup', 'System',
    'Lifecycle', 'base'));

-- The languages the system supports (GlobalizationManagerUpdater: the lookups it fills and the
-- Globalization table), the tables' index status and the tables it could not read (TableStatusReport)
-- and the query plans of a telemetry session (ExplainAnalyzeDBOperation).
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', l, 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupKeys', '[]'::jsonb)) FROM unnest(ARRAY['LanguageTags', 'LanguageCodes',
    'CountryCodesNumeric']) l;
-- The kinds of logic block (LogicBlockType), by which the block validation names the kind that an
-- action may not be used in.
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'BLockType', 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupKeys', (SELECT jsonb_agg(jsonb_build_object('LookupValue', t))
    FROM unnest(ARRAY['TRANS', 'ASYNC', 'BACK', 'VALID', 'TEST', 'CONV', 'FINAL']) t)));
SELECT nw_schema_row('Globalization', 'CloudCoreAdmin', 'Main', ARRAY['LanguageTag', 'LanguageCode', 'CountryCode',
    'SystemSupportsLocale:TrueFalse']);
SELECT nw_schema_row('TableSchemasStatus', 'CoreAdmin', 'Main', ARRAY['TableSchema', 'SystemGroup', 'Lifecycle', 'Schema',
    'MissingIndexes:Number', 'ExcessIndexes:Number', 'SyncDetails', 'ErrorDetails', 'DateTime:DateTime']);
SELECT nw_schema_row('TableSchemasStatusInvalidTables', 'CoreAdmin', 'Main', ARRAY['TableSchema', 'ErrorDetails',
    'DateTime:DateTime']);
SELECT nw_schema_row('TelemetrySessionSQLSummary', 'Tenant', 'Main', ARRAY['SessionZone', 'UserName', 'Lifecycle',
    'TelemetrySessionTable', 'TelemetrySessionSQLStatement', 'ExplainAnalyzeResult']);

-- The hand-thrown logic blocks of the area, each on the table it runs on. Called as
-- POST /v1/logicblock/{table}/{name}; a trigger block runs when its table's Triggers name it;
-- the data transforms (CONV) run as a DataTransforms row's LogicBlockLookup.
SELECT nw_block(b[1], b[2], b[3], b[4]) FROM (VALUES
    -- applications, systemactionvalidation/application
    (ARRAY['MultiSegmentAutofillFormat', 'Applications', 'TRANS',
        'net.sysaza.applications.api.metadata.applications.MultiSegmentAutofillFormat']),
    (ARRAY['GenerateDetailAppDisplayNameTrigger', 'Applications', 'TRANS',
        'net.sysaza.systemactionvalidation.application.GenerateDetailAppDisplayNameTrigger']),
    (ARRAY['HideShowLayoutOptions', 'Applications', 'TRANS',
        'net.sysaza.systemactionvalidation.application.HideShowLayoutOptions']),
    -- authorization, cloudadmin, systemactionvalidation
    (ARRAY['UpdateUserRoleExpiration', 'znwUsers', 'TRANS', 'net.sysaza.authorization.UpdateUserRoleExpiration']),
    (ARRAY['RefreshUserZones', 'ZonesAndUsers', 'TRANS', 'net.sysaza.cloudadmin.RefreshUserZones']),
    (ARRAY['ValidateDatabaseUrl', 'znwDatabases', 'TRANS', 'net.sysaza.cloudadmin.ValidateDatabaseUrl']),
    (ARRAY['TenantValidation', 'znwTenants', 'TRANS', 'net.sysaza.systemactionvalidation.TenantValidation']),
    (ARRAY['UniqueFieldSynonymValidation', 'DataItems', 'TRANS',
        'net.sysaza.systemactionvalidation.UniqueFieldSynonymValidation']),
    -- calendaring
    (ARRAY['DestroyCalendarLogicBlock', 'CalendarDefinitions', 'TRANS',
        'net.sysaza.calendaring.system.DestroyCalendarLogicBlock']),
    -- menus
    (ARRAY['MenuValidation', 'Menus', 'TRANS', 'net.sysaza.dataaccess.menus.MenuValidation']),
    -- globalization
    (ARRAY['AllowAutoTranslation', 'znwTenants', 'TRANS', 'net.sysaza.globalization.AllowAutoTranslation']),
    (ARRAY['AppSettingPreUpdate', 'AppSettings', 'TRANS', 'net.sysaza.globalization.AppSettingPreUpdate']),
    (ARRAY['ApplicationPreUpdate', 'Applications', 'TRANS', 'net.sysaza.globalization.ApplicationPreUpdate']),
    (ARRAY['AutoTranslateLogicBlock', 'Translations', 'TRANS', 'net.sysaza.globalization.AutoTranslateLogicBlock']),
    (ARRAY['CleanUpObsoleteTranslations', 'Translations', 'BACK', 'net.sysaza.globalization.CleanUpObsoleteTranslations']),
    (ARRAY['HideShowAutoTranslate', 'TenantLocalizationConfig', 'TRANS', 'net.sysaza.globalization.HideShowAutoTranslate']),
    (ARRAY['ReloadDataItemOnSynonymUpdate', 'DataItems', 'TRANS',
        'net.sysaza.globalization.ReloadDataItemOnSynonymUpdate']),
    (ARRAY['SupportedLanguageSlimer', 'TenantLocalizationConfig', 'TRANS',
        'net.sysaza.globalization.SupportedLanguageSlimer']),
    (ARRAY['TenantLocalizationConfigPreInsert', 'TenantLocalizationConfig', 'TRANS',
        'net.sysaza.globalization.TenantLocalizationConfigPreInsert']),
    (ARRAY['UpdateLocaleSourceOfTruth', 'TenantLocalizationConfig', 'TRANS',
        'net.sysaza.globalization.UpdateLocaleSourceOfTruth']),
    -- specializations, logicblocks/specializations
    (ARRAY['SpecializationActivationLB', 'SpecializationSolutionDetail', 'TRANS',
        'net.sysaza.specializations.SpecializationActivationLB']),
    (ARRAY['SpecializationDataPurgeLB', 'SpecializationSolutionDetail', 'TRANS',
        'net.sysaza.specializations.SpecializationDataPurgeLB']),
    (ARRAY['SpecializationSolutionDeactivateBatch', 'SpecializationSolutionDetail', 'BACK',
        'net.sysaza.specializations.SpecializationDeactivationLB']),
    (ARRAY['SpecializationDeactivationRowActionLB', 'SpecializationHeader', 'TRANS',
        'net.sysaza.specializations.SpecializationDeactivationRowActionLB']),
    (ARRAY['SolutionPreDelete', 'SolutionDefinitions', 'TRANS', 'net.sysaza.specializations.SolutionPreDelete']),
    (ARRAY['LocalizationPreDelete', 'LocalizationDefinitions', 'TRANS', 'net.sysaza.specializations.LocalizationPreDelete']),
    (ARRAY['SpecializationAuthorizationValidation', 'SpecializationAuthorizationHeader', 'TRANS',
        'net.sysaza.specializations.authorizationverification.SpecializationAuthorizationValidation']),
    (ARRAY['ProcessLogicBlockSpecializations', 'LogicBlocks', 'TRANS',
        'net.sysaza.logicblocks.specializations.ProcessLogicBlockSpecializations']),
    -- ml/intrusiondetection: log-in intrusion detection
    (ARRAY['FetchLoginRecordsLogicBlock', 'MLIDLoginIntrusionDetection', 'TRANS',
        'net.sysaza.ml.intrusiondetection.FetchLoginRecordsLogicBlock']),
    (ARRAY['IntrusionDetectionTrainModelLogicBlock', 'MLIDLoginIntrusionDetection', 'TRANS',
        'net.sysaza.ml.intrusiondetection.IntrusionDetectionTrainModelLogicBlock']),
    (ARRAY['IntrusionDetectionLogicBlock', 'MLIDLoginIntrusionDetection', 'TRANS',
        'net.sysaza.ml.intrusiondetection.IntrusionDetectionLogicBlock']),
    -- nwdb/utilities, utilities/telemetry
    (ARRAY['TableIndexAutoSuggestionHandler', 'TableSchemas', 'TRANS',
        'net.sysaza.nwdb.utilities.TableIndexAutoSuggestionHandler']),
    (ARRAY['TableStatusReport', 'TableSchemasStatus', 'TRANS', 'net.sysaza.nwdb.utilities.TableStatusReport']),
    (ARRAY['ExplainAnalyzeDBOperation', 'TelemetrySessionSQLSummary', 'TRANS',
        'net.sysaza.utilities.telemetry.ExplainAnalyzeDBOperation']),
    -- zoneoverride
    (ARRAY['ZoneOverrideConfigDetailTrigger', 'ZoneOverrideConfigDetail', 'TRANS',
        'net.sysaza.zoneoverride.ZoneOverrideConfigDetailTrigger']),
    -- data transforms: callouts/auth, dataaccess/dataconversions, transforms/applications
    (ARRAY['EndpointJWTokens20212DataTransform', 'EndpointJWTokens', 'CONV',
        'net.sysaza.callouts.auth.EndpointJWTokens20212DataTransform']),
    (ARRAY['GLDetailCurrencyBigDec20212DataTransform', 'GeneralLedgerDetail', 'CONV',
        'net.sysaza.dataaccess.dataconversions.GLDetailCurrencyBigDec20212DataTransform']),
    (ARRAY['GLHeaderCurrencyBigDec20212DataTransform', 'GeneralLedgerHeader', 'CONV',
        'net.sysaza.dataaccess.dataconversions.GLHeaderCurrencyBigDec20212DataTransform']),
    (ARRAY['PayablesHeaderCurrencyBigDec20212DataTransform', 'PayablesHeader', 'CONV',
        'net.sysaza.dataaccess.dataconversions.PayablesHeaderCurrencyBigDec20212DataTransform']),
    (ARRAY['ReceivablesHeaderCurrencyBigDec20212DataTransform', 'ReceivablesHeader', 'CONV',
        'net.sysaza.dataaccess.dataconversions.ReceivablesHeaderCurrencyBigDec20212DataTransform']),
    (ARRAY['UserSettingsV2222DataTransform', 'UserSettingsV2', 'CONV',
        'net.sysaza.dataaccess.dataconversions.UserSettingsV2222DataTransform']),
    (ARRAY['AllocationTransactionsWorkflowHDTransform', 'AllocationTransactionsHeader', 'CONV',
        'net.sysaza.transforms.applications.AllocationTransactionsWorkflowHDTransform']),
    (ARRAY['CashReceiptsTransform', 'CashReceiptsHeader', 'CONV', 'net.sysaza.transforms.applications.CashReceiptsTransform'])
) v(b);
