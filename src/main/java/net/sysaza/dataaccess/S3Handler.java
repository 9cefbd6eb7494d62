/*
 * Stores, reads, lists and deletes files in Amazon S3 through the AWS SDK client. Deployment
 * helpers take key, secret, bucket and region as arguments and build a client with getS3Client,
 * while attachment methods resolve the zone's S3 server record with getS3Servers, take bucket and
 * credentials from it, and build object keys with generateS3Key. Deletions list objects by key
 * prefix and remove each listing page in one batch request until the listing is no longer
 * truncated. SDK and I/O failures are logged and rethrown as NwSysDataAccessException with an
 * error code, except in the nested test-suite listener, which clears a test tenant's attachments
 * and only logs failures.
 */
package net.sysaza.dataaccess;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.testsuite.TestSuiteListener;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Purpose: A class to handle S3 processing.
 */
public class S3Handler
{
	//Prevent class instantiation
	private S3Handler()
	{
		
	}

	/**
	 * File extensions, without dots, that pushGeneratrionToS3 uploads; getContentType gives each
	 * of them a MIME type.
	 */
	private final static String[] copyExt = new String[] {"js", "html", "txt", "json"};

	/**
	 * Copies the objects listed under the s3Path prefix into the single directory localPath,
	 * naming each local file by the last segment of its key, so keys in different subfolders with
	 * the same final name overwrite one another locally.
	 */
	public static void downloadS3Files(String key, String secret, String bucket, String region, String s3Path, String localPath)
	    throws NwException
	{
		AmazonS3 s3client = getS3Client(key, secret, region);

		// Iterate each object and copy it to local storage
		ObjectListing current = s3client.listObjects(bucket, s3Path);
		List<S3ObjectSummary> keyList = current.getObjectSummaries();
		try
		{
			for (S3ObjectSummary objectSummary : keyList)
			{
				// Keys ending in a slash are folder placeholders with no file content, so they are
				// skipped.
				if (objectSummary.getKey().endsWith("/"))
					continue;
				final S3Object object = s3client.getObject(new GetObjectRequest(bucket, objectSummary.getKey()));
				// Takes the text after the last slash, e.g. "app/v1/main.js" gives "main.js"; with
				// no slash lastIndexOf returns -1, so +1 yields 0 and the whole key is used.
				String name = objectSummary.getKey().substring(objectSummary.getKey().lastIndexOf('/') + 1);
				// try-with-resources closes the local file even when the copy throws.
				try (FileOutputStream fos = new FileOutputStream(localPath + File.separator + name))
				{
					IOUtils.copy(object.getObjectContent(), fos);
				}
			}
		}
		catch (IOException ex)
		{
			NwServerLogger.warning(() -> "S3 download failed S3Path: " + s3Path + " LocalPath: " + localPath);
			// Only IOException from the copy is caught here; SDK exceptions are runtime exceptions
			// and propagate unchanged.
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.S3_DOWNLOAD_FAILED, localPath);
		}
	}

	/**
	 * Uploads the files directly inside appPath to deployPath in the bucket, then, when oldPath is
	 * not empty, deletes every object under the oldPath prefix; a failure in either phase is
	 * wrapped in the same exception.
	 */
	public static long pushGeneratrionToS3(String key, String secret, String bucket, String region, String appPath, String deployPath,
	    String oldPath)
		throws NwException
	{
		long results = 0;
		try
		{
			final File directory = new File(appPath);

			// The false argument stops recursion, so only files directly in appPath whose
			// extension is in copyExt are returned.
			Iterator<File> files = FileUtils.iterateFiles(directory, copyExt, false);

			AmazonS3 s3client = getS3Client(key, secret, region);

			while (files.hasNext())
			{
				File singleFile = files.next();
				NwServerLogger.trace(() -> "Pushing file: " + singleFile.getName());

				if (bucket.startsWith("s3://"))
					bucket = bucket.replace("s3://", "");

				try (InputStream input = new FileInputStream(singleFile))
				{
					final ObjectMetadata om = new ObjectMetadata();
					om.setCacheControl("max-age=2592000");
					// Giving the length up front lets the SDK stream the file instead of buffering
					// it to learn its size.
					om.setContentLength(singleFile.length());
					// Every file is tagged with a content type matching its extension and cached
					// for 30 days (2592000 seconds).
					om.setContentType(getContentType(singleFile.getName()));

					results = singleFile.length();

					// The key joins deployPath and the file name with File.separator, which is the
					// platform's separator, "/" on Unix systems.
					s3client.putObject(bucket, deployPath + File.separator + singleFile.getName(), input, om);
				}
			}

			// If we have a oldPath passed in - iterate over all the objects in the prior deployment
			// version and delete them
			NwServerLogger.trace(() -> "Deleting: " + oldPath);
			// A null or empty oldPath skips the deletion phase.
			if (!StringUtils.isEmpty(oldPath))
			{
				ObjectListing current = s3client.listObjects(bucket, oldPath);
				// S3 returns listings in pages; each page is deleted as one batch, then the next
				// page is fetched until isTruncated reports no more.
				while (true)
				{
					List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();

					int cnt = 0;
					List<S3ObjectSummary> keyList = current.getObjectSummaries();
					for (S3ObjectSummary objectSummary : keyList)
					{
						cnt++;
						keys.add(new DeleteObjectsRequest.KeyVersion(objectSummary.getKey()));
						NwServerLogger.trace(() -> "Deleting - adding: " + objectSummary.getKey());
					}

					// An empty page is not sent, because a multi-object delete request needs at
					// least one key.
					if (cnt > 0)
					{
						final DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(bucket).withKeys(keys);
						s3client.deleteObjects(multiObjectDeleteRequest);
					}
					if (!current.isTruncated())
					{
						break;
					}
					current = s3client.listNextBatchOfObjects(current);
				}
			}
		}
		catch (Exception ex)
		{
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.FAILED_TO_DELETE_PRIOR_VERSION);
		}

		return results;
	}

	/**
	 * Checks for one attachment object; an empty id or schema is rejected before any server lookup
	 * or S3 call.
	 */
	public static boolean doesObjectExist(CloudZones zone, String tenant, String schema, String id, String name)
		throws NwException
	{
		if (StringUtils.isAnyEmpty(id, schema))
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.MISSING_SCHEMA_OR_ID);

		final CloudServers svr = getS3Servers(zone);
		final String bucketName = svr.getS3Bucket();
		final String key = generateS3Key(zone, tenant, schema, id, name);

		try
		{
			final AmazonS3 s3client = getS3Credentials(svr);
			return s3client.doesObjectExist(bucketName, key);
		}
		catch (Exception ex)
		{
			NwServerLogger.warning(() -> "Failed to get S3 object info/date: " + key, ex);
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.FAILED_TO_GET_S3_DATE, key);
		}
	}

	/**
	 * Returns the object's last-modified time as epoch milliseconds in decimal text, or null when
	 * s3Path is empty.
	 */
	public static String getObjectDate(String key, String secret, String bucket, String region, String s3Path)
		throws NwException
	{
		try
		{
			AmazonS3 s3client = getS3Client(key, secret, region);

			// If no information on existing file - we will just return null
			if (StringUtils.isEmpty(s3Path))
				return null;

			ObjectMetadata current = s3client.getObjectMetadata(bucket, s3Path);
			// A null metadata result is treated like an empty path and yields null instead of an
			// error.
			if (current == null)
				return null;
			Date lastDate = current.getLastModified();
			return Long.toString(lastDate.getTime());
		}
		catch (Exception ex)
		{
			NwServerLogger.warning(() -> "Failed to get S3 object info/date: " + s3Path, ex);
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.FAILED_TO_GET_S3_DATE, s3Path);
		}
	}

	/**
	 * Any extension other than html, txt or json, including js and a missing extension, is
	 * labelled as JavaScript.
	 */
	private static String getContentType(String fileName)
	{
		switch (FilenameUtils.getExtension(fileName))
		{
			case "html":
				return "text/html";
			case "txt":
				return "text/plain";
			case "json":
				return "application/json";
			default:
				return "application/javascript";
		}
	}

	private static CloudServers getS3Servers(CloudZones zone)
		throws NwException
	{
		// Picks the zone's server entry of type "S3" and wraps it in CloudServers, which supplies
		// bucket, region and credentials to the callers.
		return CloudServers.createSvrDetails(zone.getServerByType("S3"));
	}

	/**
	 * A new client is built on every call from static credentials and the region; nothing is
	 * cached between calls.
	 */
	private static @NonNull AmazonS3 getS3Client(String key, String secret, String region)
	{
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(key, secret);
		AmazonS3 s3client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(region)
		    .build();
		return s3client;
	}

	/**
	 * Package-private so other data-access classes can get a client configured for a zone's S3
	 * server.
	 */
	@NonNull static AmazonS3 getS3Credentials(CloudServers svr)
	{
		return getS3Client(svr.getAuthKey(),
		    svr.getAuthSecret(),
		    svr.getS3Region());
	}

	/**
	 * Deletes every object whose key starts with the computed key, so an empty name removes all
	 * files under tenant/schema/id, and a name such as "a.txt" also matches keys like "a.txt.bak".
	 */
	public static void deleteFromS3(NwContext nwCtx, String schema, String id, String name)
		throws NwException
	{
		final CloudServers svr = getS3Servers(nwCtx.getZoneData());
		final String bucketName = svr.getS3Bucket();
		final String key = generateS3Key(nwCtx.getZoneData(), nwCtx.getTenant(), schema, id, name);

		try
		{
			final AmazonS3 s3client = getS3Credentials(svr);

			// Iterate each object and delete it from S3, one listing page at a time
			ObjectListing current = s3client.listObjects(bucketName, key);
			// Same paged delete loop as the prior-version cleanup: one batch per listing page
			// until the listing is not truncated.
			while (true)
			{
				List<S3ObjectSummary> keyList = current.getObjectSummaries();
				List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();

				int cnt = 0;
				for (S3ObjectSummary objectSummary : keyList)
				{
					cnt++;
					keys.add(new DeleteObjectsRequest.KeyVersion(objectSummary.getKey()));
				}
				if (cnt > 0)
				{
					final DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(bucketName).withKeys(keys);
					s3client.deleteObjects(multiObjectDeleteRequest);
				}
				if (!current.isTruncated())
				{
					break;
				}
				current = s3client.listNextBatchOfObjects(current);
			}
		}
		catch (Exception ex)
		{
			NwServerLogger.warning(() -> "Failed to delete S3 object " + key, ex);
			throw new NwSysDataAccessException(ex, NwSysDataAccessException.ErrorCode.DELETE_FAILED);
		}
	}

	/**
	 * Returns the live content stream of the object; the caller must close it to release the
	 * underlying HTTP connection.
	 */
	public static InputStream downloadAttachment(CloudZones zone, String tenant, String schema, String id, String name)
		throws NwException
	{
		if (StringUtils.isAnyEmpty(id, schema))
		{
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "Schema and ID");
		}

		final CloudServers svr = getS3Servers(zone);
		final String bucketName = svr.getS3Bucket();
		final String key = generateS3Key(zone, tenant, schema, id, name);

		try
		{
			NwServerLogger.trace(() -> "--- Getting file from S3  - Start");
			AmazonS3 s3client = getS3Credentials(svr);
			final S3Object object = s3client.getObject(new GetObjectRequest(bucketName, key));
			return object.getObjectContent();
		}
		catch (Exception ex)
		{
			// The full tenant, schema, id, name and zone path go to the debug log, while the
			// thrown exception carries only the key.
			NwServerLogger.debug(() -> "Download failed: " + ex.getMessage()
			    + " Tenant: " + tenant
			    + " Schema: " + schema
			    + " ID: " + id
			    + " Name: " + name
			    + " Zone Path: " + zone.getAttachmentPath(), ex);
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.S3_DOWNLOAD_FAILED, key);
		}

	}

	/**
	 * Returns a one-element list describing the named attachment, built from its metadata alone
	 * without downloading the content.
	 */
	public static @NonNull List<Document> getAttachment(NwContext nwCtx, String schema, String id, String nameIn)
		throws NwException
	{

		if (StringUtils.isAnyEmpty(id, schema) || nwCtx == null)
		{
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "Schema, context, and ID");
		}

		final CloudServers svr = getS3Servers(nwCtx.getZoneData());
		final String bucketName = svr.getS3Bucket();
		String key = generateS3Key(nwCtx.getZoneData(), nwCtx.getTenant(), schema, id, nameIn);

		final List<Document> data = new ArrayList<>();
		try
		{
			final AmazonS3 s3client = getS3Credentials(svr);
			// A missing object makes getObjectMetadata throw, which the catch below turns into
			// FAILED_TO_GET_ATTACHMENT_WITH_CAUSE.
			ObjectMetadata object = s3client.getObjectMetadata(bucketName, key);
			Document doc = getNwData(object, id);
			data.add(doc);
		}
		catch (Exception ex)
		{
			NwServerLogger.debug(() -> "Failed to get attachment [" + key + "]  : " + ex.getMessage(), ex);
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.FAILED_TO_GET_ATTACHMENT_WITH_CAUSE);
		}
		return data;
	}

	/**
	 * Lists attachments under tenant/schema/id and makes one extra metadata request per listed
	 * object to read its user metadata.
	 */
	public static @NonNull List<Document> getListing(NwContext nwCtx, CloudZones zoneIn, String tenant, String schema, String id)
		throws NwException
	{
		if (StringUtils.isAnyEmpty(id, schema) || nwCtx == null)
		{
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.MISSING_REQUIRED_FIELDS, "Schema, context, and ID");
		}

		final CloudServers svr = getS3Servers(zoneIn);
		final String bucketName = svr.getS3Bucket();
		// A null name makes the key end at the id, so the listing covers every file stored for
		// that record.
		String key = generateS3Key(nwCtx.getZoneData(), tenant, schema, id, null);

		final List<Document> data = new ArrayList<>();
		try
		{
			final AmazonS3 s3client = getS3Credentials(svr);
			ObjectListing current = s3client.listObjects(bucketName, key);
			List<S3ObjectSummary> keyList = current.getObjectSummaries();

			for (S3ObjectSummary objectSummary : keyList)
			{
				ObjectMetadata objectMetadata = s3client.getObjectMetadata(bucketName, objectSummary.getKey());
				Document doc = getNwData(objectMetadata, id);
				data.add(doc);
			}
		}
		catch (Exception ex)
		{
			NwServerLogger.warning(() -> "Failed to get attachment listing: ", ex);
			throw new NwSysDataAccessException(ex, true, NwSysDataAccessException.ErrorCode.FAILED_TO_GET_ATTACHMENT_LISTING_WITH_CAUSE);
		}
		return data;
	}

	/**
	 * Maps S3 metadata to a result document; user-metadata entries FileName, User, AttachmentZone
	 * and Description come back as null when absent, and Id is the caller's id.
	 */
	private static Document getNwData(ObjectMetadata metadata, String id)
	{
		final Date date = metadata.getLastModified();
		int size = (int) metadata.getContentLength();
		Map<String, String> data = metadata.getUserMetadata();

		String name = data.get("FileName");
		String user = data.get("User");
		String zone = data.get("AttachmentZone");
		String description = data.get("Description");

		Document doc = new Document();
		doc.put("FileName", name);
		doc.put("User", user);
		doc.put("AttachmentZone", zone);
		doc.put("Size", size);
		doc.put("Date", NwDateUtils.toISODateTime(date));
		doc.put("Id", id);
		doc.put("Description", description);
		return doc;
	}

	/**
	 * Worked example: attachment path "att", tenant "t1", schema "Orders", id "42", name "a.pdf"
	 * gives "t1/Orders/42/a.pdf", then "att/t1/Orders/42/a.pdf"; with an empty name the result is
	 * "att/t1/Orders/42".
	 */
	static String generateS3Key(CloudZones zone, String tenant, String schema, String id, String name)
	{
		String key = tenant + "/" + schema + "/" + id;
		if (!StringUtils.isEmpty(name))
			key += "/" + name;
		if (!StringUtils.isEmpty(zone.getAttachmentPath()))
			key = zone.getAttachmentPath() + "/" + key;
		return key;
	}

	/**
	 * Clears all S3 attachments of a tenant once a test suite has destroyed it, guarded by three
	 * checks before anything is deleted.
	 */
	public static final class S3TestSuiteListener implements TestSuiteListener
	{

		@Override
		public void afterDestroy(@NonNull NwContext nwCtx, @NonNull String suiteName, @NonNull String tenant) throws NwException
		{
			// Outside test configuration the listener does nothing.
			if (!ConfigProperties.getIsTest())
			{
				return;
			}

			// The context's base tenant is never cleared, even in tests.
			if (StringUtils.equals(tenant, nwCtx.getBaseTenant()))
			{
				NwServerLogger
				    .warning(() -> String.format("Attempted to destroy S3 attachment data for base tenant %s in zone %s.  Skipping",
				        tenant,
				        nwCtx.getZone()));
				return;
			}

			// Only tenants whose names start with one of these three prefixes are deleted; any
			// other tenant is logged and skipped.
			if (!StringUtils.startsWithAny(tenant, "svrdev_t", "svrstbl_t", "svrmstr_t"))
			{
				NwServerLogger.startupError("Tenant [" + tenant + "] not whitelisted, skipping attachment delete from S3");
				return;
			}

			final String attachmentPath = nwCtx.getZoneData().getAttachmentPath();
			// The prefix stops at the tenant, so it covers every schema and id stored for that
			// tenant.
			String keyPrefix = attachmentPath + "/" + tenant;
			final CloudServers svr = S3Handler.getS3Servers(nwCtx.getZoneData());
			final String bucketName = svr.getS3Bucket();

			try
			{
				final AmazonS3 s3client = S3Handler.getS3Credentials(svr);
				ObjectListing listing = s3client.listObjects(bucketName, keyPrefix);
				while (true)
				{
					// Turns each summary on the current page into a delete key.
					List<DeleteObjectsRequest.KeyVersion> keyVersions = listing
					    .getObjectSummaries()
					    .stream()
					    .map(S3ObjectSummary::getKey)
					    .map(DeleteObjectsRequest.KeyVersion::new)
					    .collect(Collectors.toList());

					if (!keyVersions.isEmpty())
					{
						DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucketName)
						    .withKeys(keyVersions);
						DeleteObjectsResult result = s3client.deleteObjects(deleteRequest);
						// The logged count comes from the delete result, not from the number of
						// keys sent.
						NwServerLogger.startup("Deleted " + result.getDeletedObjects().size() + " objects from S3 under path: " + keyPrefix);
					}
					if (!listing.isTruncated())
					{
						break;
					}
					listing = s3client.listNextBatchOfObjects(listing);
				}
			}
			catch (Exception ex)
			{
				// Failures are logged and not rethrown, so suite teardown continues even if S3
				// cleanup fails.
				NwServerLogger.warning(() -> "Failed to delete attachments for tenant under key path: " + keyPrefix, ex);
			}
		}
	}
}
