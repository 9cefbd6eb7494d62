package net.sysaza.metadata.listlookups;

import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The ApplicationStyle list lookup, as stored in the "ApplicationStyle" field of the Applications
 * records. Only the card style changes how an application is laid out.
 */
public enum ApplicationStyle {
    /**
     * The only style; fromString gives null for every other stored value.
     */
    CARD("Card");

    private final String value;

    ApplicationStyle(String value) {
        this.value = value;
    }

    public @NonNull String getValue() {
        return value;
    }

    /**
     * @return the style whose stored value is the given one, or null for a null or other style.
     */
    public static @Nullable ApplicationStyle fromString(@Nullable String value) {
        // The match is exact and case-sensitive, so "card" gives null.
        return Stream.of(values()).filter(s -> s.value.equals(value)).findFirst().orElse(null);
    }
}
