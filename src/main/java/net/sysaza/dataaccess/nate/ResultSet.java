package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwCloseableIterator;

/**
 * Represents an active result set that can be iterated over to fetch the individual records
 * produced by a query.
 * Use {@link #next()}, {@link #hasNext()} to loop through all records and fetch data.
 * If, during the use of ResultSet, only a subset of the available records are needed, a range
 * can be specified at execution time to limit the set. If after fetching data the total number of
 * available records is needed, use {@link #getTotalRecordCount()}. If used on ranged data, it will
 * make a separate call to the database to compute the total record count, for the same query. If
 * no range was specified on the query, the size is already known and the record count will be
 * provided instantaneously.
 * Be sure to close the ResultSet after use, it must not be left open. (Use a try resources block.)
 */
@SuppressWarnings("unused")
public interface ResultSet extends NwCloseableIterator<NateRecord> {

  /**
   * Get the total number of records in the unranged result set.
   * A fetch will be made for the count. If you only need to know
   * the total size of the set, use the call {@link #getExceededMaxRecordCount()}, to be sure the
   * record count query is kept as simple as possible, accurate for very large record collections.
   * If no range is set on the query the set size is already known and is provided without making
   * a database call.
   * NOTE: In the case where the range is not specified and you want to know if your fetch request
   * was too big, you can set the total record count to a negative number, this will signal to the
   * fetch mechanism to give you all the data that the range allows and clip the rest, even if that
   * would be a very big collection, then use the getExceededMaxRecordCount() method to be sure
   * to abort your operation if needed.
   * @return The total size of the query result.
   * @throws NwException if something fails in retrieving the record count.
   */
  long getTotalRecordCount() throws NwException;


  /**
   * Get the indicator that argue if the maximum allowed size for the result set was exceeded.
   * This can be relevant when the actual result set size is unknown, or when getTotalRecordCount()
   * is not supported.
   * @return true if the set size is exceeded.
   */
  boolean getExceededMaxRecordCount();

  /**
   * Closes the underlying ResultSet connection.
   * This call must always be made to close the ResultSet after use to prevent resource leak.
   * @throws NwException if something goes wrong when closing.
   */
  void close() throws NwException;
}
