package net.sysaza.dataaccess.storage;

import java.io.InputStream;
import java.util.Map;

import net.sysaza.context.NwBasicContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Defines a service for uploading and downloading files in a persistent manner.
 * <p>
 * The implementation in use is based on S3 storage.
 * </p>
 *
 */
public interface FileStorageService {

   /**
    * Returns the file storage service instance to be used.
    */
   static FileStorageService getService() {
      // Always returns the one shared S3 adapter; callers depend only on this interface.
      return S3FileStorageAdapter.getInstance();
   }

   /**
    * Returns the delimiter used in the keys for the file storage service
    * implementation.
    */
   String getDelimiter();

   /**
    * Check if a file with given key exists.
    *
    * @param context give {@link NwContext}
    * @param key The key for the content.
    * @return Returns {@code true} if object with key exists, otherwise {@code false}.
    */
   boolean exists(final @NonNull NwBasicContext context, final String key);

   /**
    * Uploads a file into storage.
    *
    * @param context        given {@link NwContext}
    * @param key            The key for the content being uploaded
    * @param size           The size of content
    * @param in             The {@link InputStream} to upload
    * @param s3Metadata     Map of String with meta data
    */
   void upload(final @NonNull NwBasicContext context, final String key, final long size, final InputStream in,
               final Map<String, String> s3Metadata);

   /***
    * Downloads the file from storage.
    *
    * @param context given {@link NwContext}
    * @param key     The storage key of file which needs to be downloaded
    * @return Inputstream of the downloaded file
    */
   InputStream download(final @NonNull NwBasicContext context, final String key);

   /**
    * Deletes a file from storage.
    * @param context  given {@link NwContext}
    * @param key - The storage key of file which needs to be deleted.
    */
   void delete(final @NonNull NwBasicContext context, final String key);

   /**
    * Copies a file within storage.
    *
    * @param context given {@link NwContext}
    * @param sourceKey      Source key
    * @param destinationKey Destination key
    */
   void copy(final @NonNull NwBasicContext context, final @NonNull String sourceKey, final @NonNull String destinationKey);

   /**
    * Moves a file from the source location to destination location. This must ensure
    * that the object is only left in one location.
    * @param sourcePrefix Source prefix
    * @param destinationPrefix Destination prefix
    */
   void moveAll(final @NonNull NwBasicContext context, final @NonNull String sourcePrefix, final @NonNull String destinationPrefix);

}
