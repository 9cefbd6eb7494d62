package net.sysaza.dataaccess;

import com.amazonaws.services.s3.AmazonS3;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.attachment.AttachmentConstants;
import net.sysaza.dataaccess.exceptions.NwSysAttachmentExceptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class is for management and maintenance of attachments. Attachments are files which have been uploaded to the
 * cloud. Attachments have two main components, a cross-reference record, and an S3 file.
 */
public class AttachmentManagement {
  /**
   * Field types used to filter cross-reference rows by owning record id in markXrefDeleted.
   */
  private static final Map<String, NwDataFieldType> OWNING_ID_FIELD_MAP = Map.of("OwningId", NwDataFieldType.ID,
      "AttachmentGroupId", NwDataFieldType.ID, "Status", NwDataFieldType.TEXT);
  /**
   * Field types of the cross-reference columns queried by both sweeps, Status and OwningSchema,
   * both text.
   */
  private static final Map<String, NwDataFieldType> XREF_FIELD_MAP = Map
      .of("Status", NwDataFieldType.TEXT,
          "OwningSchema", NwDataFieldType.TEXT);

  private AttachmentManagement() {
    // Suppress default constructor
  }

  /**
   * Attachments are stored in two different places. There is a cross-reference file which contains the information
   * about the attachment, and there is the attachment stored on AWS S3. This service finds cross-reference records
   * whose owning record no longer exists or no longer references the same attachment group, and marks them for
   * delete.
   */
  public static void findOrphanedAttachments(NwContext nwCtx) throws NwException {
    findOrphanedAttachments(nwCtx, null);
  }

