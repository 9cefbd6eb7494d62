/*
 * Static helpers for notification work against the database. They purge expired inbox records and
 * any payload records that no live inbox record references, store a shareable-link record and
 * build its URL, and count a recipient's notifications by severity and read status. They also map
 * user names to NWIDs and back, load a channel definition, shape legacy summaries, and list this
 * server's zones that are open to automatic processing. The two purge methods run on the caller's
 * connection and do not commit it, except for the payload purge's intermediate batches, which
 * commit on their own connection. Every other method opens its own connection or query.
 * FIELD_TYPE_MAP gives field types to the low-level builders and the metadata query.
 */
package net.sysaza.notifications;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.zonestatus.cache.ZoneStatusCacheManager;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NotificationUtilities {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private NotificationUtilities() {
    }

    /**
     * Field name to storage type for filters passed to the low-level builders and MetadataQuery,
     * so that, for example, the expiration date comparison is typed as DATETIME. Fields absent
     * here, such as NotificationInboxRecipientNwId and NotificationInboxReadStatus, appear only in
     * high-level queries, which get no map.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
            "NotificationInboxExpirationDate", NwDataFieldType.DATETIME,
            "NotificationInboxPayload", NwDataFieldType.TEXT,
            "NotificationInboxRecipient", NwDataFieldType.TEXT,
            "Lifecycle", NwDataFieldType.TEXT,
            "ApplicationName", NwDataFieldType.TEXT,
            "TableSchema", NwDataFieldType.TEXT,
            "nwHeaderId", NwDataFieldType.ID,
            "nwId", NwDataFieldType.ID,
            "NotificationChannelKey", NwDataFieldType.TEXT,
            "nwNateId", NwDataFieldType.ID);
    /**
     * Number of pending payload NWIDs that triggers an intermediate delete, so no single '$in'
     * list holds more than 10000 values.
     */
    private static final int DELETE_VARIABLE_LIMIT = 10000;

    /**
     * Deletes all the expired notification inbox records.
     */
    public static void deleteAllExpiredNotificationInboxRecords(NwContext nwCtx, NwDbConnection conn)
            throws NwException {

        // First check the presence of 'NotificationInboxExpirationDate' before doing '$lt'
        final Document filterCriteriaLTDate = new Document("NotificationInboxExpirationDate",
                new Document("$lt", NwDateUtils.toISODateTime(ZonedDateTime.now())));
        // This clause drops records whose expiration date is empty. Joined with the '$lt' clause
        // by $and, it matches only records that have a date earlier than now.
        final Document filterCriteriaNotNull = new Document("NotificationInboxExpirationDate",
                new Document("$notempty", ""));
        final Document filterCriteria = new Document("$and", Arrays.asList(filterCriteriaLTDate, filterCriteriaNotNull));

        // No commit here, so the deletion becomes permanent only when the caller commits conn.
        // Only LIVE_NATE_ID records are affected.
        new NwDbDeleteStatementLowLevelBuilder(nwCtx, NotificationConstants.TABLE_ENTRY_INBOX)
                .setFilterCriteriaAndFieldTypeMap(filterCriteria, FIELD_TYPE_MAP)
                .setNateRecordTypeId(NateRecordType.NateRecordTypeId.LIVE_NATE_ID)
                .build()
                .execute(conn);
    }

    /**
     * Deletes all the notification payload records that no inbox record refers to.
     */
    public static void deleteAllExpiredNotificationPayloadRecords(NwContext nwCtx, NwDbConnection conn)
            throws NwException {

        // NWIDs of payloads that no live inbox record points at. The list is cleared at each batch
        // flush, and whatever is left is deleted at the end.
        final List<String> notificationPayloadsToDelete = new ArrayList<>();

        // Streams every live payload record through an empty filter. For each one, a nested
        // streamed inbox query runs on the same connection.
        try (NwDbQueryResultSet notificationPayloadQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                NotificationConstants.TABLE_ENTRY_PAYLOAD)
                        .setFieldTypeMap(FIELD_TYPE_MAP)
                        .setFilterCriteria(new Document())
                        .setNateRecordTypeId(NateRecordType.NateRecordTypeId.LIVE_NATE_ID)
                        .setLiveRecordsOnly(true)
                        .setStreamMode(true)
                        .build()
                        .execute(conn)) {

            // IDs added since the last flush; it stays equal to the size of
            // notificationPayloadsToDelete.
            int recordCount = 0;

            while (notificationPayloadQuery.hasNext()) {

                final Document notificationPayload = notificationPayloadQuery.next();
                final String notificationPayloadNwId = notificationPayload.getString("nwId");

                final Document filterCriteriaQuery = new Document("NotificationInboxPayload",
                        notificationPayloadNwId);

                // Finds live inbox records whose NotificationInboxPayload equals this payload's
                // NWID. Only hasNext() is checked, because one match is enough to keep the
                // payload.
                try (NwDbQueryResultSet notificationInboxQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                        NotificationConstants.TABLE_ENTRY_INBOX)
                                .setFieldTypeMap(FIELD_TYPE_MAP)
                                .setFilterCriteria(filterCriteriaQuery)
                                .setNateRecordTypeId(NateRecordType.NateRecordTypeId.LIVE_NATE_ID)
                                .setLiveRecordsOnly(true)
                                .setStreamMode(true)
                                .build()
                                .execute(conn)) {

                    if (!notificationInboxQuery.hasNext()) {
                        notificationPayloadsToDelete.add(notificationPayloadNwId);
                        recordCount++;
                    }
                }

                // Delete in batches of DELETE_VARIABLE_LIMIT IDs to keep the '$in' list bounded.
                if (recordCount >= DELETE_VARIABLE_LIMIT) {

                    final Document filterCriteriaDelete = new Document(
                            "nwId", new Document("$in", notificationPayloadsToDelete));

                    // Batches go through a separate uncached TENANT connection and are committed
                    // there, while the outer streaming query on conn stays open. Example: 25000
                    // orphaned payloads give two committed deletes of 10000 here and a final
                    // delete of 5000 below.
                    try (NwDbConnection newConn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
                        new NwDbDeleteStatementLowLevelBuilder(nwCtx, NotificationConstants.TABLE_ENTRY_PAYLOAD)
                                .setFilterCriteriaAndFieldTypeMap(filterCriteriaDelete, FIELD_TYPE_MAP)
                                .setNateRecordTypeId(NateRecordType.NateRecordTypeId.LIVE_NATE_ID)
                                .build()
                                .execute(newConn);
                        // Resets the batch so the next 10000 IDs start from an empty list.
                        recordCount = 0;
                        notificationPayloadsToDelete.clear();
                        newConn.commit();
                    }
                }
            }
        }

        // Deletes the leftover IDs, fewer than 10000, on the caller's connection without a commit.
        // The list is empty when no orphan was found or the orphan count was an exact multiple of
        // 10000.
        final Document filterCriteriaDelete = new Document(
                "nwId", new Document("$in", notificationPayloadsToDelete));

        new NwDbDeleteStatementLowLevelBuilder(nwCtx, NotificationConstants.TABLE_ENTRY_PAYLOAD)
                .setFilterCriteriaAndFieldTypeMap(filterCriteriaDelete, FIELD_TYPE_MAP)
                .setNateRecordTypeId(NateRecordType.NateRecordTypeId.LIVE_NATE_ID)
                .build()
                .execute(conn);
    }

    /**
     * Inserts a link record for rootNwId into ShareableLinksTable in the CLOUDAUTH store and
     * returns "<client URL>/#link/<new NWID>". For example, client URL U and link id 42 give
     * "U/#link/42". It returns null without touching the database when the context, rootNwId or
     * appName is missing.
     */
    public static String generateNateIdShareableLink(final NwContext nwCtx, String appSetting, String appName,
            String appType, String rootNwId, String nateId, String errorMessage) throws NwException {

        if (nwCtx == null || StringUtils.isEmpty(rootNwId) || StringUtils.isEmpty(appName)) {
            return null;
        }

        final Document shareableLinkObject = new Document();
        shareableLinkObject.put("RecordNWID", rootNwId);
        shareableLinkObject.put("MenuTitle", appName);
        shareableLinkObject.put("AppSettingName", appSetting);

        // The record's nate ID and the error text are stored only when an error message is given.
        if (StringUtils.isNotEmpty(errorMessage)) {
            shareableLinkObject.put("RecordNateID", nateId);
            shareableLinkObject.put("Error", errorMessage);
        }

        final Document insertDoc = new Document();
        insertDoc.put("ShareableLinkObject", shareableLinkObject);
        insertDoc.put("ShareableLinkFormType", appType);
        insertDoc.put("ShareableLinkApplicationName", appName);
        insertDoc.put("Lifecycle", nwCtx.getLifecycle());
        insertDoc.put("Zone", nwCtx.getZone());

        // The context's nate ID is switched to LIVE_NATE_ID for the connection and the insert,
        // then restored after the commit and before the URL is built.
        String nwCtxNateId = nwCtx.getNateId();
        nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);

        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH)) {

            final NwDbInsertResult insertResult = new NwDbInsertStatementHighLevelBuilder(
                    nwCtx, "ShareableLinksTable", insertDoc)
                            .build()
                            .execute(connect);
            final String linkId = insertResult.getNwId();

            // An empty NWID from the insert counts as failure and is raised before anything is
            // committed.
            if (StringUtils.isEmpty(linkId)) {
                throw new NotificationException(
                        NotificationException.ErrorCodeNotification.NULL_NOTIFICATION_PREFERENCE);
            }

            connect.commit();
            nwCtx.setNateId(nwCtxNateId);
            return String.format("%s/#link/%s", nwCtx.getZoneData().getClientURL(), linkId);
        }
    }

    private static int fetchNotificationsCount(@NonNull final NwUserContext nwCtx, @NonNull final String recipientName,
            @NonNull final String recipientNwId, @NonNull final String tenant, final boolean read,
            @NonNull final NotificationSeverity severity) {

        if (!StringUtils.equals(nwCtx.getTenant(), tenant)) {
            throw new IllegalArgumentException(
                    "The provided tenant is different than the tenant that the provided context has access to.");
        }

        // -1 signals to callers that the count failed or was absent.
        int count = -1;

        final Document filterCriteria = new Document()
                // Match the recipient by either user name or NWID.
                .append("$or", Arrays.asList(
                        new Document("NotificationInboxRecipient", recipientName),
                        new Document("NotificationInboxRecipientNwId", recipientNwId)))
                .append("NotificationInboxReadStatus", read)
                .append("$sl_NotificationInboxPayload_NotificationSeverity", severity.toString());

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
                NwDbQueryResultSet res = new NwDbQueryStatementHighLevelBuilder(nwCtx,
                        "NotificationInbox")
                                .setFilterCriteria(filterCriteria)
                                .setStreamMode(true)
                                .setFields(Collections.singletonList("@count:nwId"))
                                .build()
                                .execute(conn)) {

            if (res.hasNext()) {
                final Document doc = res.next();

                if (doc.containsKey("nwId_count")) {
                    // The aggregate value arrives as a double and is truncated to int, so 7.0
                    // becomes 7.
                    count = (int) doc.getDouble("nwId_count").doubleValue();
                }
            }
        } catch (NwException e) {
            NwServerLogger.error(
                    () -> String.format(
                            "Failed to aggregate some notifications for the specified user + tenant combination. "
                                    + "Will return negative counts as an error condition. (user: %s, tenant: %s, read: %s, severity: %s)",
                            recipientName, tenant, read, severity),
                    e);
        }
        return count;
    }

    /**
     * Runs eight count queries: four unread counts, one per severity, and four read counts. Each
     * total is unread plus read. Example: 3 unread and 5 read INFO notifications give unread 3 and
     * total 8. A failed query adds its -1 to the figures built from it.
     */
    public static NotificationCountsMessage getNotificationCountForUserTenant(NwUserContext nwCtx,
            String recipientName, String recipientNwId, String tenant) {

        final int unreadInfoCount = fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, false,
                NotificationSeverity.INFO);
        final int unreadSuccessCount = fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, false,
                NotificationSeverity.SUCCESS);
        final int unreadWarningCount = fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, false,
                NotificationSeverity.WARNING);
        final int unreadFailedCount = fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, false,
                NotificationSeverity.FAILED);

        final NotificationCountsMessage.CountsBySeverity unreadCounts = new NotificationCountsMessage.CountsBySeverity(
                unreadInfoCount, unreadSuccessCount, unreadWarningCount, unreadFailedCount);

        final int totalInfoCount = unreadInfoCount
                + fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, true,
                        NotificationSeverity.INFO);
        final int totalSuccessCount = unreadSuccessCount
                + fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, true,
                        NotificationSeverity.SUCCESS);
        final int totalWarningCount = unreadWarningCount
                + fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, true,
                        NotificationSeverity.WARNING);
        final int totalFailedCount = unreadFailedCount
                + fetchNotificationsCount(nwCtx, recipientName, recipientNwId, tenant, true,
                        NotificationSeverity.FAILED);

        final NotificationCountsMessage.CountsBySeverity totalCounts = new NotificationCountsMessage.CountsBySeverity(
                totalInfoCount, totalSuccessCount, totalWarningCount, totalFailedCount);

        // Totals are passed before unread counts, matching the CountsByStatus constructor order
        // used here.
        final NotificationCountsMessage.CountsByStatus countsByStatus = new NotificationCountsMessage.CountsByStatus(
                totalCounts, unreadCounts);

        final NotificationCountsMessage payload = new NotificationCountsMessage(countsByStatus);
        payload.setUserName(recipientName);
        payload.setRecipientNwId(recipientNwId);
        payload.setTenantID(tenant);
        return payload;
    }

    /**
     * Reads at most one znwUsers row in CLOUDAUTH with this NWID. When none matches, it throws
     * NotificationException NULL_USERNAME.
     */
    public static String getUserNameFromNwId(final NwContext nwCtx, final String nwId) throws NwException {
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                final NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, "znwUsers")
                        .setFilterCriteria(new Document("nwId", nwId))
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .build()
                        .execute(connect)) {

            if (!result.hasNext()) {
                throw new NotificationException(NotificationException.ErrorCodeNotification.NULL_USERNAME);
            }

            return result.next().getString("UserName");
        }
    }

    /**
     * Reverse lookup by UserName. Unlike getUserNameFromNwId, it sets skipTenancy, and it reports
     * no match with the same NULL_USERNAME code.
     */
    public static String getNwIdFromUserName(final NwContext nwCtx, final String userName) throws NwException {
        try (final NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                final NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, "znwUsers")
                        .setFilterCriteria(new Document("UserName", userName))
                        .setSkipTenancy(true)
                        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                        .build()
                        .execute(connect)) {

            if (!result.hasNext()) {
                throw new NotificationException(NotificationException.ErrorCodeNotification.NULL_USERNAME);
            }

            return result.next().getString("nwId");
        }
    }

    /**
     * Loads the NotificationChannelDefinition whose NotificationChannelKey equals channel, from
     * the TENANTCOREADMIN store for the context's lifecycle. Only the first match is returned, and
     * no match raises CHANNEL_DOESNT_EXIST.
     */
    public static Document getNotificationChannel(NwContext nwCtx, String channel) throws NwException {

        try (MetadataQuery nwQuery = new MetadataQuery()) {
            nwQuery.loadSingleData(nwCtx, nwCtx.getLifecycle(),
                    "NotificationChannelDefinition", "NotificationChannelKey", channel, BdmType.TENANTCOREADMIN,
                    FIELD_TYPE_MAP);

            if (!nwQuery.hasNext()) {
                throw new NotificationRuntimeException(
                        NotificationRuntimeException.ErrorCode.CHANNEL_DOESNT_EXIST, channel);
            }

            return nwQuery.getNextDocument();
        }
    }

    public static String createNotificationSummaryFromLegacy(final String notificationType, final String message) {
        // Example: type "Alert" and message "Disk full" give "Alert: Disk full". A longer result
        // is cut to its first 138 characters.
        final String summary = String.format("%s: %s", notificationType, message);
        // Truncate the summary to at most 138 characters.
        return summary.substring(0, Math.min(summary.length(), 138));
    }

    /**
     * Measures type and message joined with no separator, and returns true only when that length
     * exceeds 138.
     */
    public static boolean isSummaryTooLong(final String notificationType, final String message) {
        final String combinedSummary = notificationType + message;
        return combinedSummary.length() > 138;
    }

    /**
     * Collects the zones assigned to this server's configured ID, looks up each zone's data in the
     * system tenant, and keeps those not marked skip-auto and not reported paused by the zone
     * status cache. The result is returned unmodifiable.
     */
    public static List<String> getAutoProcessServerZones() throws NwException {
        final List<String> result = new ArrayList<>();
        final CloudServers thisServer = CloudServers.createSvrDetails(ConfigProperties.getServerId());
        final CloudTenants sysTenant = NwSystemContext.getSysCtx().getTenantData();
        final List<String> zoneNames = thisServer.getServerZones();
        for (String zone : zoneNames) {
            final CloudZones cz = sysTenant.getZoneData(zone, true);
            // Only include zones that are neither skipped for auto processing nor paused.
            if (!cz.isSkipAuto() && !ZoneStatusCacheManager.isZonePaused(zone)) {
                result.add(zone);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
