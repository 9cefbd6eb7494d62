package net.sysaza.metadata.listlookups;

/**
 * The releases that hand-thrown data transforms are tagged with, oldest first.
 */
public enum Release {
    /**
     * Add new releases at the end so that the order stays oldest first.
     */
    R2021_2,
    R2022_1
}
