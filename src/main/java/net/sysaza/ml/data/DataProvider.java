/*
 * Base for tabular record sources where each record is a map from column key to string value.
 * Subclasses supply a record count, the column keys, distinct values per key and indexed removal.
 * Records can be read through the Iterable iterator or pulled one at a time with hasNext and
 * nextRecord.
 */
package net.sysaza.ml.data;

import java.util.Collection;
import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;

// has concept of a schema, which dynamically changes over the course of the session
public abstract class DataProvider implements Iterable<Map<String, String>>, AutoCloseable {

    // Constructor
    protected DataProvider(String name) {
        // Fixed at construction and exposed both directly and through getName.
        this.name = name;
    }

    // Fields
    public final String name;

    // Get -------------------------------------------------------------------

    public String getName() {
        return name;
    }

    public abstract int size() throws NwException;

    public abstract Collection<String> getKeys();

    public abstract Collection<String> getUniqueValuesFor(String key);

    public abstract Map<String, String> getAndRemove(int idx);

    // Iteration -------------------------------------------------------------

    public abstract boolean hasNext();

    public abstract Map<String, String> nextRecord();

}
