package net.sysaza.dataaccess.nate;

/**
 * Used for container state transitions.
 */

public enum NateContainerState {
    /**
     * ASYNC_COMMIT_ERRORS goes with errors recorded through NateContainer.setAysncError.
     */
    PENDING, COMMITTED, ASYNC_COMMIT_ERRORS, DELETED, CANCELED
}
