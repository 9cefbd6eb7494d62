/*
 * Holds an object cache's settings as an immutable snapshot copied from a Builder, whose setters
 * chain and whose build() applies no checks, so any field left unset stays null. The getters are
 * package-private and are read within the package, by ObjectCache and ObjectCacheService.
 */
package net.sysaza.cache;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Describes an object cache: its name, the type of its objects and how to build them, the table
 * its records come from, its key fields and its size.
 */
public final class ObjectCacheConfig<T> {

    private final Class<T> type;
    private final String cacheName;
    private final ObjectBuilder<T> objectBuilder;
    /**
     * Null means misses go straight to the table read.
     */
    private final @Nullable DocumentSupplier documentSupplier;
    private final String tableName;
    /**
     * Key fields in the order ObjectCache copies them into each key; empty unless set.
     */
    private final List<String> multiKeys;
    /**
     * Entry bound handed to the Guava cache.
     */
    private final int maxSize;

    private ObjectCacheConfig(Builder<T> builder) {
        this.type = builder.type;
        this.cacheName = builder.cacheName;
        this.objectBuilder = builder.objectBuilder;
        this.documentSupplier = builder.documentSupplier;
        this.tableName = builder.tableName;
        this.multiKeys = builder.multiKeys;
        this.maxSize = builder.maxSize;
    }

    Class<T> getType() {
        return type;
    }

    String getCacheName() {
        return cacheName;
    }

    ObjectBuilder<T> getObjectBuilder() {
        return objectBuilder;
    }

    @Nullable DocumentSupplier getDocumentSupplier() {
        return documentSupplier;
    }

    String getTableName() {
        return tableName;
    }

    List<String> getMultiKeys() {
        return multiKeys;
    }

    int getMaxSize() {
        return maxSize;
    }

    public static final class Builder<T> {
        private Class<T> type;
        private String cacheName;
        private ObjectBuilder<T> objectBuilder;
        private DocumentSupplier documentSupplier;
        private String tableName;
        /**
         * Default of no key fields: every key of a context then has an empty map, giving one
         * object per tenant, zone and lifecycle.
         */
        private List<String> multiKeys = List.of();
        /**
         * Default bound when setMaxSize is never called.
         */
        private int maxSize = 1000;

        public Builder<T> setType(@NonNull Class<T> type) {
            this.type = type;
            return this;
        }

        public Builder<T> setCacheName(@NonNull String cacheName) {
            this.cacheName = cacheName;
            return this;
        }

        public Builder<T> setObjectBuilder(@NonNull ObjectBuilder<T> objectBuilder) {
            this.objectBuilder = objectBuilder;
            return this;
        }

        public Builder<T> setDocumentSupplier(@Nullable DocumentSupplier documentSupplier) {
            this.documentSupplier = documentSupplier;
            return this;
        }

        public Builder<T> setTableName(@NonNull String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder<T> setMultiKeys(@NonNull List<String> multiKeys) {
            // List.copyOf keeps later changes to the caller's list out and throws
            // NullPointerException on a null element.
            this.multiKeys = List.copyOf(multiKeys);
            return this;
        }

        public Builder<T> setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        /**
         * May be called more than once; each config takes the builder's values at that moment.
         */
        public @NonNull ObjectCacheConfig<T> build() {
            return new ObjectCacheConfig<>(this);
        }
    }
}
