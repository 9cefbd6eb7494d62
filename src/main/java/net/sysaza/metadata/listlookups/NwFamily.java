package net.sysaza.metadata.listlookups;

/**
 * The product families (the "SystemGroup" field of metadata records). The stored values are the
 * constant names.
 */
public enum NwFamily {
    /**
     * The constant names are the stored values, so a renamed constant no longer matches stored
     * records.
     */
    Nextbot,
    NextworldCloud,
    Playpen,
    Test
}
