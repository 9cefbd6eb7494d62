package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ErrorCodes:
 * <pre>
 * NATE-00000 NwId key not specified
 * NATE-00001 DataDoc is null
 * NATE-00002 Record update is missing version number
 * NATE-00003 Record doesn't exist
 * NATE-00004 TableName needs to be specified
 * NATE-00005 Child records found
 * NATE-00006 ChildTableName missing
 * NATE-00007 Invalid child table
 * NATE-00008 Child Collection null
 * NATE-00009 Child Missing Table Name
 * NATE-00010 Incorrect child TableName
 * NATE-00011 Child Disposition specification error
 * NATE-00012 Malformed Deletion detected
 * NATE-00013 NATE container not found
 * NATE-00014 Lock on another container
 * NATE-00015 Unknown Container Format Unspecified
 * NATE-00016 Unknown Container Format Specified
 * NATE-00017 CommitContainer in progress
 * NATE-00018 Unknown NATE Disposition
 * NATE-00019 records found in container
 * NATE-00020 NwContextAssociatedNateId not expected
 * NATE-00021 record not found in container
 * NATE-00022 Header and detail records don't match
 * NATE-00023 Differing row counts in a subtable collection
 * NATE-00024 Invalid row disposition
 * NATE-00025 Pending record not found when expected
 * NATE-00026 Failed to find expected record
 * NATE-00027 Container is closed
 * NATE-00028 failed to remove pending record from container
 * NATE-00029 Called ADDR within withContainerDo closure
 * NATE-00030 Null NATE Record in NateCollectionImpl
 * NATE-00032 ModDate was null when creating a NateRecord
 * NATE-00033 Post Insert Trigger failed
 * NATE-00034 tried to execute queued transaction that was never started
 * NATE-00035 incorrect nwid passed for pending record
 * NATE-00036 Transaction executed failed
 * NATE-00037 IncludeDeleted not supported in this implementation
 * NATE-00038 queued transaction is null in UpdateOperation findRecord
 * NATE-00039 The Locator Broker flow executed has an unknown action verb
 * NATE-00040 QueueTransaction query is not unique
 * NATE-00041 A queued transaction is being resubmitted
 * NATE-00042 Error retrieving table from data store
 * NATE-00043 Error retrieving record from data store
 * NATE-00044 LB stack is unavailable
 * NATE-00045 No parent container check in
 * NATE-00046 Attempted transaction on unsupported table
 * NATE-00047 Unknown subtable record
 * NATE-00048 Child is of type detail
 * NATE-00049 Post Update Trigger failed
 * NATE-00050 Transaction timeout must be less than the condition timeout
 * NATE-00051 Attempted to unlock a transaction that has already been unlocked
 * NATE-00052 Timeout of client transaction exceeds the literal max timeout setting
 * NATE-00053 Attempted to cancel on an already finished transaction or CTID not found
 * NATE-00054 Multiple record dispositions not allowed for pending records removal
 * NATE-00055 Found Non UNCHANGED disposition of record found during live fetch
 * NATE-00056 PendingRecLimit exceeded
 * NATE-00057 Record update failed
 * NATE-00059 container not available
 * NATE-00060 invalid insert to work table
 * NATE-00061 invalid container type
 * NATE-00062 ClientObj type is not supported
 * NATE-00063 Parsing query param JSON failed
 * NATE-00064 Invalid value in into NATE save client obj request
 * NATE-00065 could not locate nate record for: %s
 *
 * NATE-CT_CONTAINER_COMMITTED means an attempt to apply records to a container that has already been committed was made.
 * TRANSACTION_QUERY_NOT_UNIQUE means that recordId, bdmTable and action filters are not sufficient to uniquely identify  a transaction. TableName should also be used as a filter.
 * TABLE_RECORD_MODS_NOT_ALLOWED means that a business model script attempted to mutate a different table than the one being mutated at the time
 * LB_CALL_STACK_ACCESS_ERROR means that there was an attempt to access the LB call stack prior to it being initialized.
 * </pre>
 */
public class NwSysNateException extends NwSysException {
    /**
     * Every NATE error code reports this single severity.
     */
    protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

