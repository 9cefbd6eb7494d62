package net.sysaza.nwdb;

import java.util.Iterator;

import net.sysaza.nwdb.jdbc.NwDbQueryInterface;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwCloseableIterator;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A specific result set for DB queries. Much like a regular JDBC ResultSet, this interface allows iteration through query
 * results.
 */
public interface NwDbQueryResultSet extends NwCloseableIterator<Document>, Iterator<Document>, NwDbQueryInterface {

	/**
	 * Get the total record count when this query is executed. This does not include skips or limits this is the total
	 * count in the data store that are affected by the query.
	 *
	 * @return the total record count for the query.
	 * @throws NwException When error occurs retrieving count.
	 */
	long getTotalRecordCount() throws NwException;

	/**
	 * Returns if the query exceeded the limit the webserver can return to the browser for queries.
	 *
	 * @return true if the limit was exceeded.
	 */
	boolean getExceededMaxRecordCount();

	/**
	 * If the result set has another row.
	 *
	 * @return true if there are more rows.
	 */
	@Override
	boolean hasNext();

	/**
	 * Get the next row as a document.
	 */
	@Override
	@NonNull
	Document next();

	/**
	 * Frees any resources this result set has. This method must be called for proper resource cleanup and avoiding memory issues.
	 */
	@Override
	void close() throws NwException;
}
