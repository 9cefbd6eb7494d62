/*
 * Stand-in for the S3 service behind the client builder of com.amazonaws:aws-java-sdk-s3 (the
 * attachment and file store of a zone): no S3 service is reachable here, so build() returns one
 * client shared by the process that keeps each object (content and metadata) in memory by bucket
 * and key. Credentials and region are accepted and not used. Only the client calls the server
 * makes are answered; any other throws UnsupportedOperationException. The store starts with the
 * files below stubs/s3 of the folder the server started in (s3/BUCKET/KEY: the client build's
 * scaffold and generator packages), and writes each object put as the file s3/BUCKET/KEY of the
 * stand-ins' folder (StandInRecord), where a user reads it.
 */
package com.amazonaws.services.s3;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import net.sysaza.standins.StandInRecord;

public final class AmazonS3ClientBuilder {

    private static final AmazonS3 CLIENT = new MemoryS3();

    public static AmazonS3ClientBuilder standard() {
        return new AmazonS3ClientBuilder();
    }

    public AmazonS3ClientBuilder withCredentials(AWSCredentialsProvider credentials) {
        return this;
    }

    public AmazonS3ClientBuilder withRegion(String region) {
        return this;
    }

    public AmazonS3 build() {
        return CLIENT;
    }

    /** The objects of all buckets, by "bucket/key" in key order. */
    private static final class MemoryS3 extends AbstractAmazonS3 {

        private record Stored(byte[] content, ObjectMetadata metadata) {
        }

        private final Map<String, Stored> objects = new ConcurrentSkipListMap<>();

        private MemoryS3() {
            final Path shipped = Path.of("stubs", "s3");
            try (Stream<Path> files = Files.isDirectory(shipped) ? Files.walk(shipped) : Stream.empty()) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    final ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setLastModified(new Date(Files.getLastModifiedTime(file).toMillis()));
                    metadata.setContentLength(Files.size(file));
                    objects.put(shipped.relativize(file).toString().replace(File.separatorChar, '/'),
                            new Stored(Files.readAllBytes(file), metadata));
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        private Stored get(String bucket, String key) {
            final Stored stored = objects.get(bucket + "/" + key);
            if (stored == null) {
                // Only the status is set, so getErrorCode() gives null here, unlike S3, which
                // reports NoSuchKey, or NoSuchBucket for a missing bucket.
                final AmazonS3Exception ex = new AmazonS3Exception("The specified key does not exist.");
                ex.setStatusCode(404);
                throw ex;
            }
            return stored;
        }

        @Override
        public PutObjectResult putObject(String bucket, String key, InputStream input, ObjectMetadata metadata) {
            try {
                final byte[] content = input.readAllBytes();
                final ObjectMetadata kept = metadata == null ? new ObjectMetadata() : metadata.clone();
                kept.setContentLength(content.length);
                objects.put(bucket + "/" + key, new Stored(content, kept));
                StandInRecord.write("s3/" + bucket + "/" + key, content);
                return new PutObjectResult();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }

        @Override
        public S3Object getObject(String bucket, String key) {
            final Stored stored = get(bucket, key);
            final S3Object object = new S3Object();
            object.setBucketName(bucket);
            object.setKey(key);
            object.setObjectMetadata(stored.metadata().clone());
            object.setObjectContent(new ByteArrayInputStream(stored.content()));
            return object;
        }

        @Override
        public S3Object getObject(GetObjectRequest request) {
            return getObject(request.getBucketName(), request.getKey());
        }

        @Override
        public boolean doesObjectExist(String bucket, String key) {
            return objects.containsKey(bucket + "/" + key);
        }

        @Override
        public ObjectMetadata getObjectMetadata(String bucket, String key) {
            return get(bucket, key).metadata().clone();
        }

        /**
         * Every matching key comes back in one listing that is never truncated, and its summaries
         * carry only bucket, key and size. S3 returns at most 1000 keys per page and adds the ETag
         * and last-modified time.
         */
        @Override
        public ObjectListing listObjects(String bucket, String prefix) {
            final ObjectListing listing = new ObjectListing();
            listing.setBucketName(bucket);
            listing.setPrefix(prefix);
            objects.forEach((name, stored) -> {
                if (name.startsWith(bucket + "/" + prefix)) {
                    final S3ObjectSummary summary = new S3ObjectSummary();
                    summary.setBucketName(bucket);
                    summary.setKey(name.substring(bucket.length() + 1));
                    summary.setSize(stored.content().length);
                    listing.getObjectSummaries().add(summary);
                }
            });
            return listing;
        }

        @Override
        public CopyObjectResult copyObject(CopyObjectRequest request) {
            final Stored source = get(request.getSourceBucketName(), request.getSourceKey());
            final ObjectMetadata metadata = request.getNewObjectMetadata() != null ? request.getNewObjectMetadata() : source.metadata();
            objects.put(request.getDestinationBucketName() + "/" + request.getDestinationKey(),
                    new Stored(source.content(), metadata.clone()));
            return new CopyObjectResult();
        }

        @Override
        public CopyObjectResult copyObject(String sourceBucket, String sourceKey, String destinationBucket, String destinationKey) {
            return copyObject(new CopyObjectRequest(sourceBucket, sourceKey, destinationBucket, destinationKey));
        }

        @Override
        public void deleteObject(String bucket, String key) {
            objects.remove(bucket + "/" + key);
        }

        @Override
        public DeleteObjectsResult deleteObjects(DeleteObjectsRequest request) {
            // Only keys that existed are reported as deleted, unlike S3, which also reports keys
            // that were absent.
            final List<DeleteObjectsResult.DeletedObject> deleted = request.getKeys().stream().filter(version ->
                    objects.remove(request.getBucketName() + "/" + version.getKey()) != null).map(version -> {
                        final DeleteObjectsResult.DeletedObject object = new DeleteObjectsResult.DeletedObject();
                        object.setKey(version.getKey());
                        return object;
                    }).collect(Collectors.toList());
            return new DeleteObjectsResult(deleted);
        }
    }
}
