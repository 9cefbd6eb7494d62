package net.sysaza.nwdb.jdbc;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception class for NwSysJDBC issues. Default severity is ERROR.
 */
@SuppressWarnings("override")
public class NwSysJDBCException extends NwException {

  /**
   * Default severity value for this exception
   */
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

  /**
   * Error codes for this exception
   */
  public enum ErrorCode implements ErrorCodeBase {
    SINGLE_INDEX_ERROR("JDBC-INDEX-001"),
    SINGLE_INDEX_DROP_ERROR("JDBC-INDEX-002"),
    LIST_OF_INDEX_ERRORS("JDBC-INDEX-003"),
    CHILD_ZONE_INDEX_ERROR("JDBC-INDEX-004"),
    GENERAL_INDEX_ERROR("JDBC-INDEX-005"),
    /**
     * Keys in this block use underscores while the codes above use hyphens; the key string is what
     * the bundle is searched by, so keep each value as written rather than normalising the style.
     */
    ERROR_STMT_NULL("JDBC_INDEX_008"),
    UNSUPPORTED_FIELD_TYPE("JDBC_INDEX_010"),
    INVALID_OBJECT_INDEX("JDBC_INDEX_011"),
    INVALID_GIN_INDEX("JDBC_INDEX_012"),
    INVALID_CONN("JDBC_INDEX_013"),
    ERROR_GETTING_INDEXES("JDBC-ERROR_GETTING_INDEXES"),
    
