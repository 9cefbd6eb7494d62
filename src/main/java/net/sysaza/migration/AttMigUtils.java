package net.sysaza.migration;

import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Utility class for methods shared by attachment migration classes
 *
 */
final class AttMigUtils {

    /**
     * Private constructor since all methods are static.
     */
    private AttMigUtils() {
        // Nothing to do here
    }

    /**
     * Removes an AttachmentGroupId that is not a String from the migrating record.
     * @param doc Document containing metadata object
     * @param table String containing name of that metadata object
     * @param existingSourceId String containing nwId of existing source record
     */
    static void slimeBadAttachmentGroupId(Document doc, final String table, final String existingSourceId) {
        // Only a non-null, non-String value is removed; a null or String AttachmentGroupId is left
        // in place.
        if (doc.containsKey("AttachmentGroupId")) {
            Object groupId = doc.get("AttachmentGroupId");
            if (groupId != null && !(groupId instanceof String)) {
                // The supplier delays building the message until the warning is actually logged.
                NwServerLogger.warning(() -> "Detected invalid AttachmentGroupId in record [" + table + ", " + existingSourceId +
                        "] during migration. Clearing in target");
                doc.remove("AttachmentGroupId");
            }
        }
    }

}
