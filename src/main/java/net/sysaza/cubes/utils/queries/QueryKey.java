/*
 * Parses one filter key into its parts: an optional operator, a join table, related-field
 * ancestors for table lookups, a data item name and a composite subfield. fromString rejects empty
 * keys and the "-" and "@" prefixes, which QuerySortKey and QueryFieldKey handle, then calls
 * parseQueryKey. Those subclasses strip their own prefixes first and then reuse parseQueryKey on
 * the same instance. Parsing fills this instance's fields, which the getters then expose.
 */
package net.sysaza.cubes.utils.queries;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class QueryKey {

    private final @NonNull String rawKey;
    private String dataItemName;
    private String joinTableName;
    private @Nullable String relatedFieldParent;
    private @Nullable String relatedFieldGrandparent;
    private @Nullable String compositeSubfield;
    private @Nullable QueryOperator queryOperator;

    private boolean isComposite;
    /**
     * Package-private so QuerySortKey can set it before parsing, which makes parseQueryKey split
     * lookup fields even without the "$sl_" prefix.
     */
    boolean isTableLookup;

    QueryKey(@NonNull String key) {
        this.rawKey = key;
    }

    /**
     * Steps run in a fixed order: operator check, prefix detection, join split, lookup split,
     * composite split. For "$sl_orders$cust_name" the prefix is stripped, "orders" becomes the
     * join table, and "cust_name" splits into parent "cust" and data item "name". For "addr:city"
     * the result is data item "addr" with subfield "city".
     */
    QueryKey parseQueryKey(@NonNull String key) {
        validateKeyIsNonEmpty(key);

        // An exact operator token such as "$and" leaves every other part unset and the data item
        // name null.
        if (QueryOperator.getEnum(key) != null) {
            queryOperator = QueryOperator.getEnum(key);
            dataItemName = null;
            return this;
        }

        String currentKey = key;

        if (currentKey.startsWith("$sl_")) {
            isTableLookup = true;
            currentKey = currentKey.substring(currentKey.indexOf("$sl_") + "$sl_".length());
        } else if (currentKey.startsWith("$ex_")) {
            isComposite = true;
            currentKey = currentKey.substring(currentKey.indexOf("$ex_") + "$ex_".length());
        } else if (currentKey.contains(":")) {
            isComposite = true;
        }

        // Only a "$" after the first character marks a join; a key that still starts with "$" is
        // not split at all.
        if (currentKey.contains("$") && currentKey.indexOf("$") != 0) {
            joinTableName = currentKey.substring(0, currentKey.indexOf("$"));
            currentKey = currentKey.substring(1 + currentKey.indexOf("$"));
        }

        if (isTableLookup) {
            currentKey = setTableLookupFields(currentKey);
        }

        if (isComposite || currentKey.contains(":")) {
            isComposite = true;
            currentKey = setCompositeField(currentKey);
        }

        dataItemName = currentKey;
        return this;
    }

    public static @NonNull QueryKey fromString(@NonNull String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_EMPTY, key);
        }

        if (key.startsWith("-")) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_STARTS_WITH_SORT, key);
        }

        if (key.startsWith("@")) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_STARTS_WITH_AGGREGATION, key);
        }

        return new QueryKey(key).parseQueryKey(key);
    }

    private String setTableLookupFields(@NonNull String key) {
        // String.split drops trailing empty strings, so "cust_" yields one part and is reported as
        // having no related fields. "a_b_c_d" yields four parts and reports 3 related fields.
        String[] tlSplitKey = key.split("_");
        String newCurrentKey;

        if (tlSplitKey.length == 2) {
            relatedFieldParent = tlSplitKey[0];
            newCurrentKey = tlSplitKey[1];
        } else if (tlSplitKey.length == 3) {
            relatedFieldGrandparent = tlSplitKey[0];
            relatedFieldParent = tlSplitKey[1];
            newCurrentKey = tlSplitKey[2];
        } else {
            if (tlSplitKey.length <= 1) {
                throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.TABLE_LOOKUP_KEY_NO_RELATED_FIELDS, rawKey);
            }
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.TABLE_LOOKUP_KEY_TOO_MANY_RELATED_FIELDS,
                    rawKey, String.valueOf(tlSplitKey.length - 1));
        }

        return newCurrentKey;
    }

    private String setCompositeField(@NonNull String key) {
        int idx = key.indexOf(":");
        // A missing colon (index -1), a leading colon or a trailing colon each leave no name or no
        // subfield.
        if (idx <= 0 || idx == key.length() - 1) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.COMPOSITE_KEY_NO_SUBFIELD, rawKey);
        }
        // Only the text between the first and second colons becomes the subfield; anything after a
        // second colon is dropped.
        String[] compositeKeySplit = key.split(":");
        compositeSubfield = compositeKeySplit[1];

        return compositeKeySplit[0];
    }

    static void validateKeyIsNonEmpty(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FilterVisitorRuntimeException(FilterVisitorRuntimeException.ErrorCode.INVALID_QUERY_KEY_EMPTY, key);
        }
    }

    public @NonNull String getRawKey() {
        return rawKey;
    }

    public @Nullable String getDataItemName() {
        return dataItemName;
    }

    public @Nullable String getRelatedFieldParent() {
        return relatedFieldParent;
    }

    public @Nullable String getRelatedFieldGrandparent() {
        return relatedFieldGrandparent;
    }

    public @Nullable String getCompositeSubfield() {
        return compositeSubfield;
    }

    public @Nullable String getJoinTableName() {
        return joinTableName;
    }

    public boolean isComposite() {
        return isComposite;
    }

    public boolean isTableLookup() {
        return isTableLookup;
    }

    public boolean isQueryOperator() {
        return queryOperator != null;
    }

    public QueryOperator getQueryOperator() {
        return queryOperator;
    }

}
