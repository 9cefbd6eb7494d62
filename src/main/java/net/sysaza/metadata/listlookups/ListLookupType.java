package net.sysaza.metadata.listlookups;

/**
 * The ListLookupType list lookup: whether a list lookup field holds one value or several. The
 * stored values are the constant names.
 */
public enum ListLookupType {
    /**
     * Renaming a constant changes its stored value, so existing records no longer match it.
     */
    Single,
    Multiple
}