    LIST_OF_TABLE_ERRORS("JDBC-TABLE-001"),
    CHILD_ZONE_TABLE_ERROR("JDBC-TABLE-002"),
    UNABLE_TO_GET_CONNECTION("JDBC-TABLE-003"),
    CREATE_TABLE_FAILED("JDBC-TABLE-004"),
    CREATE_AUDIT_TABLE_FAILED("JDBC-TABLE-005"),
    CREATE_TRIGGER_FAILED("JDBC-TABLE-006"),
    DROP_TRIGGER_FAILED("JDBC-TABLE-007"),
    CREATE_SCHEMA_FAILED("JDBC-TABLE-008"),
    CREATE_AUDIT_SCHEMA_FAILED("JDBC-TABLE-009"),
    CREATE_ARCHIVE_SCHEMA_FAILED("JDBC-TABLE-010"),
    TRUNCATE_TABLE_FAILED("JDBC-TABLE-011"),
    CHECKING_IF_TABLE_EXISTS_FAILED("JDBC-TABLE-012"),
    CHECKING_IF_SCHEMA_EXISTS_FAILED("JDBC-TABLE-013"),
    DROP_TABLE_FAILED("JDBC-TABLE-014"),
    INVALID_TABLE_NAME("JDBC-TABLE-015"),
    ERROR_CREATING_FIELD_MASK_FUNCTION("JDBC-TABLE-016"),
    ERROR_GRANTING_VIEW_PERM("JDBC-TABLE-017"),
    VIEW_ALREADY_EXISTS("JDBC-TABLE-018"),
    ERROR_CREATING_VIEW("JDBC-TABLE-019"),
    FAILED_TO_INSERT_VIEW_MAPPING("JDBC-TABLE-020"),
    ERROR_DELETING_VIEW("JDBC-TABLE-021"),
    ERROR_EXECUTING_QUERY("JDBC-TABLE-022"),
    UNKNOWN_TABLE_SYNC_TYPE("JDBC-TABLE-UNKNOWN_TABLE_SYNC_TYPE"),
    DUPLICATE_FIELD_IN_TABLE("JDBC-TABLE-DUPLICATE_FIELD_IN_TABLE"),
    TABLE_DELETE_FAILED("JDBC-TABLE-TABLE_DELETE_FAILED"),
    UNABLE_TO_READ_TABLE_SCHEMA("JDBC-TABLE-UNABLE_TO_READ_TABLE_SCHEMA"),
    INVALID_INDEX_NO_NAME("JDBC-TABLE-INVALID_INDEX_NO_NAME"),
    INVALID_DATABASE_NULL("JDBC-TABLE-INVALID_DATABASE_NULL"),
    INVALID_DATABASE_MONGO("JDBC-TABLE-INVALID_DATABASE_MONGO"),
    UNABLE_TO_OBTAIN_CONNECTION("JDBC-TABLE-UNABLE_TO_OBTAIN_CONNECTION"),
    UNABLE_TO_OBTAIN_CONNECTION_POOL_SIZE("JDBC-TABLE-UNABLE_TO_OBTAIN_CONNECTION_POOL_SIZE"),
    ERROR_SETTING_APPLICATION_NAME("JDBC-TABLE-ERROR_SETTING_APPLICATION_NAME"),
    ERROR_SETTING_MAX_TIMEOUT("JDBC-TABLE-ERROR_SETTING_MAX_TIMEOUT"),
    COMMIT_FAILED("JDBC-TABLE-COMMIT_FAILED"),
    ROLLBACK_FAILED("JDBC-TABLE-ROLLBACK_FAILED"),
    UNABLE_TO_CLOSE_CONNECTION("JDBC-TABLE-UNABLE_TO_CLOSE_CONNECTION"),
    INVALID_NULL_TYPE("JDBC-TABLE-INVALID_NULL_TYPE"),
    CANNOT_COPY_CROSS_DB("JDBC-TABLE-CANNOT_COPY_CROSS_DB"),
    WRONG_TYPE_OF_QUERY("JDBC-TABLE-WRONG_TYPE_OF_QUERY"),
    EMPTY_SCHEMA("JDBC-TABLE-EMPTY_SCHEMA"),
    EMPTY_TABLE("JDBC-TABLE-EMPTY_TABLE"),
    ERROR_SELECTING_ALL("JDBC-TABLE-ERROR_SELECTING_ALL"),
    ERROR_GETTING_NEXT_ROW("JDBC-TABLE-ERROR_GETTING_NEXT_ROW"),
    ERROR_GETTING_ROW_COUNT("JDBC-ERROR_GETTING_ROW_COUNT"),
    /**
     * CST_error BDMTYPE null
     */
    BDM_NULL_ERROR("JDBC-TABLE-ERROR_BDM_NULL"),
    /**
     * CST_duplicate unique index is used when attempting to create a unique index on a table that
     * violates the uniqueness by having duplicated data
     */
    UNIQUE_INDEX_DUPLICATED_ERROR("JDBC-TABLE-ERROR_UNIQUE_INDEX_DUPLICATED"),
    /**
     * CST_ invalid connection type
     */
    INVALID_CONNECTION_TYPE("JDBC_INVALID_CONNECTION_TYPE"),
    /**
     * NJAM_unknown exception found
     */
    UNKNOWN_EXCEPTION_DETECTED("UNKNOWN_EXC_FOUND_SEE_STACK_TRACE"),
    /**
     * VC_dict_item_null
     */
    DICT_ITEMS_NULL("JDBC-TABLE-DICT_ITEMS_NULL"),
    /**
     * DD_item_null
     */
    DD_ITEM_NULL("JDBC-TABLE-DD_ITEM_NULL"),
    /**
     * DD_invalid_data_type_unspecified
     */
    INVALID_DATA_TYPE_UNSPECIFIED("JDBC-TABLE-INVALID_DATA_TYPE_UNSPECIFIED"),
    /**
     * DD_invalid_data_item type
     */
    INVALID_DATA_ITEM_TYPE("JDBC-TABLE-INVALID_DATA_ITEM_TYPE"),
    /**
     * CST_lookup field empty
     */
    LOOKUP_FIELD_EMPTY("JDBC-TABLE-LOOKUP_FIELD_EMPTY"),
    OBJECT_DD_ITEM_NULL("JDBC-TABLE-OBJECT_DD_ITEM_NULL"),
    /**
     * STATS_unable to insert stats data
     */
    UNABLE_TO_INSERT_STATS("JDBC-STATS-UNABLE_TO_INSERT_STATS"),
    /**
     * STATS_lookup doesn't exist
     */
    LOOKUP_DOESNT_EXIST("JDBC-STATS-LOOKUP_DOESNT_EXIST"),
    /**
     * STATS_list lookup expansion failed to expand
     */
    LIST_LOOKUP_EXPANSION_FAILED("JDBC-STATS-LIST_LOOKUP_EXPANSION_FAILED"),  
    
