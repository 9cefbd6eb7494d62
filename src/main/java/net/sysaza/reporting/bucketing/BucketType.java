/*
 * Lists the supported bucket kinds, each tied to the string stored in data. getLookupKey writes
 * that string, and fromLookupKey reads it back through a reverse map that is built once from
 * values().
 */
package net.sysaza.reporting.bucketing;

import static java.util.stream.Collectors.toUnmodifiableMap;

import java.util.Map;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

public enum BucketType {

    RELATIVE_PERIOD("RelativePeriod"),
    RELATIVE_DATE("RelativeDate");

    /**
     * toUnmodifiableMap throws on duplicate keys, so every lookup key must be distinct or class
     * initialisation fails.
     */
    private static final Map<String, BucketType> ENUMS_BY_LOOKUP_KEY =
        Stream.of(values()).collect(toUnmodifiableMap(BucketType::getLookupKey, type -> type));

    private final String lookupKey;

    BucketType(final String lookupKey) {
        this.lookupKey = lookupKey;
    }

    @NwDataEnumValueFrom
    public String getLookupKey() {
        return lookupKey;
    }

    @NwDataEnumValueOf
    public static BucketType fromLookupKey(final String lookupKey) {
        // The null check keeps null away from the unmodifiable map, whose get rejects a null key;
        // an unknown key returns null.
        return lookupKey == null ? null : ENUMS_BY_LOOKUP_KEY.get(lookupKey);
    }
}
