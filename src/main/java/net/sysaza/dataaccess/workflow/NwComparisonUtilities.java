/*
 * Compares the detail rows under one header record between the current data and another zone, and
 * reports each row as Added, Removed or Updated. The constructor reads the annotated fields of the
 * given data class to learn which fields identify a row and which are compared.
 * getMapOfRecordsToCompare loads the other zone's rows into a map keyed by a hash of the key
 * fields, and the caller supplies the current map in the same shape. compareSingleRecordHD then
 * diffs the two maps and calls compareSingleDetail for rows present in both, which marks changed
 * values inline.
 */
package net.sysaza.dataaccess.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.ObjectUtils;
import org.bson.Document;

public class NwComparisonUtilities<T extends NwDataEnabled & Comparable<T>>{

    public static final String EMPTY = "Empty";

    /**
     * Used to turn both documents into data objects, so whether two rows count as equal is decided
     * by that class's equals.
     */
    private final Class tClass;
    private final List<String> keyFieldsList;
    private final List<String> comparedFieldsList;
    private final List<String> skipFormattingFields;
    private final String table;
    /**
     * Only its BdmType is read, and it picks the database for both connections opened in
     * fetchDetailRecordsAsMap.
     */
    private final Map.Entry<String, BdmType> tableEntry;
    private final String headerTable;

    /**
     * A field flagged both as part of the key and for comparison goes into both lists.
     */
    public NwComparisonUtilities(Class tClass, List<String> skipFormattingFields, String table, Map.Entry<String, BdmType> tableEntry, String headerTable) {
        this.tClass = tClass;
        this.table = table;
        this.tableEntry = tableEntry;
        this.headerTable = headerTable;
        this.keyFieldsList = new ArrayList<>();
        comparedFieldsList = new ArrayList<>();
        this.skipFormattingFields = skipFormattingFields;
        List<NwDataField> nwDataFields = NwDataUtils.getNwDataFields(tClass);
        for (NwDataField field : nwDataFields) {
            if (field.isPartOfKey()) {
                keyFieldsList.add(field.key());
            }
            if (field.useInComparison()){
                comparedFieldsList.add(field.key());
            }
        }
    }

    /**
     * Opens a context for the same user and tenant but the given zone, and closes it once the
     * fetch returns. Returns an empty map if no header matches.
     */
    public Map<Integer, Document> getMapOfRecordsToCompare(NwBasicContext nwCtx, Document currentRecordFilterCriteria, String toZone) throws NwException {
        try (NwContext zoneCtx = new NwUserContextBuilder(nwCtx.getUser())
                .setTenant(nwCtx.getTenant())
                .setZone(toZone)
                .build()) {
            return fetchDetailRecordsAsMap(zoneCtx, currentRecordFilterCriteria);
        }
    }

    /**
     * Rows are split by map key. With current keys {1,2,3} and compared keys {2,3,4}, row 1 is
     * Added, row 4 is Removed, and rows 2 and 3 go to compareSingleDetail. The documents are
     * tagged in place through append, and the caller's currentMap loses its Added keys, so neither
     * map should be reused as it was.
     */
    public List<Document> compareSingleRecordHD(Map<Integer, Document> currentMap, Map<Integer, Document> comparedMap) throws NwException {
        HashSet<Integer> addedSet = new HashSet<>(currentMap.keySet());
        HashSet<Integer> removedSet = new HashSet<>(comparedMap.keySet());
        addedSet.removeAll(comparedMap.keySet());
        removedSet.removeAll(currentMap.keySet());
        List<Document> updatedRecords = new ArrayList<>();
        for (Integer key : addedSet) {
            updatedRecords.add(currentMap.get(key).append("ChangeTypeLookup", "Added"));
        }
        for (Integer key : removedSet) {
            updatedRecords.add(comparedMap.get(key).append("ChangeTypeLookup", "Removed"));
        }
        HashSet<Integer> keysToRemove = new HashSet<>(addedSet);
        keysToRemove.addAll(removedSet);
        currentMap.keySet().removeAll(keysToRemove);
        //compare common records between two maps (currentMap keySet is now only common records between two maps).
        for (Map.Entry<Integer, Document> entry : currentMap.entrySet()) {
            Document document = compareSingleDetail(entry.getValue(), comparedMap.get(entry.getKey()));
            if (document != null) {
                updatedRecords.add(entry.getValue().append("ChangeTypeLookup", "Updated"));
            }
        }
        // More than 700 changed rows of any kind aborts the whole comparison with
        // WF_SUB_TABLE_LIMIT_EXCEEDED; no partial list is returned.
        if (updatedRecords.size() > 700) {
            throw new WorkflowDiffToolException(WorkflowDiffToolException.ErrorCode.WF_SUB_TABLE_LIMIT_EXCEEDED);
        }

        return updatedRecords;
    }

