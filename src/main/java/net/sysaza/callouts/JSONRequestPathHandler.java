package net.sysaza.callouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sysaza.callouts.exceptions.NwSysEndpointException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds an endpoint's request body: the configured body is copied and each request mapping
 * writes its value at its JSON path, creating the objects and arrays on the way. The counterpart
 * of {@link JSONResponsePathHandler}.
 * <p>
 * A mapping's key names the source field ("Sub_Field" for a subtable field, the constant itself
 * for a constant mapping) and its value the JSON path, e.g. "$.order.lines[*].qty". For a top level
 * field the first [*] stands for the populated record; for a subtable field the last [*] stands for
 * the subtable entry, and a first one of two for the record. Paths of a body wrapped under "root"
 * start with "root$". Null values are not written.
 */
public class JSONRequestPathHandler {

    /**
     * A unique object compared by identity, so no name segment can collide with it; ['*'] stays
     * the String "*".
     */
    private static final Object WILDCARD = new Object();
    /**
     * Three forms, one per group: .name (1), ['quoted name'] (2) and [index or *] (3). parsePath
     * relies on these group numbers.
     */
    private static final Pattern PATH_PART = Pattern.compile("\\.([^.\\[]+)|\\['([^']*)']|\\[(\\d+|\\*)]");
    private static final String ROOT_PREFIX = "root$";

    private final ExtEndptContext endpointCtx;
    private final Document requestBody;
    private final List<ExtEndptKeyValuePair> fieldMapList;
    private final Map<String, String> secretMap;
    private final String requestSchema;

    public JSONRequestPathHandler(@NonNull ExtEndptContext endpointCtx, @Nullable Document requestBody,
            @Nullable List<ExtEndptKeyValuePair> fieldMapList, @Nullable Map<String, String> secretMap,
            @Nullable String requestSchema) {
        this.endpointCtx = endpointCtx;
        this.requestBody = requestBody;
        this.fieldMapList = fieldMapList == null ? List.of() : fieldMapList;
        this.secretMap = secretMap;
        this.requestSchema = requestSchema;
    }

    /**
     * @return the request body, or null when the endpoint has neither a body nor request mappings
     */
    public @Nullable Document populateBody() throws NwSysEndpointException {
        if (requestBody == null && fieldMapList.isEmpty()) {
            return null;
        }
        // JSON round trip gives a deep copy, so writes never reach the configured requestBody kept
        // for later calls.
        Document body = requestBody == null ? new Document() : Document.parse(requestBody.toJson());
        List<Document> records = endpointCtx.getPopulatedSchemas();
        for (ExtEndptKeyValuePair mapping : fieldMapList) {
            List<Object> path = parsePath(mapping.getValue());
            long wildcards = path.stream().filter(part -> part == WILDCARD).count();
            String key = mapping.getKey();
            // Constants and keys without "_" are top level fields.
            if (mapping.getType() == ExtEndptKeyValuePair.Type.CONSTANT || !key.contains("_")) {
                if (wildcards == 0) {
                    // Without a wildcard only the first record counts; with no records the value
                    // is read with a null record.
                    write(body, path, value(mapping, records.isEmpty() ? null : records.get(0), 0));
                }
                // One write per record, the first [*] set to the record index. Any further [*]
                // stays and write skips that path.
                for (int record = 0; wildcards > 0 && record < records.size(); record++) {
                    write(body, fill(path, record, -1), value(mapping, records.get(record), 0));
                }
            } else {
                String subtable = key.substring(0, key.indexOf('_'));
                if (wildcards == 0) {
                    // A subtable field on a plain path takes entry 0 of the first record.
                    write(body, path, value(mapping, records.isEmpty() ? null : records.get(0), 0));
                }
                // Two or more [*]: every record; exactly one: only the first record, its [*]
                // taking the entry index; none: no loop. E.g. "$.lines[*].qty" with 3 records
                // writes only record 0's entries.
                int recordCount = wildcards > 1 ? records.size() : wildcards == 1 ? Math.min(1, records.size()) : 0;
                for (int record = 0; record < recordCount; record++) {
                    Document source = records.get(record);
                    List<Document> entries = source.getList(subtable, Document.class);
                    int entryCount = entries == null ? 0 : entries.size();
                    for (int entry = 0; entry < entryCount; entry++) {
                        // With two [*] the record fills the first and the entry the second; with
                        // one the entry fills it.
                        write(body, fill(path, wildcards > 1 ? record : entry, wildcards > 1 ? entry : -1),
                            value(mapping, source, entry));
                    }
                }
            }
        }
        return body;
    }