    public enum ErrorCode implements ErrorCodeBase {
        /**
         * Numbered keys follow the table in the class comment. NATE-00031 and NATE-00058 are not
         * assigned.
         */
        NWID_NEEDS_SPECIFICATION("NATE-00000"),
        DATADOC_NULL("NATE-00001"),
        RECORD_UPDATE_MISSING_VERSION("NATE-00002"),
        RECORD_DOESNT_EXIST("NATE-00003"),
        TABLENAME_NEEDS_SPECIFICATION("NATE-00004"),
        CHILD_RECORDS_FOUND("NATE-00005"),
        CHILD_TABLENAME_MISSING("NATE-00006"),
        INVALID_CHILD_TABLE("NATE-00007"),
        CHILD_COLLECTION_NULL("NATE-00008"),
        CHILD_MISSING_TABLE("NATE-00009"),
        INCORRECT_CHILD_TABLE("NATE-00010"),
        CHILD_DISPOSITION_SPECIFICATION("NATE-00011"),
        MALFORMED_DELETION_DETECTED("NATE-00012"),
        NATE_CONTAINER_NOTFOUND("NATE-00013"),
        FAILED_LOCK_ACQUISITION("NATE-00014"),
        UNKNOWN_CONTAINER_FORMAT_UNSPECIFIED("NATE-00015"),
        UNKNOWN_CONTAINER_FORMAT_SPECIFIED("NATE-00016"),
        CONTAINER_COMMIT_INPROGRESS("NATE-00017"),
        UNKNOWN_NATE_DISPOSITION("NATE-00018"),
        RECORDS_IN_CONTAINER("NATE-00019"),
        NWCONTEXT_ASSOCIATED_NATEID("NATE-00020"),
        NOT_FOUND_IN_CONTAINER("NATE-00021"),
        INCONSISTENT_RECORD_FOUND("NATE-00022"),
        DIFFERING_ROW_COUNTS("NATE-00023"),
        INVALID_ROW_DISPOSITION("NATE-00024"),
        PENDING_RECORD_NOTFOUND("NATE-00025"),
        FAILED_TO_FIND_EXPECTED_RECORD("NATE-00026"),
        NATE_CONTAINER_CLOSED("NATE-00027"),
        FAILED_REMOVAL_PENDING_RECORD("NATE-00028"),
        ADDING_RECORD_DURING_CONTAINER_COMMIT("NATE-00029"),
        NATE_RECORD_NULL("NATE-00030"),
        MODDATE_NULL("NATE-00032"),
        POST_INSERT_TRIGGER_FAILED("NATE-00033"),
        TRANSACTION_NOT_QUEUED("NATE-00034"),
        INCORRECT_NWID("NATE-00035"),
        TRANSACTION_EXEC_FAILED("NATE-00036"),
        INCLUDEDELETED_NOT_SUPPORTED("NATE-00037"),
        QUEUE_TRANSACTION_NULLNATE("NATE-00038"),
        UNKNOWN_LB_ACTION_VERB("NATE-00039"),
        TRANSACTION_QUERY_NOT_UNIQUE("NATE-00040"),
        TRANSACTION_RESUBMISSION("NATE-00041"),
        TABLE_QUERY_ERROR("NATE-00042"),
        RECORD_QUERY_ERROR("NATE-00043"),
        LB_STACK_UNAVAILABLE("NATE-00044"),
        NO_PARENT_CONTAINER("NATE-00045"),
        UNSUPPORTED_TABLE_TRANSACTION("NATE-00046"),
        UNKNOWN_SUBTABLE_RECORD("NATE-00047"),
        CHILD_DETAIL_TABLE("NATE-00048"),
        POST_UPDATE_TRIGGER_FAILED("NATE-00049"),
        TRANSACTION_TIMEOUT_INTERVAL("NATE-00050"),
        REPEATED_UNLOCK_ATTEMPT("NATE-00051"),
        CT_TIMEOUT_TOO_LONG("NATE-00052"),
        TRANSACTION_CANCEL("NATE-00053"),
        BAD_DISPOSITION_MIX("NATE-00054"),
        DISPOSITIONS_IN_LIVE_FETCH("NATE-00055"),
        PENDING_REC_LIMIT_EXCEEDED("NATE-00056"),
        RECORD_UPDATE_FAILED("NATE-00057"),
        CONTAINER_NOT_AVAILABLE("NATE-00059"),
        INVALID_WORK_TABLE_INSERT("NATE-00060"),
        INVALID_CONTAINER_TYPE("NATE-00061"),
        UNSUPPORTED_CLIENT_OBJECT_TYPE("NATE-00062"),
        PARSE_QUERY_PARAM_FAILURE("NATE-00063"),
        BAD_REQUEST_VALUE("NATE-00064"),
        NATE_RECORD_NOT_FOUND("NATE-00065"),

