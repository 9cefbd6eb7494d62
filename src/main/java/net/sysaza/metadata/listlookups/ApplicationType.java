package net.sysaza.metadata.listlookups;

import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The ApplicationType list lookup, as stored in the "ApplicationType" field of the Applications records.
 */
public enum ApplicationType {
    STANDARD("Standard"),
    HEADER_DETAIL("Header/Detail"),
    /**
     * The stored value "Settings" differs from the constant's name, so look it up with getEnum,
     * not valueOf.
     */
    MODULE_SETTINGS("Settings"),
    LIST_ONLY("List Only"),
    REPORT("Report"),
    ADVANCED_LIST("Advanced List"),
    DATA_TABLE_VIEW("Data Table View"),
    BACKGROUND("Background"),
    CUBE("Cube");

    private final String value;

    ApplicationType(String value) {
        this.value = value;
    }

    public @NonNull String getValue() {
        return value;
    }

    /**
     * @return the type whose stored value is the given one, or null for a null or unknown value.
     */
    public static @Nullable ApplicationType getEnum(@Nullable String value) {
        // The match is exact and case-sensitive over all constants; a near match gives null.
        return Stream.of(values()).filter(t -> t.value.equals(value)).findFirst().orElse(null);
    }
}
