/*
 * Email form of a recipient audit record, storing the address under the MessageAuditToEmail key.
 * Equality and hash code depend only on the address, so two records for the same email with
 * different statuses count as equal in sets, maps and contains checks.
 */
package net.sysaza.messaging.models;

import java.util.Objects;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class MessageAuditEmailObject extends MessageAuditBaseObject {
	@NwDataField(key = "MessageAuditToEmail", type = NwDataFieldType.EMAIL)
	private String messageAuditEmail;

	public MessageAuditEmailObject() {
	}

	public MessageAuditEmailObject(@NonNull String email) {
		// The status stays null until it is set.
		this(email, null);
	}

	public MessageAuditEmailObject(@NonNull String email, MessageAuditStatus status) {
		messageAuditEmail = email;
		setStatus(status);
	}

	@Override
	public String getAddress() {
		return messageAuditEmail;
	}

	public void setEmailAddress(String messageAuditToEmail) {
		this.messageAuditEmail = messageAuditToEmail;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Requires the exact same class, so a different subclass of the base object never counts
		// as equal.
		if (getClass() != o.getClass())
			return false;

		MessageAuditEmailObject that = (MessageAuditEmailObject) o;
		// Status and status information are ignored here, which keeps equals consistent with
		// hashCode below.
		return Objects.equals(messageAuditEmail, that.messageAuditEmail);
	}

	@Override
	public int hashCode() {
		return Objects.hash(messageAuditEmail);
	}
}
