/*
 * Holds the stored body of a notification: its channel, content and summary, flags for done,
 * broadcast and group delivery, a severity, a link, and a message type with details. Each field
 * maps to a column of the NotificationPayload table by its NwDataField key, with nwId as the
 * unique key. Code fills a payload through the setters; load reads one back by nwId as the system,
 * opening and closing its own tenant connection.
 */
package net.sysaza.notifications;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Stored payload of a notification.
 */
@NwDataEnabled(table = "NotificationPayload", uniqueKey = "nwId")
public class NotificationPayload extends NwLoadableTenantObject<NotificationPayload> {

	@NwDataField(key = "NotificationPayloadChannel", type = NwDataFieldType.TEXT)
	private String notificationPayloadChannel;

	/**
	 * Declared with the TEXTEDITOR field type, while the summary uses plain TEXT.
	 */
	@NwDataField(key = "NotificationPayloadContent", type = NwDataFieldType.TEXTEDITOR)
	private String notificationPayloadContent;

	@NwDataField(key = "NotificationPayloadSummary", type = NwDataFieldType.TEXT)
	private String notificationPayloadSummary;

	/**
	 * The three boolean flags default to false until their setters are called, so a new payload is
	 * not done, not broadcast and not for a group.
	 */
	@NwDataField(key = "NotificationPayloadDoneStatus", type = NwDataFieldType.TRUEFALSE)
	private boolean notificationPayloadDoneStatus;

	@NwDataField(key = "NotificationPayloadBroadcast", type = NwDataFieldType.TRUEFALSE)
	private boolean notificationPayloadBroadcast;

	@NwDataField(key = "NotificationPayloadGroup", type = NwDataFieldType.TRUEFALSE)
	private boolean notificationPayloadGroup;

	/**
	 * Held as the enum though declared TEXT; NotificationSeverity's annotated toString and
	 * fromString give its text form, and fromString reads unrecognised text as SUCCESS.
	 */
	@NwDataField(key = "NotificationSeverity", type = NwDataFieldType.TEXT)
	private NotificationSeverity notificationSeverity;

	@NwDataField(key = "NotificationPayloadLink", type = NwDataFieldType.LINK)
	private String notificationPayloadLink;

	/**
	 * The key keeps the Payload prefix that the field name lacks; the details field below is named
	 * the same way.
	 */
	@NwDataField(key = "NotificationPayloadMessageType", type = NwDataFieldType.TEXT)
	private String notificationMessageType;

	@NwDataField(key = "NotificationPayloadMessageDetails", type = NwDataFieldType.TEXT)
	private String notificationMessageDetails;

	public String getNotificationPayloadChannel() {
		return notificationPayloadChannel;
	}

	public String getNotificationPayloadContent() {
		return notificationPayloadContent;
	}

	public String getNotificationPayloadSummary() {
		return notificationPayloadSummary;
	}

	public boolean getNotificationPayloadDoneStatus() {
		return notificationPayloadDoneStatus;
	}

	public boolean getNotificationPayloadBroadcast() {
		return notificationPayloadBroadcast;
	}

	public boolean getNotificationPayloadGroup() {
		return notificationPayloadGroup;
	}

	public NotificationSeverity getNotificationSeverity() {
		return notificationSeverity;
	}

	public String getNotificationMessageType() {
		return notificationMessageType;
	}

	public String getNotificationMessageDetails() {
		return notificationMessageDetails;
	}

	/**
	 * These setters return void, unlike NotificationContent's chaining setter, so each must be
	 * called as its own statement.
	 */
	public void setNotificationPayloadChannel(String notificationPayloadChannel) {
		this.notificationPayloadChannel = notificationPayloadChannel;
	}

	public void setNotificationPayloadDoneStatus(boolean notificationPayloadDoneStatus) {
		this.notificationPayloadDoneStatus = notificationPayloadDoneStatus;
	}

	public void setNotificationPayloadBroadcast(boolean notificationPayloadBroadcast) {
		this.notificationPayloadBroadcast = notificationPayloadBroadcast;
	}

	public void setNotificationPayloadGroup(boolean notificationPayloadGroup) {
		this.notificationPayloadGroup = notificationPayloadGroup;
	}

	public void setNotificationPayloadContent(String notificationPayloadContent) {
		this.notificationPayloadContent = notificationPayloadContent;
	}

	public void setNotificationSeverity(NotificationSeverity notificationSeverity) {
		this.notificationSeverity = notificationSeverity;
	}

	public void setNotificationMessageType(String notificationPayloadMessageType) {
		this.notificationMessageType = notificationPayloadMessageType;
	}

	public void setNotificationMessageDetails(String notificationPayloadMessageDetails) {
		this.notificationMessageDetails = notificationPayloadMessageDetails;
	}

	public void setNotificationPayloadSummary(String notificationPayloadSummary) {
		this.notificationPayloadSummary = notificationPayloadSummary;
	}

	public void setNotificationPayloadLink(String notificationPayloadLink) {
		this.notificationPayloadLink = notificationPayloadLink;
	}

	/**
	 * Loads the NotificationPayload with the given nwId as system, without a user context
	 */
	public static NotificationPayload load(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		// Opens a tenant database connection just for this read; try-with-resources closes it once
		// loadAsSystemViaNwId returns, even when that call throws NwException.
		try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
			return NwLoadableTenantObject.loadAsSystemViaNwId(NotificationPayload.class, nwCtx, conn, nwId);
		}
	}
}
