/*
 * Defines the system exception for the generation stage and its catalogue of error codes. Each
 * ErrorCode constant carries a "GTN-" code string, which it returns as its resource bundle key.
 * The three constructors pass the chosen code, an optional cause and any message arguments
 * straight to NwSysException. The enum also reports a log severity and an error type, both
 * resolved from the enclosing class, so every code here shares the same defaults.
 */
package net.sysaza.generationhandler;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysGenerationException extends NwSysException {
    /**
     * Class-wide default severity; ErrorCode.getErrorLogSeverity returns it for any constant that
     * has no severity of its own.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;
    /**
     * Codes are numbered by hundreds per group: 000xx low-level, 001xx logic blocks, 002xx data
     * mart and app, 003xx Multapp, 004xx generated, 005xx dashboards. Data mart uses 00200 to
     * 00205 and app issues continue from 00206 to 00225 in the same hundred, so a new data mart
     * code must take an unused number rather than 00206.
     */
    public enum ErrorCode implements ErrorCodeBase{
        //-----------------------------------------------------------
        //Low-level generation issues
        //-----------------------------------------------------------
            ASSET_NOT_FOUND("GTN-00000"),
            INVALID_ROWSETUP("GTN-00001"),
            FILESYSTEM_SETUP_ERROR("GTN-00002"),
            FAILED_TO_CREATE_DIRECTORY("GTN-00003"),
            INVALID_S3_CONFIGURATION("GTN-00004"),
            GENERATION_SOURCES_MISSING("GTN-00005"),
            NO_FILES_GENERATED("GTN-00006"),
            FAILED_TO_FIND_GENAPP_DIRECTORY("GTN-00007"),
            FAILED_TO_COPY_FILES("GTN-00008"),
            INVALID_HEADER_ROWS("GTN-00009"),
        //-----------------------------------------------------------
        //Logic Block issues
        //-----------------------------------------------------------
            CANNOT_GEN_BASE_LOGIC_BLOCKS("GTN-00100"),
            INVALID_LOGIC_BLOCK("GTN-00101"),
            NO_NWID_FOR_LOGICBLOCK_NAME("GTN-00102"),
            NO_DOC_FOR_LOGICBLOCK_NAME("GTN-00103"),
            INVALID_BACKGROUND_TASK("GTN-00104"),
            NO_ACTIONS("GTN-00105"),
            LB_COMPILE_FAIL("GTN-00106"),
            HAND_THROWN_LB_REQUIRES_PATH("GTN-00107"),
            FAILED_TO_LOAD_SNIPPETS("GTN-00108"),
            FAILED_TO_BUILD_SPECS("GTN-00109"),
            FAILED_TO_BUILD_SPECS_UNKNOWN("GTN-00110"),
            ERROR_MESSAGE("GTN-00111"),
            NULL_SNIPPETS("GTN-00112"),
            CANNOT_GEN_BASE_APPS("GTN-00113"),
            ALREADY_GENERATING("GTN-00114"),
            GENERATION_FAILED_NULL_PATH("GTN-00115"),
            NO_CLOUD_SERVER("GTN-00116"),
            NO_S3_SERVER("GTN-00117"),
            THREAD_INTERRUPTED("GTN-00118"),
            INVALID_ZONE("GTN-00119"),
        //-----------------------------------------------------------
        //Data mart issues
        //-----------------------------------------------------------
            NO_DATA_MART_SPECIFIED("GTN-00200"),
            ERROR_GETTING_DATA_MART("GTN-00201"),
            ERROR_GETTING_CUBES("GTN-00202"),
            ERROR_GETTING_CUBE("GTN-00203"),
            ERROR_QUERYING_CUBE("GTN-00204"),
            ERROR_QUERYING_DATA_MART("GTN-00205"),
        //-----------------------------------------------------------
        //App issues
        //-----------------------------------------------------------
            INVALID_APP_ID("GTN-00206"),
            INVALID_APP_NAME("GTN-00207"),
            INVALID_HD_APP("GTN-00208"),
            SYS_TABLE_NOT_FOUND("GTN-00209"),
            SYS_TABLE_NO_FIELDS("GTN-00210"),
            INVALID_DATA_ITEM("GTN-00211"),
            EXCESSIVE_AUTH_ATTEMPTS("GTN-00212"),
            AUTH_FAILURE_SILENT_MODE("GTN-00213"),
            CANNOT_FIND_APP_BY_NAME("GTN-00214"),
            INVALID_APP_STYLE("GTN-00215"),
            INVALID_TABLE_BY_NAME("GTN-00216"),
            DUPLICATE_FIELD("GTN-00217"),
            NULL_APP_TABLE_RECORD("GTN-00218"),
            INVALID_TABLE_TYPE("GTN-00219"),
            INVALID_HD_TABLE("GTN-00220"),
            SUBTABLE_MISSING_FIELDS("GTN-00221"),
            MISSING_DETAIL_DEFINITION("GTN-00222"),
            INVALID_ROW_CONFIGURATION("GTN-00223"),
            INVALID_PAGE_CONFIGURATION("GTN-00224"),
            UNABLE_TO_GET_TRANSLATION_TABLE("GTN-00225"),
        //-----------------------------------------------------------
        //Multapp issues
        //-----------------------------------------------------------
            TABLE_DATA_ITEM_NOT_FOUND("GTN-00300"),
            INVALID_LINK_MAP_CONFIG("GTN-00301"),
            INVALID_APP_LINK_MAP_NO_EQUAL("GTN-00302"),
            INVALID_APP_LINK_MAP_NULL("GTN-00303"),
            INVALID_APP_LINK_MAP_WITH_CAUSE("GTN-00304"),
            UNKNOWN_ERROR_WITH_CAUSE("GTN-00305"),
            UNABLE_TO_READ_TABLE("GTN-00306"),
            INVALID_TREE_APP("GTN-00307"),
            INVALID_FILTERED_TABLE_LOOKUP_WITH_CAUSE("GTN-00308"),
            APPDOC_FAILED("GTN-00309"),
            DATA_TYPE_VALIDATION_ERROR("GTN-00310"),
            DATA_TYPE_FIELD_FORMAT_ERROR("GTN-00311"),
            INVALID_DATA_MAPPER_MAPPING("GTN-00312"),
            INVALID_DATA_MAPPER_MAPPING_NO_DATA_ITEM("GTN-00313"),
            MISSING_HELP_TEXT("GTN-00314"),
            
        //-----------------------------------------------------------
        //Generated issues
        //-----------------------------------------------------------
            EXECUTED_HAND_THROWN("GTN-00400"),
        //-----------------------------------------------------------
        //Dashboards/Others
        //-----------------------------------------------------------
            INVALID_APP_LINK_LOOKUP("GTN-00500"),
            INVALID_SEARCH_ACTIONS_LOOKUP("GTN-00501"),
            ROW_WITHOUT_PAGE("GTN-00502"),
            INVALID_PAGE("GTN-00503"),
            INVALID_LIST_FIELD("GTN-00504");
            
        

        private String value;
        /**
         * Per-constant severity override; the constructor assigns only value, so this stays null
         * and getErrorLogSeverity falls back to INFO for every constant.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * Returns the raw code string unchanged, e.g. INVALID_ZONE gives "GTN-00119"; no two
         * constants in this enum share a string.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        /**
         * Prefers the constant's own severity and otherwise returns the class-wide INFO, so with
         * the fields as set here the result is never null.
         */
        @Nullable
        public ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity == null ? NwSysGenerationException.errorLogSeverity : errorLogSeverity;
        }

        /**
         * Walks two levels up: the constant's declaring class is ErrorCode, whose declaring class
         * is NwSysGenerationException, so every code reports "nwsysgenerationexception". If
         * ErrorCode were moved to top level, the outer lookup would return null and this call
         * would fail.
         */
        @Override @NonNull
        public String getErrorType() {
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * Builds the exception from a code alone; args go unchanged to NwSysException along with the
     * code.
     */
    public NwSysGenerationException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Same as above but also keeps the underlying exception as the cause.
     */
    public NwSysGenerationException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Adds a displayCausedBy flag that is forwarded unchanged to NwSysException, which decides how
     * it is used.
     */
    public NwSysGenerationException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }

}
