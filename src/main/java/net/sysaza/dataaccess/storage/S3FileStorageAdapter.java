/*
 * Implements the file storage service on Amazon S3 through one shared instance that holds no state
 * of its own. Each operation resolves the S3 server entry for the context's zone and builds a new
 * client from that entry's credentials and region. It then works in the entry's bucket. Errors
 * raised inside the S3 work are logged and rethrown as a FileStorageException with an error code.
 * delete and moveAll treat keys as prefixes and walk the paged object listing, and moveAll copies
 * every object before it deletes any. delete rejects keys outside the context's attachment-path
 * and tenant prefix.
 */
package net.sysaza.dataaccess.storage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.utilities.exceptions.NwSysS3HandlerExceptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Adapter class that handles file uploads and downloads to/from S3.
 *
 */
final class S3FileStorageAdapter implements FileStorageService {

   private static final String KEY_DELIMITER = "/";
   /**
    * Created eagerly; FileStorageService.getService returns this instance.
    */
   private static final FileStorageService INSTANCE = new S3FileStorageAdapter();

   private S3FileStorageAdapter() {
   }

   public static FileStorageService getInstance() {
      return INSTANCE;
   }

   @Override
   public String getDelimiter() {
      return KEY_DELIMITER;
   }

   /**
    * Gets the S3 server entry configured for the zone of the context.
    *
    * @param nwContext The calling {@link NwContext}
    * @return The configured S3 server details
    * @throws NwException The context or config error.
    */
   private static CloudServers getS3ServerEntry(final NwContext nwContext) throws NwException {
      // A null or empty server name for type "S3" raises an error that carries the zone and "S3".
      final String s3ServerName = nwContext.getZoneData().getServerByType("S3");
      if (!StringUtils.isEmpty(s3ServerName)) {
         return CloudServers.createSvrDetails(s3ServerName);
      } else {
         // Callers invoke this inside their try blocks, so this exception is caught there and
         // wrapped again with the caller's error code.
         throw new FileStorageException(NwSysDataAccessException.ErrorCode.ZONE_MISSING_S3_SERVER_ENTRY,
               new String[] { nwContext.getZone(), "S3" });
      }
   }

