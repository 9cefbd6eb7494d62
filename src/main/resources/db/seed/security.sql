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
    'SkipRowSecurity:TrueFalse', 'FullUpdateAccess:TrueFalse', 'FilterFieldChameleon:Object',
    'FilterValueChameleon:Object']);
SELECT nw_schema_row('FieldSecurity', 'CloudCoreAdmin', 'Sub', ARRAY['RestrictedFields', 'AllowRead:TrueFalse',
    'AllowInsert:TrueFalse', 'AllowUpdate:TrueFalse']);
SELECT nw_schema_row('Permissions', 'CloudCoreAdmin', 'Main', ARRAY['Permission', 'Active:TrueFalse', 'SystemGroup',
    'AccessRules:SchemaList', 'FieldSecurity:SchemaList']);
SELECT nw_schema_row('PermissionsList', 'CloudCoreAdmin', 'Sub', ARRAY['Permission']);
SELECT nw_schema_row('znwServerZones', 'CloudCoreAdmin', 'Sub', ARRAY['Zone']);
SELECT nw_schema_row('Roles', 'CloudCoreAdmin', 'Main', ARRAY['Role', 'Active:TrueFalse', 'SystemGroup',
    'PermissionsList:SchemaList', 'znwServerZones:SchemaList']);
SELECT nw_schema_row('FilterDataItems', 'CloudCoreAdmin', 'Sub', ARRAY['FilterDataItemName', 'HideField:TrueFalse',
    'DisableField:TrueFalse', 'ReplacementOptions', 'ReplaceText']);
SELECT nw_schema_row('RestrictedFields', 'CloudCoreAdmin', 'Main', ARRAY['ProfileName', 'TableSchema', 'SystemGroup',
    'Active:TrueFalse', 'FilterDataItems:SchemaList']);

-- The admin's role as the AssignedRoles row that role queries join against (UserSubTableHandler),
-- under the admin's record (a reload replaces both, so rows of replaced users go).
DELETE FROM cloudauth.assignedroles a WHERE NOT EXISTS (SELECT 1 FROM cloudauth.znwusers u
    WHERE u.nwId::text = a.nwData->>'nwHeaderId');
SELECT nw_put('cloudauth', 'AssignedRoles', 'nwHeaderId', jsonb_build_object('nwHeaderId', nwId::text,
    'Role', 'Administrator', 'InternalSeq', 0))
FROM cloudauth.znwusers WHERE nwData->>'UserName' = lower(:'admin') AND nwTenantStripe = '_base';

-- Name and address formats (FormatDefinitions): the parts each line holds, the parts required;
-- the Name and Address objects that data items of those types hold (NameObject, AddressObject).
SELECT nw_table('core', 'FormatDefinitions');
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
-- The default formats: an address as street lines then city, state and postal code; a name as
-- its parts in order.
SELECT nw_put('core', 'FormatDefinitions', 'FormatKeyValue', jsonb_build_object('FormatKeyValue', 'Address',
    'FormatType', 'ADDR', 'FormatDefault', true, 'FormatLine01', 'AddressLine1', 'FormatLine02', 'AddressLine2',
    'FormatLine03', 'AddrCityStatePostal'));
SELECT nw_put('core', 'FormatDefinitions', 'FormatKeyValue', jsonb_build_object('FormatKeyValue', 'Name',
    'FormatType', 'NAME', 'FormatDefault', true, 'FormatLine01', 'NameTitleBeforeName',
    'FormatLine02', 'NameNamesBeforeKeyNames', 'FormatLine03', 'NamePrefixKeyNames', 'FormatLine04', 'NameKeyNames',
    'FormatLine05', 'NameNamesAfterKeyNames', 'FormatLine06', 'NameSuffixAfterKeyNames'));
-- The lookup of an address's state that the address format reads by name (AddressState).
SELECT nw_put('core', 'Lookups', 'LookupName', jsonb_build_object('LookupName', 'States', 'SystemGroup', 'System',
    'Lifecycle', 'base', 'LookupKeys', (SELECT jsonb_agg(jsonb_build_object('LookupValue', split_part(s, ':', 1),
    'LookupDescription', split_part(s, ':', 2))) FROM unnest(ARRAY['AL:Alabama', 'AK:Alaska', 'AZ:Arizona',
    'AR:Arkansas', 'CA:California', 'CO:Colorado', 'CT:Connecticut', 'DE:Delaware', 'DC:District of Columbia',
    'FL:Florida', 'GA:Georgia', 'HI:Hawaii', 'ID:Idaho', 'IL:Illinois', 'IN:Indiana', 'IA:Iowa', 'KS:Kansas',
    'KY:Kentucky', 'LA:Louisiana', 'ME:Maine', 'MD:Maryland', 'MA:Massachusetts', 'MI:Michigan', 'MN:Minnesota',
    'MS:Mississippi', 'MO:Missouri', 'MT:Montana', 'NE:Nebraska', 'NV:Nevada', 'NH:New Hampshire', 'NJ:New Jersey',
    'NM:New Mexico', 'NY:New York', 'NC:North Carolina', 'ND:North Dakota', 'OH:Ohio', 'OK:Oklahoma', 'OR:Oregon',
    'PA:Pennsylvania', 'RI:Rhode Island', 'SC:South Carolina', 'SD:South Dakota', 'TN:Tennessee', 'TX:Texas',
    'UT:Utah', 'VT:Vermont', 'VA:Virginia', 'WA:Washington', 'WV:West Virginia', 'WI:Wisconsin', 'WY:Wyoming']) s)));
