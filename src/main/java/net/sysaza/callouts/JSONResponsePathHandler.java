/*
 * Turns a JSON response body into a list of BSON documents, one per output row, by reading each
 * configured mapping's JsonPath. The constructor groups the mappings by the key prefix before the
 * first underscore. Keys such as "lines_sku" then feed a nested list under "lines", while plain
 * keys become top-level fields. populateDocList parses the body, sizes the row count from the
 * first wildcard lists, then fills each row group by group, copying constants verbatim. Path reads
 * go through a per-instance cache, so a path that resolves to a value is evaluated once across all
 * rows.
 */
package net.sysaza.callouts;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.ReadContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.sysaza.callouts.exceptions.NwAppEndpointException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JSONResponsePathHandler will take the responseBody string and map it to the endpoint's responseFieldMap.
 * Its populateDocList() method returns the resulting document list.
 */
public class JSONResponsePathHandler {

    /**
     * Results of JsonPath reads, keyed by the exact path string. A read that yields null is not
     * stored, because HashMap.computeIfAbsent skips null values, so that path is read again on the
     * next request.
     */
    private final HashMap<String, Object> readContextCache = new HashMap<>();
    /**
     * Stays null until populateDocList parses a non-empty body; while it is null, only CONSTANT
     * mappings produce values.
     */
    ReadContext readContext = null;

    private final ExtEndptContext endpointContext;
    private final String responseBody;
    private final Iterable<ExtEndptKeyValuePair> responseFieldMapList;
    /**
     * Mappings grouped by target: the prefix before the first underscore, or FIELD_MAP_KEY for
     * keys without one; filled once from the constructor.
     */
    private final Map<String, TargetMappings> mapOfMappings = new HashMap<>();
    private static final String FIELD_MAP_KEY = "topLevelFields";

    /**
     * JSONResponsePathHandler constructor.
     * @param endpointCtx The context of the endpoint this JSONResponsePathHandler is acting for.
     * @param body String representing endpoint response body
     * @param fieldMapList The endpoint's response field map
     * @throws NullPointerException if endpointCtx or fieldMapList is null
     */
    public JSONResponsePathHandler(@NonNull ExtEndptContext endpointCtx,
                                   @Nullable String body,
                                   @NonNull Iterable<ExtEndptKeyValuePair> fieldMapList) {
        
        Objects.requireNonNull(endpointCtx, "Endpoint context cannot be null");
        Objects.requireNonNull(fieldMapList, "Field map cannot be null when mapping an endpoint payload");

        this.endpointContext = endpointCtx;
        this.responseBody = body;
        this.responseFieldMapList = fieldMapList;
        
        // Grouping runs here, before any parsing, because each group's flattened flag depends only
        // on the mapping paths.
        separateMappingsByTarget();
    }

    private void separateMappingsByTarget() {
        for (ExtEndptKeyValuePair mapping : this.responseFieldMapList) {
            String mapKey = JSONResponsePathHandler.FIELD_MAP_KEY;
            if (mapping.getKey().contains("_")) {
                // For "lines_sku" the group is "lines"; only the first underscore counts, so
                // "a_b_c" goes to group "a".
                mapKey = mapping.getKey().substring(0, mapping.getKey().indexOf('_'));
            }

            // putIfAbsent keeps the first TargetMappings for a prefix, so later mappings of the
            // same group accumulate in it in their listed order.
            this.mapOfMappings.putIfAbsent(mapKey, new TargetMappings());
            this.mapOfMappings.get(mapKey).addMapping(mapping);
        }
    }

    private Object getReadContextEntry(String path) {
        return getReadContextEntry(path, false);
    }

    private Object getReadContextEntry(String path, boolean nullOnError) {
        return readContextCache.computeIfAbsent(path, key -> {
            try {
                Object returnObj = readContext.read(path);
                // Numbers that JsonPath returns as BigDecimal are stored as double, so documents
                // receive a plain double value.
                if (returnObj instanceof BigDecimal) {
                    returnObj = ((BigDecimal) returnObj).doubleValue();
                }
                return returnObj;
            } catch (Exception e) {
                // With nullOnError a failure becomes a null result, including a read made while
                // readContext is still null. Otherwise the exception leaves computeIfAbsent and
                // reaches the caller's catch.
                if (nullOnError) {
                    return null;
                } else {
                    throw e;
                }
            }
        });
    }

