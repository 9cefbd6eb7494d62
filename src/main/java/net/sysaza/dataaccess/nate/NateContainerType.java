package net.sysaza.dataaccess.nate;

/**
 * Container type.
 */
public enum NateContainerType {
    /**
     * Default type approach - commit or cancel the container.
     */
    DEFAULT,
    /**
     * Save for later approach.
     */
    SAVE4LATER
}
