/*
 * Defines the exception used by the data generator code, along with the catalogue of its error
 * codes. Each code carries a string that serves as its resource bundle key. That code, with
 * optional runtime parameters such as a generator name, is passed to the NwException constructors.
 * Severity and error type are resolved per code through the ErrorCodeBase methods, with the
 * class-wide severity as the fallback.
 */
package net.sysaza.datagenerator.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An exception related to data generation. Holds an error code and any runtime parameters required to log the
 * error to add context as to what and why the error happened.
 */
public class DataGeneratorException extends NwException {
  /**
   * Sets the default severity for every code. The enum refers to it qualified by class name
   * because its own field of the same name hides it.
   */
  protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

  /**
   * Groups the codes into numbered blocks: FVG codes in the 000 block, load and distribution codes
   * in the 100 block, VALIDATION_ codes from 200 to 359 split by what is checked, RG codes in the
   * 400 block and the batch code at 500. A new code belongs in its block with a key not already
   * used.
   */
  public enum ErrorCode implements ErrorCodeBase {
    FVG_UNKNOWN_TYPE("DGE-000"),
    FVG_RANDOM_IN_RANGE_WRONG_TYPE("DGE-001"),
    FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_INVALID("DGE-002"),
    FVG_RANDOM_IN_RANGE_NUMBER_BOUNDS_BACKWARDS("DGE-003"),
    FVG_RANDOM_IN_RANGE_DATE_BOUNDS_INVALID("DGE-004"),
    FVG_RANDOM_IN_RANGE_DATE_BOUNDS_NOT_DATES("DGE-005"),
    FVG_RANDOM_IN_RANGE_DATE_BOUNDS_BACKWARDS("DGE-006"),
    FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_INVALID("DGE-007"),
    FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_DESERIALIZATION_ERROR("DGE-008"),
    FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_SERIALIZATION_ERROR("DGE-009"),
    FVG_RANDOM_IN_RANGE_CURRENCY_BOUNDS_BACKWARDS("DGE-010"),

    FVG_QUERYING_DATA_ITEM_TABLE_FAILED("DGE-011"),
    FVG_FAILED_TO_FIND_DATA_ITEM("DGE-012"),
    FVG_RANDOM_LL_LIST_LOOKUP_QUERY_FAILED("DGE-013"),
    FVG_RANDOM_LL_LIST_LOOKUP_HAS_NO_VALUES("DGE-014"),
    FVG_TL_QUERY_QUERY_FAILED("DGE-015"),
    FVG_TL_QUERY_NO_RECORDS("DGE-016"),

    /**
     * Used by the DataGeneratorUtils fetch methods, which pass the looked-up name as the single
     * runtime parameter.
     */
    FVG_LOAD_FAILED("DGE-100"),
    RG_LOAD_FAILED("DGE-101"),
    DG_LOAD_FAILED("DGE-102"),
    DGSDC_LOAD_FAILED("DGE-103"),
    FVG_LOAD_NOT_FOUND("DGE-104"),
    RG_LOAD_NOT_FOUND("DGE-105"),
    DG_LOAD_NOT_FOUND("DGE-106"),
    DGSDC_LOAD_NOT_FOUND("DGE-107"),
    /**
     * Thrown by the weighted random pick when the draw falls at or past the running percentage
     * total.
     */
    PERCENTAGES_DO_NOT_ADD_UP_TO_100_PERCENT("DGE-108"),


    VALIDATION_FVG_FIELD_TYPE_INCORRECT("DGE-200"),
    VALIDATION_FVG_NO_LIST_LOOKUP("DGE-201"),
    VALIDATION_FVG_LIST_LOOKUP_HAS_NO_VALUES("DGE-202"),
    VALIDATION_FVG_CUSTOM_DIST_PERCENT_OUT_OF_BOUNDS("DGE-203"),
    VALIDATION_FVG_CUSTOM_DIST_PERCENT_NOT_100("DGE-204"),
    VALIDATION_FVG_LIST_LOOKUP_WRONG_FIELD_TYPE("DGE-205"),
    VALIDATION_FVG_RANDOM_IN_RANGE_WRONG_FIELD_TYPE("DGE-206"),
    VALIDATION_FVG_TABLE_LOOKUP_WRONG_FIELD_TYPE("DGE-207"),
    VALIDATION_FVG_NO_TABLE_LOOKUP("DGE-208"),
    VALIDATION_FVG_TABLE_LOOKUP_QUERY_FILTER_FIELD_NOT_ON_TABLE("DGE-209"),
    VALIDATION_FVG_TABLE_LOOKUP_BDM_FAILED("DGE-210"),
    VALIDATION_FVG_TABLE_LOOKUP_INSERT_MISMATCH_TABLES("DGE-211"),
    VALIDATION_FVG_TABLE_LOOKUP_INSERT_HAS_ACTION_BLOCK("DGE-212"),
    VALIDATION_FVG_UNKNOWN_TYPE("DGE-213"),
    VALIDATION_FVG_TABLE_LOOKUP_MISMATCH_ON_DATA_ITEM("DGE-214"),
    VALIDATION_FVG_TABLE_LOOKUP_FILTER_TYPE_MISSING("DGE-215"),
    VALIDATION_FVG_TABLE_LOOKUP_FILTER_INCORRECT("DGE-216"),

