/*
 * Turns legacy notification documents into two outputs. One is a JSON copy published on the
 * distributed cache channel for websocket clients. The other is a notification built through the
 * newer builder API under a per-recipient user context. The combined entry point lowercases tenant
 * and user for the published copy and publishes it. Then, unless HideFromUser is set, it hands the
 * unmodified input document to the builder path. The builder path skips the configured system user
 * and commits the user context only after the notification has been sent.
 */
package net.sysaza.dataaccess;

import java.util.Map;

import net.sysaza.notifications.NotificationContent;
import net.sysaza.notifications.NotificationSeverity;
import net.sysaza.notifications.NotificationTransportType;
import net.sysaza.notifications.NotificationUtilities;
import net.sysaza.notifications.builder.NotificationBuilder;
import net.sysaza.notifications.builder.NotificationStatement;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Legacy notification generation.
 */
@Deprecated
public class ServerNotification {

  private ServerNotification() {
    // This is a utility class.
  }

  /**
   * Create a notification / message.
   *
   * @param nwCtx        The context to execute in.
   * @param notification The notification.
   * @throws NwException If an error occurs.
   */
  @Deprecated
  public static void sendLegacyNotificationAndPublishToWebsocket(NwContext nwCtx,
                                                                 Document notification)
          throws NwException {
    // Both keys are required: a missing UserName or TenantID leaves a null that throws
    // NullPointerException at toLowerCase below.
    String user = notification.getString("UserName");
    String tenant = notification.getString("TenantID");
    Document doc = createLegacyNotification(tenant.toLowerCase(), user.toLowerCase(), notification);
    // The websocket copy is published whatever HideFromUser says; that flag only suppresses the
    // builder notification.
    sendMessage(doc);
    if (!notification.getBoolean("HideFromUser", false)) {
      // Receives the original document, so the builder path sees UserName and TenantID with their
      // original casing, not the lowercased values used for the published copy.
      sendNotification(nwCtx, notification);
    }
  }

  /**
   * Copies a fixed set of fields into a fresh document. NotificationStatus is forced to Unsent,
   * and tenant and user come from the parameters rather than from the message. Keys absent from
   * the message are stored with null values, except HideFromUser, which defaults to false. Link is
   * copied as whatever object it holds.
   */
  @Deprecated
  private static Document createLegacyNotification(String tenant,
                                                   String user,
                                                   Document message) {
    Document notify = new Document();
    notify.put("NotificationStatus", "Unsent");
    notify.put("PayloadType", message.getString("PayloadType"));
    notify.put("Payload", message.getDocument("Payload"));
    notify.put("NotificationType", message.getString("NotificationType"));
    notify.put("MessageDetails", message.getString("MessageDetails"));
    notify.put("MessageStatus", message.getString("MessageStatus"));
    notify.put("Message", message.getString("Message"));
    notify.put("NotificationDate", message.getString("NotificationDate"));
    notify.put("Sender", message.getString("Sender"));
    notify.put("TenantID", tenant);
    notify.put("UserName", user);
    notify.put("Link", message.get("Link"));
    notify.put("HideFromUser", message.getBoolean("HideFromUser", false));
    return notify;
  }

  /**
   * Create a notification / message.
   *
   * @param nwCtx        The context to execute in.
   * @param notification The notification.
   * @throws NwException If an error occurs.
   */
  @Deprecated
  public static void sendNotification(NwContext nwCtx, Document notification) throws NwException {
    // Delegates unchanged, so both public entry points share the system-user skip and the commit.
    sendNextGenNotification(nwCtx, notification);
  }

