/*
 * Holds the NotificationInbox and NotificationPayload table entries, both of BdmType TENANT; the
 * private constructor keeps the class from being instantiated.
 */
package net.sysaza.notifications;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;

/**
 * Tables of the notifications.
 */
public final class NotificationConstants {

    public static final NwDbTableTypeEntry TABLE_ENTRY_INBOX = new NwDbTableTypeEntry("NotificationInbox",
        BdmType.TENANT);
    public static final NwDbTableTypeEntry TABLE_ENTRY_PAYLOAD = new NwDbTableTypeEntry("NotificationPayload",
        BdmType.TENANT);

    private NotificationConstants() {
    }
}
