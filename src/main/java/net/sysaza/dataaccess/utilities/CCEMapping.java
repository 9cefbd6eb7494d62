package net.sysaza.dataaccess.utilities;

import org.bson.Document;

/**
 * Pairs a source table name with one of its documents.
 */
public record CCEMapping(String table, Document doc) {

    /**
     * Getter-style aliases for the record accessors table() and doc().
     */
    public String getTable() {
        return table;
    }

    public Document getDoc() {
        return doc;
    }
}
