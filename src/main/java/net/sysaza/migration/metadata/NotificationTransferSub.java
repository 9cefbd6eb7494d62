/*
 * Names one notification channel to carry in a migration, by its key. NwDataUtils maps the single
 * text field to and from a BSON Document under NotificationChannelKey. getTable reports the table
 * set on the class annotation, and the setter returns this so calls chain.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = NotificationTransferSub.PERSISTED_TABLE_NAME)
public class NotificationTransferSub {

	/**
	 * getTable reads this name back through the class annotation via NwDataUtils rather than
	 * returning the constant. The two agree because the annotation refers to it.
	 */
	public static final String PERSISTED_TABLE_NAME = "NotificationChannelDefinition";

	public static final String NOTIFICATION_CHANNEL_KEY = "NotificationChannelKey";

	@NwDataField(key = NOTIFICATION_CHANNEL_KEY, type = NwDataFieldType.TEXT)
	private String notificationChannelKey;

	public String getNotificationChannelKey() {
		return this.notificationChannelKey;
	}

	public NotificationTransferSub setNotificationChannelKey(String value) {
		this.notificationChannelKey = value;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static NotificationTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(NotificationTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(NotificationTransferSub.class);
	}

}
