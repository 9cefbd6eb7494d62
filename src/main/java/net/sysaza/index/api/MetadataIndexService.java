package net.sysaza.index.api;

import java.util.ServiceLoader;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Keeps the search index of metadata objects up to date: metadata records that change are queued
 * for analysis, deleted ones for removal. The implementation is found with {@link ServiceLoader};
 * without one the service is not available and nothing is queued.
 */
public interface MetadataIndexService {

    /**
     * @return whether the index can take requests for the context
     */
    boolean isAvailable(NwBasicContext context);

    /**
     * Queues the object (by its unique key value) of the metadata table for analysis, in the
     * context's lifecycle.
     */
    void queueAnalysis(NwBasicContext context, String table, String objectName) throws NwException;

    /**
     * Queues the object of the metadata table for analysis in the given lifecycle.
     */
    void queueAnalysis(NwBasicContext context, String table, String objectName, String lifecycle) throws NwException;

    /**
     * Queues the removal of the object from the index.
     */
    void queueDelete(NwBasicContext context, String table, String objectName) throws NwException;

    /**
     * @return the registered service, or one that is never available when none is registered
     */
    static @NonNull MetadataIndexService getService() {
        return Holder.SERVICE;
    }

    /**
     * Loads the service once, on first use.
     */
    final class Holder {
        /**
         * The holder is initialized on the first getService call, so ServiceLoader runs once and
         * class initialization makes that thread-safe. When several providers are registered, the
         * first one found is used and the others are ignored.
         */
        private static final MetadataIndexService SERVICE = ServiceLoader.load(MetadataIndexService.class).findFirst()
                .orElseGet(Unavailable::new);

        private Holder() {
        }
    }

    /**
     * The service when no index is registered.
     */
    final class Unavailable implements MetadataIndexService {

        @Override
        public boolean isAvailable(NwBasicContext context) {
            // Callers must check this before queueing, because every queue method here throws.
            return false;
        }

        @Override
        public void queueAnalysis(NwBasicContext context, String table, String objectName) {
            // IllegalStateException is unchecked, so it escapes callers that only handle
            // NwException.
            throw new IllegalStateException("No metadata index service is registered");
        }

        @Override
        public void queueAnalysis(NwBasicContext context, String table, String objectName, String lifecycle) {
            throw new IllegalStateException("No metadata index service is registered");
        }

        @Override
        public void queueDelete(NwBasicContext context, String table, String objectName) {
            throw new IllegalStateException("No metadata index service is registered");
        }
    }
}
