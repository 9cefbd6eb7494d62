-- The definitions of the workflow, approval, messaging, notification, business event, archive,
-- NATE, endpoint, numbering, integrity, record note and object lifecycle tables, with the
-- hand-thrown logic blocks of those jobs (seed.sql holds nw_schema_row and nw_block).

-- nw_schema_row that keeps the DataItems rows already written (by seed.sql or another area's file)
-- for the fields it names, so that a shared data item keeps their definition.
CREATE OR REPLACE FUNCTION nw_flow_row(t text, category text, tabletype text, fields text[]) RETURNS void
LANGUAGE plpgsql AS $$
DECLARE
    kept jsonb := (SELECT coalesce(jsonb_agg(nwData), '[]') FROM core.dataitems WHERE nwTenantStripe = '_base'
        AND nwData->>'DataItem' IN (SELECT split_part(f, ':', 1) FROM unnest(fields) f));
    d jsonb;
BEGIN
    PERFORM nw_schema_row(t, category, tabletype, fields);
    FOR d IN SELECT jsonb_array_elements(kept) LOOP
        PERFORM nw_put('core', 'DataItems', 'DataItem', d);
    END LOOP;
END $$;

-- Workflow: a table's workflow (WorkflowHeader in seed.sql) with its transitions (WorkflowDetail
-- rows of the header's nwHeaderId), the rules that give records their type (WorkflowTypes), the
-- pending automatic transitions (WorkflowInstance) and the instance that each record of a workflow
-- table carries (znwWorkflowInstance).
-- The instance is a component: the moves filter the records on its fields (also of area sec:
-- the DataItems row of znwSystemInfo's field names it as its ObjectSchema).
SELECT nw_flow_row('znwWorkflowInstance', 'TenantCore', 'Component', ARRAY['WorkflowCurrentState',
    'WorkflowCurrentStateType', 'WorkflowName', 'WorkflowStateLookup', 'WorkflowTable', 'WorkflowApprovalId',
    'WorkflowType', 'WorkflowTriggerTime', 'WorkflowStateTypeLookup', 'WorkflowApprovalExists:TrueFalse',
    'WorkflowTriggeringUser', 'WorkflowTriggeringUserId', 'WorkflowTriggeringLifecycle', 'DateToPost',
    'EffectiveDateOffset', 'WorkflowErrorObject:Object', 'WorkflowInstanceId', 'WorkflowChanged:TrueFalse']);
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'znwWorkflowInstance',
    'DataItemType', 'Object', 'ObjectSchema', 'znwWorkflowInstance', 'Lifecycle', 'base'));
SELECT nw_flow_row('WorkflowDetail', 'TenantCoreAdmin', 'Main', ARRAY['nwHeaderId:Id', 'WorkflowName',
    'WorkflowTriggerType', 'WorkflowFromState', 'WorkflowFromStateType', 'WorkflowOrchestrationConfig',
    'WorkflowCondition', 'WorkflowToState', 'WorkflowToStateType', 'WorkflowActionType', 'WorkflowActionDetails',
    'WorkflowStateLookup', 'WorkflowStateTypeLookup', 'WorkflowPostRunLogicBlocksText',
    'WorkflowTransitionSecured:TrueFalse', 'LogicBlockLookup', 'WorkflowTypeNameLookup', 'WorkflowLogicBlock',
    'WorkflowTransitionPostRunLogicBlocks:Object', 'WorkflowCompiledPostRunLogicBlocks:Object',
    'WorkflowSuppressLogicBlockErrors:TrueFalse', 'WorkflowDuration', 'DateToPost', 'UseNATEContainer:TrueFalse',
    'WorkflowDecision', 'WorkflowDecisionOutput', 'WorkflowSequence:Number', 'EffectiveDateOffset']);
SELECT nw_flow_row('WorkflowTypesSub', 'TenantCore', 'Sub', ARRAY['WorkflowTypeValueChameleon',
    'WorkflowTypeOperatorChameleon', 'WorkflowTypeDataItemChameleon:Object']);
SELECT nw_flow_row('WorkflowTypes', 'TenantCore', 'Main', ARRAY['WorkflowTypeName', 'WorkflowDefinition',
    'WorkflowTable', 'SystemGroup', 'Lifecycle', 'WorkflowTypesSub:SchemaList']);
