package net.sysaza.dataaccess;

import java.util.Set;

/**
 * <p>
 * Definition of objects to handle the individual message types that are able to be created, sent, and received.
 * </p><p>
 * Each CacheMethod object will be paired with one or more {@link CacheMessageType} values, which will be used to
 * organize the objects.
 * </p>
 */
public interface CacheMethod {
    /**
     * Get set of cache message types handled by this method
     *
     * @return Types tracked by this method. Should not be empty
     */
    Set<CacheMessageType> getTypes();

    /**
     * Carry out processing steps corresponding to received cache messages
     * of {@link CacheMessageType} matching at least one of the types
     * tracked by this method
     *
     * @param cacheMessage
     *        received cache message
     */
    void execute(CacheMessage cacheMessage);

    /**
     * Clearing all cached data types associated with implementing method.
     * 
     * @param clearSys
     *        determines whether system level caches should be cleared as well as zone and tenant caches
     */
    void clearAll(boolean clearSys);

    /**
     * mark that the implementing method performs release specific processing<p/>
     * defaults to <code>true</code>.
     */
    default boolean isReleaseSpecific() {
        // Implementations that do not override this are treated as release specific.
        return true;
    }

    /**
     * @return whether cache clearings should be run sequentially. Default is <b>false</b>
     */
    default boolean requiresSyncClearing() {
        // When false, callers may clear this method's caches alongside others rather than one
        // after another.
        return false;
    }
}
