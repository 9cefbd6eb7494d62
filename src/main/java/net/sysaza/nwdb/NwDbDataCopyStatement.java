package net.sysaza.nwdb;

import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyResultImpl;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Copy statement run against a given connection.
 */
public interface NwDbDataCopyStatement {

    /**
     * @param conn the connection
     * @return the result of the data copy statement
     * @throws NwException any exception
     */
    NwDbDataCopyResultImpl execute(NwDbConnection conn) throws NwException;
}
