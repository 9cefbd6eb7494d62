/*
 * Builds a SQL ORDER BY clause from two sort lists in a BSON specification. The top-level
 * "ViewSort" list holds field names, with an optional leading '-' for descending. The
 * "nwQueryObject.nwSort" list holds documents with "field" and "order". View sorts always come
 * first, query sorts follow, and any non-empty clause ends with ";". Field names become column
 * references through the inherited generateFieldReference: view sorts pass true and query sorts
 * pass false.
 */
package net.sysaza.reporting.jrxml;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

final class OrderByClauseGenerator extends SqlFragmentGenerator {

    /**
     * Read once in the constructor; it is null when the "ViewSort" key is absent, which
     * processViewSort treats as empty.
     */
    List<String> viewSort;

    public OrderByClauseGenerator(@NonNull Document bson, boolean addFields) {
        super(bson, addFields);
        viewSort = parseViewSort(bson);
    }

    private static List<String> parseViewSort(Document bson) {
        return bson.getList("ViewSort", String.class);//$NON-NLS-1$
    }

    @Override
    public @NonNull String generate() {
        Document bson = getJson();
        List<Document> sort = bson.getDocument("nwQueryObject")
            .getDocumentList("nwSort");//$NON-NLS-1$
        // A missing "nwSort" list arrives here as null and counts as no query sorts.
        return processSort(sort);
    }

    private @NonNull String processSort(List<Document> sorts) {
        String viewSortString = processViewSort();
        String orderByClause;
        // With no view sort, the query sorts alone start the clause; with neither list, the result
        // is "" and carries no semicolon.
        if (viewSortString.isEmpty()) {
            if (sorts == null || sorts.isEmpty()) {
                orderByClause = "";
            } else {
                orderByClause = sorts.stream()
                    .map(doc ->
                        getFieldFromSort(doc) + " " +
                            getOrderFromSort(doc))//$NON-NLS-1$
                    .collect(Collectors.joining(", ",  //$NON-NLS-1$
                        " ORDER BY ", ";"));  //$NON-NLS-1$
            }
        } else {
            // Example: view sort ["-name"] and query sort [{field: "age"}] give " ORDER BY <name>
            // DESC, <age> ASC;".
            StringBuilder orderByClauseBuilder = new StringBuilder();
            orderByClauseBuilder.append(viewSortString);
            if (sorts == null || sorts.isEmpty()) {
                orderByClauseBuilder.append(";");
            } else {
                // The ", " prefix attaches the query sorts to the terms already started by the
                // view sort.
                orderByClauseBuilder.append(sorts.stream()
                    .map(doc -> getFieldFromSort(doc) + " " +
                        getOrderFromSort(doc)) //$NON-NLS-1$
                    .collect(Collectors.joining(", ",  //$NON-NLS-1$
                        ", ", ";")));  //$NON-NLS-1$
            }

            orderByClause = orderByClauseBuilder.toString();

        }
        return orderByClause;
    }

    /**
     * Returns "" for a null or empty list; otherwise the text begins with " ORDER BY " and has no
     * trailing semicolon.
     */
    private @NonNull String processViewSort() {
        if (CollectionUtils.isEmpty(viewSort)) {
            return "";
        }
        StringBuilder viewOrderByClause = new StringBuilder(" ORDER BY ");
        boolean addComma = false;
        for(String viewSortField : viewSort) {
            String order = "ASC";
            // Each entry must be non-empty because its first character is read; "-total" becomes
            // field "total" sorted DESC.
            if (viewSortField.charAt(0) == '-') {
                order = "DESC";
                viewSortField = viewSortField.substring(1);
            }

            if (addComma) {
                viewOrderByClause.append(", "); //$NON-NLS-1$
            } else {
                addComma = true;
            }
            viewOrderByClause.append(
                generateFieldReference(viewSortField, true))//$NON-NLS-1$
                .append(" ") //$NON-NLS-1$
                .append(order);
        }


        return viewOrderByClause.toString();
    }

    //todo: update for case insensitive
    private @NonNull String getFieldFromSort(@NonNull Document sort) {
        // A sort document without "field" passes an empty name to generateFieldReference.
        String rawFieldName = sort.getString("field", "");//$NON-NLS-1$ //$NON-NLS-2$
        return generateFieldReference(rawFieldName, false);
    }

    private static @NonNull String getOrderFromSort(@NonNull Document sort) {
        // Only "DESC" in any letter case gives descending; a missing or other value gives ASC.
        return "DESC".equalsIgnoreCase(sort.getString("order")) ? //$NON-NLS-1$ //$NON-NLS-2$
            "DESC" : "ASC"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