    /**
     * If there was an error building a data document
     */
    ERROR_BUILDING_DATA_DOCUMENT("JDBC-ERROR_BUILDING_DATA_DOC"),
    /**
     * If there was an error closing a statement
     */
    ERROR_CLOSING_STATEMENT("JDBC-ERROR_CLOSING_STATEMENT"),
    /**
     * If there was an error generating a UUID
     */
    ERROR_GENERATING_UUID("JDBC-ERROR_GENERATING_UUID"),
    ERROR_EXECUTING_DELETE("JDBC-ERROR_EXECUTING_DELETE"),
    ERROR_SETTING_NW_ID("JDBC-ERROR_SETTING_NW_ID"),
    ERROR_SETTING_NATE_ID("JDBC-ERROR_SETTING_NATE_ID"),
    ERROR_CREATING_NATE_ID("JDBC-ERROR_CREATING_NATE_ID"),
    ERROR_OBTAINING_TABLE("JDBC-ERROR_OBTAINING_TABLE"),
    ERROR_QUERYING_TABLE_MAPPINGS("JDBC-ERROR_QUERYING_TABLE_MAPPINGS"),
    ERROR_GENERATING_DYNAMIC_VIEW("JDBC-ERROR_GENERATING_DYNAMIC_VIEW"),
    ERROR_CHECKING_REPORT_EXECUTION_ID("JDBC-ERROR_CHECKING_REPORT_EXECUTION_ID"),
    /**
     * The CST, UTL and CSI prefixed keys below are still resource bundle keys of this exception;
     * the prefix is only part of the key string.
     */
    FIELD_TYPE_STRING_EMPTY("CST_FIELD_TYPE_STRING_EMPTY"),
    
    UNSUPPORTED_MULTI_SELECT_TYPE("CST_UNSUPPORTED_MULTI_SELECT_TYPE"),
    UNSUPPORTED_AGGREGATE_OP("CST_UNSUPPORTED_AGGREGATE_OP"),
    INVALID_INSTANTIATION("UTL_INVALID_INSTANTIATION"),
    TABLE_EMPTY("UTL_TABLE_EMPTY"),
    PRIMARY_TABLE_EMPTY("UTL_PRIMARY_TABLE_EMPTY"),
    INVALID_ORDER_BY_CLAUSE("CSI_INVALID_ORDER_BY_CLAUSE"),
    DUPLICATE_KEY_ON_INSERT("CSI_DUPLICATE_KEY_ON_INSERT"),
    TABLE_DOES_NOT_EXIST("CSI_TABLE_DOES_NOT_EXIST"),
    INVALID_JOIN_TYPE("JDBC-INVALID_JOIN_TYPE"),
    INVALID_TABLE_SCHEMA_LIST("JDBC-INVALID_TABLE_SCHEMA_LIST"),
    INVALID_BDM_TYPE_LIST("JDBC-INVALID_BDM_TYPE_LIST"),
    INVALID_JOIN_QUERY("JDBC-INVALID_JOIN_QUERY"),
    INVALID_RETURN_SIZE("JDBC-INVALID_RETURN_SIZE"),
    INVALID_INDEX("JDBC-INVALID_INDEX"),
    INVALID_SORT_MAP("JDBC-INVALID_SORT_MAP"),
    VALUES_NULL("JDBC-VALUES_NULL_QUERY"),
    VALUES_NULL_JOIN("JDBC-VALUES_NULL_JOIN_QUERY"),
    SET_QUERY_ALREADY_CALLED("JDBC-SET_QUERY_ALREADY_CALLED"),
    EMPTY_QUERY_CONDITION("JDBC-EMPTY_QUERY_CONDITION"),
    EMPTY_JOIN_QUERY_CONDITION("JDBC-EMPTY_JOIN_QUERY_CONDITION"),
    INVALID_JOIN_LEFT_OUTER("JDBC-INVALID_JOIN_LEFT_OUTER"),
    CALL_ADD_QUERY("JDBC-CALL_ADD_QUERY"),
    UNSUPPORTED_JOIN("JDBC-UNSUPPORTED_JOIN"),
    ENFORCE_EQUAL_SIZE("JDBC-ENFORCE_EQUAL_SIZE"),
    INVALID_NWID("JDBC-INVALID_NWID"),
    KEY_LIMIT_REACHED("JDBC-KEY_LIMIT_REACHED"),
    AGGREGATE_OP_NOT_SUPPORTED("JDBC-AGGREGATE_OP_NOT_SUPPORTED"),
    EMPTY_AGGREGATE_OP("JDBC-EMPTY_AGGREGATE_OP"),
    DISTINCT_FIELDS_EMPTY("JDBC-DISTINCT_FIELDS_EMPTY"),
    INVALID_FOR_COPY_VAL("JDBC-INVALID_FOR_COPY_VAL"),
    MAX_WILDCARD_QUERY("JDBC-MAX_WILDCARD_QUERY"),
    EMPTY_SQL_STATEMENT("JDBC-EMPTY_SQL_STATEMENT"),
    DATA_NULL("JDBC-DATA_NULL"),
    EXPLAIN_FAILED("JDBC-EXPLAIN"),
    /**
     * The last constant ends with a semicolon; new codes go before it, and every new key needs a
     * matching bundle entry.
     */
    EXPLAIN_MISSING_INPUT("JDBC-EXPLAIN-INPUT");

