package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exceptions that will be thrown when anything Migrations related fails
 */
@SuppressWarnings({"PMD.FieldNamingConventions", "PMD.EnumDeclarationIndent", "PMD.ConstantsInInterface"})
public class NwSysMigrationsExceptions extends NwSysException {

    /**
     * Error codes that will display the associated error message
     */
    public enum ErrorCode implements ErrorCodeBase {

        /**
         * Each value is the resource bundle key for the message, so changing one breaks the lookup
         * of its text. Values must stay distinct; "MIG-00404B" is its own key, separate from
         * "MIG-00404".
         */
        ONLY_BASE_TENANT_AUTHORIZED_TO_USE_OTHER_TENANTS("MIG-00001"),
        SOURCE_AND_TARGET_TENANT_NOT_SPECIFIED("MIG-00002"),
        REPLACE_STRIPE_AND_COPY_MISMATCH("MIG-00003"),
        FAILURE_ON_TABLE_EXISTENCE_CHECK("MIG-00004"),
        FAILURE_TO_DELETE("MIG-00005"),
        FAILURE_TO_COPY("MIG-00006"),
        HD_MIGRATION_FAILED("MIG-00101"),
        HEADER_DOES_NOT_EXIST("MIG-00102"),
        FAILED_TO_COPY_HEADER("MIG-00103"),
        INVALID_UPDATE("MIG-00201"),
        INVALID_ZONE_FOR_TENANT("MIG-00202"),
        NOT_BASE_TENANT_RUNNING("MIG-00203"),
        NO_CONFIRM_MESSAGE("MIG-00204"),
        NOT_BASE_TENANT_CLEARING("MIG-00205"),
        NOT_SPECIAL_USER("MIG-00206"),
        ZONE_DOES_NOT_ALLOW_CLEARING("MIG-00207"),
        MISSING_SINCE_DATE("MIG-00208"),
        ONLY_BASE_TENANT_CAN_CREATE("MIG-00209"),
        NO_MIGRATION_FOUND("MIG-00210"),
        FAILED_TO_SAVE_PATCH("MIG-00211"),
        VIEWS_FAILED_TO_DISPLAY("MIG-00212"),
        VIEWS_PROCESSED_BEFORE_ERROR("MIG-00213"),
        VIEWS_WITH_ERRORS("MIG-00214"),
        ZONE_CANNOT_BE_EMPTY("MIG-00215"),
        DEP_JOB_FAILED("MIG-00216"),
        ONLY_BASE("MIG-00217"),
        TERMINATED_JOB("MIG-00301"),
        ADOPTED_JOB("MIG-00302"),
        COMPLETED_WITH_FAILURES("MIG-00303"),
        CANNOT_MIGRATE_AN_INVALID_FROM_TENANT("MIG-00304"),
        CANNOT_MIGRATE_AN_INVALID_TO_TENANT("MIG-00305"),
        INVALID_MIGRATION("MIG-00401"),
        INVALID_MIGRATION_WITH_ID("MIG-00402"),
        NO_FAMILY_FILTER("MIG-00403"),
        NO_LIFECYCLE("MIG-00404"),
        LIFECYCLE_DOES_NOT_EXIST("MIG-00404B"),
        IDENTICAL_SOURCE_AND_TO("MIG-00405"),
        CANNOT_MIGRATE_TO_A_FROZEN_ZONE("MIG-00406"),
        INVALID_TABLE("MIG-00407"),
        INVALID_DATACOPY_TABLE("MIG-00408"),
        TRANSLATION_COPY_SYSTEM_EXCEPTION("MIG-00500"),
        INVALID_TRANSLATION_COPY_SOURCE_TARGET_SETUP("MIG-00501"),
        MISSING_OR_NULL_PARAMETER_FOR_COPY_BUILDER("MIG-00502"),
        MISSING_OR_NULL_PARAMETER_FOR_DELETE_BUILDER("MIG-00503");

        private final String value;

        ErrorCode(final String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        public ErrorLogSeverity getErrorLogSeverity() {
            // Every migration code logs at TRACE, whatever its code.
            return ErrorLogSeverity.TRACE;
        }

        @Override
        public @NonNull String getErrorType() {
            // The type is the enclosing class's simple name in lower case,
            // "nwsysmigrationsexceptions". Renaming the class changes the error type every code
            // reports.
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

    }

    /**
     * Throw system error that will display the associated error message.
     *
     * @param errorCode           the error code.
     * @param errorResourceParams the parameters for the resource.
     */
    public NwSysMigrationsExceptions(final ErrorCode errorCode, final @Nullable Object... errorResourceParams) {
        // Parameters are turned into strings here, so callers may pass any objects, including
        // nulls.
        super(errorCode, NwExceptionUtils.stringifyArgs(errorResourceParams));
    }

    /**
     * Throw system exception that will display the associated error message.
     *
     * @param cause     root cause that will actually be thrown
     * @param errorCode object with the relevant exception message details
     */
    public NwSysMigrationsExceptions(final @NonNull Throwable cause, final ErrorCode errorCode) {
        // This constructor always asks for the cause to be displayed.
        super(cause, true, errorCode);
    }

    /**
     * Throw system exception that will display the associated error message.
     *
     * @param cause               root cause that will actually be thrown
     * @param errorCode           the error code.
     * @param errorResourceParams the parameters for the resource.
     */
    public NwSysMigrationsExceptions(final @NonNull Throwable cause, final ErrorCode errorCode, final @Nullable
                                     Object... errorResourceParams) {
        // Same as the code-and-parameters form, but keeps the cause and leaves its display to the
        // superclass default.
        super(cause, errorCode, NwExceptionUtils.stringifyArgs(errorResourceParams));
    }

    /**
     * Throw system exception that will display the associated error message.
     *
     * @param cause             an exception that defaults the root cause
     * @param displayCausedBy   display the cause of the exception
     * @param errorCode         object with the relevant exception message details
     * @param errorDetailParams the parameters when missing resource details.
     */
    public NwSysMigrationsExceptions(final @NonNull Throwable cause, final boolean displayCausedBy, final ErrorCode errorCode
            , final @Nullable Object... errorDetailParams) {
        // Lets the caller decide whether the cause is shown alongside the stringified detail
        // parameters.
        super(cause, displayCausedBy, errorCode, NwExceptionUtils.stringifyArgs(errorDetailParams));
    }

}
