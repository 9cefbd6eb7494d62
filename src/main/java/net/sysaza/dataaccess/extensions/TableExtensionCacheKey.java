package net.sysaza.dataaccess.extensions;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.managedStructures.NextworldCacheKey;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key of the table extension cache: a tenant and its tenant core database (cache key). The
 * context only carries the loading and is not part of the identity.
 */
public class TableExtensionCacheKey implements Serializable, NextworldCacheKey {

    private static final long serialVersionUID = 1L;

    private final String tenant;
    private final String database;
    /**
     * Transient, so a deserialized key has no context; the context getters are nullable for that
     * reason.
     */
    private transient NwContext nwCtx;

    public TableExtensionCacheKey(@NonNull NwContext nwCtx, String tenant, String database) {
        this.nwCtx = nwCtx;
        this.tenant = tenant;
        this.database = database;
    }

    public @Nullable NwContext getNwCtx() {
        return nwCtx;
    }

    @Override
    public @Nullable NwContext getContext() {
        return nwCtx;
    }

    /**
     * Drops the context, so the cached key holds none.
     */
    public void clearCtx() {
        // The key stays in the cache after loading; clearing the context keeps the cached key from
        // holding the one that loaded it.
        this.nwCtx = null;
    }

    public String getTenant() {
        return tenant;
    }

    public String getDatabase() {
        return database;
    }

    @Override
    public boolean equals(Object other) {
        // Only tenant and database count: keys with different contexts are equal and hash alike,
        // so either finds the same entry.
        return this == other || other instanceof TableExtensionCacheKey key && Objects.equals(tenant, key.tenant)
            && Objects.equals(database, key.database);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenant, database);
    }

    /**
     * Key of the inner map: a base table and a lifecycle.
     */
    public record TableExtensionInnerCacheKey(String baseTable, String lifecycle) implements Serializable {
    }
}
