package net.sysaza.nwdb;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Insert statement run against a given connection.
 */
public interface NwDbInsertStatement {

    /**
     * @param conn the connection
     * @return the result of the insert statement
     * @throws NwException any exception
     */
    NwDbInsertResult execute(NwDbConnection conn) throws NwException;
}
