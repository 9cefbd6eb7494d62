/*
 * Sparse metadata cache that keeps each record as a JSON string keyed by name and tenant stripe.
 * loadCache streams every live record of the table into the cache under the write lock. getByName
 * reads under the read lock, walks a tenant fallback chain, and parses the stored JSON on each
 * hit. Cache messages arrive through clearCache, which evicts one key and, when the reload flag is
 * set, fetches that single record again under the write lock.
 */
package net.sysaza.metadata;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Metadata document provider for simple tables.
 * Stores the documents as JSON strings keyed by name and tenant.
 */
abstract class CachingMetadataDocumentProviderSparse extends CachingMetadataDocumentProviderBase {
	
	private final Cache<MetadataSparseNameCacheKey, String> nameCache;
	
	
	protected CachingMetadataDocumentProviderSparse(final @NonNull String tableName, final @NonNull BdmType bdmType, final @NonNull String nameField) {
		super(tableName, bdmType, nameField);
		// Entries never expire and nulls are rejected. Removal happens only through clear, remove
		// or a rebuild.
		this.nameCache = new Cache2kBuilder<MetadataSparseNameCacheKey, String>() {}
		.name(tableName + "_nameDocCache")
		.entryCapacity(this.getMaxCacheSize())
		.storeByReference(true)
		.eternal(true)
		.permitNullValues(false)
		.build();
	}
	
	@Override
	@SuppressWarnings("PMD.NonThreadSafeSingleton")
	protected final void clear() {
		this.nameCache.clear();
	}

	static void clearFromTableByName(final NwContext nwCtx, final String table,
			final MetadataSparseNameCacheKey nameKey, final String secondaryKey) throws NwException {
		final var provider = getProvider(table);
		// Only sparse providers support eviction by name, so any other provider type, or an
		// unknown table, leaves the cache unchanged.
		if (provider instanceof final CachingMetadataDocumentProviderSparse sparseProvider) {
			try {
				sparseProvider.writeLock();
				sparseProvider.clearByName(nameKey);
				if (StringUtils.equals(secondaryKey, CachingMetadataCacheMethod.RELOAD_KEY)) {
					// Reloading inside the same write lock stops readers from seeing the gap
					// between the eviction and the refetch.
					sparseProvider.loadFromDatabase(nwCtx, sparseProvider.getNameFieldName(),
							nameKey.getName(), nameKey.getTenant());
				}
			} finally {
				sparseProvider.writeUnLock();
			}
		}
	}

	final void clearByName(final MetadataSparseNameCacheKey nameKey) {
		NwServerLogger.trace(() -> String.format("Clearing object with key: %s from table %s from MetadataDocumentProviderSparse cache.", nameKey, this.getTableName()));
		this.nameCache.remove(nameKey);
	}

	/**
	 * Fetch a metadata document by its name and tenant.
	 *
	 * @param ctx context
	 * @param name name
	 * @return document or null if not found
	 */
	@Override
	public Document getByName(final NwContext ctx, final String name) {
		if (name == null) {
			return null;
		}
		// lookup order: own tenant, metadata or parent tenant, then base tenant
		final var firstTenant = ctx.getTenant();
		String secondTenant = null;
		if(!StringUtils.isEmpty(ctx.getTenantData().getMetadataTenant())) {
			secondTenant = ctx.getTenantData().getMetadataTenant();
		} else if(!StringUtils.isEmpty(ctx.getTenantData().getParentTenant())){
			secondTenant = ctx.getTenantData().getParentTenant();
		}

		var firstKey = new MetadataSparseNameCacheKey(name, firstTenant);
		try {
			this.readLock();
			var result = nameCache.get(firstKey);
			if (result == null && StringUtils.isNotEmpty(secondTenant)) {
				var secondKey = new MetadataSparseNameCacheKey(name, secondTenant);
				result = nameCache.get(secondKey);
			}
			if (result == null && !StringUtils.equals(firstTenant, ctx.getBaseTenant())) {
				var baseKey = new MetadataSparseNameCacheKey(name, ctx.getBaseTenant());
				result = nameCache.get(baseKey);
			}
			// Each hit is parsed from JSON again, so every caller gets its own Document instance.
			return result == null ? null : Document.parse(result);
		} finally {
			this.readUnLock();
		}
	}

