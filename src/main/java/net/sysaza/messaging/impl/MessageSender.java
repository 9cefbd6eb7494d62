/*
 * Sends hydrated message records and keeps their stored copies in step with each status change.
 * sendMessages builds a context from the message context, then the helper takes each record in
 * turn: it opens a tenant connection, re-queries the record by nwId with a for-update query, and
 * sends each content item by email. The record is saved before and after each send. Afterwards a
 * record-level status is derived from the content statuses. Errors gathered across records end in
 * one exception after the loop.
 */
package net.sysaza.messaging.impl;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.messaging.MessageConstants;
import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.MessageRecordErrorObject;
import net.sysaza.messaging.MessageUtils;
import net.sysaza.messaging.api.MessageSendingService;
import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.enums.MessageContentTransportType;
import net.sysaza.messaging.exceptions.MessageErrorCode;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageContentAudit;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

public final class MessageSender implements MessageSendingService {

   @Override
   public void sendMessages(final MessageContext messageCtx, final List<MessageRecord> messages) {

      // The NwContext is closed by try-with-resources; an NwException from creating or closing it
      // is rethrown as ERROR_DURING_CONTEXT_CREATION_CLOSE.
      try (final NwContext nwCtx = MessageUtils.getNwCtxFromMessageCtx(messageCtx)) {
         sendMessagesHelper(nwCtx, messages);
      } catch (final NwException ex) {
         throw new MessageRuntimeException(ex, true,
               MessageErrorCode.ERROR_DURING_CONTEXT_CREATION_CLOSE).writeToLog();
      }
   }

   private static void sendMessagesHelper(final NwContext nwCtx,
         final List<MessageRecord> messages) {

      /*
       * For better error output for the encountered errors
       */
      final List<MessageRecordErrorObject> errors = new ArrayList<>();

      // errors spans every record and feeds the single final log line and exception. Records are
      // handled one at a time, each with its own connection.
      messages.forEach(m -> {
         // Holds only this record's errors, so its MessageError text never includes failures from
         // other records.
         final List<MessageRecordErrorObject> msgSpecificErrors = new ArrayList<>();

         /*
          * Opens a connection and queries the MessageRecord for update while its message contents
          * are sent.
          */
         try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
               final NwDbQueryResultSet resultSet = buildQueryStatement(nwCtx, m.getNwId())
                     .execute(conn)) {

            // Every content item shares the one connection, and the for-update result set stays
            // open until all of them are handled.
            m.getMessageContentList().forEach(mc -> {
               try {

                  final MessageContentTransportType transportType =
                        mc.getMessageContentTransportType();

                  // A non-Email type throws inside this item's try, so it is recorded as that
                  // item's failure and the other items are still attempted.
                  if (transportType != MessageContentTransportType.Email) {
                     throw new MessageRuntimeException(
                           MessageErrorCode.MESSAGE_TRANSPORT_TYPE_UNSUPPORTED,
                           mc.getMessageContentTransportType().toString());
                  }

                  // SENDING is committed before the email goes out. A record left in SENDING
                  // therefore shows a send that began but never reached the following update.
                  mc.setMessageAuditStatus(MessageAuditStatus.SENDING);
                  updateMessageRecord(conn, m);

                  MessageSenderEmail.sendEmail(nwCtx, m, mc);

                  // Persists whatever sendEmail changed on the record or this content item.
                  updateMessageRecord(conn, m);
               } catch (MessageRuntimeException | NwException ex) {
                  final MessageRecordErrorObject err = new MessageRecordErrorObject(
                        "Message content failed to send", ex);
                  errors.add(err);
                  msgSpecificErrors.add(err);
                  // If this update throws, the MessageRuntimeException leaves the lambda and is
                  // handled by the outer catch for the whole record.
                  mc.setMessageAuditStatus(MessageAuditStatus.FAILED);
                  mc.setMessageError(err.toString());

                  NwServerLogger.info(() -> String.format(
                        "Message content send failed for type [%s]",
                        mc.getMessageContentTransportType()), ex);
                  updateMessageRecord(conn, m);
               }
            });

            // One failed content item marks the whole record FAILED, even if other items were
            // sent.
            if (!msgSpecificErrors.isEmpty()) {
               m.setMessageAuditStatus(MessageAuditStatus.FAILED);
               m.setMessageError(MessageRecordErrorObject.buildMultipleErrorString(
                     msgSpecificErrors));
            } else {
               /*
                * This will ensure the status Sent will be applied to all the addresses if at least
                * one MessageContent was SENT.
                */
               final MessageAuditStatus status = getStatusFromSuccessfulMessage(m);
               // Only SENT is copied onto the To, CC and BCC audit entries. For example, contents
               // SENT and SKIPPED give SENT for the record and every address, while all SKIPPED
               // leaves the addresses untouched.
               if (status == MessageAuditStatus.SENT) {
                  m.getMessageAuditToList().forEach(ma -> ma.setStatus(status));
                  m.getMessageAuditCCList().forEach(ma -> ma.setStatus(status));
                  m.getMessageAuditBCCList().forEach(ma -> ma.setStatus(status));
               }

               m.setMessageAuditStatus(getStatusFromSuccessfulMessage(m));
            }

            // Commits the final record-level status on the same connection.
            updateMessageRecord(conn, m);
         } catch (final Exception ex) {
            // Reached when the connection or query fails, or when an update throws. The failure is
            // saved through the nwCtx overload, which opens a fresh connection. If that save
            // throws too, the exception leaves forEach and later records are not attempted.
            m.setMessageAuditStatus(MessageAuditStatus.FAILED);
            final MessageRecordErrorObject err =
                  new MessageRecordErrorObject("Exception thrown when processing message", ex);
            msgSpecificErrors.add(err);
            errors.add(err);
            m.setMessageError(
                  MessageRecordErrorObject.buildMultipleErrorString(msgSpecificErrors));
            updateMessageRecord(nwCtx, m);
         }
      });