  /**
   * Package-visible overload. A non-empty tableName limits the sweep to cross-references owned by
   * that schema, and null or empty sweeps every schema.
   */
  static void findOrphanedAttachments(NwContext nwCtx, String tableName)
      throws NwException {
    // Owner and attachment group pairs already checked. A single check marks every cross-reference
    // of that owner and group at once, so later rows with the same pair are skipped.
    Set<String> visited = new HashSet<>();

    // Rows already marked are left out, so a rerun does not reset their delete date.
    Document query = new Document("Status", new Document("$ne", "DeleteMark"));
    if (StringUtils.isNotEmpty(tableName)) {
      query.append("OwningSchema", tableName);
    }

    long startTime = System.currentTimeMillis();
    int numRecordsProcessed = 0;
    int numRecordsUpdated = 0;
    // Updates go through a separate uncached connection and are committed per owner, while the
    // streaming cursor stays open on queryConn.
    try (NwDbConnection queryConn = NwDbConnection.getConnection(nwCtx,
        AttachmentConstants.ATTACHMENTS_TABLE_ENTRY.getValue());
         NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, AttachmentConstants
             .ATTACHMENTS_TABLE_ENTRY).setFilterCriteria(query)
             .setFieldTypeMap(XREF_FIELD_MAP).setStreamMode(true)
             .build().execute(queryConn);
         NwDbConnection updateConn = NwDbConnection.getUncachedConnection(nwCtx,
             AttachmentConstants.ATTACHMENTS_TABLE_ENTRY.getValue())) {

      while (resultSet.hasNext()) {
        numRecordsProcessed++;
        Document xrefRecord = resultSet.next();

        // Check to see if the attachment references a record which still exists
        String owningId = xrefRecord.getString("OwningId");
        // If we didn't verify this entry's owner reference yet...
        if (visited.add(owningId + "/" + xrefRecord.getString("AttachmentGroupId"))) {
          // Execute a query against the OwningSchema
          String owningTable = xrefRecord.getString("OwningSchema");
          // Looked up for each distinct owner, because the owning table can differ from row to
          // row.
          BdmProcessor owningBdm = BdmProcessor.createBdmProcessor(nwCtx, owningTable);

          // If the record is null, then the record was deleted. This could represent an orphaned
          //   attachment or record. Mark it for delete with a date of today's date for removal at a later time.
          // If it's no longer linked to the attachment group, then it was removed in some way. In both
          // cases, mark the cross-reference record as deleted
          try (NwDbQueryResultSet owningTableQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, Map.entry(owningTable,
              owningBdm.getBdmType()))
              .setNwIdFilterCriteria(owningId).setStreamMode(true)
              .build().execute(queryConn)) {
            // No row with that id means the owning record is gone.
            if (!owningTableQuery.hasNext()) {
              // This updates every cross-reference with this OwningId, not only the current row.
              numRecordsUpdated += markXrefDeleted(nwCtx, updateConn, owningId);
            } else {
              Document recordFound = owningTableQuery.next();
              // An owner with an empty group id, or a group id that differs from this row's, no
              // longer points at the attachment.
              if (StringUtils.isEmpty(recordFound.getString("AttachmentGroupId"))
                  || !StringUtils.equals(xrefRecord.getString("AttachmentGroupId"),
                  recordFound.getString("AttachmentGroupId"))) {
                // Looks like it's either null or no longer matches, mark attachment as deleted
                numRecordsUpdated += markXrefDeleted(nwCtx, updateConn, new Document("OwningId", owningId)
                    .append("AttachmentGroupId", xrefRecord.getString("AttachmentGroupId")));
              }
            }
          }
        }
      }
    }
    // Copied into effectively final locals so the logging lambda can capture them.
    int processed = numRecordsProcessed;
    int visitedSize = visited.size();
    int updated = numRecordsUpdated;
    NwServerLogger.debug(() -> "AttachmentManagement.findOrphanedAttachments()"
        + " Processed " + processed + ", updated " + updated + " cross-reference records, visited " + visitedSize
        + " owning table records in " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**
   * Patches Status and delete date on all unmarked cross-references of the owner and commits right
   * away. Returns the number of rows changed, which can be more than one.
   */
  private static int markXrefDeleted(NwContext nwCtx, NwDbConnection updateConn, String owningId)
      throws NwException {
    return markXrefDeleted(nwCtx, updateConn, new Document("OwningId", owningId));
  }

  /**
   * Patches Status and delete date on the unmarked cross-references matching the filter and
   * commits right away. Returns the number of rows changed.
   */
  private static int markXrefDeleted(NwContext nwCtx, NwDbConnection updateConn, Document filter)
      throws NwException {
    Document patch = new Document("Status", "DeleteMark")
        .append("AttachmentDeleteDate", NwDateUtils.toISOSimpleDateNow());
    NwDbUpdateResult result = new NwDbUpdateStatementLowLevelBuilder(nwCtx,
        AttachmentConstants.ATTACHMENTS_TABLE_ENTRY, patch)
        .setPatchMode(true).setFilterCriteriaAndFieldMap(
            filter.append("Status", new Document("$ne", "DeleteMark")),
            OWNING_ID_FIELD_MAP).build().execute(updateConn);
    updateConn.commit();
    return result.getNumberOfRecordsUpdated();
  }

  /**
   * A false hasTimeCriteria deletes every marked row whatever its date. A true value with a null
   * cutOffTime compares against the current time. skipTenancy drops tenant scoping on the query.
   */
  public static List<String> cleanAttachments(NwContext nwCtx, boolean hasTimeCriteria, Date cutOffTime,
      boolean skipTenancy) throws NwException {
    return cleanAttachments(nwCtx, hasTimeCriteria, cutOffTime, skipTenancy, null);
  }

  /**
   * Returns one message for each row that was skipped or failed. An empty list means everything
   * marked was removed.
   */
  static List<String> cleanAttachments(NwContext nwCtx, boolean hasTimeCriteria, Date cutOffTime,
      boolean skipTenancy, String tableName)
      throws NwException {
    // Grab a list of all cross-references marked for delete.
    Document query = new Document("Status", "DeleteMark");
    if (StringUtils.isNotEmpty(tableName)) {
      query.append("OwningSchema", tableName);
    }

    List<String> failures = new ArrayList<>();

    long startTime = System.currentTimeMillis();
    int numRecordsProcessed = 0;
    int numRecordsDeleted = 0;
    try (NwDbConnection queryConn = NwDbConnection.getConnection(nwCtx,
        AttachmentConstants.ATTACHMENTS_TABLE_ENTRY.getValue());
         NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, AttachmentConstants
             .ATTACHMENTS_TABLE_ENTRY).setFilterCriteria(query)
             .setFieldTypeMap(XREF_FIELD_MAP).setStreamMode(true).setSkipTenancy(skipTenancy)
             .build().execute(queryConn);
         NwDbConnection deleteConn = NwDbConnection.getUncachedConnection(nwCtx,
             AttachmentConstants.ATTACHMENTS_TABLE_ENTRY.getValue())) {
      while (resultSet.hasNext()) {
        numRecordsProcessed++;
        Document doc = resultSet.next();
        String name = doc.getString("AttachmentName");
        String dateMarked = doc.getString("AttachmentDeleteDate");

        // If this job was run by the time comparison, then check to see that the date has met the criteria
        //   specified in the Attachment Purge Job
        if (hasTimeCriteria) {
          // Rows with no parseable delete date are reported as skipped here, never deleted.
          if (!eligibleForDelete(dateMarked, cutOffTime)) {
            failures.add("Skipped delete of attachment - " + name + " - because it has not been marked " + "for delete"
                + " long enough according to the" + "Delete Time Criteria for this job.");
            continue;
          }
        }

        // Delete the attachment from S3, then delete the cross-reference record
        if (!deleteSingleAttachmentFromS3(nwCtx, doc)) {
          // if the deletion was unsuccessful, then record the failure and continue to next record
          failures.add("The attempt to delete the attachment - " + name + " - failed");
          // The cross-reference is kept when the S3 delete fails, so a later run can retry the
          // file.
          continue;
        }

        // Runs only after the S3 delete reports success, so a cross-reference is never removed
        // while its file may remain.
        new NwDbDeleteStatementLowLevelBuilder(nwCtx, AttachmentConstants.ATTACHMENTS_TABLE_ENTRY)
            .setNwIdFilterCriteria(doc.getString("nwId")).build().execute(deleteConn);
        deleteConn.commit();
        numRecordsDeleted++;
      }
    }
    int processed = numRecordsProcessed;
    int deleted = numRecordsDeleted;
    NwServerLogger.debug(() -> "AttachmentManagement.cleanAttachments()" + " Processed " + processed + ", deleted "
        + deleted + " records in " + (System.currentTimeMillis() - startTime) + "ms");
    return failures;
  }

  /**
   * True only when the mark date is strictly before the cutoff. A null cutoff means now.
   */
  private static boolean eligibleForDelete(String attachmentMarkForDeleteDate, Date cutOffDate) {
    if (cutOffDate == null) {
      cutOffDate = NwDateUtils.toDateTime(NwDateUtils.toISOSimpleDateNow());
    }
    Date xrefDeleteDate = NwDateUtils.toDateTime(attachmentMarkForDeleteDate);
    if (xrefDeleteDate == null) {
      return false; // Without a delete date, it is never eligible for delete.
    }
    return xrefDeleteDate.before(cutOffDate);
  }

  /**
   * Deletes the file stored at
   * <bucket>/<attachmentPath>/<tenant>/<OwningSchema>/<OwningId>/<AttachmentName>. Returns false
   * instead of throwing on any error, and logs the path used.
   */
  public static boolean deleteSingleAttachmentFromS3(NwContext nwCtx, Document attachmentXref) {
    String schema = attachmentXref.getString("OwningSchema");
    String id = attachmentXref.getString("OwningId");

    String attachmentName = attachmentXref.getString("AttachmentName");

    String attachmentPath = nwCtx.getZoneData().getAttachmentPath();
    String bucket = "";
    try {
      // Get the server information for S3
      CloudServers svr = CloudServers.createSvrDetails(nwCtx.getZoneData().getServerByType("S3"));
      if (svr != null) {
        bucket = svr.getS3Bucket();
      }

      if (!StringUtils.isEmpty(attachmentPath)) {
        // The prefix is appended to the configured bucket name, so the value passed to
        // deleteObject as the bucket carries the whole key path.
        bucket += "/" + attachmentPath + "/" + nwCtx.getTenant() + "/" + schema + "/" + id;
      } else {
        // With no attachment path configured, the tenant segment follows the configured bucket
        // name directly.
        bucket += "/" + nwCtx.getTenant() + "/" + schema + "/" + id;
      }

      AmazonS3 s3client = S3Handler.getS3Credentials(svr);
      s3client.deleteObject(bucket, attachmentName);
      return true;
    } catch (Exception ex) {
      String warningMessage = "An error occurred when trying to delete the " + "attachment (" + attachmentName
          + ") from S3." + " Full attachment path is - " + bucket;
      NwServerLogger.warning(() -> warningMessage, ex);
      return false;
    }
  }

  /**
   * Cleans each zone listed in AttachmentDeleteZones as the server's system user, with no tenancy
   * scoping. Returns a document mapping each zone name to its list of failures.
   */
  public static Document multiZoneAttachmentDelete(Document attachmentPurgeDoc) throws NwException {
    // Get the list, if null or empty, throw an exception that none are specified
    List<Document> deleteZones = attachmentPurgeDoc.getDocumentList("AttachmentDeleteZones");
    if (deleteZones == null || deleteZones.isEmpty()) {
      throw new NwSysAttachmentExceptions(NwSysAttachmentExceptions.ErrorCode.NO_ZONES_SPECIFIED_TO_DELETE_FROM,
          attachmentPurgeDoc.getString("AttachmentPurgeJobName"));
    }

    // Get the delete criteria and subtract it form now to calculate an earliest date
    Long deleteTimeCriteria = attachmentPurgeDoc.getLong("AttachmentDeleteCriteria");
    // A missing criteria value is treated as zero, so the cutoff is now.
    if (deleteTimeCriteria == null) {
      deleteTimeCriteria = 0L;
    }
    Date now = NwDateUtils.toDateTime(NwDateUtils.toISOSimpleDateNow());
    long timeInMil = now.getTime();
    // AttachmentDeleteCriteria is in milliseconds. For example, 86400000 keeps anything marked
    // within the last day.
    Date cutOffTime = new Date(timeInMil - deleteTimeCriteria);

    CloudServers server = CloudServers.createSvrDetails(ConfigProperties.getServerId());
    String systemUser = server.getSystemUser();

    // Open a system user context for each zone and run the cleanup without tenancy scoping
    Document failures = new Document();
    for (Document zone : deleteZones) {
      String zoneName = zone.getString("Zone");
      // Entries without a zone name are skipped silently.
      if (!StringUtils.isEmpty(zoneName)) {
        try (NwContext nwSysUserCtx = new NwUserContextBuilder(systemUser).setZone(zoneName).setAsyncType(true)
            .cancelLongRunningLb(false).build()) {
          // The context is closed after each zone. A thrown exception stops the remaining zones.
          failures.put(zoneName, cleanAttachments(nwSysUserCtx, true, cutOffTime, true));
        }
      }
    }
    return failures;
  }
}