-- The rules a customized workflow keeps (WorkflowGraphValidator, by its WorkflowDefinition): rows that add
-- (UserDefinedRuleType NewRule) or skip (SkipRule) a required sequence (States, WorkflowType) or a
-- required transition (Fields: the transition's values) of those made from the base workflow.
SELECT nw_flow_row('WorkflowRules', 'TenantCoreAdmin', 'Main', ARRAY['WorkflowDefinition',
    'WorkflowRulesRequiredSequencesUserDefined:Object', 'WorkflowRulesRequiredEdgesUserDefined:Object']);
SELECT nw_flow_row('WorkflowInstance', 'Tenant', 'Main', ARRAY['WorkflowTransactionId:Id',
    'WorkflowCurrentState', 'WorkflowCurrentStateType', 'WorkflowName', 'WorkflowStateLookup', 'WorkflowTable',
    'WorkflowApprovalId', 'WorkflowType', 'WorkflowTriggerTime', 'WorkflowStateTypeLookup',
    'WorkflowApprovalExists:TrueFalse', 'WorkflowTriggeringUser', 'WorkflowTriggeringUserId',
    'WorkflowTriggeringLifecycle', 'DateToPost', 'EffectiveDateOffset', 'WorkflowError:TextArea',
    'WorkflowApprovalState', 'WorkflowInstanceState', 'LocalRunId', 'ApprovalName', 'WorkflowTriggerType',
    'WorkflowInstanceForceLogLevel:TrueFalse', 'WorkflowInstanceFailureCount:Number',
    'NwPerformanceTrackingSessionId']);
SELECT nw_flow_row('WorkflowOrchestratingStateSubTable', 'TenantCore', 'Sub', ARRAY[
    'WorkflowOrchestratingState', 'WorkflowOrchestratingStateType']);
SELECT nw_flow_row('WorkflowOrchestrationConfig', 'TenantCore', 'Main', ARRAY['WorkflowOrchestrationConfigProfile',
    'WorkflowPrecedence:Number', 'WorkflowOrchestrationTable', 'WorkflowOrchestrationDateItem', 'WorkflowTargetTable',
    'WorkflowTargetDateItem', 'WorkflowStateLookup', 'WorkflowStateTypeLookup',
    'WorkflowOrchestratingStateSubTable:SchemaList', 'SystemGroup', 'Lifecycle']);
SELECT nw_flow_row('UserOutOfOfficeState', 'TenantCore', 'Main', ARRAY['WorkflowUser', 'OutOfOffice:TrueFalse',
    'AllowDelegateReassignment:TrueFalse', 'DefaultDelegate', 'Lifecycle']);
-- The input of WorkflowDefinitionDiff (never stored) and of WorkflowConversionUtilityHandThrown.
SELECT nw_flow_row('WorkflowDiffTable', 'TenantCoreAdmin', 'Sub', ARRAY['ChangeTypeLookupDiff',
    'WorkflowSequenceDiff', 'WorkflowTypeNameLookupDiff', 'WorkflowTriggerTypeDiff', 'WorkflowDurationDiff',
    'WorkflowFromStateDiff', 'WorkflowFromStateTypeDiff', 'WorkflowOrchestrationConfigDiff', 'WorkflowConditionDiff',
    'WorkflowDecisionDiff', 'WorkflowDecisionOutputDiff', 'WorkflowToStateTypeDiff', 'WorkflowToStateDiff',
    'WorkflowActionTypeDiff', 'WorkflowTransitionSecuredDiff', 'WorkflowPostRunLogicBlocksTextDiff',
    'LogicBlockLookupDiff', 'WorkflowCompiledPostRunLogicBlocksDiff', 'WorkflowActionDetailsDiff', 'DateToPostDiff',
    'EffectiveDateOffsetDiff', 'WorkflowSuppressLogicBlockErrorsDiff', 'WorkflowNameDiff']);
SELECT nw_flow_row('WorkflowDefinitionDiffTool', 'TenantCoreAdmin', 'Main', ARRAY['WorkflowDefinitionDiffList',
    'WorkflowDefinitionDiffListCompare', 'WorkflowDefinitionDiffLifecycle', 'WorkflowDefinitionDiffLifecycleCompare',
    'ToZone', 'WorkflowDiffUseCustomizedVersion:TrueFalse', 'WorkflowDiffUseCustomizedVersionCompared:TrueFalse',
    'WorkflowDiffTable:SchemaList', 'WorkflowDiffStatus', 'WorkflowDiffLastRunDateTime:DateTime', 'ProductModule',
    'SystemGroup']);
SELECT nw_flow_row('WorkflowStateMapping', 'Tenant', 'Sub', ARRAY['WorkflowCurrentState',
    'WorkflowCurrentStateType', 'FieldFilterValue:Object', 'FieldValue', 'WorkflowFilteredFromState',
    'WorkflowFilteredFromStateType']);
SELECT nw_flow_row('WorkflowInstanceCreatorTable', 'Tenant', 'Main', ARRAY['WorkflowTable', 'WorkflowName',
    'DataItem', 'WorkflowStateLookup', 'WorkflowStateMapping:SchemaList', 'FilterWorkflowStateAndType:TrueFalse',
    'DefaultWorkflowState', 'DefaultWorkflowStateType', 'SkipExistingWorkflowInstances:TrueFalse', 'DateTime',
    'WorkflowStateTypeLookup']);
SELECT nw_table('tenant', 'WorkflowInstanceCreatorTable');
-- Who may read and change a workflow table's records in which state: a WorkflowSecurity profile,
-- named in a permission's WorkflowSecurityProfiles (Permissions: seed/security.sql).
SELECT nw_flow_row('WorkflowAccessRules', 'CloudCoreAdmin', 'Sub', ARRAY['AllowRead:TrueFalse',
    'AllowInsert:TrueFalse', 'AllowUpdate:TrueFalse', 'AllowDelete:TrueFalse', 'WorkflowFromState',
    'WorkflowFromStateType', 'WorkflowTypeNameLookup', 'WorkflowDefinition', 'WorkflowRestrictedFieldProfile']);
SELECT nw_flow_row('WorkflowSecurity', 'CloudCoreAdmin', 'Main', ARRAY['ProfileName', 'TableSchema',
    'Active:TrueFalse', 'WorkflowAccessRules:SchemaList', 'WorkflowStateLookup', 'WorkflowStateTypeLookup']);
SELECT nw_flow_row('WorkflowSecurityProfiles', 'CloudCoreAdmin', 'Sub', ARRAY['WorkflowSecurityProfile']);
-- The fields a workflow security rule restricts (its WorkflowRestrictedFieldProfile names a
-- WorkflowRestrictedFields profile; PermissionsHandler, PermissionsValidation).
SELECT nw_flow_row('WorkflowRestrictedFieldList', 'CloudCoreAdmin', 'Sub', ARRAY['DataItemLookup']);
SELECT nw_flow_row('WorkflowRestrictedFields', 'CloudCoreAdmin', 'Main', ARRAY['ProfileName', 'Active:TrueFalse',
    'SystemGroup', 'WorkflowRestrictedFieldList:SchemaList']);
-- The business events raised when a workflow instance of a workflow (or of any, with none named)
-- fails.
SELECT nw_flow_row('WorkflowNotificationBusinessEvents', 'Tenant', 'Sub', ARRAY['BusinessEventName']);
SELECT nw_flow_row('WorkflowNotificationConfigs', 'Tenant', 'Main', ARRAY['WorkflowDefinition',
    'WorkflowNotificationBusinessEvents:SchemaList']);

-- Approvals: their definitions, the request of a record (ApprovalInstance) and the approvers'
-- work list; EscalationConfig names the backup approvers of a work list row.
-- The users an approval names: a sub table, kept when empty (approvers of roles or a group alone).
SELECT nw_flow_row('ApprovalUserList', 'TenantCoreAdmin', 'Sub', ARRAY['UserNameForApproval', 'EscalationConfig']);
SELECT nw_flow_row('Approvals', 'TenantCoreAdmin', 'Main', ARRAY['ApprovalName', 'ApprovalUserList:SchemaList',
    'ApprovalRoles:Object', 'ApprovalDescription', 'ApprovalFriendlyName', 'ApprovalType',
    'ApprovalContent:TextEditor', 'ApprovalWorkflowName', 'Application', 'AppSettingName', 'SummarySubject',
    'ApprovalAmount', 'LogicBlockLookup', 'WorkflowNotificationType', 'DaysBeforeDeletion:Number',
    'DisplayedTitle', 'ObjectStatus', 'SystemGroup', 'PreventSelfApproval:TrueFalse',
    'PreventCreatedByUser:TrueFalse', 'PreventAllModifiersApproval:TrueFalse', 'ApprovalDecision',
    'ReplyToEmailDataItemLookup', 'ProductModule', 'EnableDelegation:TrueFalse', 'ApprovalReminderFrequency',
    'ApprovalTimeUntilReminder:Time', 'ApprovalRequestBusinessEvent', 'ApprovalReminderBusinessEvent']);
SELECT nw_flow_row('ApprovalInstance', 'Tenant', 'Main', ARRAY['ApprovalName', 'ApprovalFriendlyName',
    'WorkflowApprovalType', 'WorkflowApprovalState', 'WorkflowName', 'WorkflowInstanceId:Id',
    'WorkflowTransactionId:Id', 'ApprovalCount:Number', 'RejectCount:Number', 'TotalApprovalRequestsSent:Number',
    'ApprovalAmount', 'IsAutomaticApproval:TrueFalse', 'ApprovalInstanceState', 'LocalRunId',
    'WorkflowError:TextArea', 'WorkflowTable', 'RequestingApproval', 'ApprovalReminderNextSentDateTime:DateTime',
    'ApprovalRemainingReminders:Number', 'ApprovalTimeUntilReminder:Time']);
SELECT nw_flow_row('WorkList', 'Tenant', 'Main', ARRAY['ApprovalContent:TextEditor', 'SummarySubject',
    'WorkflowCurrentState', 'WorkflowCurrentStateType', 'EscalationConfig', 'ApproverDisplayName', 'ApproverName',
    'RequestingApproval', 'ApprovalEmailAddress:Email', 'Reason:TextArea', 'WorkflowApprovalId:Id',
    'WorklistStatus', 'WorkflowStateLookup', 'WorkflowTable', 'Application', 'WorkflowTransactionId:Id',
    'WorkflowLink:Link', 'WorkflowActivityStatus', 'ApproveReject', 'ApproveRejectBulkList', 'DeletionDate:Date',
    'ApprovalInstance', 'ApprovalInstanceAmount', 'ApprovalRecallAllowed:TrueFalse', 'ApprovalAmount',
    'LinkedForm', 'WorklistAuditTrail:Object', 'WorkflowStateTypeLookup', 'PreventSelfApproval:TrueFalse',
    'PreventCreatedByUser:TrueFalse', 'PreventAllModifiersApproval:TrueFalse', 'WorkflowRecordCreatedBy']);
SELECT nw_flow_row('EscalationConfigDelegate', 'Tenant', 'Sub', ARRAY['UsersDirectoryTableLookup']);
SELECT nw_flow_row('EscalationConfig', 'Tenant', 'Main', ARRAY['EscalationConfigName',
    'EscalationConfigDelegate:SchemaList']);
-- The users of a role's parent roles that approve for it (WorkflowUtilities: a role approves only
-- through a FlattenedRoleHierarchy row, its own included), and the groups of approvers and message
-- recipients (Group: directory entries with their escalation, outside addresses).
SELECT nw_flow_row('FlattenedRoleHierarchy', 'CloudTenantAdmin', 'Main', ARRAY['ChildRoleName', 'ParentRoleName']);
SELECT nw_flow_row('GroupsUsersSub', 'TenantCoreAdmin', 'Sub', ARRAY['UsersDirectoryTableLookup', 'EscalationConfig']);
SELECT nw_flow_row('GroupsExternalEmail', 'TenantCoreAdmin', 'Sub', ARRAY['GroupExternalEmailAddress']);
SELECT nw_flow_row('Groups', 'TenantCoreAdmin', 'Main', ARRAY['GroupsName', 'GroupsUsersSub:SchemaList',
    'GroupsExternalEmail:SchemaList']);

