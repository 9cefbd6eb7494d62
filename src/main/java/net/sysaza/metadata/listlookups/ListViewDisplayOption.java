package net.sysaza.metadata.listlookups;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The ListViewDisplayOption list lookup: how a field shows in an application's list view, as stored
 * in the "ListViewDisplayOption" field of the list view field records.
 */
public enum ListViewDisplayOption {
    PRIMARY_TREE("PrimaryTree"),
    PRIMARY("Primary"),
    AVAILABLE("Available"),
    AVAILABLE_HIDDEN("AvailableHidden"),
    EXPANSION("Expansion"),
    EXCLUDED("Excluded");

    /**
     * The text stored in the ListViewDisplayOption field. PRIMARY_TREE is stored as "PrimaryTree",
     * so match on this value, not on name().
     */
    private final String value;

    ListViewDisplayOption(String value) {
        this.value = value;
    }

    public @NonNull String getValue() {
        return value;
    }
}
