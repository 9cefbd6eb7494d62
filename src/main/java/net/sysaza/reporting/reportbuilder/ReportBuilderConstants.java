/*
 * Holds the report JSON schema resource paths and the property names, defaults and nesting limit
 * that report builder code uses as keys in report documents, so writers and the schema upgrader
 * spell them the same way. Only static constants live here, and the private constructor stops the
 * class being instantiated elsewhere.
 */
package net.sysaza.reporting.reportbuilder;

public final class ReportBuilderConstants {

    private ReportBuilderConstants() {
    }

    /**
     * Paths carry no leading slash; ReportBuilderSchemaVersion hands the V2 and V3 paths to
     * JsonSchemaValidator as the schema for reports declaring those versions.
     */
    public static final String REPORT_BUILDER_JSON_SCHEMA_V3_RESOURCE = "net/sysaza/reporting/schemas/report/3/report-schema-version-3.schema.json";
    public static final String REPORT_BUILDER_JSON_SCHEMA_V2_RESOURCE = "net/sysaza/reporting/schemas/report/2/report-schema-version-2.json";
    public static final String FILTER_JSON_SCHEMA_V2_RESOURCE = "net/sysaza/reporting/schemas/report/2/report-filter-schema-version-2.json";
    public static final String SORT_JSON_SCHEMA_V2_RESOURCE = "net/sysaza/reporting/schemas/report/2/report-sort-schema-version-2.json";
    public static final String COMPOSABLE_REPORT_JSON_SCHEMA_V1_RESOURCE = "net/sysaza/reporting/schemas/composablereport/1/composable-report-schema-version-1.schema.json";

    /**
     * Top-level keys of a v2 report: the upgrade to v3 folds the filter document and sort list
     * into a query object under REPORT_JSON_QUERY_OBJECT_PROP, then deletes both keys.
     */
    public static final String REPORT_JSON_OLD_FILTER_PROPERTY = "filter";
    public static final String REPORT_JSON_OLD_SORT_PROPERTY = "sort";
    /**
     * A v2 report that already has this key is rejected with INVALID_REPORT_JSON when upgraded to
     * v3.
     */
    public static final String REPORT_JSON_QUERY_OBJECT_PROP = "nwQueryObject";
    public static final String REPORT_JSON_QUERY_OBJECT_PROP_VIEW = "nwQueryObjectView";
    public static final String REPORT_JSON_QUERY_DATA_SHAPE_PROP = "dataShape";


    /**
     * When a v1 report lacks this key, its upgrade adds one document per distinct subreport name,
     * holding it under NAME, in first-found order, and adds nothing if none are found.
     */
    public static final String SUBREPORTS = "subreports";
    public static final String SUBREPORT_PARAM_FLAG = "isSubreportParam";
    public static final String NAME = "name";

    public static final int MAX_SUBREPORTS_NESTING = 2;

    public static final String CONTENT_ITEM_ID = "contentItemId";
    public static final String USE_COLUMNS = "useColumns";
    public static final String COLUMN_DATA = "_rbcolumnData";
    public static final String COLUMN_FOUND = "columnFound";
    public static final String COLUMN = "column";
    public static final String PAGE_KEY = "page";

    public static final String CURRENCY_OPTIONS = "currencyOptions";
    public static final String HIDE_CURRENCY_CODE = "hideCurrencyCode";
    public static final String DISPLAY_CURRENCY_SYMBOL = "displayCurrencySymbol";
    public static final String NEGATIVE_SYMBOL = "negativeSymbol";
    public static final String PARENTHESES = "Parentheses";
    public static final String NAME_DEFAULT_SUBFIELD = "NameNameInverted";
    public static final String ADDRESS_DEFAULT_SUBFIELD = "AddressFull";
    public static final String CURRENCY_DEFAULT_SUBFIELD = "CurrencyValue";
    public static final String WORKFLOW_DEFAULT_SUBFIELD = "WorkflowCurrentState";

    public static final String TRANSLATABLE_TEXT_SUBFIELD = "translationValue";

    public static final String MEASURE_CLASS_UNKNOWN= "CROSSTAB_MEASURE_CLASS_UNKNOWN";


    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String MARGIN_TOP = "topMargin";
    public static final String MARGIN_LEFT = "leftMargin";
    public static final String MARGIN_BOTTOM = "bottomMargin";
    public static final String MARGIN_RIGHT = "rightMargin";
    public static final String PAPER_SIZE = "paperSize";

    public static final String GROUP = "group";
    public static final String GROUPS = "groups";
    public static final String HEADER = "header";
    public static final String FOOTER = "footer";
    /**
     * The v1 upgrade counts a document as a subreport item only if its path ends in a slash plus
     * this key, for example detail then content gives /detail/content; list elements add no index
     * to the path.
     */
    public static final String CONTENT = "content";
    public static final String BACKGROUND = "background";
    public static final String DETAIL = "detail";
    public static final String NO_DATA = "noData";

    public static final String EXCLUDE_FROM_EXCEL = "excludeFromExcel";

    public static final String RB_BUCKET_PARAM_NAME = "_rbBucketDefinition";
}
