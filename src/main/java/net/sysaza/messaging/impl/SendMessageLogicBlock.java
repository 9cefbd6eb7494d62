/*
 * Runs the send-message operation for one incoming record. It converts the input document to a
 * MessageRecord, looks up its stored attachments, resets copied fields, inserts the record and
 * sends it through the configured sender, then returns the record with a refresh hint for
 * MessageRecords. A MessageRuntimeException from inserting or sending is recorded as FAILED on a
 * stored record before being rethrown.
 */
package net.sysaza.messaging.impl;

import java.util.List;
import java.util.Locale;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.api.MessageServiceFactory;
import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic Block implementation for executing logic associated with send-message intent and operation.
 */
public class SendMessageLogicBlock extends LogicBlockBase {

  /**
   * The same MessageRecord instance handed to the sender is serialized for the output, so any
   * changes the sender makes to it are returned.
   */
  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

    Document inDoc = logicBlockInput.getInputRecordData();
    NwContext nwCtx = getNwContext();

    // The attachment lookup below uses the nwId carried by the input and runs before reset() is
    // called.
    MessageRecord messageRecord = NwDataUtils.documentToObject(MessageRecord.class, inDoc);

    // Resolve attachments
    List<AttachmentCrossReference> reportAttachments =
        AttachmentService.getService().getDescriptorListing(nwCtx, "MessageRecords", messageRecord.getNwId());

    // Reset fields that may have been copied from another record, some of which may contain stale values.
    messageRecord.reset();

    try {
      // The attachments found above are passed along so the inserted record is linked to them.
      MessageProcessor.insertMessageRecord(nwCtx, messageRecord, reportAttachments);

      MessageContext msgCtx = MessageUtils.getMessageCtx(nwCtx);
      MessageServiceFactory.getMessageSender().sendMessages(msgCtx, List.of(messageRecord));

      getUiHintsList().add(new InterfaceHints.Builder()
          .setSchema("MessageRecords")
          .addHintType("RefreshDisplay")
          .build());

      return new LogicBlockOutputDefault.Builder()
          .setOutputRecordData(NwDataUtils.objectToDocument(messageRecord))
          .setUIHints(getUiHintsList())
          .build();

    } catch (MessageRuntimeException e) {
      // Record the failure on the stored message record before rethrowing.
      if (messageRecord.getNwId() != null) {
        // A null nwId means there is no stored record to update. Otherwise the record gets FAILED
        // and an error made of a localized prefix, ": ", and the exception's message in the
        // context locale.
        messageRecord.setMessageAuditStatus(MessageAuditStatus.FAILED);
        Locale locale = nwCtx.getLocale();
        messageRecord.setMessageError(NwMessageUtils.getLocalizedMessage(locale,
            MessageErrorCode.ERROR_SENDING_EMAIL_MESSAGE.getErrorType(),
            MessageErrorCode.ERROR_SENDING_EMAIL_MESSAGE.getResourceBundleKey()) +
            ": " + e.getLocalizedMessage(locale));
        MessageSender.updateMessageRecord(nwCtx, messageRecord);
      }
      // The original exception is rethrown, so the caller still sees the failure after the record
      // is updated.
      throw e;
    }
  }

}
