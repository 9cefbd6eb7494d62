/*
 * Runtime exception for malformed filter, sort and field keys, carrying one of the ErrorCode
 * values plus message arguments passed on to NwRuntimeException. Each code exposes its code string
 * as its resource-bundle key, reports the error type "filtervisitor" and logs at INFO severity.
 */
package net.sysaza.cubes.utils.queries;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FilterVisitorRuntimeException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {
        TABLE_LOOKUP_KEY_NO_RELATED_FIELDS("FVRE-00100"),
        TABLE_LOOKUP_KEY_TOO_MANY_RELATED_FIELDS("FVRE-00101"),

        COMPOSITE_KEY_NO_SUBFIELD("FVRE-00102"),

        AGGREGATE_KEY_INVALID_OP("FVRE-00103"),

        INVALID_QUERY_KEY_STARTS_WITH_SORT("FVRE-00104"),
        INVALID_QUERY_KEY_STARTS_WITH_AGGREGATION("FVRE-00105"),
        INVALID_QUERY_KEY_EMPTY("FVRE-00106"),
        INVALID_QUERY_KEY_SHOULD_NOT_BE_OP("FVRE-00107");

        private final String value;
        private final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

        ErrorCode(String value) {
            this.value = value;
        }

        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull String getErrorType() {
            return "filtervisitor";
        }

        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            return errorLogSeverity;
        }

    }

    /**
     * The throwing code passes the offending key first, then any extra detail such as the surplus
     * related-field count or the rejected operator name.
     */
    public FilterVisitorRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable String... args) {
        super(errorCode, args);
    }
}
