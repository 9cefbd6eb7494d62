package net.sysaza.cubes.model;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

/** Cube types lookup */
public enum CubeType {
    /** Workflow cube */
    WORKFLOW_CUBE_TYPE("Workflow"),

    /** Mutation cube */
    MUTATION_CUBE_TYPE("Mutation"),

    /** MULTI_CUBE_TYPE (1 cube for workflow and mutation) */
    MULTI_CUBE_TYPE("Workflow + Mutation");

    // Lookup key
    private final String lookupKey;

    /** Cube type enums by lookup key */
    private static final Map<String, CubeType> ENUMS_BY_LOOKUP_KEY = Stream.of(CubeType.values()).collect(
            Collectors.toUnmodifiableMap(CubeType::getLookupKey, type -> type));

    /**
     * Constructor of the enum
     *
     * @param key - key
     */
    CubeType(String key) {
        // Keys must be unique across constants. A duplicate makes the lookup map throw
        // IllegalStateException when the enum class loads.
        this.lookupKey = key;
    }

    /**
     * Get the key of the enum
     *
     * @return The key
     */
    @NwDataEnumValueFrom
    public String getLookupKey(){
        // This is the value written out on serialization, and fromLookupKey reverses it.
        return lookupKey;
    }

    /**
     * Find cube type by lookup key
     *
     * @param key - lookup key
     * @return found value or null otherwise
     */
    @NwDataEnumValueOf
    public static CubeType fromLookupKey(String key) {
        // Matching is exact and case-sensitive on the label, for example "Workflow + Mutation". An
        // unknown key gives null. A null key throws NullPointerException, because the unmodifiable
        // map rejects null lookups.
        return ENUMS_BY_LOOKUP_KEY.get(key);
    }
}