-- The directory: a person's entry with its addresses, organization and supervisor (DirectoryUtils,
-- DirectoryContact; the message rules' directory contacts, delegates, specializations' country),
-- its link to a user (NwDirUserLinkTest) and a user's organization overrides (UserOverrides).
SELECT nw_flow_row('Emails', 'Tenant', 'Sub', ARRAY['EmailType', 'EmailAddress:Email']);
SELECT nw_flow_row('Directory', 'Tenant', 'Main', ARRAY['Name:Name', 'Nickname', 'AlternateID', 'PrimaryEmail:Email',
    'Emails:SchemaList', 'LanguageTag', 'Country', 'UserLookup', 'PrimaryDepartment', 'PrimaryCompany',
    'PrimarySupervisor']);
SELECT nw_flow_row('NwDirUserLinkTest', 'Tenant', 'Main', ARRAY['UserName', 'AssociatedDirectoryRecordWork:Id']);
SELECT nw_flow_row('UserOverrides', 'Tenant', 'Main', ARRAY['UserLookupKey', 'OrgUnitOverride', 'CompanyOverride']);

-- Notifications: a payload, the inbox row of each recipient, the users' delivery preferences and
-- the channels.
SELECT nw_flow_row('NotificationPayload', 'Tenant', 'Main', ARRAY['NotificationPayloadChannel',
    'NotificationPayloadContent:TextEditor', 'NotificationPayloadSummary', 'NotificationSeverity',
    'NotificationPayloadDoneStatus:TrueFalse', 'NotificationPayloadBroadcast:TrueFalse',
    'NotificationPayloadGroup:TrueFalse', 'NotificationPayloadLink:Link', 'NotificationPayloadMessageType',
    'NotificationPayloadMessageDetails']);
