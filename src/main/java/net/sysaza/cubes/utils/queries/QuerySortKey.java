/*
 * Parses a sort key. A leading "-" sets descending order, otherwise ascending. Next, a "$slu_"
 * prefix marks both list and table lookup and "$lu_" marks list lookup only, before the remainder
 * goes through QueryKey.parseQueryKey. Operator tokens and "@" aggregate prefixes are rejected up
 * front.
 */
package net.sysaza.cubes.utils.queries;

import org.checkerframework.checker.nullness.qual.NonNull;

public class QuerySortKey extends QueryKey {

    private QuerySortOrder sortOrder;
    private boolean isListLookup;

    public @NonNull QuerySortOrder getSortOrder () {
        return sortOrder;
    }

    public boolean isListLookup() {
        return isListLookup;
    }

    private QuerySortKey(@NonNull String rawKey) {
        super(rawKey);
    }

    public static @NonNull QuerySortKey fromString(@NonNull String key) {
        QueryKey.validateKeyIsNonEmpty(key);

        if (QueryOperator.getEnum(key) != null) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_SHOULD_NOT_BE_OP, key);
        }

        if (key.startsWith("@")) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_STARTS_WITH_AGGREGATION, key);
        }

        QuerySortKey sortKey = new QuerySortKey(key);
        String currentKey = sortKey.getRawKey();

        if (currentKey.startsWith("-")) {
            sortKey.sortOrder = QuerySortOrder.DESC;
            currentKey = currentKey.substring(currentKey.indexOf("-") + "-".length());
        } else {
            sortKey.sortOrder = QuerySortOrder.ASC;
        }

        // For "-$slu_cust_name" the order is DESC and both lookup flags are set. parseQueryKey
        // then splits "cust_name" into parent "cust" and data item "name", because isTableLookup
        // is already true.
        if (currentKey.startsWith("$slu_")) {
            sortKey.isListLookup = true;
            sortKey.isTableLookup = true;
            currentKey =  currentKey.substring(currentKey.indexOf("$slu_") + "$slu_".length());
        } else if (currentKey.startsWith("$lu_")) {
            sortKey.isListLookup = true;
            currentKey =  currentKey.substring(currentKey.indexOf("$lu_") + "$lu_".length());
        }

        sortKey.parseQueryKey(currentKey);
        return sortKey;
    }

}