    VALIDATION_RG_TABLE_CREATION_FAILED("DGE-250"),
    VALIDATION_RG_TABLE_TYPE_NOT_SUPPORTED("DGE-251"),
    VALIDATION_RG_TABLE_TYPE_MISMATCH("DGE-252"),
    VALIDATION_RG_FIELD_NOT_ON_TABLE("DGE-253"),
    VALIDATION_RG_FIELD_VALUE_GENERATOR_BUILT_FOR_DIFFERENT_FIELD("DGE-254"),
    VALIDATION_RG_FIELD_FVG_MISMATCH("DGE-255"),
    VALIDATION_RG_LB_WRONG_TABLE_TYPE("DGE-256"),
    VALIDATION_RG_LB_TABLE_MISMATCH("DGE-257"),
    VALIDATION_RG_LB_QUERY_NO_RESULTS("DGE-258"),
    VALIDATION_RG_LB_QUERY_FAILED("DGE-259"),
    VALIDATION_RG_SUBTABLE_DETAIL_CONFIG_TABLE_TYPE_WRONG("DGE-260"),
    VALIDATION_RG_SUBTABLE_DETAIL_CONFIG_TABLE_MISMATCH("DGE-261"),
    VALIDATION_RG_SUBTABLE_NOT_ON_TABLE("DGE-262"),
    VALIDATION_RG_DETAIL_NO_HEADER("DGE-263"),
    VALIDATION_RG_DETAIL_NOT_ON_HEADER("DGE-264"),
    VALIDATION_RG_TABLE_TYPE_NOT_TENANT("DGE-265"),
    VALIDATION_RG_TABLE_HAS_INSERT_ACTION_BLOCK("DGE-266"),

    VALIDATION_DG_ABOVE_MAX_ROW_REPEAT_COUNT("DGE-300"),
    VALIDATION_DG_TABLE_TYPE_NOT_SUPPORTED_AT_TOP_LEVEL("DGE-301"),
    VALIDATION_DG_ABOVE_MAX_REPEAT_COUNT("DGE-302"),
    VALIDATION_DG_RG_INFINITE_LOOP_DETECTED("DGE-303"),
    VALIDATION_DG_FVG_INFINITE_LOOP_DETECTED("DGE-304"),
    VALIDATION_DG_SD_CONFIG_INFINITE_LOOP_DETECTED("DGE-305"),

    VALIDATION_DG_SDC_TABLE_TYPE_NOT_SUPPORTED("DGE-350"),
    VALIDATION_DG_SDC_COUNT_PERCENT_OUT_OF_BOUNDS("DGE-351"),
    VALIDATION_DG_SDC_RECORD_COUNT_LESS_THAN_0("DGE-352"),
    VALIDATION_DG_SDC_COUNT_PERCENT_NOT_100("DGE-353"),
    VALIDATION_DG_SDC_VARIABILITY_PERCENT_OUT_OF_BOUNDS("DGE-354"),
    VALIDATION_DG_SDC_VARIABILITY_RG_DIFFERENT_TABLE("DGE-355"),
    VALIDATION_DG_SDC_VARIABILITY_PERCENT_NOT_100("DGE-356"),
    VALIDATION_DG_SDC_RECORD_COUNT_OVER_MAX_SUBTABLE("DGE-357"),
    VALIDATION_DG_SDC_RECORD_COUNT_EMPTY("DGE-358"),
    VALIDATION_DG_SDC_RECORD_VARIABILITY_EMPTY("DGE-359"),

    RG_HEADER_TABLE_CREATION_FAILED("DGE-400"),
    RG_MAX_RECURSION_DEPTH_HIT("DGE-401"),
    RG_SUBTABLE_DETAIL_AT_TOP_LEVEL("DGE-402"),
    RG_LB_EXECUTION_THREW_ERROR("DGE-403"),
    RG_LB_EXECUTION_FAILED("DGE-404"),
    RG_INSERT_FAILED("DGE-405"),
    RG_LB_CALL_STACK_NOT_ONE("DGE-406"),
    RG_ZONE_NOT_ALLOWED("DGE-407"),

    BATCH_JOB_ZONE_NOT_ALLOWED("DGE-500");

    /**
     * Holds the resource bundle key, for example DGE-108 for
     * PERCENTAGES_DO_NOT_ADD_UP_TO_100_PERCENT.
     */
    private String value;
    /**
     * Holds a per-code severity override; while it is null, getErrorLogSeverity falls back to the
     * class-wide ERROR.
     */
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    public @NonNull String getResourceBundleKey() {
      return value;
    }

    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      return (errorLogSeverity == null) ? DataGeneratorException.errorLogSeverity : errorLogSeverity;
    }

    @Override
    public @NonNull String getErrorType() {
      // Calling getDeclaringClass on a constant yields the ErrorCode enum, and that enum's
      // declaring class is DataGeneratorException. Every code therefore reports
      // datageneratorexception, and the result changes if the enum is moved out of this class.
      return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

  }

  /**
   * Passes the runtime parameters to NwException as given. The varargs form allows none, as
   * PERCENTAGES_DO_NOT_ADD_UP_TO_100_PERCENT uses.
   */
  public DataGeneratorException(ErrorCode errorCode, @Nullable String... runtimeParams) {
    super(errorCode, runtimeParams);
  }

  /**
   * Keeps the underlying failure as the cause, as the fetch methods do when wrapping an
   * NwException.
   */
  public DataGeneratorException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... runtimeParams) {
    super(cause, errorCode, runtimeParams);
  }

  /**
   * Also forwards displayCausedByYn to NwException unchanged.
   */
  public DataGeneratorException(@NonNull Throwable cause, boolean displayCausedByYn, ErrorCode errorCode, @Nullable String... runtimeParams) {
    super(cause, displayCausedByYn, errorCode, runtimeParams);
  }

}