SELECT nw_flow_row('NotificationInbox', 'Tenant', 'Main', ARRAY['NotificationInboxPayload',
    'NotificationInboxReadStatus:TrueFalse', 'NotificationInboxRecipient', 'NotificationInboxRecipientNwId:Id',
    'NotificationInboxExpirationDate:DateTime']);
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'NotificationInboxPayload',
    'DataItemType', 'Schema Lookup', 'RelatedTableSchema', 'NotificationPayload', 'Lifecycle', 'base'));
SELECT nw_flow_row('NotificationDeliveryPreferences', 'Tenant', 'Main', ARRAY['NotificationDeliveryPreference',
    'NotificationDeliveryPreferenceChannel', 'DeliveryPreferenceRecipient', 'DeliveryPreferenceRecipientNwId']);
-- A recipient's transports of a channel, several at once (NotificationDeliveryPreference).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'NotificationDeliveryPreference',
    'DataItemType', 'Text', 'LookupType', 'Multiple', 'Lifecycle', 'base'));
SELECT nw_table('tenant', 'NotificationDeliveryPreferences');
SELECT nw_flow_row('NotificationChannelDefinition', 'TenantCore', 'Main', ARRAY['NotificationChannelKey', 'Lifecycle']);
-- The channels that the code names: the approvers' notifications and the general ones (legacy
-- notifications, merge requests).
SELECT nw_put('core', 'NotificationChannelDefinition', 'NotificationChannelKey', jsonb_build_object(
    'NotificationChannelKey', c, 'Lifecycle', 'base')) FROM unnest(ARRAY['Approvals', 'General']) c;

-- Messaging: a message definition (its rules per address category, the template or the decision
-- that picks one, the business events of its bounces and complaints), the templates with their
-- content per transport, and the message records that were sent with their audit per recipient.
-- The records of the mail accounts (NwMessages) are kept by the mail handler.
SELECT nw_flow_row(t, 'Tenant', 'Sub', ARRAY['MessageRulePriority:Number', 'MessageParticipantFormat',
    'MessageParticipantEmail:Email', 'MessageParticipantGroup', 'MessageParticipantLogicBlock',
    'MessageParticipantSMS:Phone', 'MessageFilterSourcePayloadName', 'MessageFilterSourceField',
    'MessageDirectoryContactSource', 'EmailType', 'MessageRuleNextAction'])
FROM unnest(ARRAY['MessageRulesSendTo', 'MessageRulesNotifyOnNoRecipients', 'MessageRulesEmailCC',
    'MessageRulesEmailBCC', 'MessageRulesEmailReplyTo']) t;
SELECT nw_flow_row('MessageDefinition', 'Tenant', 'Main', ARRAY['MessageDefName', 'MessageDefinitionType',
    'MessageIsActive:TrueFalse', 'MessageTemplateSelector', 'MessageTemplateRef', 'MessageTemplateDecision',
    'MessageTemplateDecisionPayloadName', 'MessageDefBounceBusinessEvent', 'MessageDefComplaintBusinessEvent',
    'MessageRulesSendTo:SchemaList', 'NotifyOnNoRecipientsMessageTemplateRef',
    'MessageRulesNotifyOnNoRecipients:SchemaList', 'MessageRulesEmailCC:SchemaList',
    'MessageRulesEmailBCC:SchemaList', 'MessageRulesEmailReplyTo:SchemaList', 'BusinessEventTextTL', 'SystemGroup',
    'ProductModule', 'MessageSendBehavior', 'MessageActionable:TrueFalse', 'MessageBroadcast:TrueFalse',
    'MessageNotificationChannel']);
SELECT nw_flow_row('MessageTemplateContent', 'Tenant', 'Sub', ARRAY['MessageTitle', 'MessageBody',
    'MessageTransport', 'MessageSendFromType', 'MessageParticipantEmail:Email', 'MessageParticipantDirectoryEntry:Id']);
SELECT nw_flow_row('MessageTemplates', 'Tenant', 'Main', ARRAY['MessageTemplateName',
    'MessageTemplateContent:SchemaList', 'SystemGroup', 'ProductModule']);
SELECT nw_flow_row('MessageAuditToList', 'Tenant', 'Sub', ARRAY['MessageAuditTo', 'MessageTransport',
    'MessageAuditStatus', 'MessageAuditInformation']);
SELECT nw_flow_row(t, 'Tenant', 'Sub', ARRAY['MessageAuditToEmail:Email', 'MessageAuditStatus',
    'MessageAuditInformation']) FROM unnest(ARRAY['MessageAuditCC', 'MessageAuditBCC']) t;
