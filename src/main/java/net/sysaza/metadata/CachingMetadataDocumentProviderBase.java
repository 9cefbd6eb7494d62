/*
 * Abstract base for the table-backed metadata caches. It holds each provider's table name, data
 * type and name-field name, together with a read/write lock that subclasses take around cache
 * reads and rebuilds. The static helpers look up providers in the shared registry and clear them:
 * clearAll rebuilds every provider, while clearTable only empties one.
 */
package net.sysaza.metadata;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base class for the MetadataDocumentProvider implementations.
 */
public abstract class CachingMetadataDocumentProviderBase {
	
	/**
	 * Effectively no size cap. Subclasses can override getMaxCacheSize to supply a limit that is
	 * used when their cache is built.
	 */
	private static final long DEFAULT_CACHE_SIZE = Long.MAX_VALUE;

	private final String tableName;
	private final BdmType bdmType;
	private final String nameField;
	/**
	 * The lock is reentrant, so loadCache can take the write lock again while clearAll already
	 * holds it on the same thread.
	 */
	private final ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock();

	
	protected CachingMetadataDocumentProviderBase(final @NonNull String tableName, final @NonNull BdmType bdmType, final @NonNull String nameField) {
		this.tableName =  Objects.requireNonNull(tableName, "tableName must not be null");
		this.bdmType = Objects.requireNonNull(bdmType, "bdmType must not be null");
		this.nameField = Objects.requireNonNull(nameField, "nameField must not be null");
	}
	
	public static CachingMetadataDocumentProviderBase getProvider(String table) {
		return CachingMetadataDocumentProviders.getProvider(table);
	}
	
	public static void clearAll() {
		// Each provider is cleared and reloaded under its own write lock, so readers never see an
		// empty cache between the two steps. If the reload fails, the error is logged and that
		// provider stays empty, and the loop moves on to the next provider.
		CachingMetadataDocumentProviders.forEach(provider -> {
			try {
				provider.writeLock();
				provider.clear();
				try {
					provider.loadCache();
				} catch (NwException ex) {
					NwServerLogger.error(() -> "Failed to reload: " +
							ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
				}
			} finally {
				provider.writeUnLock();
			}
		});
	}
	
	/**
	 * Empties the cache without reloading it. Tables with no registered provider are ignored.
	 */
	public static void clearTable(String table) {
		CachingMetadataDocumentProviderBase provider = getProvider(table);
		if (provider != null) {
			try {
				provider.writeLock();
				provider.clear();
			} finally {
				provider.writeUnLock();
			}
		}
	}

	protected final String getTableName() {
		return this.tableName;
	}

	protected final BdmType getBdmType() {
		return this.bdmType;
	}
	
	protected final String getNameFieldName() {
		return this.nameField;
	}

	protected long getMaxCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Fetch a metadata document by its name and tenant.
	 *
	 * @param ctx context (used for tenancy)
	 * @param name name of document to fetch
	 * @return document or null if not found
	 * @throws NwException exception
	 */
	public abstract Document getByName(NwContext ctx, String name) throws NwException;

	/**
	 * Load whole table to this cache in an optimal structure.
	 *
	 * @throws NwException exception
	 */
	public abstract void loadCache() throws NwException;

	/**
	 * Clear this cache.
	 */
	protected abstract void clear();
	
	
	// low level locking
	
	protected final void writeLock() {
		this.accessLock.writeLock().lock();
	}
	
	protected final void writeUnLock() {
		this.accessLock.writeLock().unlock();
	}
	
	protected final void readLock() {
		this.accessLock.readLock().lock();
	}
	
	protected final void readUnLock() {
		this.accessLock.readLock().unlock();
	}
}