    /**
     * Returns null when the two rows convert to equal objects. Otherwise it rewrites each compared
     * field of currentRecord and returns that same document. For example, "Open" against "Closed"
     * becomes "Open(Closed)", null against "X" becomes "Empty(X)", and "X" against "" becomes
     * "X(Empty)". Fields in skipFormattingFields keep their value and gain an entry named with the
     * suffix Compared that holds the other value. Equal fields and fields empty on both sides are
     * left alone, so rows that differ only outside comparedFieldsList come back non-null with
     * nothing marked.
     */
    public Document compareSingleDetail(Document currentRecord, Document comparedRecord) throws NwException {
        Object currentObj = NwDataUtils.documentToObject(tClass, currentRecord);
        Object comparedObj = NwDataUtils.documentToObject(tClass, comparedRecord);
        if (currentObj.equals(comparedObj)) {
            //Records are equal therefore there is no update.
            return null;
        }
        for (String comparedField : comparedFieldsList) {
            if (skipFormattingFields.contains(comparedField)){
                currentRecord.put(comparedField + "Compared", comparedRecord.get(comparedField));
            } else if (ObjectUtils.isEmpty(currentRecord.get(comparedField)) && ObjectUtils.isNotEmpty(comparedRecord.get(comparedField))){
                currentRecord.put(comparedField, EMPTY +
                        '(' + comparedRecord.get(comparedField) + ')');
            } else if (ObjectUtils.isNotEmpty(currentRecord.get(comparedField)) && ObjectUtils.isEmpty(comparedRecord.get(comparedField))){
                currentRecord.put(comparedField, currentRecord.get(comparedField) + "("
                        + EMPTY + ')');
            } else if (currentRecord.get(comparedField) != null && !currentRecord.get(comparedField).equals(comparedRecord.get(comparedField))){
                currentRecord.put(comparedField, currentRecord.get(comparedField) + "(" + comparedRecord.get(comparedField) + ")");
            }
        }
        return currentRecord;
    }

    /**
     * Only the first header matching filterCriteria is used. Its nwId selects the detail rows
     * through nwHeaderId, which are streamed on a second connection while the first is still open.
     * When two rows share a key hash, only the later one is kept.
     */
    private Map<Integer, Document> fetchDetailRecordsAsMap(NwContext nwCtx, Document filterCriteria) throws NwException {
        Map<Integer, Document> detailMap = new HashMap<>();
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, tableEntry.getValue())) {

            NwDbQueryResultSet headerResult = new NwDbQueryStatementHighLevelBuilder(nwCtx, headerTable)
                .setFilterCriteria(filterCriteria)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(connection);

            if (headerResult.hasNext()) {
                Document processedRecord = headerResult.next();
                String headerIdValue = processedRecord.getString("nwId");

                try (NwDbConnection connection2 = NwDbConnection.getConnection(nwCtx, tableEntry.getValue())) {
                    NwDbQueryResultSet detailResult = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                        .setFilterCriteria(new Document("nwHeaderId", headerIdValue))
                        .setStreamMode(true)
                        .build()
                        .execute(connection2);

                    while (detailResult.hasNext()) {
                        Document detailRecord = detailResult.next();

                        detailMap.put(getKeyValueHash(detailRecord), detailRecord);
                    }
                }
            }
        }
        return detailMap;
    }

    /**
     * Builds a Document from only the non-empty key fields, in keyFieldsList order, and hashes it.
     * A row whose key field is empty therefore hashes the same as a row that lacks the field.
     */
    private int getKeyValueHash(Document doc){
        Document keyFieldsOnly = new Document();
        for (String keyField : keyFieldsList) {
            if(ObjectUtils.isNotEmpty(doc.get(keyField))){
                keyFieldsOnly.append(keyField, doc.get(keyField));
            }

        }

        return keyFieldsOnly.hashCode();
    }
}
