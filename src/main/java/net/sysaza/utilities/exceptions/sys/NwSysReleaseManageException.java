/*
 * Declares the checked exception for changes that release management refuses. Its eighteen codes,
 * keyed RLM-00001 to RLM-00018, report the lowercased name of the enclosing class as their type
 * and INFO as their severity. The constructors accept only these codes and forward everything else
 * to NwSysException.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Release management refused a change: a released object or relationship cannot be changed or
 * deleted, or a release lacks what it needs.
 */
public class NwSysReleaseManageException extends NwSysException {

    private static final long serialVersionUID = 1L;

    /**
     * The keys are explicit strings, so the order of the constants affects only ordinal(). A new
     * code needs the next unused RLM number to keep the keys distinct.
     */
    public enum ErrorCode implements ErrorCodeBase {
        CANNOT_CHANGE_BLOCK_FIELD("RLM-00001"),
        CANNOT_CHANGE_EMPTY_FIELDS("RLM-00002"),
        CANNOT_CHANGE_FIELD_REL("RLM-00003"),
        CANNOT_CHANGE_LOOKUP_KEY_REL("RLM-00004"),
        CANNOT_CHANGE_SECURITY_GROUP("RLM-00005"),
        CANNOT_DELETE_BLOCK_FIELD_REL("RLM-00006"),
        CANNOT_DELETE_DATA_ITEM_REL("RLM-00007"),
        CANNOT_DELETE_DEP_FIELD2_REL("RLM-00008"),
        CANNOT_DELETE_DEP_FIELD_REL("RLM-00009"),
        CANNOT_DELETE_DEP_VAL2_REL("RLM-00010"),
        CANNOT_DELETE_DEP_VAL_REL("RLM-00011"),
        CANNOT_DELETE_LOOKUP_KEY_REL("RLM-00012"),
        CANNOT_DELETE_TABLE_FIELD_REL("RLM-00013"),
        CANNOT_DELETE_TABLE_REL("RLM-00014"),
        EMPTY_LIST("RLM-00015"),
        EMPTY_RELEASE("RLM-00016"),
        EMPTY_VALUE("RLM-00017"),
        EMPTY_ZONE("RLM-00018");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            // Gives "nwsysreleasemanageexception", taken from the class that encloses this enum.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.INFO;
        }
    }

    public NwSysReleaseManageException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysReleaseManageException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Takes the same arguments as the NwSysException constructor it calls, and forwards
     * displayCausedBy without change.
     */
    public NwSysReleaseManageException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCode errorCode,
            @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
