/*
 * Reports a specialization activation or deactivation request by writing the message inputs to the
 * database and queuing a business event. The message definition set up here ties that event to
 * email delivery. Both public methods funnel into sendNotificationMessage. It opens a fresh user
 * context and an uncached connection, makes sure the message template and then the message
 * definition exist (creating them on first use), inserts a record of message fields, commits the
 * connection, and finally queues the event and commits the context. The definition sends the email
 * to two addresses: the specialization's activation email and a configured default. The template
 * body comes from the authorization header when that carries content, otherwise from a data item,
 * otherwise from a built-in default.
 */
package net.sysaza.specializations.activationnotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.businessevents.BusinessEvent;
import net.sysaza.businessevents.BusinessEventService;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.directory.DirectoryContact;
import net.sysaza.messaging.MessageConstants;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.messaging.enums.MessageParticipantFormat;
import net.sysaza.messaging.enums.MessageSendFromType;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.specializations.NwSysSpecializationsRunTimeException;
import net.sysaza.specializations.NwSysSpecializationsRunTimeException.ErrorCode;
import net.sysaza.specializations.SpecializationDetail;
import net.sysaza.specializations.SpecializationState;
import net.sysaza.specializations.SpecializationsConstants;
import net.sysaza.specializations.authorizationverification.SpecializationAuthorizationHeader;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ActivationNotificationServiceImpl implements ActivationNotificationService {
    
    /**
     * Members of this directory group are listed in the message as contacts.
     */
    public static final String SERVICE_ADMINS_GROUP = "ServiceAdmins";
    /**
     * Name of the data item whose DefaultTextEditor field supplies the template body when the
     * authorization header has none.
     */
    public static final String MESSAGE_TEMPL_DATA_ITEM = "SpecializationActivationMessageContent";
    /**
     * Sub-table, paired with the message definition table type, that receives one field record per
     * request.
     */
    public static final String SPECIALIZATION_ACTIVATION_MESSAGE_FIELDS = "SpecializationActivationMessageFields";
    /**
     * The template and definition are looked up by these fixed names, so records are created only
     * when no record of that name exists yet.
     */
    protected static final String MESSAGE_DEFINITION_NAME = "NW - SpecializationActivationMessage";
    protected static final String MESSAGE_TEMPLATE_NAME = "NW-SpecializationActivationMessageTemplate";
    /**
     * The definition's BusinessEventTextTL holds this name, and the queued event uses it too, so
     * both must match.
     */
    protected static final String BUSINESS_EVENT_NAME = "SpecializationActivationMessageEvent";
    /**
     * Placeholders written as {*EventName.Field*} read fields nested under the event name in the
     * event payload. SpecializationMsgAuthStatus is filled with "is" or "is not", so the sentence
     * reads "The tenant is authorized" or "The tenant is not authorized".
     */
    private static final String DEFAULT_MESSAGE_TEMPL = 
            "{*" + BUSINESS_EVENT_NAME + ".TenantName*} has requested " +
                    "{*" + BUSINESS_EVENT_NAME + ".SpecializationAction*} of specialization " +
                    "{*" + BUSINESS_EVENT_NAME + ".SpecializationName*} in environment " + 
                    "{*SpecializationAuthZone*}. \n" + 
            "The tenant {*" + BUSINESS_EVENT_NAME + ".SpecializationMsgAuthStatus*} " + 
                    "authorized to activate the solution. " + 
                    "Note: for deactivation, authorization status is irrelevant." + 
                    "\n" + 
            "User requesting activation is {*" + BUSINESS_EVENT_NAME + ".EmailAddress*}." + "\n" + 
            "Users from the customer’s “ServiceAdmins” group that can be contacted are:" + "\n" +
            "{*" + BUSINESS_EVENT_NAME + ".ServiceAdminsConcatenatedEmails*}";
    
    /**
     * Created eagerly. All fields are static constants, so calls share no per-request state.
     */
    private static final ActivationNotificationServiceImpl instance = new ActivationNotificationServiceImpl();
    /**
     * Read once when the class loads, passing a built-in address as the default value. It becomes
     * the target of the second send-to rule.
     */
    private static final String DEFAULT_ACTIVATION_NOTIFICATION_EMAIL = 
            ConfigProperties.getProperty(String.class, 
                    "DefaultActivationNotificationEmail",
                    "sales@company.example");
    
    static ActivationNotificationServiceImpl getInstance() {
        return instance;
    }
    
    @Override
    public void sendActivationNotificationMessage(@NonNull NwContext nwCtx, 
            @NonNull SpecializationDetail  specialization, 
            boolean authorized, SpecializationAuthorizationHeader authHeader) throws NwException {
        // Passes the caller's authorized flag through unchanged.
        sendNotificationMessage(nwCtx, specialization, authorized, authHeader);
    }
    
    @Override
    public void sendDeactivationNotificationMessage(@NonNull NwContext nwCtx, 
            @NonNull SpecializationDetail  specialization, 
            SpecializationAuthorizationHeader authHeader) throws NwException {
        // Always passes true, so a deactivation message says the tenant "is" authorized. The
        // default template notes that this status does not matter for deactivation.
        sendNotificationMessage(nwCtx, specialization, true, authHeader);
    }
    
    /**
     * The order is fixed: set up the records and insert the fields, commit the connection, then
     * queue the event and commit the context. If any earlier step throws, no commit runs and no
     * event is queued.
     */
    private void sendNotificationMessage(@NonNull NwContext nwCtx, 
            @NonNull SpecializationDetail  specialization, 
            boolean authorized, SpecializationAuthorizationHeader authHeader) throws NwException {
        // A new context built from the caller's user, zone, tenant and lifecycle keeps these
        // commits apart from the caller's own context. try-with-resources closes the connection
        // and then the context.
        try (var newContext = new NwUserContextBuilder(nwCtx.getUser())
                .setZone(nwCtx.getZone())
                .setTenant(nwCtx.getTenant())
                .setLifecycle(nwCtx.getLifecycle())
                .build();
                var conn = NwDbConnection.getUncachedConnection(newContext, MessageConstants.MESSAGE_DEFINITION_TABLE_TYPE)) {
            // The template check receives authHeader because the header's content is used only
            // when the template is first created.
            ensureMessageTemplateExists(conn, authHeader);
            ensureMessageDefinitionExists(conn);
            Document specializationActivationMessageFields = insertMessageInputParams(conn, specialization, authorized);
            // Persists any newly created template and definition together with the field record
            // before the event is queued.
            conn.commit();
            // The field record is nested under the event name, which is the shape the
            // {*EventName.Field*} placeholders expect.
            var businessEvent = new BusinessEvent(BUSINESS_EVENT_NAME, 
                    new Document(BUSINESS_EVENT_NAME, specializationActivationMessageFields));
            BusinessEventService.getService().queueBusinessEvent(newContext, businessEvent);
            // The queued event is committed through the new context, separately from the
            // connection commit above.
            newContext.commit();
        }
    }
    
    /**
     * Builds the document of values the template and send-to rules read, inserts it, adds the
     * generated nwId, and returns it as the event payload.
     */
    private Document insertMessageInputParams(@NonNull NwDbConnection conn, 
            @NonNull SpecializationDetail specialization, boolean authorized) throws NwException {
        
        NwContext ctx = conn.getCtx();
        Document userDoc = AuthenticationHandler.getUserRecord(ctx.getUser());
        // Document.getString returns null when the user record has no EmailAddress field.
        String userEmail = userDoc.getString("EmailAddress");
        
        var specializationActivationMessageFields = new Document("TenantName", specialization.getTenant());
        specializationActivationMessageFields.put("SpecializationName", specialization.getName());
        specializationActivationMessageFields.put("SpecializationAuthZone", specialization.getZone());
        // The first send-to rule takes its recipient from this field.
        specializationActivationMessageFields.put(SpecializationsConstants.ACTIVATION_EMAIL_KEY, specialization.getActivationEmail(ctx));
        
        // The second send-to rule takes its recipient from this field.
        specializationActivationMessageFields.put("DefaultActivationNotificationEmail", DEFAULT_ACTIVATION_NOTIFICATION_EMAIL);
        specializationActivationMessageFields.put("EmailAddress", userEmail);
        specializationActivationMessageFields.put("ServiceAdminsConcatenatedEmails", retrieveServiceAdminsEmailString(ctx));
        
        // For example, authorized=false stores "is not", and the message then reads "The tenant is
        // not authorized to activate the solution."
        if (authorized) {
            specializationActivationMessageFields.put("SpecializationMsgAuthStatus", "is");
        } else {
            specializationActivationMessageFields.put("SpecializationMsgAuthStatus", "is not");
        }
        
        // Any state other than ACTIVATING is reported as "deactivation".
        if (specialization.getState().equals(SpecializationState.ACTIVATING)) {
            specializationActivationMessageFields.put("SpecializationAction", "activation");
        } else {
            specializationActivationMessageFields.put("SpecializationAction", "deactivation");
        }
        
        try {
        var insert = new NwDbInsertStatementLowLevelBuilder(ctx, 
                Map.entry(SPECIALIZATION_ACTIVATION_MESSAGE_FIELDS, MessageConstants.MESSAGE_DEFINITION_TABLE_TYPE), 
                specializationActivationMessageFields)
                .build()
                .execute(conn);
        // An insert that reports zero rows is treated as a failure.
        if (insert.getNumberOfRecordsInserted() == 0) {
            throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_INPUTS_ERROR);
        }
        // Adds the id of the stored record to the returned document, so the event payload carries
        // it.
        specializationActivationMessageFields.put("nwId", insert.getNwId());
        } catch (NwException e) {
            // Database errors are rethrown as the specializations runtime exception with the
            // message-inputs error code.
            throw new NwSysSpecializationsRunTimeException(e, true, ErrorCode.CREATE_MSG_INPUTS_ERROR);
        }
        return specializationActivationMessageFields;
    }

    /**
     * Looks for one definition with the fixed name and creates it only when the query returns no
     * row. Creation happens on the caller's connection and is committed by the caller.
     */
    protected void ensureMessageDefinitionExists(@NonNull NwDbConnection conn) throws NwException {
        try (var queryResultSet = new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), 
                MessageConstants.MESSAGE_DEFINITION_DB_ENTRY)
            .setFilterCriteria(new Document("MessageDefName", MESSAGE_DEFINITION_NAME))
            .setFieldTypeMap(MessageConstants.MESSAGE_DEFINITION_FIELD_MAP)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(conn)) {
            if (!queryResultSet.hasNext()) {
                createMessageDefinition(conn);
            }
        }
    }
    
    /**
     * Same check as for the definition, applied to the template name. authHeader matters only when
     * a new template is created.
     */
    protected void ensureMessageTemplateExists(@NonNull NwDbConnection conn, SpecializationAuthorizationHeader authHeader) throws NwException {
        try (var queryResultSet = new NwDbQueryStatementLowLevelBuilder(conn.getCtx(), 
                MessageConstants.MESSAGE_TEMPLATES_DB_ENTRY)
            .setFilterCriteria(new Document("MessageTemplateName", MESSAGE_TEMPLATE_NAME))
            .setFieldTypeMap(MessageConstants.MESSAGE_TEMPLATES_FIELD_MAP)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .build()
            .execute(conn)) {
            if (!queryResultSet.hasNext()) {
                createMessageTemplate(conn, authHeader);
            }
        }
    }
    
    /**
     * Inserts the definition header, then two send-to rule rows linked to it by nwHeaderId, then
     * rewrites the header with both rules embedded. Any zero-row result is logged and raised as
     * CREATE_MSG_DEF_ERROR. NwException from the database layer is wrapped with the same code.
     */
    private static void createMessageDefinition(@NonNull NwDbConnection conn) {
        
        var  messageDefinition = new Document("BusinessEventTextTL", 
                BUSINESS_EVENT_NAME);
        messageDefinition.put("MessageDefName", MESSAGE_DEFINITION_NAME);
        messageDefinition.put("MessageIsActive", true);
        messageDefinition.put("MessageTemplateRef", MESSAGE_TEMPLATE_NAME);
        // This selector makes the definition find its template through MessageTemplateRef, which
        // holds the fixed template name.
        messageDefinition.put("MessageTemplateSelector", "TemplateReference");
        messageDefinition.put("SystemGroup", "Nextbot");
        messageDefinition.put("ProductModule", "Extensions");
        messageDefinition.put("MessageBroadcast", false);
        messageDefinition.put("MessageActionable", false);
        messageDefinition.put("MessageDefinitionType", "Notification");
        
        try {
            var messageDefinitionInsert = new NwDbInsertStatementLowLevelBuilder(
                    conn.getCtx(), 
                    MessageConstants.MESSAGE_DEFINITION_DB_ENTRY, 
                    messageDefinition)
                .build()
                .execute(conn);
            if (messageDefinitionInsert.getNumberOfRecordsInserted() == 0) {
                NwServerLogger.error("Unable to create MessageDefinition."); 
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_DEF_ERROR);
            }
            // The header's generated id links each rule row through nwHeaderId and is the filter
            // for the final update.
            var msgDefNwId = messageDefinitionInsert.getNwId();
            
            var msgRulesSendToList = new ArrayList<Document>();
            
            // Priority 1 rule: the recipient address is read from the activation email field of
            // the message field record.
            var msgRuleSendToSpecActEmail = new Document("MessageRulePriority", 1);
            msgRuleSendToSpecActEmail.put("MessageFilterSourceField", 
                    SpecializationsConstants.ACTIVATION_EMAIL_KEY);
            msgRuleSendToSpecActEmail.put("MessageParticipantFormat", 
                    MessageParticipantFormat.Email.toString());
            msgRuleSendToSpecActEmail.put("nwHeaderId", msgDefNwId);
            msgRulesSendToList.add(msgRuleSendToSpecActEmail);
            var messageRulesSendToInsert = new NwDbInsertStatementLowLevelBuilder(
                    conn.getCtx(), 
                    Map.entry("MessageRulesSendTo", MessageConstants.MESSAGE_DEFINITION_TABLE_TYPE),
                    msgRuleSendToSpecActEmail)
                .build()
                .execute(conn);
            if (messageRulesSendToInsert.getNumberOfRecordsInserted() == 0) {
                NwServerLogger.error("Unable to create MessageRulesSendTo."); 
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_DEF_ERROR);
            }
            
            // Priority 2 rule: the recipient address is read from the configured default field of
            // the message field record.
            var msgRulesSendToDANE = new Document("MessageRulePriority", 2);
            msgRulesSendToDANE.put("MessageParticipantFormat", 
                    MessageParticipantFormat.Email.toString());
            msgRulesSendToDANE.put("MessageFilterSourceField", 
                    "DefaultActivationNotificationEmail");
            
            msgRulesSendToDANE.put("nwHeaderId", msgDefNwId);
            msgRulesSendToList.add(msgRulesSendToDANE);
            messageRulesSendToInsert = new NwDbInsertStatementLowLevelBuilder(
                    conn.getCtx(), 
                    Map.entry("MessageRulesSendTo", MessageConstants.MESSAGE_DEFINITION_TABLE_TYPE),
                    msgRulesSendToDANE)
                .build()
                .execute(conn);
            if (messageRulesSendToInsert.getNumberOfRecordsInserted() == 0) {
                NwServerLogger.error("Unable to create MessageRulesSendTo.");
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_DEF_ERROR);
            }
            
            // The list holds the same two documents that were inserted as rows, so the embedded
            // copy matches the stored rule rows.
            messageDefinition.put("MessageRulesSendTo", msgRulesSendToList);
            
            // The update is filtered by the header's nwId, so only the header inserted above is
            // rewritten.
            var messageDefinitionUpdate = new NwDbUpdateStatementLowLevelBuilder(
                    conn.getCtx(), 
                    MessageConstants.MESSAGE_DEFINITION_DB_ENTRY, 
                    messageDefinition)
                .setNwIdFilterCriteria(msgDefNwId)
                .build()
                .execute(conn);
            if (messageDefinitionUpdate.getNumberOfRecordsUpdated() == 0) {
                NwServerLogger.error("Unable to update MessageDefinition."); 
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_DEF_ERROR);
            }
        } catch (NwException e) {
            throw new NwSysSpecializationsRunTimeException(e, true, ErrorCode.CREATE_MSG_DEF_ERROR);
        }
    }
    
    /**
     * Inserts the template header and a single content row, then rewrites the header with that
     * content embedded. Failures raise CREATE_MSG_TEMPL_ERROR.
     */
    private void createMessageTemplate(@NonNull NwDbConnection conn, SpecializationAuthorizationHeader authHeader) {
        
        var  messageTemplate = new Document("MessageTemplateName", 
                MESSAGE_TEMPLATE_NAME);
        messageTemplate.put("SystemGroup", "Nextbot");
        messageTemplate.put("ProductModule", "Extensions");
        
        try {
            var messageTemplateInsert = new NwDbInsertStatementLowLevelBuilder(
                    conn.getCtx(), 
                    MessageConstants.MESSAGE_TEMPLATES_DB_ENTRY, 
                    messageTemplate)
                .build()
                .execute(conn);
            if (messageTemplateInsert.getNumberOfRecordsInserted() == 0) {
                NwServerLogger.error("Unable to create MessageTemplate."); 
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_TEMPL_ERROR);
            }
            var msgTemplateNwId = messageTemplateInsert.getNwId();
            
            String messageBody;
            // A null header, or one whose activation message content is null or empty, falls back
            // to the data item or built-in text.
            if (authHeader != null && !StringUtils.isEmpty(authHeader.getActivationMessageContent())) {
                messageBody = authHeader.getActivationMessageContent();
             } else {
                 messageBody = getDefaultFromDataItem(conn.getCtx());
             }
            // The nwHeaderId field links the content row to the template header inserted above.
            var messageTemplateContent = new Document("nwHeaderId", msgTemplateNwId);
            // Sequence 0 marks the only content row created here.
            messageTemplateContent.put("InternalSeq", 0);
            messageTemplateContent.put("MessageBody", messageBody);
            messageTemplateContent.put("MessageTitle", "{*TenantName*} requested activation of {*SpecializationName*}");
            messageTemplateContent.put("MessageTransport", 
                    MessageContentTransportType.Email.toString());
            messageTemplateContent.put("MessageSendFromType", 
                    MessageSendFromType.Email.toString());
            messageTemplateContent.put("MessageParticipantEmail", 
                    "no_reply@company.example");
            var messageContentInsert = new NwDbInsertStatementLowLevelBuilder(
                    conn.getCtx(), 
                    Map.entry("MessageTemplateContent", MessageConstants.MESSAGE_TEMPLATES_TABLE_TYPE),
                    messageTemplateContent)
                .build()
                .execute(conn);
            if (messageContentInsert.getNumberOfRecordsInserted() == 0) {
                NwServerLogger.error("Unable to create MessageContent.");
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_TEMPL_ERROR);
            }

            // The header is rewritten by nwId with its single content entry embedded, mirroring
            // what the definition does with its rules.
            messageTemplate.put("MessageTemplateContent", List.of(messageTemplateContent));
            
            var messageDefinitionUpdate = new NwDbUpdateStatementLowLevelBuilder(
                    conn.getCtx(), 
                    MessageConstants.MESSAGE_TEMPLATES_DB_ENTRY, 
                    messageTemplate)
                .setNwIdFilterCriteria(msgTemplateNwId)
                .build()
                .execute(conn);
            if (messageDefinitionUpdate.getNumberOfRecordsUpdated() == 0) {
                NwServerLogger.error("Unable to update MessageDefinition."); 
                throw new NwSysSpecializationsRunTimeException(ErrorCode.CREATE_MSG_TEMPL_ERROR);
            }
            
        } catch (NwException e) {
            throw new NwSysSpecializationsRunTimeException(e, true, ErrorCode.CREATE_MSG_TEMPL_ERROR);
        }
    }
    
    /**
     * Joins contacts as "Name (address)" separated by ", ", skipping contacts with an empty
     * address. For example, admins Name1 with addr1 and Name2 with no address yield "Name1
     * (addr1)". An empty result, or a MessageRuntimeException from the lookup, gives the fixed "no
     * service admin emails" text.
     */
    protected String retrieveServiceAdminsEmailString(@NonNull NwContext nwCtx) {
        String serviceAdminsString;
        try {
        List<DirectoryContact> directoryContacts = getServiceAdminContacts(nwCtx);
        
        var bld = new StringBuilder();
        for (DirectoryContact directoryContact : directoryContacts) {
            String address = directoryContact.getContactAddress(null, null);
            if (StringUtils.isNotEmpty(address)) {
                String contact = directoryContact.getName().getNameName()
                        + " (" + address + ")";
                // A separator is added only when the builder already holds an entry, so none
                // appears before the first contact.
                if (StringUtils.isNotEmpty(bld.toString())) {
                    bld.append(", ");
                }
                bld.append(contact);
            }
        }
        serviceAdminsString = bld.toString();
        if (StringUtils.isEmpty(serviceAdminsString)) {
            serviceAdminsString = "There are no service admin emails configured";
        }
        } catch (MessageRuntimeException e) {
            serviceAdminsString = "There are no service admin emails configured";
        }
        return serviceAdminsString;
    }
    
    /**
     * Fetches the directory ids of the group's members, drops null ids, and looks up each
     * remaining contact by id, keeping the group's order.
     */
    protected List<DirectoryContact> getServiceAdminContacts(NwContext nwCtx) {
        return MessageUtils.fetchDirectoryNwIdsForGroup(nwCtx, SERVICE_ADMINS_GROUP).stream()
                .filter(Objects::nonNull)
                .map(directoryNwId -> MessageUtils.fetchDirectoryContactByNwId(nwCtx, directoryNwId))
                .collect(Collectors.toList());
    }
    
    /**
     * Document.getString with a default returns the built-in template when the data item has no
     * DefaultTextEditor field.
     */
    protected String getDefaultFromDataItem(@NonNull NwContext nwCtx) throws NwException {
        var dataItemDoc = DataItemUtilities.readDataItem(nwCtx, 
                MESSAGE_TEMPL_DATA_ITEM, null);
        Object defaultObject = dataItemDoc.getString("DefaultTextEditor", DEFAULT_MESSAGE_TEMPL);
        return defaultObject.toString();
    }
}