  @Deprecated
  public static void sendNextGenNotification(NwContext nwCtx, Document notification)
          throws NwException {
    String user = notification.getString("UserName");
    // StringUtils.equals is null-safe: a document without UserName matches only if the configured
    // system user is also null.
    if (StringUtils.equals(user, ConfigProperties.getSystemUser())) {
      NwServerLogger.debug(() -> String.format("Skipping creation of notification for system user. (user: %s" +
              ", notification: %s)", ConfigProperties.getSystemUser(), notification));
      return;
    }

    String tenant = notification.getString("TenantID");

    // Security checks are disabled for this context, and its zone comes from the caller's context.
    // Try-with-resources closes it even when creation throws, in which case commit is never
    // reached.
    try (NwUserContext nwUsrCtx = new NwUserContextBuilder(user)
            .setTenant(tenant)
            .setZone(nwCtx.getZone())
            .setSkipAllSecurity(true)
            .build()) {
      createNextGenNotification(nwUsrCtx, notification);
      nwUsrCtx.commit();
    }
  }

  @Deprecated
  public static void sendMessage(Document message) {
    // Preconditions: a non-empty message that carries both UserName and TenantID.
    NwDebugUtils.requireNonEmpty(message, "A message must be specified.");
    NwDebugUtils.requireNonEmpty(message.getString("UserName"), "A recipient user must be " +
            "specified (as 'UserName').");
    NwDebugUtils.requireNonEmpty(message.getString("TenantID"), "A recipient tenant must be " +
            "specified (as 'TenantID').");

    // Serialized once, so the trace log and the published payload are the same string.
    String messageString = message.toJson();
    // The distributed cache must be configured to publish websocket messages.
    if (!StringUtils.isEmpty(ConfigProperties.getDistCachePath())) {
      NwServerLogger.trace(() -> String.format("Publishing message for websocket communication." +
                      " (redisURI: %s, message: %s)",
              ConfigProperties.getDistCachePath(), messageString));
      // The channel name is fixed; the recipient is identified only by the TenantID and UserName
      // fields inside the JSON.
      CacheManagement.publishMessageToCache("nw_notify", messageString);
    } else {
      // Without a configured cache path the message is dropped after a debug log, and no exception
      // reaches the caller.
      NwServerLogger.debug(() -> String.format("Failed to send websocket message because server" +
              " is not connected to Redis. (message: %s)", messageString));
    }
  }

  @Deprecated
  private static void createNextGenNotification(NwUserContext nwCtx, Document notification)
          throws NwException  {
    String legacyType = notification.getString("NotificationType");
    String legacyMessage = notification.getString("Message");
    String legacyDetails = notification.getString("MessageDetails");

    String summary;
    Map<NotificationTransportType, NotificationContent> content;
    // When type plus message would make too long a summary, the summary is the type alone and the
    // message moves into the body ahead of the details. If they fit, for example type Import and
    // message Done, the summary is "Import: Done" and the body is just the details.
    if (NotificationUtilities.isSummaryTooLong(legacyType, legacyMessage)) {
      summary = legacyType;
      NotificationContent messageContents = new NotificationContent().setContent(
              legacyMessage + ". " + legacyDetails);
      // One content object is shared by the bell, email and SMS transports, so all three carry
      // identical text.
      content = Map.of(NotificationTransportType.BELL, messageContents,
              NotificationTransportType.EMAIL, messageContents, NotificationTransportType.SMS,
              messageContents
      );
    } else {
      summary = legacyType + ": " + legacyMessage;
      NotificationContent messageContents = new NotificationContent().setContent(legacyDetails);
      content = Map.of(NotificationTransportType.BELL, messageContents,
              NotificationTransportType.EMAIL, messageContents, NotificationTransportType.SMS,
              messageContents
      );
    }

    // Severity is parsed from MessageStatus, and every notification goes to the General channel
    // for the document's UserName.
    NotificationStatement notificationStatement = new NotificationBuilder(nwCtx)
            .setSeverity(NotificationSeverity.fromString(notification.getString("MessageStatus")))
            .setContent(content)
            .setSummary(summary)
            .setChannel("General")
            .setLink(notification.getString("Link"))
            .setRecipient(notification.getString("UserName"))
            .build();

    notificationStatement.send();
  }
}
