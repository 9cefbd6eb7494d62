package net.sysaza.applications.api;

import java.util.Set;

import net.sysaza.metadata.listlookups.ApplicationType;

/**
 * Constants of applications.
 */
public final class ApplicationConstants {

    /**
     * The application types that may be built over a join table, whose applications only list records.
     */
    public static final String[] VALID_APP_TYPES_FOR_JOIN_TABLE = {
        ApplicationType.STANDARD.getValue(), ApplicationType.LIST_ONLY.getValue(), ApplicationType.ADVANCED_LIST.getValue()};

    /**
     * The application types that a layout application (another layout of a parent application) may have.
     */
    public static final Set<String> VALID_APP_TYPES_FOR_LAYOUT_APP = Set.of(
        ApplicationType.STANDARD.getValue(), ApplicationType.HEADER_DETAIL.getValue());

    /**
     * The class only holds constants. The private constructor keeps it from being instantiated or
     * subclassed.
     */
    private ApplicationConstants() {
    }
}
