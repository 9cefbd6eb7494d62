/*
 * Tracks the pending entries of one table in a session as a document keyed by record id, with one
 * sub-document per record. Alongside it sits a set of the ids whose disposition is update or
 * delete, and a cache of RecordSummary wrappers built lazily over those sub-documents. The
 * constructor accepts an empty document, the two-key form that getDocument writes, or a raw
 * id-to-record map. That lets a summary be saved and rebuilt. Every removal method clears the id
 * from the document, the cache and the set together so the three stay in step.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

class TableSummary {

    private final String tableName;
    private final Document dataDocument; // Contains all pending entries: inserts, updates and deletes.
    private final Set<String> pendingNwIds; // Ids of the pending updates and deletes.
    // record summaries, cached as they get loaded
    private final Map<String, RecordSummary> recordSummaryCache;

    /**
     * An empty input keeps the same object and starts with an empty set. A document holding
     * "pendingUpdateAndDeleteNwIds" is read as the persisted form, and anything else is treated as
     * raw records.
     */
    TableSummary(String name, Document inDataDoc) {
        this.recordSummaryCache = new HashMap<>();
        this.tableName = name;
        if (inDataDoc.isEmpty()) {
            this.dataDocument = inDataDoc;
            this.pendingNwIds = new HashSet<>();
        } else if (inDataDoc.containsKey("pendingUpdateAndDeleteNwIds")) {
            this.pendingNwIds = new HashSet<>((List<String>) inDataDoc.getList("pendingUpdateAndDeleteNwIds"));
            this.dataDocument = inDataDoc.getDocument("allPendingNwIds");
        } else {
            this.pendingNwIds = buildSetOfIds(inDataDoc);
            this.dataDocument = inDataDoc;
        }
    }

    protected Collection<RecordSummary> getRecordSummaries() {
        return Collections.unmodifiableCollection(recordSummaryCache.values());
    }

    String getTableName() {
        return tableName;
    }

    /**
     * Produces the persisted form that the constructor recognises. The id set is copied into a
     * list, and the records document is embedded as is under "allPendingNwIds".
     */
    Document getDocument() {
        List<String> list = new ArrayList<>(this.pendingNwIds);
        return new Document().append("pendingUpdateAndDeleteNwIds", list).append("allPendingNwIds", dataDocument);
    }

    public void addToPendingNwIds(String nwId) {
        pendingNwIds.add(nwId);
    }

    void removePendingRecord(String nwId) {
        dataDocument.remove(nwId);
        recordSummaryCache.remove(nwId);
        pendingNwIds.remove(nwId);
    }

    Collection<String> removeByHeaderId(String headerId) {
        List<String> toRemove = getDetailIdsByHeaderId(headerId);
        toRemove.forEach(key -> {
            dataDocument.remove(key);
            recordSummaryCache.remove(key);
            pendingNwIds.remove(key);
        });
        return Collections.unmodifiableList(toRemove);
    }

    /**
     * Builds a fresh, uncached RecordSummary for every entry and keeps the ids whose header id
     * equals headerId. Entries with no header id never match, even when headerId is empty.
     */
    List<String> getDetailIdsByHeaderId(String headerId) {
        List<String> detailNwIds = new ArrayList<>();
        this.dataDocument.forEach((nwId, doc) -> {
            RecordSummary recordSummary = new RecordSummary((Document) doc);
            String recHeader = recordSummary.getHeaderNwId();
            if (!StringUtils.isEmpty(recHeader)
                    && recHeader.equals(headerId)) { // Filter out records without a header id.
                detailNwIds.add(nwId);
            }
        });
        return detailNwIds;
    }

    Set<String> getPendingIdSet() {
        return this.dataDocument.keySet();
    }

    /**
     * Returns the internal set itself, so changes made by the caller alter this summary.
     */
    Set<String> getPendingUpdatesAndDeletes() {
        return this.pendingNwIds;
    }

    boolean isEmpty() {
        return this.dataDocument.isEmpty();
    }

    int size() {
        return this.dataDocument.size();
    }

    /**
     * Counts entries whose summary is not a sub-table main. Calling getPendingRecord for each key
     * also fills the summary cache.
     */
    int nonSubTableCount() {
        int count = 0;
        for (String key : this.dataDocument.keySet()) {
            count += getPendingRecord(key).isSubTableMain() ? 0 : 1;
        }
        return count;
    }

    /**
     * On a cache miss with no sub-document for the id, an empty one is stored in the records
     * document. So this lookup can add an entry that size and getPendingIdSet then include.
     */
    RecordSummary getPendingRecord(String nwId) {
        String rowId = Objects.requireNonNull(nwId);
        return recordSummaryCache.computeIfAbsent(rowId, key -> {
            Document summaryDoc = dataDocument.getDocument(key);
            if (summaryDoc == null) {
                summaryDoc = new Document();
                dataDocument.put(key, summaryDoc);
            }
            return new RecordSummary(summaryDoc);
        });
    }

    /**
     * An entry that getPendingRecord created empty is not counted as pending here.
     */
    boolean isRecordPending(String nwId) {
        return this.dataDocument.containsKey(nwId) && !dataDocument.getDocument(nwId).isEmpty();
    }

    /**
     * The disposition text is compared ignoring case with the toString of UPDATED and DELETED. For
     * example, records a with "updated" and b matching INSERTED give the set {a}.
     */
    private static Set<String> buildSetOfIds(Document records) {
        Set<String> pendingIds = new HashSet<>();
        for (Map.Entry<String, Object> entry : records.entrySet()) {
            Document record = (Document) entry.getValue();
            if (record.getString("disposition")
                    .equalsIgnoreCase(NateDisposition.UPDATED.toString())
                    ||
                    record.getString("disposition")
                            .equalsIgnoreCase(NateDisposition.DELETED.toString())) {
                pendingIds.add(entry.getKey());
            }
        }
        return pendingIds;
    }

}
