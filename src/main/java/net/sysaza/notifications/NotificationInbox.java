/*
 * Represents one inbox entry for a recipient: a lookup to a payload, whether it has been read, the
 * recipient's name and id, and an expiry date-time held as a string. Instances come either from
 * load, which reads a row by nwId through the user-context loader of NwLoadableTenantObject, or
 * from Builder, whose values the protected constructor copies one to one.
 */
package net.sysaza.notifications;

import java.time.ZonedDateTime;

import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Notification Inbox Class
 *
 */
@NwDataEnabled(table = "NotificationInbox", uniqueKey = "nwId")
public class NotificationInbox extends NwLoadableTenantObject<NotificationInbox> {

	@NwDataField(key = "NotificationInboxPayload", type = NwDataFieldType.SCHEMA_LOOKUP)
	private String notificationInboxPayload;

	@NwDataField(key = "NotificationInboxReadStatus", type = NwDataFieldType.TRUEFALSE)
	private boolean notificationInboxReadStatus;

	@NwDataField(key = "NotificationInboxRecipient", type = NwDataFieldType.TEXT)
	private String notificationInboxRecipient;

	@NwDataField(key = "NotificationInboxRecipientNwId", type = NwDataFieldType.ID)
	private String notificationInboxRecipientNwId;

	@NwDataField(key = "NotificationInboxExpirationDate", type = NwDataFieldType.DATETIME)
	private String notificationInboxExpirationDate;

	public NotificationInbox() {
	}

	protected NotificationInbox(Builder builder) {
		this.notificationInboxPayload = builder.payload;
		this.notificationInboxRecipient = builder.recipient;
		this.notificationInboxRecipientNwId = builder.recipientNwId;
		this.notificationInboxReadStatus = builder.readStatus;
		this.notificationInboxExpirationDate = builder.expirationDate;
	}

	public static NotificationInbox load(@NonNull NwContext nwCtx, @NonNull String nwId) throws NwException {
		return NwLoadableTenantObject.loadAsUserViaNwId(NotificationInbox.class, nwCtx, nwId);
	}

	public static class Builder {
		private String payload;
		private String recipient;
		private String recipientNwId;
		/**
		 * Defaults to false, so an entry built without calling readStatus starts unread.
		 */
		private boolean readStatus;
		private String expirationDate;

		public Builder payload(String payload) {
			this.payload = payload;
			return this;
		}

		public Builder recipient(String recipient) {
			this.recipient = recipient;
			return this;
		}

		public Builder recipientNwId(String recipientNwId) {
			this.recipientNwId = recipientNwId;
			return this;
		}

		public Builder readStatus(boolean readStatus) {
			this.readStatus = readStatus;
			return this;
		}

		public Builder expirationDate(String expirationDate) {
			// StringUtils.isEmpty is true for both null and "", so either gets a date 14 days
			// after now, formatted by NwDateUtils.toISODateTime; if expirationDate is never
			// called, the field stays null instead.
			if(StringUtils.isEmpty(expirationDate)){
				// default 14 days
				expirationDate = NwDateUtils.toISODateTime(ZonedDateTime.now().plusDays(14));
			}
			this.expirationDate = expirationDate;
			return this;
		}

		/**
		 * Each call makes a new NotificationInbox from the builder's current values, so one
		 * builder can produce several entries.
		 */
		public NotificationInbox build() {
			return new NotificationInbox(this);
		}
	}

}
