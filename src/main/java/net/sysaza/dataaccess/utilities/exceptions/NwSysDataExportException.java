/*
 * Defines the error codes and exception type for data export failures, each code pairing a
 * resource bundle key with an optional log severity. Codes without their own severity fall back to
 * the class-wide TRACE level, so UNEXPECTED_ERROR is the only one that logs at ERROR. The
 * constructors pass the code, the arguments and an optional cause straight to NwSysException.
 * WorkflowLogicBlockUtilities also throws one of these, with CALLLB_FAILED_INSTANCE, to block its
 * own instantiation.
 */
package net.sysaza.dataaccess.utilities.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysDataExportException extends NwSysException {

    /**
     * Default severity for every code built with the one-argument constructor; getErrorLogSeverity
     * falls back to it when a code's own severity is null.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.TRACE;

    /**
     * Each constant carries a key string such as "EXPORT-00001" and is set once, when the enum
     * class loads.
     */
    public enum ErrorCode implements ErrorCodeBase {
        NO_FIELDS("EXPORT-00001"),
        INVALID_DI("EXPORT-00002"),
        INVALID_DI_SUBTABLE("EXPORT-00003"),
        CANNOT_UPDATE_BY_RECORD_JOIN_OR_SUB("EXPORT-00004"),
        INVALID_MAPPED_TABLE("EXPORT-00005"),
        EMPTY_LB("EXPORT-00006"),
        IMAGE_FORMAT("EXPORT-00007"),
        IMAGE_PREP("EXPORT-00008"),
        INVALID_ESCAPE("EXPORT-00010"),
        EXPORT_OBJECT_IS_NULL("EXPORT-00011"),
        SUCCESS_TEXT_FIELD_EMPTY("EXPORT-00012"),
        EXPORT_DIRECTORY("EXPORT-00013"),
        LOGIC_BLOCK_LIST_EMPTY("EXPORT-00014"),
        LOGIC_BLOCK_IN_LIST_EMPTY("EXPORT-00015"),
        INVALID_TABLE_TYPE("EXPORT-00016"),
        CANNOT_EXPORT_FROM_DIFFERENT_TENANT("EXPORT-00017"),
        DATA_ITEM_NOT_ON_TABLE("EXPORT-00018"),
        DATA_ITEM_NOT_DATE_TIME("EXPORT-00019"),
        CANNOT_UPDATE_UNOWNED_FIELD("EXPORT-00020"),
        FINAL_TEXT_FIELD_EMPTY("EXPORT-00021"),
        INVALID_EXPORT_JOB("EXPORT-00022"),
        ID_FETCH_FAILED("EXPORT-00023"),
        NAME_FETCH_FAILED("EXPORT-00024"),
        INVALID_EXPORT_QUERY_GROUP("EXPORT-00025"),
        INVALID_EXPORT_OP("EXPORT-00026"),
        INVALID_LOOKUP_BDM("EXPORT-00027"),
        INVALID_LOOKUP_FIELD("EXPORT-00028"),
        RECURSION_DEPTH_LIMIT("EXPORT-00029"),
        BDM_REFERENCE("EXPORT-00030"),
        INVALID_FIELD_ON_LOOKUP("EXPORT-00031"),
        INVALID_SUB_TABLE("EXPORT-00032"),
        INVALID_MAPPINGS("EXPORT-00033"),
        INVALID_FILTER("EXPORT-00034"),
        NO_TABLES_PROVIDED("EXPORT-00035"),
        MAPPINGS_TO_A_TABLE_EMPTY("EXPORT-00036"),
        NO_PRIMARY_TABLE_PROVIDED("EXPORT-00037"),
        DATA_EXPORT_OBJECT_WAS_NULL("EXPORT-00038"),
        MUST_PROVIDE_TABLE_FOR_HD_UPDATE("EXPORT-00039"),
        CANNOT_FIND_TABLE_TO_UPDATE_ON("EXPORT-00040"),
        FAILED_TO_UPDATE_ALL_EXPORTED_RECORDS("EXPORT-00041"),
        NO_USER_MAPPINGS_PROVIDED("EXPORT-00042"),
        PROVIDED_PRIMARY_JOIN_TO_FILTER("EXPORT-00043"),
        PROVIDED_TABLE_TO_FILTER_NON_JOIN("EXPORT-00044"),
        PROVIDED_TABLE_NOT_ON_JOIN("EXPORT-00045"),
        PROVIDED_UNSUPPORTED_LANGUAGE("EXPORT-00046"),
        
        CALLLB_FAILED_INSTANCE("EXPORT-00050"),
        FAILED_GENERATION("EXPORT-00051"),
        CANT_FIND_LOGIC_BLOCK("EXPORT-00052"),
        FAILED_FIND_LOGIC_BLOCK("EXPORT-00053"),
        WORKFLOW_ERROR("EXPORT-00100"),
        XREF_ERROR("EXPORT-00101"),
        BDM_ERROR("EXPORT-00102"),
        LB_FAILURE("EXPORT-00103"),
        LB_HAS_ERRORS("EXPORT-01103"),
        RUN_UPDATE_FAILURE("EXPORT-00104"),
        RUN_COMMIT_FAILURE("EXPORT-00105"),
        IO_WRITE("EXPORT-00106"),
        IO_INIT("EXPORT-00107"),
        EXPORT_UPLOAD("EXPORT-00108"),
        FAILED_TO_GET_CONNECTION("EXPORT-00109"),
        ATTACHMENT_ERROR("EXPORT-00110"),
        IMAGE_UPLOAD_FAILURE("EXPORT-00111"),
        LOOKUP_FAILURE("EXPORT-00112"),
        NON_MATCHING_BDM_TYPES("EXPORT-00113"),
        MUST_PROVIDE_DATA_SOURCE("EXPORT-00114"),
        
        USER_TERMINATED("EXPORT-00201"),
        /**
         * The only code with its own severity, so it reports ERROR instead of the TRACE default.
         */
        UNEXPECTED_ERROR("EXPORT-00202", ErrorLogSeverity.ERROR),
        
        INVALID_APP("EXPORT-00300");

        private final String value;
        /**
         * Null for codes built with the one-argument constructor; only the two-argument
         * constructor sets it.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull final String value) {
            this.value = value;
        }

        ErrorCode(@NonNull final String value,
        		@Nullable final ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        public @NonNull String getResourceBundleKey() {
            // String.format with no arguments; none of these keys holds a format specifier, so the
            // key comes back unchanged, e.g. "EXPORT-00006" for EMPTY_LB.
            return String.format(value);
        }

        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // For example, LB_FAILURE yields TRACE and UNEXPECTED_ERROR yields ERROR.
            return (errorLogSeverity == null) ? NwSysDataExportException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass gives the ErrorCode enum and the second its enclosing
            // class, so every code here reports "nwsysdataexportexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * Wraps an underlying throwable; the code and args go to NwSysException unchanged.
     */
    public NwSysDataExportException(@NonNull final Throwable cause,
                                    final ErrorCode errorCode,
                                    @Nullable final String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Same as the cause-only constructor, plus the displayCausedBy flag, which is passed on to
     * NwSysException.
     */
    public NwSysDataExportException(@NonNull final Throwable cause,
                                    final boolean displayCausedBy,
                                    final ErrorCode errorCode,
                                    @Nullable final String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }

    /**
     * For failures with no underlying throwable; only the code and args are passed on.
     */
    public NwSysDataExportException(final ErrorCode errorCode,
                                    final String... args) {
        super(errorCode, args);
    }
}