    /**
     * Resource bundle key looked up for the message text; it must match an entry in the bundle
     * exactly, including the mix of hyphens and underscores used across codes.
     */
    private String value;
    /**
     * Left null by the constructor; a null value means "use the exception class default severity"
     * in getErrorLogSeverity.
     */
    private ErrorLogSeverity errorLogSeverity;

    private ErrorCode(@NonNull String value) {
      this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    public @NonNull String getResourceBundleKey() {
      return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull String getErrorType() {
      // The error type is the lower-cased simple name of the enclosing exception class, so every
      // code here reports "nwsysjdbcexception"; renaming that class changes the type that callers
      // and logs see.
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    /**
     * {@inheritDoc}
     */
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // The per-code severity field is never assigned in this enum, so this always falls back to
      // the class default of ERROR; the per-code branch takes effect only if some code later sets
      // the field.
      return errorLogSeverity == null ? NwSysJDBCException.errorLogSeverity : errorLogSeverity;
    }
  }

  /**
   * Creates a new <code>NwSysJDBCException</code> instance with the given <code>ErrorCode</code>
   *
   * @param errorCode Exception error code
   * @param args List of substitution strings (optional)
   */
  public NwSysJDBCException(ErrorCode errorCode, @Nullable String... args) {
    // Args fill the message placeholders in order; passing none is allowed since the varargs array
    // is then empty.
    super(errorCode, args);
  }

  /**
   * Creates a new <code>NwSysJDBCException</code> instance with the given <code>ErrorCode</code> and
   * cause Throwable
   *
   * @param cause Exception which caused this exception
   * @param errorCode Exception error code
   * @param args List of substitution strings (optional)
   */
  public NwSysJDBCException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }

  /**
   * Creates a new <code>NwSysJDBCException</code> instance with the given <code>ErrorCode</code> and
   * cause Throwable
   *
   * @param cause Exception which caused this exception
   * @param displayCausedBy Override the default "caused by" display value
   * @param errorCode Exception error code
   * @param args List of substitution strings (optional)
   */
  public NwSysJDBCException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode,
      @Nullable String... args) {
    // Passing false for displayCausedBy overrides the default "caused by" display for the wrapped
    // cause.
    super(cause, displayCausedBy, errorCode, args);
  }
}
