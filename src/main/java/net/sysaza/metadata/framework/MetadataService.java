/*
 * Hands every caller the one MetadataFetchingService created when this class loads; the private
 * constructor keeps other classes from instantiating it.
 */
package net.sysaza.metadata.framework;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Entry point to the metadata framework's services.
 */
public final class MetadataService {

    /**
     * The fetching service has no instance fields, so one shared instance can serve all callers.
     */
    private static final MetadataFetchingService FETCHING_SERVICE = new MetadataFetchingService();

    private MetadataService() {
    }

    public static @NonNull MetadataFetchingService getFetchingService() {
        return FETCHING_SERVICE;
    }
}
