package net.sysaza.generationrules.actiontype.exception;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.app.NwAppException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A logic block that cannot be built as defined; the user has to change its definition.
 */
public class NwAppLBGenerationException extends NwAppException {

    /**
     * Resource bundle keys of these errors; the arguments each one takes are noted on it.
     */
    public enum ErrorCode implements ErrorCodeBase {
        /** A background block on a header detail table. */
        LB_ASYNC_ON_HD("LBG-00000"),
        /** A block requiring a new transaction on a header detail table. */
        LB_NEWDB_TRANSACTION_ON_HD("LBG-00001"),
        /** A hand thrown block holding actions; the block name. */
        INVALID_HAND_THROWN_ACTION("LBG-00002"),
        /** An action not allowed in the block type; block name, action number, block type. */
        INVALID_BLOCK_TYPE_ACTION("LBG-00003"),
        /** An action with an unknown action ID; the action number. */
        MISSING_ACTION_ID("LBG-00004"),
        /** A logic block version above the release of the zone; the version, the release. */
        INVALID_LB_VERSION("LBG-00005"),
        /** No version to compare. */
        LB_VERSION_NULL("LBG-00006"),
        /** A version that is not numbers separated by dots; the version. */
        LB_VERSION_WRONG_FORMAT("LBG-00007");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        /**
         * The key looks up the message in the resource bundle, and the arguments fill it in the
         * order noted on each constant.
         */
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            // INFO for every code, since the user has to change the block's definition and it is
            // not logged as a server error.
            return ErrorLogSeverity.INFO;
        }

        @Override
        public @NonNull String getErrorType() {
            // The constant's class is ErrorCode, and its declaring class is this exception, giving
            // "nwapplbgenerationexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /**
     * The arguments must follow the order noted on the error code, for example block name, action
     * number, block type for INVALID_BLOCK_TYPE_ACTION.
     */
    public NwAppLBGenerationException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
