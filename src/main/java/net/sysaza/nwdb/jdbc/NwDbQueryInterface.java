/*
 * Contract for query objects that can print their details and be closed.
 */
package net.sysaza.nwdb.jdbc;

import net.sysaza.utilities.exceptions.NwException;

public interface NwDbQueryInterface {

    /**
     * Dumps the query details.
     */
    public void dumpDetails(boolean showFullDetails);

    public void close() throws NwException;
}
