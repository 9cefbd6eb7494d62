/*
 * Pairs each generation status with the text stored for it, which getValue returns.
 */
package net.sysaza.metadata.listlookups;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The GenerationStatus list lookup of generated objects.
 */
public enum GenerationStatus {
    ACTIVE("Active"),
    DISABLED("Disabled");

    /**
     * Set once by the constructor, e.g. "Active" for ACTIVE, and returned unchanged by getValue.
     */
    private final String value;

    GenerationStatus(String value) {
        this.value = value;
    }

    public @NonNull String getValue() {
        return value;
    }
}
