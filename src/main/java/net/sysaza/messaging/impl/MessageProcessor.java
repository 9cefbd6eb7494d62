package net.sysaza.messaging.impl;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.decisions.DecisionEngine;
import net.sysaza.decisions.outputs.DecisionRuleAction;
import net.sysaza.decisions.outputs.MessagingDecisionOutput;
import net.sysaza.messaging.MessageConstants;
import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.MessageHydrator;
import net.sysaza.messaging.MessageQueueRequest;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.api.MessageProcessorService;
import net.sysaza.messaging.api.MessageServiceFactory;
import net.sysaza.messaging.enums.MessageRuleAddressCategory;
import net.sysaza.messaging.enums.MessageTemplateSelector;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageAddresses;
import net.sysaza.messaging.models.MessageDefinition;
import net.sysaza.messaging.models.MessagePayload;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.messaging.models.MessageTemplate;
import net.sysaza.messaging.models.MessageTemplateContent;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Message service implementation. It processes messages provided from an external request.
 *
 * <p>
 * The process is:
 * </p>
 *
 * <ol>
 * <li>Fetch recipients using the message rules of the {@link MessageDefinition}.</li>
 * <li>If the template selector is {@link MessageTemplateSelector}.DecisionEngine, query the
 * decision engine to figure out what {@link MessageTemplate} to use, and whether or not to use
 * it. Otherwise use the {@link MessageTemplate} named in the {@link MessageDefinition}.</li>
 * <li>Hydrate, insert and send the message records using the {@link MessagePayload} and the
 * {@link MessageContext}.</li>
 * </ol>
 *
 */
public class MessageProcessor implements MessageProcessorService {


