package net.sysaza.metadata.framework;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * What a MetadataFetchingService.findObjectsByFetchCriteria call fetches: the filter criteria, whether
 * the caller needs the stored records rather than a copy held in memory (the MetadataFetchingService
 * reads the stored records for every fetch, so it meets this either way), and whether to reduce the
 * records of each name to the one that applies to the context (sparse handling, on by default).
 */
public final class MetadataFetchSpecification {

    private final Document filterCriteria;
    private final boolean skipCache;
    private final boolean sparseHandling;

    private MetadataFetchSpecification(Builder builder) {
        this.filterCriteria = builder.filterCriteria;
        this.skipCache = builder.skipCache;
        this.sparseHandling = builder.sparseHandling;
    }

    public @NonNull Document getFilterCriteria() {
        return filterCriteria;
    }

    public boolean isSkipCache() {
        return skipCache;
    }

    public boolean isSparseHandling() {
        return sparseHandling;
    }

    /**
     * Builds a MetadataFetchSpecification; with no filter criteria every object is fetched.
     */
    public static final class Builder {
        /**
         * An empty document matches every record.
         */
        private Document filterCriteria = new Document();
        /**
         * False by default. The fetching service reads the stored records either way.
         */
        private boolean skipCache;
        /**
         * On unless turned off, so each name yields at most one record.
         */
        private boolean sparseHandling = true;

        public Builder setFilterCriteria(@NonNull Document filterCriteria) {
            // The document is held as given; the fetching service copies it before querying.
            this.filterCriteria = filterCriteria;
            return this;
        }

        public Builder setSkipCache(boolean skipCache) {
            this.skipCache = skipCache;
            return this;
        }

        public Builder setSparseHandling(boolean sparseHandling) {
            this.sparseHandling = sparseHandling;
            return this;
        }

        /**
         * Each build takes the builder's current values, so the builder can be reused.
         */
        public @NonNull MetadataFetchSpecification build() {
            return new MetadataFetchSpecification(this);
        }
    }
}
