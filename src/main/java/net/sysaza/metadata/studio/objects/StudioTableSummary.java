package net.sysaza.metadata.studio.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * Non-persisted class for grouping Nate table data together.
 *
 */
public class StudioTableSummary implements Serializable {

    private final String table;

    private final Document pendingNwIds;

    /**
     * Each entry maps a table name to a document whose allPendingNwIds holds nwId-to-details
     * pairs. A non-Document value fails with ClassCastException.
     */
    StudioTableSummary(Map.Entry<String, Object> summary){
        table = summary.getKey();
        pendingNwIds = ((Document) summary.getValue()).getDocument("allPendingNwIds");
    }

    public String getTable() {
        return table;
    }

    /**
     * Returns a map of nwId-to-disposition for this table.
     * @return Map<String, String> containing nwIds for a given table and their dispositions
     */
    public Map<String, String> getPendingRecords() {
        // A fresh map is built on every call, so changes to it do not affect this summary. A
        // missing allPendingNwIds throws NullPointerException.
        Map<String, String> allPendingRecords = new HashMap<>();
        pendingNwIds.entrySet().forEach(entry -> {
            allPendingRecords.put(entry.getKey(), ((Document) entry.getValue()).getString("disposition"));
        });
        return allPendingRecords;
    }
}
