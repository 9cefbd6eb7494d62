/*
 * Builds, per data item, a lookup from cross-reference source values to target values for one
 * external system, read from the ListLookupCrossReference table when the handler is constructed.
 * Both constructors delegate to build, which queries once per data item and keeps only items that
 * have at least one row. process rewrites matching String fields of a document in place.
 * processSingle translates one value and falls back to the input when no mapping exists. The flip
 * flag swaps which column is the key and which is the replacement.
 */
package net.sysaza.dataaccess.utilities;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CrossRefHandler {
    public static final String CROSS_REF_TABLE = "ListLookupCrossReference";
    private static final String EXTERNAL_SYSTEM = "ListLookupCrossRefExternalSystem";
    private static final String DATA_ITEM_NAME = "ListLookupCrossRefDataItem";
    private static final BdmType CROSS_REF_TABLE_TYPE = BdmType.TENANTCOREADMIN;
    private static final Map.Entry<String, BdmType> CROSS_REF_TABLE_ENTRY = Map.entry(CROSS_REF_TABLE, CROSS_REF_TABLE_TYPE);
    /**
     * Field types given to the query builder for the two filter fields.
     */
    private static final Map<String, NwDataFieldType> CROSS_REF_FIELD_TYPE_MAP = Map.of(
            EXTERNAL_SYSTEM, NwDataFieldType.TEXT,
            DATA_ITEM_NAME, NwDataFieldType.TEXT
    );
    /**
     * Column names for the replacement value and the lookup key; build swaps them when flip is
     * true, before any rows are read.
     */
    private String toValue = "ListLookupCrossRefToValue";
    private String fromValue = "ListLookupCrossRefFromValue";

    private NwContext nwCtx;

    private String externalSystem;
    /**
     * Keyed by data item name, then by source value.
     */
    private Map<String, Map<String, String>> xRefMap;

    public CrossRefHandler(NwContext nwCtx, String externalSystem, Iterable<String> dataItems) throws NwException {
        build(nwCtx, externalSystem, dataItems, false);
    }

    public CrossRefHandler(NwContext nwCtx, String externalSystem, Iterable<String> dataItems, boolean flip) throws NwException {
        build(nwCtx, externalSystem, dataItems, flip);

    }

    public Map<String, Map<String, String>> getCrossReferences() {
        return xRefMap;
    }

    public void process(Document doc) {
        for (Map.Entry<String, Map<String, String>> xRefs : xRefMap.entrySet()) {
            Object value = doc.get(xRefs.getKey());
            // Only String field values are looked up; other types and unmatched strings are left
            // unchanged. For example, a field value "A" with the mapping A→Active becomes
            // "Active".
            if (value != null && value instanceof String) {
                Object replace = xRefs.getValue().get((String) value);
                if (replace != null)
                    doc.put(xRefs.getKey(), replace);
            }
        }
    }

    /**
     * Reads the handler's map directly and returns the input value unchanged when the data item or
     * the value has no entry.
     */
    public static String processSingle(CrossRefHandler xRefHandler, String dataItem, String value) {
        if (xRefHandler.xRefMap.containsKey(dataItem)) {
            Map<String, String> xRef = xRefHandler.xRefMap.get(dataItem);
            if (xRef.containsKey(value))
                return xRef.get(value);
        }
        return value;
    }

    private void build(NwContext nwCtx, String externalSystem, Iterable<String> dataItems, boolean flip) throws NwException {
        this.nwCtx = nwCtx;
        this.xRefMap = new HashMap<>();
        this.externalSystem = externalSystem;
        // With flip set, each row maps its to-value back to its from-value, which gives the
        // reverse lookup.
        if (flip) {
            this.toValue = "ListLookupCrossRefFromValue";
            this.fromValue = "ListLookupCrossRefToValue";
        }

        for (String dataItem : dataItems) {
            addCrossReferences(dataItem);
        }
    }

    private void addCrossReferences(String dataItemName) throws NwException {
        // Filters rows to this handler's external system and the given data item.
        Document query = new Document(EXTERNAL_SYSTEM, externalSystem).append(DATA_ITEM_NAME, dataItemName);
        // Try-with-resources closes both the result set and the connection, even when reading
        // throws.
        try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, CROSS_REF_TABLE_TYPE);
             NwDbQueryResultSet resultSet = (new NwDbQueryStatementLowLevelBuilder(nwCtx, CROSS_REF_TABLE_ENTRY))
                     .setFieldTypeMap(CROSS_REF_FIELD_TYPE_MAP)
                     .setStreamMode(true)
                     .setFilterCriteria(query).build().execute(nwDbConn)) {
            HashMap<String, String> xRefs = new HashMap<>();
            while (resultSet.hasNext()) {
                Document xRef = resultSet.next();
                // Null rows are skipped, and putIfAbsent keeps the first to-value seen for a
                // repeated from-value.
                if (xRef != null)
                    xRefs.putIfAbsent(xRef.getString(fromValue), xRef.getString(toValue));
            }
            // Items with no rows get no entry, so process and processSingle treat them as
            // unmapped.
            if (!xRefs.isEmpty())
                xRefMap.put(dataItemName, xRefs);
        }
    }
}