	@Override
	public void loadCache() throws NwException {
		try {
			this.writeLock();
			// Clears the cache first, so a rebuild drops any names that no longer exist in the
			// table.
			this.nameCache.clear();
			var count = 0L;
			var errors = 0L;
			var startTime = System.currentTimeMillis();

			try (var sysCtx = NwSystemContext.getSysCtxStartup();
				 var conn = NwDbConnection.getUncachedConnection(sysCtx, this.getBdmType());
				 var resultSet = new NwDbQueryStatementLowLevelBuilder(
						 sysCtx, Map.entry(this.getTableName(), this.getBdmType()))
						 .setSkipTenancy(true)
						 .setStreamMode(true)
						 .setFieldTypeMap(Map.of("nwNateId", NwDataFieldType.ID))
						 .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID))
						 .build().execute(conn)) {

				while(resultSet.hasNext()) {
					final var data = resultSet.next();
					final var json = data.toJson();
					var name = data.getString(this.getNameFieldName());
					var tenant = data.getString("nwTenantStripe");
					// Rows with no name or no tenant stripe cannot be keyed. They are counted as
					// errors but still included in the total count.
					if (name != null && tenant != null) {
						var nameKey = new MetadataSparseNameCacheKey(name, tenant);
						nameCache.put(nameKey, json);
					} else {
						++errors;
					}
					++count;
				}
			}

			final var endTime = System.currentTimeMillis();
			NwServerLogger.startup("Loading Sparse cache: "  +  this.getTableName() +
					" Documents Loaded: " +  count + " Errors: " +  errors + " Load Time: " +
					String.format("%.2f", ((double) endTime - startTime) / 1000.0) + " seconds");
		} finally {
			this.writeUnLock();
		}
	}

	/**
	 * Takes no lock of its own; its one call shown here runs under the write lock. It fetches at
	 * most one matching row, caches it under the row's own name and tenant, and returns its JSON,
	 * or returns null when no row matches.
	 */
	protected String loadFromDatabase(final NwContext ctx, final String keyName,
			final String keyValue, final String tenantKey) throws NwException {
		try (var conn = NwDbConnection.getConnection(ctx, this.getBdmType())) {
			final var query = new Document(keyName, keyValue)
					.append("nwTenantStripe", tenantKey);
			try (var resultSet = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(this.getTableName(), this.getBdmType()))
					.setSkipTenancy(true)
					.setFilterCriteria(query)
					.setFieldTypeMap(Map.of(keyName, NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT))
					.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {

				if (resultSet.hasNext()) {
					var result = resultSet.next();
					var name = result.getString(this.getNameFieldName());
					var tenant = result.getString("nwTenantStripe");
					var key = new MetadataSparseNameCacheKey(name, tenant);
					var json = result.toJson();
					nameCache.put(key, json);
					return json;
				}

				return null;
			}
		}
	}

	static void clearCache(final CacheMessage cacheMessage, final String table) {
		final var key = cacheMessage.getKey();
		final var secondaryKey = cacheMessage.getSecondaryKey();
		final var tenant = cacheMessage.getTenant();
		final String zone = cacheMessage.getZone();
		final String lifecycle = cacheMessage.getLifecycle();
		NwServerLogger.trace(() -> String.format("Clearing MetadataDocumentProviderSparse cache for "
						+ "table: %s, key: %s, secondaryKey: %s, tenant: %s, zone: %s, lifecycle: %s.",
				table, key, secondaryKey, tenant, zone, lifecycle));
		// Builds the cache key from the message key and tenant. Zone and lifecycle are only
		// logged.
		final var sparseKey = new MetadataSparseNameCacheKey(key, tenant);
		try {
			CachingMetadataDocumentProviderSparse.clearFromTableByName(NwSystemContext.getSysCtx(),
					table, sparseKey, secondaryKey);
		} catch (NwException ex) {
			NwServerLogger.error(() ->
					"Cache Clear Failed for " + table + " table. Record name = " + key + ". Cause: " +
							ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
			// After logging, a checked failure is rethrown unchecked, so the failure reaches the
			// caller of the cache method.
			throw new NwMetadataRuntimeException(ex, true,
					NwMetadataRuntimeException.ErrorCode.CACHE_CLEAR_FAILED);
		}
	}
}
