/*
 * Holds the audit state shared by each recipient record of a message: a status and free-text
 * information, stored under fixed keys. Subclasses supply the address that the record describes.
 * resetStatus sets both values back to null together.
 */
package net.sysaza.messaging.models;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public abstract class MessageAuditBaseObject {
	@NwDataField(key = "MessageAuditStatus", type = NwDataFieldType.TEXT)
	private MessageAuditStatus status;
	@NwDataField(key = "MessageAuditInformation", type = NwDataFieldType.TEXT)
	private String statusInformation;

	/**
	 * Each subclass decides which of its stored fields is returned as the address.
	 */
	public abstract String getAddress();

	public MessageAuditStatus getStatus() {
		return status;
	}

	public void setStatus(MessageAuditStatus status) {
		this.status = status;
	}

	public String getStatusInformation() {
		return statusInformation;
	}

	public void setStatusInformation(String statusInformation) {
		this.statusInformation = statusInformation;
	}

	public void resetStatus() {
		status = null;
		statusInformation = null;
	}
}
