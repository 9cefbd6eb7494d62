package net.sysaza.customization.mergeutility.object;

/**
 * Constants for merge utility objects.
 */
public final class Constants {

    /**
     * Table name in which merge definitions are kept.
     */
    public static final String TABLE_NAME = "CustomizationMerge";

    /**
     * Name of the merge definition.
     */
    public static final String NAME = "CustomizationMergeName";

    /**
     * Description of the merge definition.
     */
    public static final String DESCRIPTION = "CustomizationMergeDescription";

    /**
     * Family of the merge definition.
     */
    public static final String FAMILY = "SystemGroup";

    /**
     * Should merge be performed in draft mode?
     */
    public static final String DRAFT_MODE = "CustomizationMergeDraftMode";

    /**
     * Should merge be performed in verbose mode?
     */
    public static final String VERBOSE_MODE = "CustomizationMergeVerbose";

    /**
     * Should merge be performed with failures allowed?
     */
    public static final String ALLOW_FAILURES = "CustomizationMergeAllowFailures";

    /**
     * Should merge be performed in object mode?
     */
    public static final String OBJECT_MODE = "CustomizationMergeObjectMode";

    /**
     * Should merge be performed in update delta mode?
     */
    public static final String UPDATE_DELTA_MODE = "CustomizationUpdateDeltaMode";

    /**
     * Should merge be performed in all tables mode?
     */
    public static final String ALL_TABLES_MODE = "CustomizationMergeAllTables";

    /**
     * List of tables to be merged.
     */
    public static final String MERGE_TABLES = "CustomizationMergeTables";

    /**
     * List of zone tenant pairs specifying the data to be merged.
     */
    public static final String MERGE_TENANTS = "CustomizationMergeTenants";

    /**
     * List of objects to be included in the merge.
     */
    public static final String MERGE_OBJECTS = "CustomizationMergeObjects";

    /**
     * Constants for merged tables objects.
     */
    public static final class MergeTables {

        /**
         * Name of the table to be merged.
         */
        public static final String MERGE_TABLE = "CustomizationMergeTable";

        private MergeTables() {
            // Throwing rather than leaving the constructor empty also blocks instantiation through
            // reflection, since this class only holds key names.
            throw new AssertionError("Class not instantiable.");

        }
    }

    /**
     * Constants for merged tenants objects.
     */
    public static final class MergeTenants {

        /**
         * Name of the zone to be merged.
         */
        public static final String MERGE_ZONE = "CustomizationMergeZone";

        /**
         * Name of the tenant to be merged.
         */
        public static final String MERGE_TENANT = "CustomizationMergeTenant";

        private MergeTenants() {
            // Throwing rather than leaving the constructor empty also blocks instantiation through
            // reflection, since this class only holds key names.
            throw new AssertionError("Class not instantiable.");

        }
    }

    /**
     * Constants for merged objects objects.
     */
    public static final class MergeObjects {

        /**
         * Name of the table to be merged.
         */
        public static final String MERGE_TABLE = "CustomizationMergeTable";

        /**
         * Key of the object to be merged.
         */
        public static final String MERGE_OBJECT = "CustomizationMergeObject";

        /**
         * Name of the zone from which to fetch objects.
         */
        public static final String MERGE_ZONE = "CustomizationMergeZone";

        /**
         * Name of the tenant from which to fetch objects.
         */
        public static final String MERGE_TENANT = "CustomizationMergeTenant";

        private MergeObjects() {
            // Throwing rather than leaving the constructor empty also blocks instantiation through
            // reflection, since this class only holds key names.
            throw new AssertionError("Class not instantiable.");

        }
    }

    private Constants() {
        // Throwing rather than leaving the constructor empty also blocks instantiation through
        // reflection; all members are static key names used by the data-enabled objects.
        throw new AssertionError("Class not instantiable.");
    }
}