SELECT nw_flow_row('MessageContent', 'Tenant', 'Sub', ARRAY['MessageTransport', 'MessageTitle', 'MessageBody',
    'MessageAuditFrom', 'MessageIncludeAttachment:TrueFalse', 'MessageAuditStatus', 'MessageError:TextArea']);
SELECT nw_flow_row('MessageRecords', 'Tenant', 'Main', ARRAY['MessageAuditToList:SchemaList',
    'MessageAuditToText', 'MessageAuditFromText', 'MessageDefName', 'MessageContent:SchemaList', 'MessageId',
    'MessageSourceTable', 'MessageSourceRecordId', 'MessageAuditCC:SchemaList', 'MessageAuditCCText',
    'MessageAuditBCC:SchemaList', 'MessageAuditBCCText', 'MessageAuditReplyTo', 'MessageAuditStatus',
    'MessageError:TextArea', 'MessageLocale', 'SystemGroup', 'ProductModule', 'MessageEmailId']);
-- The payload of an email notice (bounce, complaint, delivery) that a message definition's
-- business events carry.
SELECT nw_flow_row('EmailNotificationPayload', 'Tenant', 'Main', ARRAY['ENPStatus', 'ENPStatusInfo',
    'ENPRecipientEmail:Email', 'ENPMessageRecordId', 'ENPStatusChangedTimestamp:DateTime']);
SELECT nw_table('tenant', 'EmailNotificationPayload');
SELECT nw_flow_row('NwMessages', 'Tenant', 'Main', ARRAY['NwMessageFrom', 'NwMessageTo', 'NwMessageContact',
    'NwMessageSubject', 'NwMessageBody', 'NwMessageOriginService', 'NwMessageOriginId', 'NwMessageOriginThreadId',
    'NwMessageConversationIndex:Number', 'NwMessageOriginDateCreated', 'NwMessageOwner', 'NwMessageType']);

-- Business events: a definition names the entries of its payload and their tables.
SELECT nw_flow_row('BusinessEventPayloadEntries', 'TenantCore', 'Sub', ARRAY['PayloadEntryName',
    'PayloadEntryTable']);
SELECT nw_flow_row('BusinessEventDefinitions', 'TenantCore', 'Main', ARRAY['BusinessEventName',
    'BusinessEventPayloadEntries:SchemaList', 'Lifecycle']);

-- Archive (system library "archive" with the nwId of a GroupArchiveConfig): a group's tables are
-- its ArchiveConfig rows (nwHeaderId), each with the filter its records must meet.
SELECT nw_flow_row('GroupArchiveConfig', 'Tenant', 'Main', ARRAY['ArchiveGroup', 'ArchiveSuffix']);
SELECT nw_flow_row('ArchiveConfigFilterCriteria', 'Tenant', 'Sub', ARRAY['DataItem', 'ArchiveComparisonOperator',
    'ArchiveValue:Object']);
SELECT nw_flow_row('ArchiveConfig', 'Tenant', 'Main', ARRAY['nwHeaderId:Id', 'TableSchema',
    'ArchiveWorkflowState', 'ArchiveWorkflowStateType', 'ArchiveConfigFilterCriteria:SchemaList']);


-- A table's archive settings (fields of TableSchemas in seed.sql) and its record notes.
SELECT nw_flow_row('ArchiveFilterCriteria', 'TenantCore', 'Sub', ARRAY['DataItem', 'ArchiveComparisonOperator',
    'ArchiveValue:Object']);
SELECT nw_flow_row('RecordNotes', 'Tenant', 'Main', ARRAY['NoteOwningID:Id']);

-- NATE: the pending record counts per table of the system library call of that name.
SELECT nw_flow_row('NatePendingRecordCounts', 'CloudAdmin', 'Main', ARRAY['NatePendingZone',
    'NatePendingTableName', 'NatePendingRecordCount:Number', 'NatePendingOldest:DateTime']);

-- Endpoints: an outside endpoint that logic blocks call, with its request mapping, the answers
-- it maps back (EndpointResponse with an EndpointResponseCode row per status) and its
-- authentication (a token endpoint, a JSON web token of EndpointJWTokens, an OAuthConfig).
SELECT nw_flow_row(t, 'TenantCoreAdmin', 'Sub', ARRAY['EndpointKey', 'EndpointValue', 'ValueType',
    'QueryParamMappingType']) FROM unnest(ARRAY['EndpointHeaders', 'EndpointQueryParams']) t;
SELECT nw_flow_row(t, 'TenantCoreAdmin', 'Sub', ARRAY['SchemaField', 'JSONPath', 'RequestMappingType',
    'ResponseMappingType']) FROM unnest(ARRAY['EndpointRequestFieldMap', 'EndpointResponseFieldMap']) t;
SELECT nw_flow_row('EndpointSecretSub', 'TenantCoreAdmin', 'Sub', ARRAY['SecretName', 'SecretValue']);
SELECT nw_flow_row('TokenAliasSubtable', 'TenantCoreAdmin', 'Sub', ARRAY['AliasName', 'FieldMappingName']);
SELECT nw_flow_row('EndpointConfig', 'TenantCoreAdmin', 'Main', ARRAY['EndpointName', 'EndpointType',
    'EndpointVerb', 'EndpointURL', 'EndpointTokenGenerator', 'EndpointTokenRelease', 'EndpointAuthNType',
    'EndpointAuthNSecret', 'EndpointOAuthConfig', 'EndpointJWToken', 'EndpointTimeout:Number',
    'MaximumAttempts:Number', 'DelayBetween:Number', 'RequestTableSchema', 'EndpointHeaders:SchemaList',
    'EndpointQueryParams:SchemaList', 'EndpointRequestFieldMap:SchemaList', 'EndpointSecretSub:SchemaList',
    'EndpointResponseName', 'JSONPath', 'ResponseCode:Number', 'HTTPVersion', 'LogAlways:TrueFalse',
    'IntegrationName', 'RequestBody:Object', 'TokenAliasSubtable:SchemaList', 'ExternalDocumentURLRegex']);