    private Object value(ExtEndptKeyValuePair mapping, Document record, int index) throws NwSysEndpointException {
        if (mapping.getType() == ExtEndptKeyValuePair.Type.CONSTANT) {
            return mapping.getKey();
        }
        return mapping.getValue(endpointCtx, record, secretMap, index, requestSchema, true);
    }

    private static List<Object> parsePath(String jsonPath) {
        // "root$.a" becomes "$.root.a", so wrapped bodies parse like any other path.
        String path = jsonPath.startsWith(ROOT_PREFIX) ? "$.root" + jsonPath.substring(ROOT_PREFIX.length()) : jsonPath;
        if (!path.startsWith("$")) {
            throw new IllegalArgumentException("Invalid JSON path in request mapping: " + jsonPath);
        }
        List<Object> parts = new ArrayList<>();
        Matcher matcher = PATH_PART.matcher(path);
        // Start after "$". Each match must begin where the last ended, so any stray text stops the
        // loop and fails the check below, e.g. "$.a..b".
        int end = 1;
        while (end < path.length() && matcher.find(end) && matcher.start() == end) {
            if (matcher.group(3) != null) {
                // An index beyond the int range throws NumberFormatException.
                parts.add("*".equals(matcher.group(3)) ? WILDCARD : Integer.valueOf(matcher.group(3)));
            } else {
                parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            end = matcher.end();
        }
        // A bare "$" gives no parts and is rejected; write needs at least one.
        if (end != path.length() || parts.isEmpty()) {
            throw new IllegalArgumentException("Invalid JSON path in request mapping: " + jsonPath);
        }
        return parts;
    }

    /**
     * Replaces the first wildcard by first and the next by second (when not negative).
     */
    private static List<Object> fill(List<Object> path, int first, int second) {
        List<Object> result = new ArrayList<>(path);
        // Callers pass only paths with at least one wildcard; otherwise indexOf gives -1 and set
        // throws.
        int index = result.indexOf(WILDCARD);
        result.set(index, first);
        if (second >= 0) {
            result.set(result.indexOf(WILDCARD), second);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void write(Document body, List<Object> path, Object value) {
        // Null values and paths with an unfilled wildcard are skipped without error.
        if (value == null || path.contains(WILDCARD)) {
            return;
        }
        Object node = body;
        for (int i = 0; i < path.size(); i++) {
            Object part = path.get(i);
            // On a list, an index past the end reads as null, so that slot is created.
            Object existing = node instanceof Map ? ((Map<String, Object>) node).get(part)
                : ((List<Object>) node).size() > (Integer) part ? ((List<Object>) node).get((Integer) part) : null;
            Object next;
            if (i == path.size() - 1) {
                next = value;
            } else if (path.get(i + 1) instanceof Integer) {
                // The kind of the next part decides the container: an index needs a list, a name a
                // Document. An existing value of the wrong kind is replaced.
                next = existing instanceof List ? existing : new ArrayList<>();
            } else {
                next = existing instanceof Map ? existing : new Document();
            }
            // Identity check: existing containers are walked into, not written again.
            if (next != existing) {
                if (node instanceof Map) {
                    ((Map<String, Object>) node).put((String) part, next);
                } else {
                    List<Object> list = (List<Object>) node;
                    // Pads with nulls, e.g. index 3 in an empty list gives [null, null, null,
                    // value].
                    while (list.size() <= (Integer) part) {
                        list.add(null);
                    }
                    list.set((Integer) part, next);
                }
            }
            node = next;
        }
    }
}
