/*
 * Keeps a map from dynamic sort name to its table and ordered sort elements. put registers or
 * replaces an entry. getSortElements and getSortTable throw UNITITIALIZED_SORT for a name never
 * put. getAllSortValues flattens every entry into one Document of comma-joined elements.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

// Holds the table and sort elements of each dynamic sort, keyed by the dynamic sort name.
public class DynamicSortProvider {
    private final Map<String, DynamicSortRT> dynamicSorts = new HashMap<String, DynamicSortRT>();

    /**
     * The containsKey check comes first so an unregistered name raises the run-time exception
     * instead of a NullPointerException on get.
     */
    public List<String> getSortElements(String dynamicSortName) throws NwSysLBRunTimeException {
        if(!dynamicSorts.containsKey(dynamicSortName)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UNITITIALIZED_SORT, dynamicSortName);
        }
        return dynamicSorts.get(dynamicSortName).getSortElements();
    }

    public String getSortTable(String dynamicSortName) throws NwSysLBRunTimeException {
        if(!dynamicSorts.containsKey(dynamicSortName)) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UNITITIALIZED_SORT, dynamicSortName);
        }
        return dynamicSorts.get(dynamicSortName).getTable();
    }

    /**
     * Each sort becomes one field whose value is its elements joined by commas; for example
     * ["name","date"] gives "name,date", and an empty list gives "".
     */
    public Document getAllSortValues(){
        Document dynamicSortDoc = new Document();
        for (Map.Entry<String, DynamicSortRT> entry : dynamicSorts.entrySet()){
            DynamicSortRT dynamicSortRT = entry.getValue();
            dynamicSortDoc.put(entry.getKey(), String.join(",", dynamicSortRT.getSortElements()));
        }
        return dynamicSortDoc;
    }
    /**
     * A second put with the same name replaces the earlier table and elements. A null list is
     * stored as an empty list so that later joins and reads never see null.
     */
    public void put(String dynamicSortName, String table, List<String> sortElements){
        if (sortElements == null) {
            sortElements = new ArrayList<String>();
        }
        dynamicSorts.put(dynamicSortName, new DynamicSortRT(sortElements, table));
    }

    private static class DynamicSortRT {
        private final List<String> sortElements;
        private final String table;

        public DynamicSortRT(List<String> sortElements, String table) {
            // The list is kept by reference, so later changes to the caller's list show up in the
            // stored sort.
            this.sortElements = sortElements==null? new ArrayList<String>() : sortElements;
            this.table = table;
        }

        public List<String> getSortElements() {
            return sortElements;
        }

        public String getTable() {
            return table;
        }

    }
}
