/*
 * Keeps an in-memory cache of table lookup results for one context, holding plain documents and
 * record snapshots as JSON text under TableLookupCacheKey entries. The get methods return null on
 * a miss or when caching is off. The put methods store what was loaded. Every read parses the
 * stored JSON anew, so a hit never shares a Document with the cache. Every access locks the
 * instance, so a size check and the put that follows it act as one step. Entries stay until close
 * clears the map or dumpCacheEntriesFromTable drops one table's keys.
 */
package net.sysaza.dataaccess.appdatacache.tablelookupcache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.appdatacache.AppDataCache;
import net.sysaza.dataaccess.appdatacache.AppDataCacheManager;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwContextTableLookupCache implements AppDataCache {
    /**
     * Null for system contexts or when both caching properties are false; every method then does
     * nothing or returns null.
     */
    private final Map<TableLookupCachingUtilities.TableLookupCacheKey, TableLookupCachingUtilities.TableLookupCachingValue> tlCache;
    /**
     * Entry limit read from the TableLookupCache property, default 1000; it stops new puts but
     * never evicts anything.
     */
    private final int maxMapSize = ConfigProperties.getProperty(Integer.class, "TableLookupCache", 1000);
    private boolean nateCacheActive = false;
    private boolean regularCacheActive = false;

    public NwContextTableLookupCache(NwContext nwCtx) {
        // Both properties default to true when unset. If only one is true, the map is still
        // created and the other flag keeps its get and put methods switched off.
        if(!nwCtx.isSysCtx() && (ConfigProperties.getProperty(Boolean.class, "TableLookupCacheActive", true) || ConfigProperties.getProperty(Boolean.class, "TableLookupLogicBlockCacheActive", true))) {
            this.nateCacheActive = ConfigProperties.getProperty(Boolean.class, "TableLookupLogicBlockCacheActive", true);
            this.regularCacheActive = ConfigProperties.getProperty(Boolean.class, "TableLookupCacheActive", true);
            this.tlCache = new ConcurrentHashMap<>();
        } else {
            this.tlCache = null;
        }
    }

    public static @NonNull NwContextTableLookupCache getTLCacheInstance(@NonNull NwContext nwCtx) {
        return AppDataCacheManager.getCache(NwContextTableLookupCache.class, nwCtx);
    }

    /**
     * Looks up with a fields-less key first, then with the given fields. Because key equality
     * treats field lists as sets, a request for ["A","B"] also matches an entry stored with
     * ["B","A"].
     */
    public NateRecord getTLCacheNateRecord(String table, String id, String nateId, List<String> fields) {
        synchronized(this) {
            if (this.tlCache != null && this.nateCacheActive && table != null && id != null) {
                TableLookupCachingUtilities.TableLookupCachingValue nateR = this.tlCache.get(new TableLookupCachingUtilities.TableLookupCacheKey(table, id, nateId, true, null));
                if (nateR == null && fields != null && !fields.isEmpty()) {
                    nateR = this.tlCache.get(new TableLookupCachingUtilities.TableLookupCacheKey(table, id, nateId, true, fields));
                }

                if (nateR != null) {
                    NwServerLogger.verbose(() -> "TL Cache found a hit for nate record.");
                    // Builds a new record on each hit, with data parsed from the stored JSON,
                    // empty hint and error lists, and the saved version and disposition.
                    return (new NateRecord.Builder()).table(nateR.getTable()).nwId(nateR.getId()).dataDocument(Document.parse(nateR.getDoc())).baseVersion(nateR.getVersion()).uiHints(new ArrayList()).errorMessages(new ArrayList()).disposition((NateDisposition)nateR.getDisposition()).build();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Finds only entries keyed with isNateRecord false and no fields. putTLCacheDocument writes
     * these, and putTLCacheNateRecord also writes one when its field list is null or empty.
     */
    public @Nullable Document getTLCacheDocument(String table, String id, String nateId) {
        synchronized(this) {
            if (this.tlCache != null && this.regularCacheActive && table != null && id != null) {
                TableLookupCachingUtilities.TableLookupCachingValue doc = this.tlCache.get(new TableLookupCachingUtilities.TableLookupCacheKey(table, id, nateId, false, null));
                if (doc != null) {
                    NwServerLogger.verbose(() -> "TL Cache found a hit for document.");
                    return Document.parse(doc.getDoc());
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    public void putTLCacheDocument(String table, String id, String nateId, Document data) {
        synchronized(this) {
            if (data != null && this.regularCacheActive && this.tlCache != null && table != null && id != null) {
                // The check runs before the put, so the map can pass the limit by one: at 1000
                // entries with the default, a put still goes in and makes 1001, and later new keys
                // are skipped. Replacing an existing key does not grow the map.
                if (this.tlCache.size() <= this.maxMapSize) {
                    TableLookupCachingUtilities.TableLookupCachingValue valueToCache = new TableLookupCachingUtilities.TableLookupCachingValue(data, table, id);
                    this.tlCache.put(new TableLookupCachingUtilities.TableLookupCacheKey(table, id, nateId, false, null), valueToCache);
                }
            }
        }
    }

    public void putTLCacheNateRecord(String table, String id, String nateId, NateRecord data, List<String> fields) {
        synchronized(this) {
            if (data != null && this.nateCacheActive && this.tlCache != null && table != null && id != null) {
                if (this.tlCache.size() <= this.maxMapSize) {
                    // A record without a data document is not cached.
                    Document doc = data.getDataDocument();
                    if (doc != null) {
                        // Round-trips the data through JSON and sets the parsed copy back on the
                        // caller's record, so the record leaves this method holding a different
                        // Document than it came with.
                        String dataString = doc.toJson();
                        Document newDoc = Document.parse(dataString);
                        data.setDataDocument(newDoc);
                        TableLookupCachingUtilities.TableLookupCachingValue valueToCache = new TableLookupCachingUtilities.TableLookupCachingValue(data.getDataDocument(), table, id);
                        valueToCache.setVersion(data.getBaseVersion());
                        valueToCache.setDisposition(data.getDisposition());
                        // Stored under both key kinds with the same value. With a null or empty
                        // field list, the first key also serves getTLCacheDocument. Starting from
                        // 1000 entries with the default limit, these two puts can take the map to
                        // 1002.
                        this.tlCache.put(new TableLookupCachingUtilities.TableLookupCacheKey(table, id, nateId, false, fields), valueToCache);
                        this.tlCache.put(new TableLookupCachingUtilities.TableLookupCacheKey(table, id, nateId, true, fields), valueToCache);
                    }

                }
            }
        }
    }

    @Override
    public void close() {
        synchronized(this) {
            if (this.tlCache != null) {
                this.tlCache.clear();
            }
        }
    }

    @Override
    public void dumpCacheEntriesFromTable(@NonNull String table) {
        synchronized(this) {
            if (this.tlCache == null) {
                return;
            }
            // Removes keys while streaming over them. ConcurrentHashMap's key set iterates weakly
            // consistently, so this does not throw ConcurrentModificationException. Both document
            // and record keys for the table are removed.
            this.tlCache.keySet().stream().filter((k) -> {
                return StringUtils.equals(table, k.getTable());
            }).forEach(this.tlCache::remove);
        }
    }
}