   /**
    * Helper method to create S3 client
    *
    * @param nwContext NwContext
    * @return Configured S3 Client object
    * @throws NwException The context or config error.
    */
   private static AmazonS3 getS3Client(final NwContext nwContext) throws NwException {
      // Builds a new client on every call. Together with getS3Bucket, this resolves the server
      // entry twice per operation.
      final CloudServers svr = getS3ServerEntry(nwContext);
      final BasicAWSCredentials awsCreds = new BasicAWSCredentials(svr.getAuthKey(), svr.getAuthSecret());
      return AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds))
            .withRegion(svr.getS3Region()).build();
   }

   /**
    * Gets the S3 bucket name
    *
    * @param nwContext The calling {@link NwContext}
    * @return Returns S3 bucket
    * @throws NwException The context or config error.
    */
   private static String getS3Bucket(NwContext nwContext) throws NwException {
      return getS3ServerEntry(nwContext).getS3Bucket();
   }

   @Override
   public boolean exists(final @NonNull NwBasicContext context, final String key) {
      final NwContext nwContext = NwContext.getNwContext(context);
      try {
         final String s3Bucket = getS3Bucket(nwContext);
         return getS3Client(nwContext).doesObjectExist(s3Bucket, key);
      } catch (Exception ex) {
         NwServerLogger.error(() -> "Failed to get S3 object info/date: " + key, ex);
         throw new FileStorageException(ex, NwSysDataAccessException.ErrorCode.FAILED_TO_GET_S3_DATE, key);
      }
   }

   @Override
   public void upload(final @NonNull NwBasicContext context, final String key, final long size, final InputStream in,
         final Map<String, String> s3Metadata) {
      final NwContext nwContext = NwContext.getNwContext(context);
      try {
         final String s3Bucket = getS3Bucket(nwContext);
         final AmazonS3 s3client = getS3Client(nwContext);
         ObjectMetadata omd = new ObjectMetadata();
         // The content length comes from the caller's size. User metadata is attached only when
         // the map is non-null and non-empty.
         omd.setContentLength(size);
         if (s3Metadata != null && !s3Metadata.isEmpty())
            omd.setUserMetadata(s3Metadata);
         s3client.putObject(s3Bucket, key, in, omd);
      } catch (Exception ex) {
         NwServerLogger.error(() -> "S3 Upload Failed: " + ex.getMessage(), ex);
         throw new FileStorageException(ex, NwSysDataAccessException.ErrorCode.UPLOAD_FAILED, key);
      }
   }

   @Override
   public InputStream download(final @NonNull NwBasicContext context, final String key) {
      final NwContext nwContext = NwContext.getNwContext(context);
      try {
         final String s3Bucket = getS3Bucket(nwContext);
         // The returned stream is not closed here; the caller reads it and is responsible for
         // closing it.
         return getS3Client(nwContext).getObject(s3Bucket, key).getObjectContent();
      } catch (Exception ex) {
         // A missing key is recognised by its message text and logged at debug rather than error;
         // both cases still throw.
         if (StringUtils.contains(ex.getMessage(), "key does not exist")) {
            NwServerLogger.debug(() -> "S3 Download Failed: ", ex);
         } else {
            NwServerLogger.error(() -> "S3 Download Failed: ", ex);
         }
         throw new FileStorageException(ex, NwSysDataAccessException.ErrorCode.S3_DOWNLOAD_FAILED, key);
      }
   }

   /**
    * Deletes from S3, given the key.  All keys starting with the given key
    * are removed.
    */
   @Override
   public void delete(final @NonNull NwBasicContext context, final String key) {

      // Rejects a null or empty key before any S3 call, since an empty prefix would match the
      // whole bucket.
      if (StringUtils.isEmpty(key)) {
         throw new IllegalArgumentException("invalid key: " + key);
      }

      // Make sure we're deleting only from the same tenant/zone as the NwContext
      final NwContext nwContext = NwContext.getNwContext(context);
      // Example: attachment path "att" and tenant "t1" give the prefix "att/t1", so the key must
      // start with "att/t1/".
      final String prefix = String.join(KEY_DELIMITER, nwContext.getZoneData().getAttachmentPath(), nwContext.getTenant());
      if (!StringUtils.startsWith(key, prefix + KEY_DELIMITER)) {
         throw new IllegalArgumentException(String.format("Cannot delete from a different tenant or zone than the NwContext.  Zone: %s Tenant: %s Key: %s", nwContext.getZone(), nwContext.getTenant(), key));
      }

      // Require at least a minimum number of tokens in the key
      final String[] tokens = key.split(KEY_DELIMITER);
      // Example: "att/t1/" splits to ["att","t1"] because trailing empty tokens are dropped, so it
      // is rejected; "att/t1/x" gives 3 tokens and is accepted.
      if (tokens.length < 3) {
         throw new IllegalArgumentException("Must specify at least 1 token under tenant to delete: " + key);
      }

      try {
         final String s3Bucket = getS3Bucket(nwContext);
         final AmazonS3 s3client = getS3Client(nwContext);

         NwServerLogger.debug(() -> "Deleting from S3 bucket: " + s3Bucket + " key: " + key);

         // The key is used as a prefix, so every object whose key starts with it is deleted, not
         // only an exact match. Every page returned by the listing is deleted in turn.
         ObjectListing listing = s3client.listObjects(s3Bucket, key);
         // Continues until a listing page reports that it is not truncated, deleting each page's
         // objects before fetching the next page.
         while (true) {
            List<DeleteObjectsRequest.KeyVersion> keyVersions = listing.getObjectSummaries().stream()
                  .map(S3ObjectSummary::getKey).map(DeleteObjectsRequest.KeyVersion::new)
                  .collect(Collectors.toList());
            // An empty page sends no delete request.
            if (!keyVersions.isEmpty()) {
               DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(s3Bucket).withKeys(keyVersions);
               s3client.deleteObjects(deleteRequest);
            }
            if (!listing.isTruncated()) {
               break;
            }
            listing = s3client.listNextBatchOfObjects(listing);
         }
      } catch (Exception ex) {
         NwServerLogger.error(() -> "Failed to delete S3 object " + key, ex);
         // This error carries no key argument, unlike the other operations.
         throw new FileStorageException(ex, NwSysDataAccessException.ErrorCode.DELETE_FAILED);
      }
   }

   @Override
   public void copy(final @NonNull NwBasicContext context, final @NonNull String sourceKey, final @NonNull String destinationKey) {
      final NwContext nwContext = NwContext.getNwContext(context);
      try {
         final String s3Bucket = getS3Bucket(nwContext);

         NwServerLogger.debug(() -> "Copying from S3 bucket: " + s3Bucket + " source: " + sourceKey + " destination: "
               + destinationKey);

         AmazonS3 s3client = getS3Client(nwContext);
         // Example: "a/b/report.pdf" gives "report.pdf", and "a/b/" gives the empty string. A key
         // without the delimiter yields the whole key, because lastIndexOf returns -1.
         final String newFileName = destinationKey.substring(destinationKey.lastIndexOf(getDelimiter()) + 1);

         final CopyObjectRequest copyRequest = new CopyObjectRequest(s3Bucket, sourceKey, s3Bucket, destinationKey);

         // The source metadata is fetched so the copy keeps it. withNewObjectMetadata then applies
         // this set to the destination, with FileName replaced when a name is available.
         final ObjectMetadata objectMetadata = s3client.getObjectMetadata(s3Bucket, sourceKey);

         // If the destination key has no file name, the source FileName metadata is kept
         if (StringUtils.isNotEmpty(newFileName)) {
            objectMetadata.getUserMetadata().put("FileName", newFileName);
         }

         copyRequest.withNewObjectMetadata(objectMetadata);

         s3client.copyObject(copyRequest);
      } catch (Exception ex) {
         NwServerLogger.debug(() -> "Error copying: " + ex.getMessage(), ex);
         throw new FileStorageException(ex, NwSysS3HandlerExceptions.ErrorCode.COPY_S3_ERROR, sourceKey);
      }
   }

   @Override
   public void moveAll(final @NonNull NwBasicContext context, final @NonNull String sourcePrefix, final @NonNull String destinationPrefix) {
      final NwContext nwContext = NwContext.getNwContext(context);
      try {
         final String s3Bucket = getS3Bucket(nwContext);
         final AmazonS3 s3client = getS3Client(nwContext);

         // Deletes are held until every page has been copied. If a copy throws, no source object
         // is deleted, and objects already copied then exist in both places.
         final List<List<DeleteObjectsRequest.KeyVersion>> pages = new ArrayList<>();
         ObjectListing listing = s3client.listObjects(s3Bucket, sourcePrefix);
         while (true) {
            List<DeleteObjectsRequest.KeyVersion> keyVersions = listing.getObjectSummaries().stream()
               .map(S3ObjectSummary::getKey)
               .peek(sourceObjKey -> {
                  // replaceFirst treats sourcePrefix as a regular expression. Example: prefix
                  // "in/" to "out/" maps "in/a.txt" to "out/a.txt".
                  final String destObjKey = sourceObjKey.replaceFirst(sourcePrefix, destinationPrefix);
                  NwServerLogger.debug(() -> String.format("S3 copy from %s to %s", sourceObjKey, destObjKey));
                  s3client.copyObject(s3Bucket, sourceObjKey, s3Bucket, destObjKey);
               }).map(DeleteObjectsRequest.KeyVersion::new)
               .collect(Collectors.toList());
            pages.add(keyVersions);
            if (!listing.isTruncated()) {
               break;
            }
            listing = s3client.listNextBatchOfObjects(listing);
         }
         // Deletes page by page after all copies have succeeded, skipping empty pages.
         for (List<DeleteObjectsRequest.KeyVersion> keyVersions : pages) {
            if (!keyVersions.isEmpty()) {
               DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(s3Bucket).withKeys(keyVersions);
               DeleteObjectsResult result = s3client.deleteObjects(deleteRequest);
               NwServerLogger.debug(() -> String.format("Deleted %s objects from S3 under path: %s", result.getDeletedObjects().size(), sourcePrefix));
            }
         }
      } catch (Exception ex) {
         NwServerLogger.debug(() -> String.format("Error moving from %s to %s: %s", sourcePrefix, destinationPrefix, ex.getMessage()), ex);
         // Move failures reuse the copy error code, with the source prefix as the argument.
         throw new FileStorageException(ex, NwSysS3HandlerExceptions.ErrorCode.COPY_S3_ERROR, sourcePrefix);
      }
   }

}