    /**
     * Maps the endpoint response body to a list of documents.
     * These documents will be used to populate the response table entity for this endpoint.
     * @return - a list of JSON documents to be used in populating the endpoint response table
     * @throws NwAppEndpointException on a JSON parsing error
     */
    public List<Document> populateDocList() throws NwAppEndpointException {
        // An empty or null body skips parsing; the loop below still yields one document holding
        // only the constant fields.
        if (!StringUtils.isEmpty(responseBody)) {
            try {
                readContext = JsonPath.parse(responseBody);
            } catch (Exception e) {
                throw new NwAppEndpointException(endpointContext,
                        true,
                        NwAppEndpointException.ErrorCode.PARSE_RESPONSE,
                        endpointContext.getEndpointName());
            }
        }

        List<Document> docList = new ArrayList<>();
        // The count is at least 1, so the do-while builds at least one document, which cleanList
        // needs.
        int totalRecords = determineTotalRecords();
        do {
            Document currentDoc = new Document();
            for (JSONResponsePathHandler.TargetMappings targetMappings : this.mapOfMappings.values()) {

                for (ExtEndptKeyValuePair fieldMap : targetMappings.getMappingList()) {
                    if (fieldMap.getType() == ExtEndptKeyValuePair.Type.CONSTANT) {
                        currentDoc.put(fieldMap.getKey(), fieldMap.getValue());
                    } else if (readContext != null) {
                        // docList.size() is the index of the row being built, e.g. 0 for the first
                        // document and 2 for the third; it replaces the first wildcard of
                        // row-level paths.
                        processFieldMap(docList.size(), currentDoc, fieldMap, targetMappings.isFlattenedMapping());
                    }
                }
            }
            // Rows are added even when empty; cleanList removes those afterwards.
            docList.add(currentDoc);

        } while (docList.size() < totalRecords);

        // drop empty documents
        return cleanList(docList);
    }