SELECT nw_flow_row('EndpointResponse', 'TenantCoreAdmin', 'Main', ARRAY['EndpointResponseName',
    'ResponseTableSchema', 'RetryUnhandled:TrueFalse']);
SELECT nw_flow_row('EndpointResponseCode', 'TenantCoreAdmin', 'Main', ARRAY['EndpointResponseName',
    'ResponseCodeText', 'EndpointResponseFieldMap:SchemaList', 'RetryAuthentication:TrueFalse',
    'RetryEndpoint:TrueFalse']);
SELECT nw_flow_row('EndpointSecrets', 'TenantCoreAdmin', 'Main', ARRAY['SecretName', 'UserName', 'Password']);
SELECT nw_table('core', 'EndpointSecrets');
SELECT nw_flow_row('JWTHeaders', 'TenantCoreAdmin', 'Sub', ARRAY['JWTHeaderName', 'JWTValueType',
    'JWTHeaderValue:Object', 'JWTSystemValue']);
SELECT nw_flow_row('JWTClaims', 'TenantCoreAdmin', 'Sub', ARRAY['JWTClaimName', 'JWTValueType',
    'JWTClaimValue:Object', 'JWTSystemValue', 'TokenIsAlias:TrueFalse', 'AliasName']);
SELECT nw_flow_row('EndpointJWTokens', 'TenantCoreAdmin', 'Main', ARRAY['TokenName', 'ReusableToken:TrueFalse',
    'JWTSecret', 'JWTAlgorithm', 'JWTHeaders:SchemaList', 'JWTClaims:SchemaList']);
SELECT nw_flow_row('OAuthConfig', 'TenantCoreAdmin', 'Main', ARRAY['OAuthName', 'OAuthGrantType',
    'OAuthAccessToken', 'OAuthRefreshToken', 'OAuthClientID', 'OAuthClientSecret', 'OAuthAccessTokenURL',
    'OAuthScope']);

-- Automatic numbering: a numbered data item (IsNextNumber) takes its number from the
-- AutomaticNumberDefinition of the record's category, counted in an AutomaticNumberValue row,
-- and shaped by an AutomaticFormats row when the definition names one.
SELECT nw_flow_row('AutoNumberPassthroughsST', 'TenantCoreAdmin', 'Sub', ARRAY['AutoNumberPassthroughKey',
    'AutoNumberPassthroughValue']);
SELECT nw_flow_row('AutomaticNumberDefinition', 'TenantCoreAdmin', 'Main', ARRAY['AutomaticNumberName',
    'StartSequence:Number', 'Increment:Number', 'TableSchema', 'DataItem', 'CategoryField', 'CategoryValue',
    'CategoryField2', 'CategoryValue2', 'ResetToStartingValueOnNewYear:TrueFalse', 'AutoFormat',
    'AutoNumberAutoFormatField', 'AutoNumberPassthroughsST:SchemaList', 'AutomaticNumberKey:Number']);
SELECT nw_flow_row('AutomaticNumberValue', 'Tenant', 'Main', ARRAY['AutomaticNumberName',
    'AutomaticNumberKey:Number', 'NextNumber:Number', 'AutomaticNumberStatus', 'TableSchema', 'DataItem',
    'CategoryField', 'CategoryValue', 'CategoryField2', 'CategoryValue2', 'LastIncrementYear:Number']);
SELECT nw_flow_row('AutoFormatPartsST', 'TenantCoreAdmin', 'Sub', ARRAY['DataItem', 'AutoFormatPartsSTConstant',
    'AutoFormatPartsSTPassthrough', 'AutoFormatPartsSTSpecial', 'AutoFormatPartsSTSpecialFormat',
    'AutoFormatPartsSTOption', 'AutoFormatPartsSTPrefix', 'AutoFormatPartsSTSuffix',
    'AutoFormatPartsSTLength:Number', 'AutoFormatPartsSTPadType', 'AutoFormatPartsSTPadSide']);
-- A part's options, several at once (AutomaticFormatPart.Option).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'AutoFormatPartsSTOption',
    'DataItemType', 'Text', 'LookupType', 'Multiple', 'Lifecycle', 'base'));
SELECT nw_flow_row('AutomaticFormats', 'TenantCoreAdmin', 'Main', ARRAY['AutoFormat', 'AutoFormatDescription',
    'AutoFormatExample', 'AutoFormatPartsST:SchemaList']);
-- The former numbers of a numbered data item, from which its first AutomaticNumberValue row continues.
SELECT nw_flow_row('AutomaticNumbering', 'Tenant', 'Main', ARRAY['AutoNumberType', 'TableSchema', 'DataItem',
    'CategoryField', 'CategoryValue', 'CategoryField2', 'CategoryValue2', 'NextNumber:Number']);

-- Referential integrity: a reference from a table (RefForeignTable) to the table that its lookup
-- data item names (RefBaseTable), built by the system library call "integrity".
SELECT nw_flow_row('RefIntegrityFieldMappings', 'TenantCoreAdmin', 'Sub', ARRAY['UserDefinedBaseFields',
    'UserDefinedForeignFields']);
SELECT nw_flow_row('ReferentialIntegrity', 'TenantCoreAdmin', 'Main', ARRAY['RefBaseTable', 'RefForeignTable',
    'RefDataItem', 'RefStatus', 'RefSchemaType', 'RefBaseFamily', 'RefBaseModule', 'RefForeignFamily',
    'RefForeignModule', 'RefNotes:TextArea', 'RefIntegrityUserDefined:TrueFalse', 'RefIntegrityTextLookup:TrueFalse',
    'RefIntegrityFieldMappings:SchemaList']);

