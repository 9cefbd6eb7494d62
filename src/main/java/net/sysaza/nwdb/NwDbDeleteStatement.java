package net.sysaza.nwdb;

import net.sysaza.nwdb.nwdbimpl.NwDbFilteredStatement;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Delete statement, filtered through the parent interface.
 */
public interface NwDbDeleteStatement extends NwDbFilteredStatement {

    /**
     * @param conn the connection
     * @return the result of the delete statement
     * @throws NwException any exception
     */
    NwDbDeleteResult execute(NwDbConnection conn) throws NwException;
}
