/*
 * Parses a field key that may carry an aggregate prefix. fromString rejects empty keys, bare
 * operator tokens and "-" sort prefixes, then moves an "@op:" prefix into aggregateOperation. The
 * remainder goes to QueryKey.parseQueryKey for join, lookup and composite parsing.
 */
package net.sysaza.cubes.utils.queries;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class QueryFieldKey extends QueryKey {

    private NwDbConstants.@Nullable AggregateOperation aggregateOperation;

    private QueryFieldKey(@NonNull String rawKey) {
        super(rawKey);
    }

    public NwDbConstants.@Nullable AggregateOperation getAggregateOperation() {
        return aggregateOperation;
    }

    public static @NonNull QueryFieldKey fromString(@NonNull String key) {
        QueryKey.validateKeyIsNonEmpty(key);

        if (QueryOperator.getEnum(key) != null) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_SHOULD_NOT_BE_OP, key);
        }

        if (key.startsWith("-")) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_STARTS_WITH_SORT, key);
        }

        QueryFieldKey queryFieldKey = new QueryFieldKey(key);
        String currentKey = queryFieldKey.getRawKey();

        if (currentKey.startsWith("@")) {
            currentKey = queryFieldKey.setAggregateOperation(currentKey);
        }

        queryFieldKey.parseQueryKey(currentKey);
        return queryFieldKey;
    }

    private String setAggregateOperation(@NonNull String key) {
        String opStr = "";
        try {
            // The operator name is the text between "@" and the first ":", upper-cased, so the key
            // must contain ":". For "@abc:price" opStr is "ABC"; if that names a constant, "price"
            // is returned for further parsing, otherwise valueOf fails and
            // AGGREGATE_KEY_INVALID_OP is thrown.
            opStr = key.substring(1 + key.indexOf("@"), key.indexOf(":")).toUpperCase();
            aggregateOperation = NwDbConstants.AggregateOperation.valueOf(opStr);
        } catch (IllegalArgumentException ex) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.AGGREGATE_KEY_INVALID_OP, key, opStr.toUpperCase());
        }

        return key.substring(1 + key.indexOf(":"));
    }

}