        /**
         * Keys after this point are symbolic rather than numbered. Some of them are explained at
         * the end of the class comment.
         */
        CT_CONTAINER_COMMITTED("NATE-CT_CONTAINER_COMMITTED"),
        LB_ACTION_FAILED("NATE-LB_ACTION_FAILED"),
        TABLE_RECORD_MODS_NOT_ALLOWED("NATE-TABLE_RECORD_MODS_NOT_ALLOWED"),
        VALIDATION_LB_MODS_NOT_ALLOWED("NATE-VALIDATION_LB_MODS_NOT_ALLOWED"),
        LB_CALL_STACK_ACCESS_ERROR("NATE-LB_CALL_STACK_ACCESS_ERROR"),
        NO_BASE_VERSION_IN_DOC("NATE-NO_BASE_VERSION_IN_DOC"),
        NO_DISPOSITION_IN_DOC("NATE-NO_DISPOSITION_IN_DOC"),
        ASYNC_SAVE_NOT_SUPPORTED("NATE-ASYNC_SAVE_NOT_SUPPORTED"),
        ROOT_CONTAINER_ALREADY_EXISTS("NATE-ROOT_CONTAINER_ALREADY_EXISTS"),
        NO_PARENT_CONTAINER_EXISTS("NATE-NO_PARENT_CONTAINER_EXISTS"),
        CONTAINER_HAS_OPEN_NESTED_CONTAINERS("NATE-CONTAINER_HAS_OPEN_NESTED_CONTAINERS"),
        CONTAINER_IS_NOT_ROOT_CONTAINER("NATE-CONTAINER_IS_NOT_ROOT_CONTAINER"),
        NESTED_CONTAINERS_NOT_FOUND("NATE-NESTED_CONTAINERS_NOT_FOUND"),
        INTERRUPTED_EXCEPTION_THROWN("NATE-InterruptedExceptionThrown"),
        MISSING_PARENT_TABLE("NATE-MissingParentTable"),
        VIEW_MUTATION_FORBIDDEN("NATE-VIEW_MOD_ERROR"),
        VIEW_FETCH_FORBIDDEN("NATE-VIEW_FETCH_ERROR"),
        DETAIL_ONLY_UPDATE_NEEDS_NATE_ID("NATE-DETAIL_ONLY_UPDATE_NEEDS_NATE_ID"),
        DETAIL_ONLY_UPDATE_CANNOT_FIND_HEADER("NATE-DETAIL_ONLY_UPDATE_CANNOT_FIND_HEADER"),
        MODIFIED_BY_ANOTHER_USER("NATE-MODIFIED_BY_ANOTHER_USER"),
        CONTAINER_NOT_FOUND("NATE-CONTAINER_NOT_FOUND"),
        CT_NEEDS_CONTAINER("NATE-CT_NEEDS_CONTAINER"),
        /**
         * PARENT_CONTAINER_NOT_FOUND is thrown by nested containers with the parent id followed by
         * the child id.
         */
        PARENT_CONTAINER_NOT_FOUND("NATE-PARENT_CONTAINER_NOT_FOUND");

        private final String value;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        public ErrorLogSeverity getErrorLogSeverity() {
            return ERROR_LOG_SEVERITY;
        }

        @Override
        public @NonNull String getErrorType() {
            // Gives "nwsysnateexception", the lower-cased simple name of the enclosing class.
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    /** @see NwSysException#NwSysException(ErrorCodeBase, String...) */
    public NwSysNateException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    /** @see NwSysException#NwSysException(Throwable, ErrorCodeBase, String...) */
    public NwSysNateException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * Convenience constructor to build error message with causing exception.
     * @param cause                Cause of the error.
     * @param displayCausedBy True, add causing method/line to error message.
     * @param errorCode            Identifies message to translate error.
     * @param args                 Optional parameters to message placeholders.
     */
    public NwSysNateException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }

    /**
     * Gets the formatted message list based on the error code for the locale of the message.
     * @param locale The locale for which to provide the translated string.
     * @return A list of formatted error messages.
     * @see FormattedErrorMessage
     */
    @Override
    public @NonNull List<FormattedErrorMessage> getMessageList(Locale locale){
        // LB_ACTION_FAILED uses the formatted-message list instead of the superclass's list; every
        // other code takes the default path.
        if (this.errorCode == ErrorCode.LB_ACTION_FAILED){
            return this.getFormattedErrorMessagesList(locale);
        } else {
            return super.getMessageList(locale);
        }
    }
}
