/*
 * Defines the application exception for cube-model validation, with a nested ErrorCode enum that
 * supplies each failure's resource bundle key, error type and log severity. Both constructors hand
 * an error code and optional string arguments, plus a cause in the second form, straight to
 * NwAppException. The error type is derived from the enclosing class name. The severity falls back
 * to a class-wide INFO default.
 */
package net.sysaza.cubes.model.validators;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class CubeValidationException extends NwAppException {

  /**
   * Class-wide default severity, returned by ErrorCode.getErrorLogSeverity whenever a code has no
   * severity of its own.
   */
  static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

  /**
   * Error codes for cube-model validation.
   */
  enum ErrorCode implements ErrorCodeBase {
    /**
     * The numeric part of each key groups codes by topic in hundreds: 1xx data sources and fields,
     * 2xx alias fields, 3xx data source tables, 4xx metrics and routing filters, 5xx dimension
     * limits, 6xx before-join filters, 7xx triggers and mutations, 8xx cube type.
     */
    DATA_SOURCE_ABSENT_FROM_CUBE("CVE-100"),
    FIELD_ABSENT_FROM_DATA_SOURCE("CVE-101"),
    FIELD_IS_INCORRECT_TYPE("CVE-102"),
    JOIN_FIELD_PAIR_INCOMPLETE("CVE-103"),
    CUBE_NAME_SAME_AS_PRIMARY_DATA_SOURCE("CVE-104"),
    ALIAS_FIELD_ABSENT_FROM_OUTPUT_TABLES("CVE-200"),
    ALIAS_FIELD_IS_INCORRECT_TYPE("CVE-201"),
    DATA_SOURCE_TABLE_DOES_NOT_EXIST("CVE-300"),
    ALLOW_MISJOINS_ON_NON_PRIMARY_DATA_SOURCE("CVE-301"),
    AUDITING_NOT_ENABLED_FOR_PRIMARY_DATA_SOURCE("CVE-302"),
    PRIMARY_DATA_SOURCE_NOT_TENANT_TYPE("CVE-303"),
    MISSING_COUNT_METRICS("CVE-400"),
    MISSING_METRIC_PARAM("CVE-401"),
    MISSING_METRIC_ROUTING_FILTER("CVE-402"),
    ROUTING_FILTER_NOT_USED("CVE-403"),
    ROUTING_FILTER_NAME_EMPTY("CVE-404"),
    ROUTING_FILTER_NAME_DUPLICATE("CVE-405"),
    INVALID_AGGREGATION_FUNCTION("CVE-406"),
    MISSING_PARAMETERS_FOR_AVERAGE("CVE-407"),
    MISSING_COUNT_METRIC_FOR_AVERAGE("CVE-408"),
    MISSING_SUM_METRIC_FOR_AVERAGE("CVE-409"),
    SECOND_METRIC_FILLED_IN("CVE-410"),
    INVALID_DIFFERENTIATING_DIMENSION("CVE-411"),
    ROLLUP_SPECIFIER_REQUIRED("CVE-412"),
    EMPTY_SPECIFIER_REQUIRED("CVE-413"),
    MAX_SYNCHRONOUS_DIMENSIONS_EXCEEDED("CVE-500"),
    MAX_ASYNCHRONOUS_DIMENSIONS_EXCEEDED("CVE-501"),
    BEFORE_JOIN_FILTER_ON_WRONG_DATA_SOURCE_TYPE("CVE-600"),
    ONE_CONTROL_TRIGGER_TYPE("CVE-700"),
    MUTATION_SYNC_PROCESSING_NOT_ALLOWED("CVE-701"),
    MUTATION_TRIGGER_NOT_ON_PRIMARY_DATA_SOURCE("CVE-702"),
    MUTATION_TYPE_ALL_ONCE_PER_TABLE("CVE-703"),
    MUTATION_FIELD_ONCE_PER_TABLE("CVE-704"),
    MUTATION_FIELD_SPECIFIED_WHEN_ALL_SPECIFIED("CVE-705"),
    MUTATION_FIELD_DOES_NOT_EXISTS_ON_TABLE("CVE-706"),
    MUTATION_FIELD_NOT_SPECIFIED("CVE-707"),
    MUTATION_TYPE_ALL_WITH_FIELD_SPECIFIED("CVE-708"),
    CUBE_TYPE_DOES_NOT_MATCH_TRIGGERS("CVE-800");

    /**
     * Resource bundle key for the message, for example CVE-100.
     */
    private String value;
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    @Override
    public @NonNull String getErrorType() {
      // Two getDeclaringClass steps go from ErrorCode out to its enclosing class, so every code
      // reports cubevalidationexception; renaming the outer class or moving the enum out of it
      // changes this value.
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    /**
     * Returns the constant's own severity when one is set, otherwise the class-wide INFO default.
     */
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return errorLogSeverity == null
              ? CubeValidationException.errorLogSeverity
              : errorLogSeverity;
    }
  }

  /**
   * Passes the code and optional string arguments to NwAppException unchanged.
   */
  CubeValidationException(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  /**
   * Same as the constructor above, but also records the underlying cause.
   */
  CubeValidationException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }
}
