/*
 * Models an email notification: its type, the message id held inside a nested Mail object, and the
 * bounce, complaint or delivery details, plus tenant, zone and user values. Each field is bound to
 * a stored key through an NwDataField annotation. Callers read and write the message id flat
 * through getMessageId and setMessageId, while it is stored one level down in Mail. Complaint
 * turns its recipient objects into plain address strings and back, and Recipient reports missing
 * values as empty strings.
 */
package net.sysaza.messaging.models;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public final class EmailNotification {
	@NwDataField(key = "notificationType") private String notificationType;
	@NwDataField(key = "mail") private Mail mail;
	@NwDataField(key = "bounce") private Bounce bounce;
	@NwDataField(key = "complaint") private Complaint complaint;
	@NwDataField(key = "delivery") private Delivery delivery;
	@NwDataField(key = "nwTenant") private String tenant;
	@NwDataField(key = "nwZone") private String zone;
	@NwDataField(key = "nwUser") private String user;

	public String getNotificationType() { return notificationType; }
	/**
	 * Returns null when no Mail object is present, rather than failing on the nested lookup.
	 */
	public String getMessageId() { return mail == null ? null : mail.getMessageId(); }
	public Bounce getBounce() { return bounce; }
	public Complaint getComplaint() { return complaint; }
	public Delivery getDelivery() { return delivery; }
	public String getTenant() { return tenant; }
	public String getZone() { return zone; }
	public String getUser() { return user; }

	public void setNotificationType(String notificationType) { this.notificationType = notificationType; }

	/**
	 * Each call replaces the whole Mail object with a new one, so anything else held in the
	 * previous Mail is dropped; today Mail carries only the message id.
	 */
	public void setMessageId(String messageId) {
		mail = new Mail();
		mail.setMessageId(messageId);
	}

	public void setTenant(String tenant) { this.tenant = tenant; }
	public void setZone(String zone) { this.zone = zone; }
	public void setUser(String user) { this.user = user; }

	@NwDataEnabled
	static final class Mail {
		@NwDataField(key = "messageId") private String messageId;

		public Mail() {
		}

		public String getMessageId() { return messageId; }

		public void setMessageId(String messageId) { this.messageId = messageId; }
	}

	@NwDataEnabled
	public static final class Bounce {
		@NwDataField(key = "bounceType") private String bounceType;
		@NwDataField(key = "bounceSubType") private String bounceSubType;
		@NwDataField(key = "bouncedRecipients") private List<Recipient> bouncedRecipients;

		public String getBounceType() { return bounceType; }
		public String getBounceSubType() { return bounceSubType; }
		public List<Recipient> getBouncedRecipients() { return bouncedRecipients; }
	}

	@NwDataEnabled
	public static final class Complaint {
		@NwDataField(key = "complainedRecipients") private List<Recipient> complainedRecipients;
		@NwDataField(key = "complaintSubType") private String complaintSubType;
		@NwDataField(key = "complaintFeedbackType") private String complaintFeedbackType;

		/**
		 * complainedRecipients must already be set, since the stream is built on it directly. The
		 * result is unmodifiable, and a recipient with no address shows up as an empty string
		 * because Recipient.getEmailAddress maps null to "".
		 */
		public List<String> getEmailAddresses() {
			return complainedRecipients.stream().map(Recipient::getEmailAddress).collect(Collectors.toUnmodifiableList());
		}

		public String getComplaintSubType() {
			return complaintSubType;
		}

		public String getComplaintFeedbackType() {
			return complaintFeedbackType;
		}

		public void setEmailAddresses(Collection<String> emailAddresses) {
			// Builds one Recipient per address through the single-argument constructor, so each
			// diagnosticCode stays null. The stored list is unmodifiable, so later adds to it
			// throw UnsupportedOperationException.
			complainedRecipients = emailAddresses.stream().map(Recipient::new).collect(Collectors.toUnmodifiableList());
		}

		public void setComplaintFeedbackType(String complaintFeedbackType) {
			this.complaintFeedbackType = complaintFeedbackType;
		}
	}

	@NwDataEnabled
	public static final class Recipient {
		@NwDataField(key = "emailAddress") private String emailAddress;
		@NwDataField(key = "diagnosticCode") private String diagnosticCode;

		public Recipient() {}
		public Recipient(final String emailAddress) { this.emailAddress = emailAddress; }
		/**
		 * Both getters turn a null field into "", so callers never get null from them.
		 */
		public String getEmailAddress() { return Objects.requireNonNullElse(emailAddress, ""); }
		public String getDiagnosticCode() { return Objects.requireNonNullElse(diagnosticCode, ""); }
		public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
	}

	@NwDataEnabled
	public static final class Delivery {
		@NwDataField(key = "recipients") private List<String> recipients;
		@NwDataField(key = "smtpResponse") private String smtpResponse;

		public List<String> getRecipients() { return recipients; }
		/**
		 * Stores the caller's list reference as given, so later changes the caller makes to that
		 * list show up here.
		 */
		public void setRecipients(List<String> recipients) { this.recipients = recipients; }
		public String getSmtpResponse() { return smtpResponse; }
	}
}
