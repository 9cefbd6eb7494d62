/*
 * Shared string keys for document fields, table names and object patterns used across the
 * customization code; the class holds only constants.
 */
package net.sysaza.customization.utils;

public class CustomizationConstants {

    // shared data document fields
    public static final String OBJECT_DELTA = "nwObjectDelta";
    public static final String OBJECT_STAMP = "ObjectStamp";
    /**
     * Used by CustomizationDBUtils as the tenant filter column when fetching base records.
     */
    public static final String TENANT_STRIPE = "nwTenantStripe";
    /**
     * Typed as text in the workflow header field type map.
     */
    public static final String SPARSE_OWNER = "znwSparseOwner";
    /**
     * Added as a lifecycle filter in base fetches and typed as text for workflow header queries.
     */
    public static final String LIFECYCLE = "Lifecycle";

    // shared object delta fields
    public static final String IS_CUSTOMIZATION = "IsCustomization";

    // shared non-table schema document fields
    public static final String SPARSE_MODE = "SparseMode";

    // object patterns
    // List Lookups
    public static final String LIST_LOOKUPS = "Lookups";
    public static final String LOOKUP_KEYS = "LookupKeys";

    // Dynamic Tables
    public static final String DATA_ITEMS = "DataItems";
    public static final String TABLE_SCHEMAS = "TableSchemas";

    // App and Menu
    public static final String APP_SETTINGS = "AppSettings";
    public static final String APPLICATIONS = "Applications";
    public static final String TEST_SPARSE_TABLE = "TestSparseTable";

    // Menu
    public static final String MENUS = "Menus";

    // LogicBlocks
    public static final String LOGIC_BLOCKS = "LogicBlocks";

    // WorkFlows
    public static final String WORKFLOW_HEADER = "WorkflowHeader";
    /**
     * Queried as a TENANTCOREADMIN table by CustomizationDBUtils.
     */
    public static final String WORKFLOW_DETAIL = "WorkflowDetail";

    // Dynamic Tables
    public static final String RESTRICTED_FIELDS = "RestrictedFields";

    // Dashboards
    public static final String DASHBOARD_PAGES = "DashboardPages";
    public static final String DASHBOARD_CARDS = "Card";

    // Endpoint Config
    public static final String ENDPOINT_CONFIG = "EndpointConfig";

    // Roles
    public static final String ROLES = "Roles";

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private CustomizationConstants() {
        throw new AssertionError("Static Class");
    }
}
