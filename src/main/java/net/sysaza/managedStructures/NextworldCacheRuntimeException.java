package net.sysaza.managedStructures;

/**
 * Thrown when a managed structure cannot be used, e.g. a cache that has been closed. Failures of a
 * cache's loader are thrown as the cache library's CacheLoaderException instead.
 */
public class NextworldCacheRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message-and-cause form exists, so every throw wraps the failure that made the
     * structure unusable.
     */
    public NextworldCacheRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