   /**
    * Process the message using ctx to get tenant and data, and request to get the
    * MessageDefinitionName to process. This is the main entry point for new messages.
    */
   @Override
   public List<String> processMessage(final MessageContext msgCtx, final MessageQueueRequest req) {
      try (final NwContext nwCtx = MessageUtils.getNwCtxFromMessageCtx(msgCtx)) {
         final MessageDefinition def =
               MessageUtils.fetchMessageDefinition(nwCtx, req.getMessageDefinitionName());

         // All five categories are populated up front because InternalNotFound addresses are
         // needed later as the fallback when no To recipient resolves.
         final List<MessageRuleAddressCategory> categoriesToPopulate = List.of(//
               MessageRuleAddressCategory.To,
               MessageRuleAddressCategory.InternalNotFound,
               MessageRuleAddressCategory.EmailCC,
               MessageRuleAddressCategory.EmailBCC,
               MessageRuleAddressCategory.EmailReplyTo);

         final MessageAddresses addresses = new MessageAddresses();
         categoriesToPopulate.forEach(
               category -> addresses.populateFromMessageRules(nwCtx, category,
                     def.getMsgRulesByCategory(category),
                     req.getMessagePayload()));

         // Retrieve the message template from either the decision results or the definition.
         MessageTemplate msgTemplateToUse = determineMessageTemplate(nwCtx, req, def);

         // If the to addresses are empty, notify the InternalNotFound addresses and remove the CC
         // and BCC addresses
         if (addresses.getToAddresses().isEmpty()) {

            // With no To recipients, a configured no-recipients template replaces any template
            // chosen so far, including a decision result, but only when the name is non-empty;
            // otherwise the chosen template is reused for the internal notice.
            if (StringUtils.isNotEmpty(def.getNotifyNoRecipientsMessageTemplateName())) {
               msgTemplateToUse = fetchMessageTemplate(nwCtx,
                     def.getNotifyNoRecipientsMessageTemplateName());
            }

            // CC and BCC are cleared so that copies never go out when the To list had to fall back
            // to internal addresses.
            addresses.setToAddresses(addresses.getInternalAddressesIfNotFound());
            addresses.setCcAddresses(Collections.emptyList());
            addresses.setBccAddresses(Collections.emptyList());
         }

         // This check comes after the no-recipients swap, so a do-not-send decision is overridden
         // when the no-recipients template is configured and To is empty.
         if (msgTemplateToUse == null) {
            // If this is null, then the decision said not to send, so do not send any messages.
            return Collections.emptyList();
         }

         // Validate that the destination addresses are valid
         addresses.validateDestinationAddresses();

         // Set the from addresses from the transport contents
         for (final MessageTemplateContent messageTemplateContent : msgTemplateToUse
               .getMessageTemplateContentList()) {
            // Each template content contributes one from address; the unneeded ones are pruned in
            // the next step.
            addresses.addFromAddress(
                  MessageUtils.getFromAddressOfMessageTemplateContent(nwCtx,
                        messageTemplateContent));
         }

         // Validate and remove all the unnecessary from addresses.
         addresses.removeUnncessaryFromAddresses(
               addresses.validateAndGetUnnecessaryFromAddresses());

         // Locale of the first recipient, or the tenant default
         final Locale locale =
               !addresses.getToAddresses().isEmpty()
                     && addresses.getToAddresses().get(0).getLocale() != null ?
                     addresses.getToAddresses().get(0).getLocale()
                     :
                     Locale.forLanguageTag(
                           nwCtx.getTenantData().getDefaultLanguageTag());

         // Locale.forLanguageTag never returns null, so this only matters if that branch is not
         // taken; a blank tag yields an empty locale rather than reaching here.
         if (locale == null) {
            throw new MessageRuntimeException(MessageErrorCode.ERROR_LOCALE_NOT_FOUND,
                  nwCtx.getTenant());
         }

         // Report execution whose attachments are sent along with the message
         final String reportExecutionId = req.getProperty(String.class, "ReportExecutionId");

         final List<AttachmentCrossReference> reportAttachments;
         // Attachments are resolved once, before any record is inserted, so a missing report
         // attachment fails the whole message before anything is written.
         if (StringUtils.isNotEmpty(reportExecutionId)) {
            reportAttachments = getReportAttachments(nwCtx, reportExecutionId, locale);
         } else {
            reportAttachments = null;
         }

         // Records are hydrated against the final address set, after fallback, validation and
         // from-address pruning.
         final List<MessageRecord> messageRecords =
               new MessageHydrator(nwCtx, req, def, addresses, msgTemplateToUse).hydrate();

         // Insert each hydrated record before sending
         final List<String> messageRecordIds =
               messageRecords.stream().map(
                     record -> insertMessageRecord(nwCtx, record, reportAttachments)).collect(
                     Collectors.toList());

         // Sending happens only after every record is inserted and has an NwId, because the sender
         // re-queries each record by that id.
         MessageServiceFactory.getMessageSender().sendMessages(msgCtx, messageRecords);

         return messageRecordIds;
      } catch (final NwException ex) {
         // Only checked NwException is caught here; MessageRuntimeException thrown above
         // propagates unchanged.
         NwServerLogger.error(
               "Unknown error processing message: " + ex.getMessage() + "\n" +
                     ExceptionUtils.getStackTrace(ex));
         throw new MessageRuntimeException(ex, true,
               MessageErrorCode.ERROR_PROCESSING_MESSAGE_GENERIC).writeToLog();
      }
   }

