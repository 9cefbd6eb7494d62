/*
 * Defines the database-layer exception and its error codes. Each ErrorCode constant supplies
 * NwSysException with a resource bundle key, a log severity and an error type, and the
 * constructors pass the chosen code, an optional cause and string arguments up to NwSysException.
 * NwDbQuery.getQuery, for example, throws it with FIELD_NULL and the arguments "NwDbConnection"
 * and "NwDbQuery.getQuery".
 */
package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDBException extends NwSysException {

  /**
   * Class-wide default severity. Every code shown leaves its own severity null, so each one
   * resolves to INFO through getErrorLogSeverity.
   */
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  public enum ErrorCode implements ErrorCodeBase {
    /**
     * DEFAULT is the only code built with the two-argument constructor, but it passes a null
     * severity, so it also falls back to INFO.
     */
    DEFAULT("DB-00000", null),
    MAX_SIZE_EXCEEDED_FOR_UPDATE("DB-00001"),
    DUPLICATE_KEY("DB-00002"),
    MAX_SIZE_EXCEEDED_FOR_INSERT("DB-00003"),
    TABLE_NAME_EMPTY_IN_SET_TABLE_NAME("DB-00004"),
    SCHEMA_EMPTY_IN_SET_SCHEMA("DB-00005"),
    NW_LAST_MOD_BY_USER_EMPTY_IN_SET_LAST_MOD_BY_USER("DB-00006"),
    TENANT_EMPTY_IN_SET_TENANT("DB-00007"),
    TABLE_NAME_EMPTY_IN_NWDB_UPDATE_STATEMENT_IMPL("DB-00008"),
    SCHEMA_EMPTY_IN_NWDB_UPDATE_STATEMENT_IMPL("DB-00009"),
    TENANT_EMPTY_IN_NWDB_UPDATE_STATEMENT_IMPL("DB-00010"),
    CONNECTION_NOT_TYPE_NWDB_JDBCC_CONNECTION("DB-00011"),
    TABLE_UPDATE_ERROR_DUP_KEY("DB-00012"),
    TABLE_UPDATE_ERROR("DB-00013"),
    INSERT_ERROR_TABLE_DOES_NOT_EXIST("DB-00014"),
    INCORRECTLY_FORMATTED_COPY_FIELD("DB-00015"),
    NON_ALPHANUMERIC_COPY_FIELD("DB-00016"),
    TABLE_INSERT_ERROR("DB-00017"),
    FILTER_CRITERIA_ERROR("DB-00018"),
    FIELD_NULL("DB-FIELD_NULL"),
    AUDIT_FIELD_COMPARISON_ERROR("DB-AUDIT_FIELD_COMPARISON_ERROR"),
    NW_FIELD_NAME_EMPTY_PARENT_FIELD("DB-NW_FIELD_NAME_EMPTY_PARENT_FIELD"),
    FIELD_EMPTY("DB-FIELD_EMPTY"),
    INVALID_COMPARISON_OPERATOR("DB-INVALID_COMPARISON_OPERATOR"),
    NULL_CONN_OR_NO_CONTEXT("DB-NullConnectionOrNoContext"),
    MONGO_NOT_SUPPORTED("DB-MongoNotSupported"),
    INV_CONN_GET_TABLES_IN_SCHEMA("DB-InvalidConnectionGetTablesInSchema"),
    TYPE_NULL_GET_TABLES_IN_SCHEMA("DB-TypeNullGetTablesInSchema"),
    ERROR_GETTING_TABLES_IN_SCHEMA("DB-ErrorGettingTablesInSchema"),
    DB_INSERT_STATEMENT_ERROR("DB-INSERT_STATEMENT_ERROR"),
    INVALID_DATABASE("DB-INVALID_DATABASE"),
    JOIN_COLLAPSE_ERROR("DB-JOIN_COLLAPSE_ERROR"),
    CONNECTION_CLOSED("DB-CONNECTION_CLOSED"),
    JOIN_NOT_SUPPORTED("DB-JOIN_NOT_SUPPORTED");


    /**
     * Key returned by getResourceBundleKey. The keys take either a numbered form such as DB-00001
     * or a named form such as DB-FIELD_NULL.
     */
    private String value;
    private ErrorLogSeverity errorLogSeverity;

    private ErrorCode(@NonNull String value) {
      this.value = value;
    }

    private ErrorCode(@NonNull String value, @Nullable ErrorLogSeverity errorLogSeverity) {
      this.value = value;
      this.errorLogSeverity = errorLogSeverity;
    }

    public @NonNull
    String getResourceBundleKey() {
      return this.value;
    }

	// Falls back to the exception class's default severity when none is set for the code.
	public @Nullable
	ErrorLogSeverity getErrorLogSeverity() {
		return this.errorLogSeverity == null ? NwSysDBException.errorLogSeverity : this.errorLogSeverity;
	}

    @Override
    public @NonNull
    String getErrorType() {
      // A constant's getDeclaringClass() is ErrorCode, and ErrorCode's declaring class is the
      // outer exception, so every code reports the type "nwsysdbexception".
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }
  }

  public NwSysDBException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }

  /**
   * Works like the cause constructor but also forwards displayCausedBy, which NwSysException
   * interprets.
   */
  public NwSysDBException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
    super(cause, displayCausedBy, errorCode, args);
  }

  /**
   * Used when there is no underlying cause, as in the MONGO_NOT_SUPPORTED and JOIN_NOT_SUPPORTED
   * throws in NwDbQuery.
   */
  public NwSysDBException(ErrorCode errorCode, String... args) {
    super(errorCode, args);
  }


}