-- Object lifecycle workbench: a branch lifecycle's header with the metadata it changed, and the
-- merge requests that bring a branch's objects into its parent.
SELECT nw_flow_row('WorkbenchLifecyclesHeader', 'TenantCoreAdmin', 'Main', ARRAY['BranchLifecycle',
    'WorkbenchDesign:TextEditor']);
SELECT nw_flow_row('WorkbenchMetadataChangesDetail', 'TenantCoreAdmin', 'Main', ARRAY['nwHeaderId:Id',
    'MetadataObjectType', 'MetadataObjectName', 'ObjectNwId:Id', 'MetadataObjectChangeType', 'BranchLifecycle',
    'ObjectChangeLifecycle', 'WorkbenchModifiedObjectDateTime:DateTime', 'WorkbenchModifiedObjectBy',
    'MetadataObjectChangeState', 'MetadataCategory', 'WorkbenchNewObject:TrueFalse', 'CopyToBase:TrueFalse',
    'SystemGroup', 'ProductModule']);
SELECT nw_flow_row('WorkbenchMergeRequestHeader', 'TenantCoreAdmin', 'Main', ARRAY['MergeRequestNumber:Number',
    'BranchLifecycle', 'MergeRequestValidateStatus', 'MergeRequestStateStatus', 'MergedTimestamp',
    'MRUnresolved:TrueFalse', 'MergeRequestFamily', 'MergeRequestProductModule']);
SELECT nw_flow_row('WorkbenchMergeRequestMetdataObjectsDetail', 'TenantCoreAdmin', 'Main', ARRAY['nwHeaderId:Id',
    'MetadataObjectLookup', 'MetadataObjectType', 'MetadataObjectName', 'MetadataObjectChangeType', 'ObjectNwId:Id',
    'WorkbenchIncludeInMR:TrueFalse', 'MergeRequestObjectError:TrueFalse', 'MergeRequestObjectErrorMsg']);
-- A merge request's families and modules are those of its objects, several at once
-- (WorkbenchMergeRequestPopulateFamilyModule); an object is a change record of its branch, whose
-- fields the merge request reads through it ($sl_MetadataObjectLookup_ObjectNwId ...).
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', d, 'DataItemType', 'Text',
    'LookupType', 'Multiple', 'Lifecycle', 'base'))
    FROM unnest(ARRAY['MergeRequestFamily', 'MergeRequestProductModule']) d;
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'MetadataObjectLookup',
    'DataItemType', 'Schema Lookup', 'RelatedTableSchema', 'WorkbenchMetadataChangesDetail',
    'RelatedSchemaField', 'nwId', 'Lifecycle', 'base'));
-- The branch's objects that a merge request does not hold yet (MergeRequestPopulateMRObjects).
SELECT nw_flow_row('WorkbenchMRAddObjects', 'TenantCoreAdmin', 'Main', ARRAY['MergeRequestNumber:Number',
    'MetadataObjectLookup']);
SELECT nw_table('core', t) FROM unnest(ARRAY['WorkbenchMergeRequestHeader',
    'WorkbenchMergeRequestMetdataObjectsDetail', 'WorkbenchMRAddObjects']) t;

-- The cards and dashboard pages whose titles the translation slimers below make translatable.
SELECT nw_flow_row('Card', 'TenantCoreAdmin', 'Main', ARRAY['CardName', 'DCTitle', 'SystemGroup']);
SELECT nw_flow_row('DashboardPages', 'TenantCoreAdmin', 'Main', ARRAY['DashboardPageName', 'DashboardPageDisplayName',
    'SystemGroup']);

-- The tables, data items, blocks and actions that a logic block uses (PopulateAssetUsageHandThrown).
SELECT nw_flow_row('LogicBlockAssetUsage', 'TenantCore', 'Main', ARRAY['AssetUsageLogicBlockName',
    'AssetUsageLogicBlockFamily', 'AssetUsageLogicBlockModule', 'AssetUsageObjectName', 'AssetUsageObjectFamily',
    'AssetUsageObjectModule', 'AssetUsageObjectType', 'AssetUsageActionInfo:Object', 'AssetUsageActionName',
    'Lifecycle']);
SELECT nw_put('core', 'DataItems', 'DataItem', jsonb_build_object('DataItem', 'AssetUsageActionName',
    'DataItemType', 'Text', 'LookupType', 'Multiple', 'Lifecycle', 'base'));