   /**
    * Determine what message template should be used from the template selector.
    */
   private static MessageTemplate determineMessageTemplate(final NwContext nwCtx,
         final MessageQueueRequest req, final MessageDefinition def) {
      String messageTemplateName = null;

      // Returning null from this method means the decision chose not to send; any other path
      // returns a fetched template or throws.
      if (def.getTemplateSelector() == MessageTemplateSelector.DecisionEngine) {
         // Look at the action to see if anything should be done

         final String decisionName = def.getNameOfDecisionToChooseTemplate();
         final MessagePayload messagePayload = req.getMessagePayload();
         final Map<String, Document> decisionDriverDocs;

         // An empty payload still runs the decision, just with no driver documents.
         if (messagePayload.getPayloadEntries().isEmpty()) {
            decisionDriverDocs = Collections.emptyMap();
         } else {
            // The named decision payload entry wins; without one, the first payload entry drives
            // the decision.
            final String decisionPayloadEntryName =
                  StringUtils.isNotEmpty(def.getDecisionPayloadName()) ?
                        def.getDecisionPayloadName()
                        : messagePayload.getFirstPayloadEntryName();

            final String decisionTableName =
                  StringUtils.isNotEmpty(decisionPayloadEntryName) ?
                        messagePayload.getPayloadEntryTableNames()
                              .get(decisionPayloadEntryName) : null;

            // If the entry has no table name mapping, the decision gets no driver documents rather
            // than failing.
            if (StringUtils.isAnyEmpty(decisionPayloadEntryName, decisionTableName)) {
               decisionDriverDocs = Collections.emptyMap();
            } else {
               final Document recordToPassToDecision =
                     messagePayload.getPayloadEntries().get(decisionPayloadEntryName);
               // Map.of rejects null values, so a named entry missing from the payload entries
               // throws here.
               decisionDriverDocs = Map.of(decisionTableName, recordToPassToDecision);
            }

         }

         final List<MessagingDecisionOutput> decisionOutputs;
         try {
            decisionOutputs = DecisionEngine.getInstance().executeDecision(nwCtx,
                  decisionDriverDocs, decisionName, MessagingDecisionOutput.class);
         } catch (NwException ex) {
            throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_EXECUTING_DECISION)
                  .writeToLog();
         }

         // Only the first output is used; an action other than the two handled leaves the name
         // empty and causes the error below.
         if (decisionOutputs != null && !decisionOutputs.isEmpty()) {
            // ASSUMPTION: There is only one rule triggered by the decision table

            final MessagingDecisionOutput decisionOutput = decisionOutputs.get(0);

            if (decisionOutput.getAction() == DecisionRuleAction.Msg_DoNotSend) {
               // If decision says to not send, do not send
               return null;
            } else if (decisionOutput.getAction()
                  == DecisionRuleAction.Msg_UseMessageTemplate) {
               messageTemplateName = decisionOutput.getMessageTemplateName();
            }
         }

         if (StringUtils.isEmpty(messageTemplateName)) {
            throw new MessageRuntimeException(
                  MessageErrorCode.ERROR_DECISION_TEMPLATE_NAME_NOT_FOUND,
                  def.getMessageDefName(), decisionName);
         }
      } else {
         messageTemplateName = def.getMessageTemplateName();
      }