    /**
     * The row count is the largest size among the lists named by indefinite paths, defaulting to
     * 1. For "$.orders[*].id" the prefix "$.orders[*]" is read, and with four orders the result is
     * 4. Subtable mappings count only when their path has more than one '*', as in
     * "$.orders[*].lines[*].sku", where the first wildcard selects the row. Constants, definite
     * paths and paths that read as null are skipped.
     */
    private int determineTotalRecords() {

        int totalRecords = 1;
        for(ExtEndptKeyValuePair fieldMap : responseFieldMapList) {
            try {
                if (fieldMap.getType() != ExtEndptKeyValuePair.Type.CONSTANT) {
                    // Read with nullOnError, so a missing path only leaves this mapping out of the
                    // count.
                    if (!JsonPath.isPathDefinite(fieldMap.getValue()) && getReadContextEntry(fieldMap.getValue(), true) != null) {
                        if (fieldMap.getKey().contains("_")) {
                            int splatCount = StringUtils.countMatches(fieldMap.getValue(), "*");
                            if ( splatCount > 1) {
                                // Cuts the path just after its first "[*]", keeping the three
                                // wildcard characters.
                                String listJsonPath = fieldMap.getValue().substring(0, fieldMap.getValue().indexOf("[*]") + 3);
                                Object listAsObject = getReadContextEntry(listJsonPath);
                                if (listAsObject instanceof List) {
                                    totalRecords = Math.max(totalRecords, ((List<?>)listAsObject).size());
                                }
                            }
                        } else {
                            String listJsonPath = fieldMap.getValue().substring(0, fieldMap.getValue().indexOf("[*]") + 3);
                            Object listAsObject = getReadContextEntry(listJsonPath);
                            if (listAsObject instanceof List) {
                                totalRecords = Math.max(totalRecords, ((List<?>)listAsObject).size());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one mapping is logged, and the remaining mappings still count.
                endpointContext.getLogger().log("Failure to map response to response table. Endpoint " + endpointContext.getEndpointName()
                        + ". " + "Field " + fieldMap.getKey() + " Exception:" + e.getMessage());
            }
        }
        return totalRecords;
    }

    /**
     * Definite paths on top-level keys give the same value in every row; everything else is
     * resolved per row index. Any exception is logged and leaves the field out of this row, while
     * the other fields go on.
     */
    private void processFieldMap(int currentDocIndex, Document currentDoc, ExtEndptKeyValuePair fieldMap, boolean isFlattened) {
        try {
            if (JsonPath.isPathDefinite(fieldMap.getValue()) && !fieldMap.getKey().contains("_")) { // root
                currentDoc.put(fieldMap.getKey(), getReadContextEntry(fieldMap.getValue()));
            } else {
                populateIndefiniteDocList(currentDocIndex, currentDoc, fieldMap, isFlattened);
            }
        } catch (Exception e) {
            endpointContext.getLogger().log("Failure to map response to response table. Endpoint " + endpointContext.getEndpointName()
                    + ". " + "Field " + fieldMap.getKey() + " Exception:" + e.getMessage());
        }
    }

    // individual fieldMap
    private void populateIndefiniteDocList(int currentDocIndex, Document currentDoc, ExtEndptKeyValuePair fieldMap, boolean isFlattened) {

        if (fieldMap.getKey().contains("_")) { // subtable field
            populateSubtableDocList(currentDocIndex, currentDoc, fieldMap, isFlattened);
        } else {
            populateTableDocList(currentDocIndex, currentDoc, fieldMap);
        }
    }

    /**
     * Resolves a top-level field for one row: the first '*' becomes the row index, so
     * "$.orders[*].id" at row 2 reads "$.orders[2].id". The unsubstituted path is read first as a
     * guard. If it is missing, the exception reaches processFieldMap's log; if it reads as null,
     * the field is not set.
     */
    private void populateTableDocList(int currentDocIndex, Document currentDoc, ExtEndptKeyValuePair fieldMap) {
        // replace only the first occurrence of * with docList size, and leave other *'s (if any) unchanged.
        String jsonPath = fieldMap.getValue().replaceFirst(Pattern.quote("*"), String.valueOf(currentDocIndex));

        // see if we can return the object
        if (getReadContextEntry(fieldMap.getValue()) != null) {
            currentDoc.put(fieldMap.getKey(), getReadContextEntry(jsonPath));
        }
    }

    /**
     * @param docList - a list of JSON documents
     * @return Returns a 'clean' list of JSON Documents, empty entries removed
     */
    private static List<Document> cleanList(List<Document> docList) {

        List<Document> cleanList = new ArrayList<>();
        // Expects at least one element and drains docList as it goes; populateDocList always
        // passes one or more.
        do {
            if (!docList.get(0).isEmpty()) {
                // Each kept document is rebuilt through toJson and Document.parse, so the result
                // holds new document objects with JSON-parsed values.
                cleanList.add(Document.parse(docList.get(0).toJson()));
            }
            docList.remove(0);
        } while (!docList.isEmpty());

        // When every row was empty, the result is a single empty document rather than an empty
        // list.
        if (cleanList.isEmpty()) {
            cleanList.add(new Document());
        }
        return cleanList;
    }

    /**
     * Fills one column of a nested list on the current row: field "lines_sku" writes "sku" into
     * the entries under "lines". Path "$.orders[*].lines[*].sku" at row 1 becomes
     * "$.orders[1].lines[*].sku". The list "$.orders[1].lines[*]" gives the entry count, and entry
     * 0 reads "$.orders[1].lines[0].sku".
     */
    private void populateSubtableDocList(int currentDocIndex, Document currentDoc, ExtEndptKeyValuePair fieldMap, boolean isFlattened) {
        boolean netNewSubtable = false;
        String fieldName = fieldMap.getKey().substring(0, fieldMap.getKey().indexOf('_'));
        // A list built by an earlier mapping of the same group is reused, so all columns of entry
        // i land in the same document.
        List<Document> subtableDocList = currentDoc.getDocumentList(fieldName);
        if (subtableDocList == null ) {
            subtableDocList = new ArrayList<>();
            netNewSubtable = true;
        }
        int totalSubtableEntries = 1;

        int splatCount = StringUtils.countMatches(fieldMap.getValue(), "*");
        String jsonPath = fieldMap.getValue();
        // Only paths with several wildcards, or groups whose mappings differ in wildcard count,
        // are tied to the row. A single-wildcard path like "$.tags[*].name" yields the same nested
        // list on every row.
        if (splatCount > 1 || isFlattened) {
            // replace only the first occurrence of * with docList size, and leave other *'s (if any) unchanged.
            jsonPath = jsonPath.replaceFirst(Pattern.quote("*"), String.valueOf(currentDocIndex));
        }

        // When no "[*]" remains, the whole path is read.
        String listJsonPath = jsonPath.substring(0, !jsonPath.contains("[*]") ? jsonPath.length() : jsonPath.indexOf("[*]") + 3);

        Object listAsObject = getReadContextEntry(listJsonPath);
        if(listAsObject instanceof List) { // Gather highest non-zero array size as subtable items.
            totalSubtableEntries = Math.max(totalSubtableEntries, ((List<?>) listAsObject).size());
        } else {
            // If the path does not name a list, the count falls back to the entries earlier
            // mappings made, and is at least one.
            totalSubtableEntries = Math.max(totalSubtableEntries, subtableDocList.size());
        }

        for (int i=0;i < totalSubtableEntries; i++) {
            Document subtableEntry;
            if (subtableDocList.size() <= i) {
                subtableEntry = new Document();
                subtableDocList.add(subtableEntry);
            } else {
                subtableEntry = subtableDocList.get(i);
            }
            // replace, not replaceFirst, substitutes i for every remaining '*'.
            String qualifiedJsonPath = jsonPath.replace("*", String.valueOf(i));
            try { // reading the path throws if the value does not exist.
                if (getReadContextEntry(qualifiedJsonPath) != null) {
                    subtableEntry.put(fieldMap.getKey().substring(fieldMap.getKey().indexOf('_') + 1) , getReadContextEntry(qualifiedJsonPath));
                }
            } catch (PathNotFoundException e) {
                // A missing value for one entry is logged and the loop goes on. Other exceptions
                // leave the loop and reach processFieldMap.
                endpointContext.getLogger().log("No value provided for external callout response mapping. " + qualifiedJsonPath );
            }
        }
        // Only a newly created list is put; a reused list is already stored under fieldName.
        if (netNewSubtable && !subtableDocList.isEmpty()) {
            currentDoc.put(fieldName, subtableDocList);
        }

    }

    /**
     * Holds one group's mappings and flags the group as flattened when its paths do not all carry
     * the same number of '*' wildcards. The count is taken from the first path that has any.
     */
    private static class TargetMappings {
        private final List<ExtEndptKeyValuePair> mappingList = new ArrayList<>();
        private boolean flattenedMapping = false;
        private int wildcards = 0;

        public void addMapping(ExtEndptKeyValuePair mapping) {
            this.mappingList.add(mapping);

            // The regex "[*]" is a character class matching a literal '*', so "$.a[*].b[*].c"
            // splits into three pieces, meaning two wildcards.
            String[] wildcardSplits = mapping.getValue().split("[*]");

            if (this.wildcards == 0 && wildcardSplits.length > 1) {
                this.wildcards = wildcardSplits.length - 1;
            } else if (this.wildcards != wildcardSplits.length - 1) {
                // For example, "$.orders[*].id" followed by "$.orders[*].lines[*].sku" counts 1
                // then 2, so the group is flattened; a wildcard-free path after a wildcard path
                // also flags it.
                this.flattenedMapping = true;
            }
        }

        public List<ExtEndptKeyValuePair> getMappingList() {
            return this.mappingList;
        }

        public boolean isFlattenedMapping() {
            return this.flattenedMapping;
        }
    }
}
