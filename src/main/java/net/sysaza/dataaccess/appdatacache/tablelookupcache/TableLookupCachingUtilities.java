/*
 * Defines the key and value types for the table lookup cache. A value freezes a Document as JSON
 * text plus the table and id it came from, with version and disposition set afterwards for
 * records. A key identifies an entry by table, id, an optional nateId, a record flag and a field
 * list compared without regard to order.
 */
package net.sysaza.dataaccess.appdatacache.tablelookupcache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.Document;

public final class TableLookupCachingUtilities {
    private TableLookupCachingUtilities() {
    }

    public static class TableLookupCachingValue {
        /**
         * Held as JSON, so later changes to the Document passed in do not reach the cached entry.
         */
        private final String doc;
        private final String table;
        private final String id;
        private String version;
        /**
         * Held as Object; the cache casts it back to NateDisposition when rebuilding a record.
         */
        private Object disposition;

        public String getDoc() {
            return this.doc;
        }

        public String getTable() {
            return this.table;
        }

        public String getId() {
            return this.id;
        }

        public String getVersion() {
            return this.version;
        }

        public Object getDisposition() {
            return this.disposition;
        }

        /**
         * doc must be non-null, since toJson is called on it at once.
         */
        public TableLookupCachingValue(Document doc, String table, String id) {
            this.doc = doc.toJson();
            this.table = table;
            this.id = id;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setDisposition(Object disposition) {
            this.disposition = disposition;
        }
    }

    public static class TableLookupCacheKey implements Serializable {
        private final String table;
        private final String nwid;
        private final String nateId;
        private final boolean isNateRecord;
        private final List<String> fields;

        public TableLookupCacheKey(String table, String nwid, String nateId, boolean isNateRecord, List<String> fields) {
            this.table = table;
            this.nwid = nwid;
            this.nateId = nateId;
            this.isNateRecord = isNateRecord;
            // Copies the list and turns null into an empty list, so changing the caller's list
            // later cannot alter a key already in a map.
            this.fields = fields == null ? new ArrayList<>() : new ArrayList<>(fields);
        }

        public String getTable() {
            return this.table;
        }

        public boolean isNateRecord() {
            return this.isNateRecord;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (other != null && this.getClass() == other.getClass()) {
                TableLookupCacheKey key = (TableLookupCacheKey) other;
                // table and nwid must be non-null on this key, or equals throws
                // NullPointerException; nateId may be null on either side.
                if (!this.table.equals(key.table)) {
                    return false;
                } else if (!this.nwid.equals(key.nwid)) {
                    return false;
                } else if (!Objects.equals(this.nateId, key.nateId)) {
                    return false;
                } else {
                    // Fields match when each list contains all of the other's, so order and
                    // duplicates are ignored: ["A","A","B"] equals ["B","A"].
                    return !this.fields.containsAll(key.fields) || !key.fields.containsAll(this.fields) ? false : this.isNateRecord == key.isNateRecord;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Leaves out fields and isNateRecord, so keys differing only in those share a hash and
            // are told apart by equals. Equal keys still always share a hash.
            return Objects.hash(new Object[]{this.table, this.nwid, this.nateId});
        }
    }
}
