package net.sysaza.zoneoverride;

import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Handles invalidation messages for a cache keyed by K. Subclasses decide how a message key maps
 * to a cache key and how removal is done.
 */
abstract class CacheMethodBase<K> implements CacheMethod {

    /**
     * Handles a received cache message: an empty key clears the whole cache, otherwise the given key is removed.
     *
     * @param cacheMessage The cache message.
     */
    @Override
    public final void execute(CacheMessage cacheMessage) {
        String key = cacheMessage.getKey();
        if (StringUtils.isEmpty(key)) {
            NwServerLogger.debug(() -> "Received empty key from cache message clearing cache. cacheMessage: " + cacheMessage);
            clear();
        } else {
            NwServerLogger.debug(() -> "Attempting to clear cache key: " + key + ". cacheMessage: " + cacheMessage);
            try {
                K cacheKey = fromCacheMessageKey(key);
                remove(cacheKey);
            } catch (NwSysDataUtilsException ex) {
                NwServerLogger.error(() -> "Failed to deserialize CacheMessage key: " + key + ". cacheMessage: " + cacheMessage, ex);
            }
        }
    }

    @Override
    public void clearAll(boolean clearSys) {
        // clearSys makes no difference here: the whole cache is cleared either way.
        clear();
    }

    /**
     * Deserialize cache message key to be used to clear local instance cache.
     *
     * @param messageKey the cache message key.
     * @return the deserialized key.
     * @throws NwSysDataUtilsException if failed to deserialize the key.
     */
    protected abstract K fromCacheMessageKey(@NonNull String messageKey) throws NwSysDataUtilsException;

    abstract void clear();

    abstract void remove(K cacheKey);

    /**
     * Clear cache synchronously or asynchronously
     *
     * @return true if clear cache synchronously; otherwise clear cache asynchronously
     */
    @Override
    public final boolean requiresSyncClearing() {
        // On AWS, clearing is asynchronous. Everywhere else it is synchronous.
        return !ConfigProperties.getIsAWS();
    }
}
