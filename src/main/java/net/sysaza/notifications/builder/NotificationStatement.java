/*
 * Holds a notification fixed at build time and delivers it, either at once through send or,
 * through queue, after the owning context commits. Delivery first resolves the channel and the
 * recipient's nwId, then loads the recipient's transport preference on an uncached tenant
 * connection. The bell records are written and committed on that same connection before the
 * recipient's counts are read and published. Email is sent only after that connection is closed,
 * with the address looked up in the user table of the auth database.
 */
package net.sysaza.notifications.builder;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationCountsMessage;
import net.sysaza.notifications.NotificationDeliveryPreference;
import net.sysaza.notifications.NotificationException;
import net.sysaza.notifications.NotificationInbox;
import net.sysaza.notifications.NotificationPayload;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.NotificationUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A built notification. It is delivered by the transports the recipient prefers for the channel
 * (the bell alone without a preference): the bell writes the payload and the recipient's inbox
 * record and pushes the new counts to the recipient's sessions; email goes to the user's email
 * address. SMS has no sender for notifications and is not delivered.
 */
public final class NotificationStatement {

    private final NwUserContext nwCtx;
    private final NotificationSeverity severity;
    private final Map<NotificationTransportType, NotificationContent> content;
    private final String summary;
    private final String channel;
    private final String link;
    private final String recipient;

    NotificationStatement(NotificationBuilder builder) {
        this.nwCtx = builder.nwCtx;
        this.severity = builder.severity;
        // Map.copyOf takes an immutable snapshot, so later changes to the builder's map do not
        // reach this statement; it throws NullPointerException on a null key or value.
        this.content = Map.copyOf(builder.content);
        this.summary = builder.summary;
        this.channel = builder.channel;
        this.link = builder.link;
        this.recipient = builder.recipient;
    }

    /**
     * Delivers the notification now.
     */
    public void send() throws NwException {
        // Checked NwException and unchecked failures from any transport both come out wrapped in
        // one NotificationException with the send error code.
        try {
            deliver();
        } catch (NwException | RuntimeException ex) {
            throw new NotificationException(ex, true, NotificationException.ErrorCodeNotification.NOTIFICATION_SEND_ERROR);
        }
    }

    /**
     * Delivers the notification once the context commits; nothing is delivered if it does not.
     */
    public void queue() {
        nwCtx.addListener(new NwContext.NwContextListener() {
            @Override
            public void afterCommit(@NonNull NwContext ctx) throws NwException {
                // The listener removes itself before sending, so a later commit of the same
                // context does not deliver the notification again, even when this send throws.
                ctx.removeListener(this);
                send();
            }
        });
    }

    private void deliver() throws NwException {
        // Called before anything is written, so an exception from it stops delivery with nothing
        // stored.
        NotificationUtilities.getNotificationChannel(nwCtx, channel);
        String recipientNwId = NotificationUtilities.getNwIdFromUserName(nwCtx, recipient);
        List<NotificationTransportType> transports;
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            NotificationDeliveryPreference preference = NotificationDeliveryPreference.load(nwCtx, conn, recipient, channel);
            // Only a missing preference or a missing list falls back to the bell; an empty list is
            // used as it is, so no transport delivers anything.
            transports = preference == null || preference.getNotificationDeliveryPreference() == null
                ? List.of(NotificationTransportType.BELL) : preference.getNotificationDeliveryPreference();
            if (transports.contains(NotificationTransportType.BELL)) {
                NotificationPayload payload = new NotificationPayload();
                payload.setNotificationPayloadChannel(channel);
                payload.setNotificationPayloadSummary(summary);
                payload.setNotificationPayloadContent(content.get(NotificationTransportType.BELL).getContent());
                payload.setNotificationSeverity(severity);
                payload.setNotificationPayloadLink(link);
                // The payload is saved first because the inbox record refers to it by the id
                // returned here.
                String payloadId = payload.saveAsSystem(nwCtx, conn);
                new NotificationInbox.Builder().payload(payloadId).recipient(recipient).recipientNwId(recipientNwId)
                    .readStatus(false).expirationDate(null).build().saveAsSystem(nwCtx, conn);
                // The bell records are committed here, ahead of the count query and the publish,
                // so an exception in either of those still leaves the records stored.
                conn.commit();
                NotificationCountsMessage counts = NotificationUtilities.getNotificationCountForUserTenant(nwCtx,
                    recipient, recipientNwId, nwCtx.getTenant());
                // The counts are published as JSON on the nw_notify cache channel.
                CacheManagement.publishMessageToCache("nw_notify", NwDataUtils.objectToDocument(counts).toJson());
            }
        }
        // Email needs both the preference and email content; a preferred email transport without
        // email content is skipped silently.
        NotificationContent email = content.get(NotificationTransportType.EMAIL);
        if (transports.contains(NotificationTransportType.EMAIL) && email != null) {
            String address = recipientEmail();
            // A recipient with no matching user record, or with an empty address, gets no email.
            if (StringUtils.isNotEmpty(address)) {
                MailHandler.sendEmail(nwCtx, address, summary,
                    StringUtils.isEmpty(link) ? email.getContent() : email.getContent() + "\n" + link);
            }
        }
        if (transports.contains(NotificationTransportType.SMS)) {
            NwServerLogger.debug(() -> "Notification for " + recipient + " on channel " + channel
                + " is not sent by SMS: there is no SMS sender for notifications.");
        }
    }

    private String recipientEmail() throws NwException {
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet users = new NwDbQueryStatementHighLevelBuilder(nwCtx, "znwUsers")
                 .setFilterCriteria(new Document("UserName", recipient)).setSkipTenancy(true)
                 .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(connect)) {
            // Tenancy is skipped and paging keeps one row, so the first user with that name in any
            // tenant supplies the address; null when no user matches.
            return users.hasNext() ? users.next().getString("EmailAddress") : null;
        }
    }
}
