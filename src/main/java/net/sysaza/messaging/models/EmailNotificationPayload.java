/*
 * Holds a notification's audit state for one recipient, stored in the EmailNotificationPayload
 * table: status, status info, recipient email, message record id and the time the status changed.
 * The table name and field keys are public constants, so other code can use the same names. Only
 * getters are declared.
 */
package net.sysaza.messaging.models;

import net.sysaza.messaging.enums.MessageAuditStatus;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled(table = EmailNotificationPayload.ENP_TABLE_NAME)
public class EmailNotificationPayload {
	/**
	 * These constants feed the annotations below, so renaming one changes the stored table or key
	 * that every user of the constant refers to.
	 */
	public static final String ENP_TABLE_NAME = "EmailNotificationPayload";
	public static final String ENP_STATUS_KEY = "ENPStatus";
	public static final String ENP_STATUS_INFO_KEY = "ENPStatusInfo";
	public static final String ENP_RECIPIENT_EMAIL_KEY = "ENPRecipientEmail";
	public static final String ENP_MESSAGE_RECORD_ID_KEY = "ENPMessageRecordId";
	public static final String ENP_STATUS_CHANGED_TIMESTAMP_KEY = "ENPStatusChangedTimestamp";

	/**
	 * The enum status is declared as a TEXT field.
	 */
	@NwDataField(key = ENP_STATUS_KEY, type = NwDataFieldType.TEXT)
	private MessageAuditStatus status;
	@NwDataField(key = ENP_STATUS_INFO_KEY, type = NwDataFieldType.TEXT)
	private String statusInfo;
	@NwDataField(key = ENP_RECIPIENT_EMAIL_KEY, type = NwDataFieldType.EMAIL)
	private String recipientEmail;
	@NwDataField(key = ENP_MESSAGE_RECORD_ID_KEY, type = NwDataFieldType.TEXT)
	private String messageRecordId;
	/**
	 * The timestamp is held as a String even though its field type is DATETIME.
	 */
	@NwDataField(key = ENP_STATUS_CHANGED_TIMESTAMP_KEY, type = NwDataFieldType.DATETIME)
	private String statusChangedTimestamp;

	public MessageAuditStatus getStatus() { return status; }
	public String getStatusInfo() { return statusInfo; }
	public String getRecipientEmail() { return recipientEmail; }
	public String getMessageRecordId() { return messageRecordId; }
	public String getStatusChangedTimestamp() { return statusChangedTimestamp; }
}
