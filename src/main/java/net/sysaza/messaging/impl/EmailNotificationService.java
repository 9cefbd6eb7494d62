/*
 * Applies one email notification to its stored message record. The public process method checks
 * the routing fields and picks a type provider from a map built once through ServiceLoader. Within
 * one user context and tenant connection, it reads the record by email id and lets the provider's
 * processor update the matching recipient audits. It then recomputes the overall status, writes
 * the record back and commits. The private helpers work on the record in memory only.
 */
package net.sysaza.messaging.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.messaging.MessageConstants;
import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.messaging.exceptions.EmailNotificationException;
import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageAuditBaseObject;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class EmailNotificationService {
    /**
     * Keyed by each provider's getType; when two providers report the same type, the one later in
     * loading order wins. Built once when the class is initialized.
     */
    private static final Map<String, EmailNotificationTypeProvider> EMAIL_NOTIFICATION_TYPE_PROVIDER_MAP =
            ServiceLoader.load(EmailNotificationTypeProvider.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .collect(Collectors.toUnmodifiableMap(EmailNotificationTypeProvider::getType,
                                                          p -> p,
                                                            (a, b) -> b));

    private EmailNotificationService() {
    }

    /**
     * Throws on missing routing fields, an unknown type or an absent record before anything is
     * written; the commit is reached only when every step succeeds.
     */
    public static void process(@NonNull final EmailNotification notification) throws NwException {
        Objects.requireNonNull(notification, "Email notification cannot be null");
        final String tenant = notification.getTenant();
        final String zone = notification.getZone();
        final String user = notification.getUser();
        final String emailId = notification.getMessageId();
        // All four are needed to build the user context and find the record, and a blank one is
        // reported with all four values.
        if (StringUtils.isAnyBlank(tenant, zone, user, emailId)) {
            throw new EmailNotificationException(EmailNotificationException.ErrorCode.MESSAGE_RECORD_FETCH_INFORMATION_MISSING,
                                                 tenant, zone, user, emailId);
        }

        final String notificationType = notification.getNotificationType();
        // A blank type skips the lookup, because the unmodifiable map throws on a null key, so
        // null and unknown types both reach the same error.
        final EmailNotificationTypeProvider notificationTypeProvider = StringUtils.isBlank(notificationType) ? null :
                                                                       EMAIL_NOTIFICATION_TYPE_PROVIDER_MAP.get(notificationType);
        if (notificationTypeProvider == null) {
            throw new EmailNotificationException(EmailNotificationException.ErrorCode.UNKNOWN_EMAIL_NOTIFICATION_TYPE,
                                                 notificationType);
        }

        // The context, connection and result set close in reverse order when the block ends,
        // whether or not it throws.
        try (final NwUserContext nwCtx = new NwUserContextBuilder(user).setTenant(tenant)
                                                                       .setZone(zone)
                                                                       .build();
             final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
             final NwDbQueryResultSet resultSet = buildQueryStatement(nwCtx, emailId).execute(conn)) {
            if (!resultSet.hasNext()) {
                throw new EmailNotificationException(EmailNotificationException.ErrorCode.MESSAGE_RECORD_NOT_FOUND,
                                                     tenant, zone, user, emailId);
            }
            final Document resultDoc = resultSet.next();
            final MessageRecord messageRecord = NwDataUtils.documentToObject(MessageRecord.class,
                                                                             resultDoc);
            // The processor is built only after the record is loaded, because the bounce and
            // complaint processors need its definition name and id.
            final EmailNotificationTypeProcessor notificationTypeProcessor = notificationTypeProvider.getProcessor(notification, nwCtx, messageRecord);
            process(notificationTypeProcessor, messageRecord);
            // The whole record, with its changed audits and overall status, is written back and
            // matched again by email id.
            final Document updateDoc = NwDataUtils.objectToDocument(messageRecord);
            final NwDbUpdateStatement updateStatement =
                    new NwDbUpdateStatementLowLevelBuilder(nwCtx, MessageConstants.MESSAGE_RECORD_DB_ENTRY, updateDoc)
                            .setFilterCriteriaAndFieldMap(createFilterCriteriaDoc(emailId), MessageConstants.MESSAGE_RECORD_FIELD_TYPE_MAP)
                            .build();

            updateStatement.execute(conn);

            // Commit runs only after the update succeeds; an exception before it skips the commit.
            nwCtx.commit();
        }
    }

    /**
     * Filters on the email id and reads at most one row flagged for update, on the same connection
     * that later writes it.
     */
    private static NwDbQueryStatement buildQueryStatement(final NwUserContext nwCtx, final String emailId) throws NwException {
        return new NwDbQueryStatementLowLevelBuilder(nwCtx, MessageConstants.MESSAGE_RECORD_DB_ENTRY)
                .setFilterCriteria(createFilterCriteriaDoc(emailId))
                .setFieldTypeMap(MessageConstants.MESSAGE_RECORD_FIELD_TYPE_MAP)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .setForUpdate(true)
                .build();
    }

    /**
     * Shared by the read and the write, so both match the record on the same MessageEmailId field.
     */
    private static Document createFilterCriteriaDoc(final String emailId) {
        return new Document("MessageEmailId", emailId);
    }

    private static void process(final EmailNotificationTypeProcessor notificationTypeProcessor,
                                final MessageRecord messageRecord) {
        // A new list, so addAll never appends to the list the getter returned; its elements are
        // the same audit objects, which the consumer changes in place.
        final List<MessageAuditBaseObject> recipientList = new ArrayList<>(messageRecord.getMessageAuditToList());
        recipientList.addAll(messageRecord.getMessageAuditCCList());
        recipientList.addAll(messageRecord.getMessageAuditBCCList());
        recipientList.stream()
                .filter(notificationTypeProcessor.messageAuditPredicate())
                .forEach(notificationTypeProcessor.messageAuditConsumer());
        // The overall status is taken over all recipients, not only those this notification
        // touched.
        messageRecord.setMessageAuditStatus(calculateOverallStatus(recipientList));
    }

    private static MessageAuditStatus calculateOverallStatus(final List<MessageAuditBaseObject> maboList) {
        // Uses the highest delivery status level, counts a null status as SENT and gives SENT for
        // an empty list. For example, audits with DELIVERED, null and BOUNCED give whichever of
        // SENT, DELIVERED and BOUNCED has the highest level.
        return MessageAuditStatus.valueOfDeliveryStatusLevel(maboList.stream()
                                                                     .map((ma) -> {
                                                                         final MessageAuditStatus status = ma.getStatus();
                                                                         return status == null ? MessageAuditStatus.SENT : status;
                                                                     })
                                                                     .map(MessageAuditStatus::getDeliveryStatusLevel)
                                                                     .max(Integer::compareTo)
                                                                     .orElse(MessageAuditStatus.SENT.getDeliveryStatusLevel()));
    }
}