-- The hand-thrown logic blocks: TRANS blocks are called with POST /v1/logicblock/{table}/{name},
-- BACK blocks (data transforms) run as batch jobs, and a trigger runs when its table is written.
SELECT nw_block(b[1], b[2], b[3], b[4]) FROM (VALUES
    (ARRAY['WorkflowValidationHandThrown', 'WorkflowHeader', 'TRANS', 'net.sysaza.dataaccess.workflow.system.WorkflowValidationHandThrown']),
    (ARRAY['WorkflowCheckForPostRunLBs', 'WorkflowHeader', 'TRANS', 'net.sysaza.dataaccess.workflow.transitions.WorkflowCheckForPostRunLBs']),
    (ARRAY['WorkflowCompilePostRunLBs', 'WorkflowHeader', 'TRANS', 'net.sysaza.dataaccess.workflow.transitions.WorkflowCompilePostRunLBs']),
    (ARRAY['WorkflowDetailDataTransform', 'WorkflowDetail', 'BACK', 'net.sysaza.dataaccess.workflow.WorkflowDetailDataTransform']),
    (ARRAY['WorkflowTypeValidation', 'WorkflowTypes', 'TRANS', 'net.sysaza.dataaccess.workflow.system.WorkflowTypeValidation']),
    (ARRAY['QueueReprocessWorkflowInstanceHTLB', 'WorkflowInstance', 'TRANS', 'net.sysaza.dataaccess.workflow.system.QueueReprocessWorkflowInstanceHTLB']),
    (ARRAY['WorkflowOrchestrationValidationHTLB', 'WorkflowOrchestrationConfig', 'TRANS', 'net.sysaza.dataaccess.workflow.orchestration.WorkflowOrchestrationValidationHTLB']),
    (ARRAY['WorkflowSetUserOutOfOfficeUser', 'UserOutOfOfficeState', 'TRANS', 'net.sysaza.dataaccess.workflow.WorkflowSetUserOutOfOfficeUser']),
    (ARRAY['WorkflowDefinitionDiff', 'WorkflowDefinitionDiffTool', 'TRANS', 'net.sysaza.dataaccess.workflow.WorkflowDefinitionDiff']),
    (ARRAY['WorkflowConversionUtilityHandThrown', 'WorkflowInstanceCreatorTable', 'BACK', 'net.sysaza.dataaccess.workflow.conversionutility.WorkflowConversionUtilityHandThrown']),
    (ARRAY['SendMessageLogicBlock', 'MessageRecords', 'TRANS', 'net.sysaza.messaging.impl.SendMessageLogicBlock']),
    (ARRAY['MessageDefinitionValidator', 'MessageDefinition', 'TRANS', 'net.sysaza.messaging.models.MessageDefinitionValidator']),
    (ARRAY['ConvertCurrencyToCheckFormEnglishOnly', 'Lifecycles', 'TRANS', 'net.sysaza.dataaccess.logicblocks.ConvertCurrencyToCheckFormEnglishOnly']),
    (ARRAY['ClearAssetUsageHandThrown', 'LogicBlocks', 'TRANS', 'net.sysaza.dataaccess.logicblocks.assetusage.ClearAssetUsageHandThrown']),
    (ARRAY['PopulateAssetUsageHandThrown', 'LogicBlocks', 'TRANS', 'net.sysaza.dataaccess.logicblocks.assetusage.PopulateAssetUsageHandThrown']),
    (ARRAY['LogicBlocksPreDeleteCleanUpLogicBlocksStatus', 'LogicBlocks', 'TRANS', 'net.sysaza.dataaccess.logicblocks.datamanagement.LogicBlocksPreDeleteCleanUpLogicBlocksStatus']),
    (ARRAY['LBSlimer', 'LogicBlocks', 'BACK', 'net.sysaza.logicblocks.utilities.LBSlimer']),
    (ARRAY['LBSlimerWithVersions', 'LogicBlocks', 'BACK', 'net.sysaza.logicblocks.utilities.LBSlimerWithVersions']),
    (ARRAY['WorkbenchGetUserInfo', 'WorkbenchLifecyclesHeader', 'TRANS', 'net.sysaza.dataaccess.logicblocks.datamanagement.WorkbenchGetUserInfo']),
    (ARRAY['MergeRequestMRAddObjectInsert', 'WorkbenchMetadataChangesDetail', 'TRANS', 'net.sysaza.dataaccess.objectlifecycle.workbench.MergeRequestMRAddObjectInsert']),
    (ARRAY['MergeRequestPopulateMRObjects', 'WorkbenchMergeRequestHeader', 'TRANS', 'net.sysaza.dataaccess.objectlifecycle.workbench.MergeRequestPopulateMRObjects']),
    (ARRAY['WorkbenchMergeRequestAttachDesign', 'WorkbenchMergeRequestHeader', 'TRANS', 'net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchMergeRequestAttachDesign']),
    (ARRAY['WorkbenchMergeRequestPopulateFamilyModule', 'WorkbenchMergeRequestHeader', 'TRANS', 'net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchMergeRequestPopulateFamilyModule']),
    (ARRAY['BulkMergeHandThrown', 'WorkbenchMergeRequestHeader', 'TRANS', 'net.sysaza.dataaccess.objectlifecycle.BulkMergeHandThrown']),
    (ARRAY['BulkMergeValidationHandThrown', 'WorkbenchMergeRequestHeader', 'TRANS', 'net.sysaza.dataaccess.objectlifecycle.BulkMergeValidationHandThrown']),
    (ARRAY['DCTitleTranslationSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.DCTitleTranslationSlimer']),
    (ARRAY['DashboardPageDisplayNameTranslationSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.DashboardPageDisplayNameTranslationSlimer']),
    (ARRAY['DocContentTranslationSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.DocContentTranslationSlimer']),
    (ARRAY['DocContentUnitTitleTranslationSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.DocContentUnitTitleTranslationSlimer']),
    (ARRAY['DocShortContentTranslationSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.DocShortContentTranslationSlimer']),
    (ARRAY['MenuTitleDataItemSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.MenuTitleDataItemSlimer']),
    (ARRAY['ReportTitleTranslationSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.ReportTitleTranslationSlimer']),
    (ARRAY['TestTableDataItemSlimer', 'DataItems', 'BACK', 'net.sysaza.dataaccess.nate.TestTableDataItemSlimer']),
    (ARRAY['ValidateDataItemForConversionToTranslatableText', 'DataItems', 'TRANS', 'net.sysaza.dataaccess.nate.ValidateDataItemForConversionToTranslatableText']),
    (ARRAY['PrimaryIndexToApplicationTransfer', 'Applications', 'BACK', 'net.sysaza.dataaccess.nate.PrimaryIndexToApplicationTransfer']),
    (ARRAY['GlobalizationBusinessDataAutoTranslate', 'Directory', 'BACK', 'net.sysaza.dataaccess.GlobalizationBusinessDataAutoTranslate']),
    (ARRAY['ViewFieldsLoaderLb', 'TableSchemas', 'TRANS', 'net.sysaza.dataaccess.ViewFieldsLoaderLb'])
) v(b);
