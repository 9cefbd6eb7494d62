package net.sysaza.metadata.framework;

/**
 * Describes a type of metadata object to the metadata framework. A subclass names the type in its
 * type argument and may bound the number of objects of the type that are kept in memory.
 *
 * @param <T> the described type.
 */
public abstract class MetadataObjectDescriptionBase<T extends MetadataObject> {

    /**
     * No bound unless a subclass sets one.
     */
    private static final long DEFAULT_MAX_CACHE_SIZE = Long.MAX_VALUE;

    /**
     * @return the most objects of the described type to keep in memory.
     */
    public long getMaxCacheSize() {
        // Long.MAX_VALUE means no practical bound; a subclass overrides this method to set one.
        return DEFAULT_MAX_CACHE_SIZE;
    }
}
