/*
 * Maps one row of the NotificationDeliveryPreferences table, pairing a recipient and a channel
 * with the list of transport types used for that recipient on that channel. The static load method
 * filters that table on recipient and channel, reads at most one row, and turns it into this class
 * through NwDataUtils.documentToObject, which fills the annotated fields; it returns null when
 * nothing matches. The setters let code build a preference directly.
 */
package net.sysaza.notifications;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "NotificationDeliveryPreferences")
public class NotificationDeliveryPreference {
	/**
	 * List of transport types such as Bell and Email, declared with the TEXT field type.
	 */
	@NwDataField(key = "NotificationDeliveryPreference", type = NwDataFieldType.TEXT)
	private List<NotificationTransportType> deliveryPreference;

	@NwDataField(key = "NotificationDeliveryPreferenceChannel", type = NwDataFieldType.TEXT)
	private String notificationDeliveryPreferenceChannel;

	/**
	 * Notification recipient (user/group) generally the internal Username
	 */
	@NwDataField(key = "DeliveryPreferenceRecipient", type = NwDataFieldType.TEXT)
	private String deliveryPreferenceRecipient;

	/**
	 * NwId of the notification recipient
	 */
	@NwDataField(key = "DeliveryPreferenceRecipientNwId", type = NwDataFieldType.TEXT)
	private String deliveryPreferenceRecipientNwId;

	/**
	 * Returns the stored list itself, so changes made through the returned list show up in this
	 * object.
	 */
	public List<NotificationTransportType> getNotificationDeliveryPreference() {
		return deliveryPreference;
	}

	public String getNotificationDeliveryPreferenceChannel() {
		return notificationDeliveryPreferenceChannel;
	}

	public String getNotificationDeliveryPreferenceRecipient() {
		return deliveryPreferenceRecipient;
	}

	public void setNotificationDeliveryPreference(List<NotificationTransportType> notificationDeliveryPreference) {
		this.deliveryPreference = notificationDeliveryPreference;
	}

	public void setNotificationDeliveryPreferenceChannel(String notificationDeliveryPreferenceChannel) {
		this.notificationDeliveryPreferenceChannel = notificationDeliveryPreferenceChannel;
	}

	public void setNotificationDeliveryPreferenceRecipient(String notificationDeliveryPreferenceRecipient) {
		this.deliveryPreferenceRecipient = notificationDeliveryPreferenceRecipient;
	}

	public void setNotificationDeliveryPreferenceRecipientNwId(String notificationDeliveryPreferenceRecipientNwId) {
		this.deliveryPreferenceRecipientNwId = notificationDeliveryPreferenceRecipientNwId;
	}

	/**
	 * @param notificationRecipient recipient username for filtering
	 * @param notificationChannel   channel for filtering
	 * @return NotificationDeliveryPreference (first one if multiple) which contains the notification preferences
	 */
	public static NotificationDeliveryPreference load(NwContext nwContext, NwDbConnection connection, @NonNull String notificationRecipient, @NonNull String notificationChannel) throws NwException {
		// The filter names the same keys that annotate the recipient and channel fields above.
		final Document filterCriteria = new Document();
		filterCriteria.append("DeliveryPreferenceRecipient", notificationRecipient);
		filterCriteria.append("NotificationDeliveryPreferenceChannel", notificationChannel);

		// Paging of one row at offset zero means at most one document comes back, so when several
		// preferences share a recipient and channel only one of them is returned;
		// try-with-resources closes the result set on both return paths.
		try (NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwContext, "NotificationDeliveryPreferences")
				.setFilterCriteria(filterCriteria)
				.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
				.build().execute(connection)) {
			if (resultSet.hasNext()) {
				final Document deliveryPreference = resultSet.next();
				return NwDataUtils.documentToObject(
						NotificationDeliveryPreference.class, deliveryPreference
				);
			}
		}

		// A missing row yields null rather than an exception, so callers must check the result.
		return null;
	}
}