      // Per-record details are already stored on each record. Here they are logged together, and
      // one generic exception tells the caller that at least one send failed.
      if (!errors.isEmpty()) {
         NwServerLogger.info(() -> "Message sending failed: errors: " +
                                   MessageRecordErrorObject.buildMultipleErrorString(errors));
         throw new MessageRuntimeException(MessageErrorCode.DEFAULT_MESSAGE_SEND_FAILED)
               .writeToLog();
      }
   }

   /*
    * Build the query statement, using the ReadUpdate lock, when re-querying the MessageRecord
    * Record from the nwId.
    */
   private static NwDbQueryStatement buildQueryStatement(final NwContext nwCtx, final String nwId)
         throws NwException {
      return new NwDbQueryStatementLowLevelBuilder(nwCtx,
            MessageConstants.MESSAGE_RECORD_DB_ENTRY).setNwIdFilterCriteria(nwId)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).setForUpdate(true).build();
   }

   /**
    * Opens its own tenant connection for callers that have none. It wraps NwException from opening
    * or closing, while the inner overload handles the update itself.
    */
   static void updateMessageRecord(final NwContext nwCtx, final MessageRecord rec) {
      try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
         updateMessageRecord(conn, rec);
      } catch (final NwException ex) {
         throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_UPDATING_MESSAGE_RECORD)
               .writeToLog();
      }
   }

   private static void updateMessageRecord(final NwDbConnection conn, final MessageRecord rec) {
      try {
         // Rewrites the full record document matched by nwId and commits at once, so each status
         // step is durable on its own.
         new NwDbUpdateStatementLowLevelBuilder(conn.getCtx(),
               MessageConstants.MESSAGE_RECORD_DB_ENTRY,
               NwDataUtils.objectToDocument(rec)).setNwIdFilterCriteria(rec.getNwId()).build()
               .execute(conn);
         conn.commit();
      } catch (final NwException ex) {
         throw new MessageRuntimeException(ex, true, MessageErrorCode.ERROR_UPDATING_MESSAGE_RECORD)
               .writeToLog();
      }
   }

   /*
    * Returns SENT if at least one MessageContent was sent, SKIPPED otherwise.
    */
   private static MessageAuditStatus getStatusFromSuccessfulMessage(
         final MessageRecord messageRecord) {
      // An empty content list has no SENT entry and yields SKIPPED.
      final MessageContentAudit sentContent =
            messageRecord.getMessageContentList().stream().filter(
                  c -> c.getMessageAuditStatus().equals(MessageAuditStatus.SENT)).findAny().orElse(
                  null);

      return sentContent != null ? MessageAuditStatus.SENT : MessageAuditStatus.SKIPPED;
   }

}
