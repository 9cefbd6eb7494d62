package net.sysaza.dataaccess.nate;

import java.util.Iterator;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Fetched items on a query execution.
 */
public interface AggregateResultSet extends AutoCloseable, Iterator<Document> {

    /**
     * Gets the total number of records in the fetched result.
     * @return The total number of items in the fetched set
     * @throws NwException The count could not be computed
     */
    long getTotalRecordCount() throws NwException;

    /**
     * Closes the underlying fetch object.
     *
     * @throws NwException A failure occurred at a low level
     */
    void close() throws NwException;
}
