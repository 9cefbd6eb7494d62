/*
 * Builds index descriptions from two BSON subtables, one of index rows and one of index field
 * rows, joined by IndexId. createTableIndexesFromIndexSubtables first groups the field rows by
 * IndexId through buildIndexMap, then makes one TableIndex per index row, carrying its primary and
 * unique flags and its field list in source order. Equality compares the id, both flags and the
 * fields position by position.
 */
package net.sysaza.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.tablecomparison.TableIndexField;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TableIndex {
    public static final String INDEX_ID = "IndexId";
    public static final String INDEX_FIELD = "IndexFieldName";
    private final String indexId;
    private final boolean isPrimaryIndex;
    private final boolean isUniqueIndex;
    private final List<TableIndexField> indexFields = new ArrayList<>();

    /**
     * A null indexesSubtable gives an empty list. An index row whose id is not a map key (an empty
     * id, or a null field subtable) gets null fields and so ends up with none. Two index rows
     * sharing an IndexId, say "A", look up the same list and both receive every "A" field row.
     */
    public static List<TableIndex> createTableIndexesFromIndexSubtables(List<Document> indexesSubtable, List<Document> indexFieldsSubtable) {
        Map<String, List<Document>> indexMap = buildIndexMap(indexesSubtable, indexFieldsSubtable);
        List<TableIndex> indexes = new ArrayList<>();
        if (indexesSubtable != null) {
            for (Document index : indexesSubtable) {
                String id = index.getString(INDEX_ID);
                // Missing PrimaryIndex or Unique values default to false.
                boolean primary = index.getBoolean("PrimaryIndex", false);
                boolean unique = index.getBoolean("Unique", false);
                indexes.add(new TableIndex(id, primary, unique, indexMap.get(id)));
            }
        }
        return indexes;
    }

    public String getIndexId() {
        return indexId;
    }

    public boolean isPrimaryIndex() {
        return isPrimaryIndex;
    }

    public boolean isUniqueIndex() {
        return isUniqueIndex;
    }

    public List<TableIndexField> getIndexFields() {
        return indexFields;
    }

    /**
     * Only primary or unique indexes qualify, so a plain non-unique index is left out.
     */
    public boolean includeInComparisonResults() { return isPrimaryIndex || isUniqueIndex; }

    /**
     * Compares an ordered list of fields for equality.  The indexFields must be the same size and in the same order
     */
    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (value == null || getClass() != value.getClass()) {
            return false;
        }
        TableIndex other = (TableIndex) value;
        if (!StringUtils.equals(this.indexId, other.indexId)) {
            return false;
        }
        if (this.isPrimaryIndex != other.isPrimaryIndex) {
            return false;
        }
        if (this.isUniqueIndex != other.isUniqueIndex) {
            return false;
        }
        // Checking sizes first guarantees that other.indexFields.get(i) below stays in range.
        if (this.indexFields.size() != other.indexFields.size()) {
            return false;
        }
        int i = 0;
        for (TableIndexField field : this.indexFields) {
            if (!field.equals(other.indexFields.get(i))) {
                return false;
            }
            i++;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same members as equals. The list hash is order-sensitive, which matches the
        // positional field comparison.
        return Objects.hash(indexId, isPrimaryIndex, isUniqueIndex, indexFields);
    }

    private TableIndex(String indexId, boolean isPrimaryIndex, boolean isUniqueIndex, List<Document> indexFields) {
        this.indexId = indexId;
        this.isPrimaryIndex = isPrimaryIndex;
        this.isUniqueIndex = isUniqueIndex;
        // A field row with an empty or missing IndexFieldName is dropped. IndexType defaults to
        // "ASC" and IgnoreCase to false. The list keeps the source order, which equals depends on.
        if (indexFields != null) {
            for (Document indexField : indexFields) {
                String field = indexField.getString(INDEX_FIELD);
                if (StringUtils.isNotEmpty(field)) {
                    this.indexFields.add(new TableIndexField(field, indexField.getString("IndexType", "ASC"), indexField.getBoolean("IgnoreCase", false)));
                }
            }
        }
    }

    private static @NonNull Map<String, List<Document>> buildIndexMap(List<Document> indexesSubtable, List<Document> indexFieldsSubtable) {
        Map<String, List<Document>> indexMap = new HashMap<>();
        // If either subtable is null, the map stays empty and every index gets no fields.
        if (indexesSubtable != null && indexFieldsSubtable != null)  {
            for (Document index : indexesSubtable) {
                String key = index.getString(INDEX_ID);
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                // Keys come from the index rows before any field row is read. A repeated IndexId
                // re-puts an empty list, which loses nothing at this point.
                indexMap.put(key, new ArrayList<>());
            }
            for (Document indexField : indexFieldsSubtable) {
                String key = indexField.getString(INDEX_ID);
                if (StringUtils.isEmpty(key) || !indexMap.containsKey(key)) {
                    continue;
                }
                // A field row whose IndexId matches no index row is skipped.
                indexMap.get(key).add(indexField);
            }
        }
        return indexMap;
    }
}
