package net.sysaza.metadata.listlookups;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The FieldStatusDetail list lookup: whether an application field is new, unchanged or removed
 * relative to its table schema.
 */
public enum FieldStatusDetail {
    /**
     * The text stored for each status, not the constant name; NEW is stored as "New".
     */
    OK("Ok"),
    NEW("New"),
    REMOVED("Removed");

    private final String value;

    FieldStatusDetail(String value) {
        this.value = value;
    }

    public @NonNull String getValue() {
        return value;
    }
}