      return fetchMessageTemplate(nwCtx, messageTemplateName);
   }


   /**
    * Fetch a message template from the {@link MessageTemplate}s database entry by its name.
    */
   private static @NonNull
   MessageTemplate fetchMessageTemplate(final NwContext nwCtx, final String messageTemplateName) {
      // Runs on its own uncached tenant connection, separate from any other connection in this
      // flow.
      try (final NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(nwCtx,
            BdmType.TENANT)) {

         final NwDbQueryStatementLowLevelBuilder msgTemplateQuery =
               new NwDbQueryStatementLowLevelBuilder(nwCtx,
                     MessageConstants.MESSAGE_TEMPLATES_DB_ENTRY)
                     .setFilterCriteria(
                           new Document("MessageTemplateName",
                                 messageTemplateName))
                     .setFieldTypeMap(MessageConstants.MESSAGE_TEMPLATES_FIELD_MAP)
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

         // Paging limits the query to one row, so duplicate template names silently resolve to
         // whichever row comes first.
         try (final NwDbQueryResultSet result = msgTemplateQuery.build().execute(nwDbConn)) {
            if (!result.hasNext()) {
               throw new MessageRuntimeException(MessageErrorCode.ERROR_MESSAGE_TEMPLATE_NOT_FOUND,
                     messageTemplateName);
            }
            return NwDataUtils.documentToObject(MessageTemplate.class, result.next());
         }
      } catch (final NwException ex) {
         throw new MessageRuntimeException(ex, true,
               MessageErrorCode.ERROR_RETRIEVING_MESSAGE_TEMPLATE, messageTemplateName)
               .writeToLog();
      }
   }

   /**
    * Insert messageRecord to {@link MessageRecord} database entry.
    */
   static String insertMessageRecord(final NwContext nwCtx, final MessageRecord record,
         final @Nullable List<AttachmentCrossReference> reportAttachments) {
      // Mark all transports with the message attachment field if there are any report
      // attachments.
      if (reportAttachments != null && !reportAttachments.isEmpty()) {
         // The include-attachment flag is set before the record is converted to a document, so the
         // stored record reflects it.
         record.getMessageContentList()
               .forEach(content -> content.setMessageIncludeAttachment(true));
      }

      try (final NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx,
            BdmType.TENANT)) {
         final Document insertDoc = NwDataUtils.objectToDocument(record);

         final NwDbInsertResult insert =
               new NwDbInsertStatementLowLevelBuilder(nwCtx,
                     MessageConstants.MESSAGE_RECORD_DB_ENTRY,
                     insertDoc).setSkipNateProcessing(true)
                     .build()
                     .execute(conn);

         final String messageRecordNwId = insert.getNwId();
         // An empty NwId means the insert cannot be referenced for attachment copies or later
         // updates, so it fails before committing.
         if (StringUtils.isEmpty(messageRecordNwId)) {
            throw new MessageRuntimeException(MessageErrorCode.CANNOT_INSERT_MESSAGERECORD);
         }

         // Committed before attachments are copied, so a failed copy leaves an inserted record
         // without its attachment.
         conn.commit();
         record.setNwId(messageRecordNwId);

         if (reportAttachments != null) {
            final AttachmentService service = AttachmentService.getService();
            for (final AttachmentCrossReference sourceAttachment : reportAttachments) {
               final String attachmentName = sourceAttachment.getAttachmentName();
               // Copies are keyed to the new record id, so each record gets its own copy of the
               // report attachment.
               final AttachmentCrossReference destinationAttachment = new AttachmentCrossReference(
                     "MessageRecords", messageRecordNwId, attachmentName);

               service.copyAttachment(nwCtx, sourceAttachment, destinationAttachment);
            }
         }

         return messageRecordNwId;
      } catch (final NwException | NwRuntimeException ex) {
         throw new MessageRuntimeException(ex, MessageErrorCode.ERROR_INSERTING_MESSAGE_RECORD)
               .writeToLog();
      }
   }

   /**
    * Retrieves the PDF version of the report attachment to be posted with the message.
    */
   private static @NonNull
   List<AttachmentCrossReference> getReportAttachments(
         final @NonNull NwContext nwCtx,
         final @NonNull String reportExecutionId,
         final @Nullable Locale locale) {
      try {
         final List<AttachmentCrossReference> reportExecutionAttachments =
               AttachmentService.getService()
                     .getDescriptorListing(nwCtx, "ReportExecutions", reportExecutionId);

         // for ReportExecution Id -> _attachments -> BdmDb with specific locale tag if needed
         final AttachmentCrossReference tenantLocaleAttachment;
         final AttachmentCrossReference noLocaleAttachment;
         {
            AttachmentCrossReference tenantLocale = null;
            AttachmentCrossReference noLocale = null;

            // A null locale makes this null, so only the tenant default or untagged files can
            // match.
            final String receiverLanguageTag = locale != null ? locale.toLanguageTag() : null;

            {

               // Preference: exact recipient language returns at once; otherwise tenant default
               // language, then an untagged PDF. Among untagged or tenant-tagged files the last
               // one listed wins. For example, with files "r.pdf" untagged and "r_de.pdf" tagged
               // de, a de recipient gets r_de.pdf and an en recipient gets r.pdf if the tenant
               // default is not de.
               for (final AttachmentCrossReference attachmentCrossReference : reportExecutionAttachments) {
                  // .PDF only
                  if (StringUtils.endsWith(attachmentCrossReference.getAttachmentName(), ".pdf")) {

                     if (StringUtils.isEmpty(attachmentCrossReference.getLanguageTag())) {
                        noLocale = attachmentCrossReference;
                        continue;
                     }
                     // If language tag is same as the receiver (the User Locale), return it.
                     if (attachmentCrossReference
                           .getLanguageTag()
                           .equals(receiverLanguageTag)) {
                        return List.of(attachmentCrossReference);
                     }

                     // If language tag is same as the default Tenant language tag.
                     if (attachmentCrossReference
                           .getLanguageTag()
                           .equals(nwCtx.getTenantData().getDefaultLanguageTag())) {
                        tenantLocale = attachmentCrossReference;
                     }
                  }

               }
               tenantLocaleAttachment = tenantLocale;
               noLocaleAttachment = noLocale;
            }
         }

         if (tenantLocaleAttachment != null) {
            return List.of(tenantLocaleAttachment);
         }
         if (noLocaleAttachment != null) {
            return List.of(noLocaleAttachment);
         }
      } catch (final NwRuntimeException ex) {
         throw new MessageRuntimeException(ex,
               MessageErrorCode.MESSAGE_MISSING_REPORT_ATTACHMENT, reportExecutionId,
               "ReportExecutions");
      }

      // Reached when no PDF matched any rule, including an empty listing.
      throw new MessageRuntimeException(MessageErrorCode.MESSAGE_MISSING_REPORT_ATTACHMENT,
            reportExecutionId, "ReportExecutions");
   }

}
