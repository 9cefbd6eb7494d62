/*
 * Declares the checked exception for refused or failed lifecycle actions on metadata objects, with
 * its own error code set keyed OLC-00001 to OLC-00074. Each code reports the lowercased name of
 * the enclosing class as its type and INFO as its log severity, unlike the ERROR of the base
 * system code. Each constructor accepts only this class's ErrorCode, so the base class's codes
 * cannot be raised through it. Apart from that, every call is forwarded unchanged to
 * NwSysException.
 */
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Failure of an object lifecycle action (create, copy, customize, branch, check out/in, lock,
 * merge, delete) on a metadata object.
 */
public class NwSysObjectLifecycleException extends NwSysException {

    private static final long serialVersionUID = 1L;

    /**
     * The codes are numbered in declaration order, but each key is an explicit string. Inserting
     * or reordering a constant therefore changes only ordinal() and never an existing key. A new
     * constant needs an unused number, since two constants with the same string would report the
     * same key.
     */
    public enum ErrorCode implements ErrorCodeBase {
        BRANCH_FAILED("OLC-00001"),
        CANNOT_CHECKIN_DRAFT_MODE_LB("OLC-00002"),
        CANNOT_CHECK_OUT_NON_CORE_TABLE("OLC-00003"),
        CANNOT_COPY_DRAFT_MODE_LB("OLC-00004"),
        CANNOT_CUSTOMIZE_CUSTOMIZED_OBJECT("OLC-00005"),
        CANNOT_CUSTOMIZE_NEXTBOT_LBS("OLC-00006"),
        CANNOT_CUSTOMIZE_OWNED_OBJECT("OLC-00007"),
        CANNOT_DELETE("OLC-00008"),
        CANNOT_FIND_PARENT_WORKFLOW("OLC-00009"),
        CANNOT_FIND_UNIQUE_IDENTIFIER("OLC-00010"),
        CANNOT_LOCK_NON_CORE_TABLE("OLC-00011"),
        CANNOT_MERGE_DRAFT_MODE_LB("OLC-00012"),
        CANNOT_MUTATE_WRONG_LIFECYCLE("OLC-00013"),
        CANNOT_UNLOCK_NON_CORE_TABLE("OLC-00014"),
        CANT_BRANCH_BASE_OBJECT("OLC-00015"),
        CANT_BRANCH_EXISTING_OBJECT("OLC-00016"),
        CANT_BRANCH_FROM_SAME_LIFECYCLE("OLC-00017"),
        CANT_BRANCH_LOCKED_CHECKED_OUT_OBJECT("OLC-00018"),
        CANT_CHECKIN_A_LOCKED_OBJECT_WITH_DIFFERENT_USER("OLC-00019"),
        CANT_CHECKIN_OBJECT_NOT_CHECKED_OUT("OLC-00020"),
        CANT_CHECKIN_PARENT_DOC_MISSING("OLC-00021"),
        CANT_CHECKIN_SOURCE_MISSING("OLC-00022"),
        CANT_CHECKOUT_EXISTING_OBJECT("OLC-00023"),
        CANT_CHECKOUT_FROM_SAME_LIFECYCLE("OLC-00024"),
        CANT_CHECKOUT_LOCKED_CHECKED_OUT_OBJECT("OLC-00025"),
        CANT_COPY_FROM_SAME_LIFECYCLE("OLC-00026"),
        CANT_CREATE_LOCKED_COPY_FOR_CHECKOUT("OLC-00027"),
        CANT_LOCK_BASE_OBJECT("OLC-00028"),
        CANT_LOCK_CHECKED_OUT_OBJECT("OLC-00029"),
        CANT_LOCK_LOCKED_OBJECT("OLC-00030"),
        CANT_MERGE_LOCKED_CHECKED_VERSION("OLC-00031"),
        CANT_MERGE_OBJECT_NOT_BRANCHED("OLC-00032"),
        CANT_MERGE_PARENT_DOC_MISSING("OLC-00033"),
        CANT_MERGE_SOURCE_MISSING("OLC-00034"),
        CANT_UPDATE_BASE_OBJECT("OLC-00035"),
        CANT_UPDATE_LOCKED_CHECKED_OUT_OBJECT("OLC-00036"),
        CHECKIN_FAILED("OLC-00037"),
        CHECKIN_LOCKED_VERSION("OLC-00038"),
        CHECKOUT_FAILED("OLC-00039"),
        DELETE_CHECKED_NOT_ALLOWED("OLC-00040"),
        DELETE_NOT_ALLOWED("OLC-00041"),
        DOC_LIFECYCLE_DOESNT_MATCH_USER_LIFECYCLE("OLC-00042"),
        DUPLICATE_OBJECT_NAME("OLC-00043"),
        FAILED_ATTACHMENT_UPLOAD("OLC-00044"),
        INACTIVE_BRANCH_LIFECYCLE("OLC-00045"),
        INVALID_CUSTOM_PATTERN("OLC-00046"),
        INVALID_LIFECYCLE("OLC-00047"),
        INVALID_MR_OBJECT_COUNT("OLC-00048"),
        INVALID_TABLE("OLC-00049"),
        LIFECYCLE_LOCKED("OLC-00050"),
        LOCK_FAILED("OLC-00051"),
        MERGE_FAILED("OLC-00052"),
        MERGE_REQUEST_RECORD_NOT_FOUND("OLC-00053"),
        MERGE_SOURCE_RECORD_IS_NOT_UP_TO_DATE("OLC-00054"),
        MISSING_COPY_RECORD("OLC-00055"),
        MISSING_WORKBENCH_RECORD("OLC-00056"),
        NAME_ALREADY_EXISTING_NW_OBJECT("OLC-00057"),
        NAME_ALREADY_IN_LIFECYCLE("OLC-00058"),
        NAME_STARTS_WITH_RESERVED_CHARACTER("OLC-00059"),
        NON_SUPPORTED_OBJECT_LIFECYCLE_ACTION("OLC-00060"),
        NOT_AUTHORIZED("OLC-00061"),
        NO_ID_FOR_COPY("OLC-00062"),
        NO_NAMESPACE("OLC-00063"),
        NULL_CONTEXT("OLC-00064"),
        NULL_DOC("OLC-00065"),
        OBJECT_ALREADY_CUSTOMIZED("OLC-00066"),
        OBJECT_ALREADY_EXISTS("OLC-00067"),
        OBJECT_ALREADY_IN_LIFECYCLE("OLC-00068"),
        OBJECT_ALREADY_OWNED("OLC-00069"),
        OBJECT_LOCKED_FROM_CUSTOMIZATION("OLC-00070"),
        ORIGINAL_NOT_FOUND_FOR_COPY("OLC-00071"),
        ORIGINAL_NOT_FOUND_FOR_DELETE("OLC-00072"),
        TABLE_NOT_CUSTOMIZABLE("OLC-00073"),
        UNLOCK_FAILED("OLC-00074");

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
            // Resolves to this enclosing class, giving "nwsysobjectlifecycleexception"; the enum
            // keeps this type only while it stays nested directly in its exception class.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Returns INFO for every lifecycle code, whereas NwSysException.ErrorCode returns
            // ERROR.
            return ErrorLogSeverity.INFO;
        }
    }

    /**
     * Takes no cause; the args are forwarded as the varargs array, so passing none gives an empty
     * array.
     */
    public NwSysObjectLifecycleException(@NonNull ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /**
     * Calls the base constructor without the displayCausedBy flag, leaving that value to
     * NwException.
     */
    public NwSysObjectLifecycleException(@NonNull Throwable cause, @NonNull ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Passes displayCausedBy through unchanged; NwSysDataUtilsException, by contrast, always
     * passes true from its own cause constructor.
     */
    public NwSysObjectLifecycleException(@NonNull Throwable cause, boolean displayCausedBy, @NonNull ErrorCode errorCode,
            @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
