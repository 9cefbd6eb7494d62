/*
 * Carries notification counts over a WebSocket: a CountsByStatus holds one CountsBySeverity for
 * all notifications and one for unread ones, and each of those keeps four integer counters keyed
 * Info, Success, Warning and Failed. The field annotations give the keys the message is serialized
 * under, nested as Counts, then Total or Unread, then the severity. Callers build both
 * CountsBySeverity objects, wrap them in CountsByStatus, bump counters through the increment
 * methods, and pass the result to the constructor, which tags the payload type.
 */
package net.sysaza.notifications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.websockets.WebSocketMessage;
import net.sysaza.websockets.WebSocketMessagePayloadType;

/***
 * This class is used to easily serialize and deserialize counts notification WebSocket data
 */
@NwDataEnabled
public class NotificationCountsMessage extends WebSocketMessage {
	public static final String COUNTS_KEY = "Counts";

	@NwDataField(key = COUNTS_KEY)
	private CountsByStatus counts;

	/**
	 * This is a wrapper class for total and unread notification counts, which are sorted by notification severity type
	 */
	@NwDataEnabled
	public static class CountsByStatus {
		@NwDataField(key = "Total")
		private CountsBySeverity totalCounts;

		@NwDataField(key = "Unread")
		private CountsBySeverity unreadCounts;

		public CountsByStatus(CountsBySeverity totalCounts, CountsBySeverity unreadCounts) {
			this.totalCounts = totalCounts;
			this.unreadCounts = unreadCounts;
		}

		public void incrementUnreadCount(NotificationSeverity severity) {
			switch (severity) {
			case INFO:
				unreadCounts.incrementInfoCount();
				break;
			case WARNING:
				unreadCounts.incrementWarningCount();
				break;
			case FAILED:
				unreadCounts.incrementFailedCount();
				break;
			// SUCCESS has no case of its own and reaches this default branch; a null severity
			// throws NullPointerException at the switch.
			default:
				unreadCounts.incrementSuccessCount();
			}
		}

		public void incrementTotalCount(NotificationSeverity severity) {
			switch (severity) {
			case INFO:
				totalCounts.incrementInfoCount();
				break;
			case WARNING:
				totalCounts.incrementWarningCount();
				break;
			case FAILED:
				totalCounts.incrementFailedCount();
				break;
			default:
				totalCounts.incrementSuccessCount();
			}
		}
	}

	/**
	 * This is a wrapper class for grouping notification counts by severity type
	 */
	@NwDataEnabled
	public static class CountsBySeverity {
		@NwDataField(key = "Info")
		private Integer infoCount;

		@NwDataField(key = "Success")
		private Integer successCount;

		@NwDataField(key = "Warning")
		private Integer warningCount;

		@NwDataField(key = "Failed")
		private Integer failedCount;

		/**
		 * Starts every counter at zero so the += in the increment methods never unboxes a null
		 * Integer.
		 */
		public CountsBySeverity() {
			infoCount = 0;
			successCount = 0;
			warningCount = 0;
			failedCount = 0;
		}

		public CountsBySeverity(int infoCount, int successCount, int warningCount, int failedCount) {
			this.infoCount = infoCount;
			this.successCount = successCount;
			this.warningCount = warningCount;
			this.failedCount = failedCount;
		}

		public void incrementInfoCount() {
			infoCount += 1;
		}

		public void incrementWarningCount() {
			warningCount += 1;
		}

		public void incrementFailedCount() {
			failedCount += 1;
		}

		public void incrementSuccessCount() {
			successCount += 1;
		}
	}

	public NotificationCountsMessage(CountsByStatus counts) {
		super();
		// Overrides the inherited payloadType after super() so the message is tagged as
		// NotificationsV2Counts.
		payloadType = WebSocketMessagePayloadType.NotificationsV2Counts;
		this.counts = counts;
	}
}
