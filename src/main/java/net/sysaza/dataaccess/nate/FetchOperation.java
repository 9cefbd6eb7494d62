package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwExecutor;

/**
 * Interface used by the QueryFetch BLC to perform a fetch with options.
 */
public interface FetchOperation extends NwExecutor<ResultSet,NateRecord> {
    /**
     * @return a ResultSet
     * @deprecated Use execute() (equivalent to calling execute(false))
     */
    @Deprecated(since="2019.3/2020.1")
    ResultSet execute(final boolean includeDeleted) throws NwException;

    /**
     * Execute the fetch.
     * @return ResultSet of records found.
     */
    @Override
    ResultSet execute() throws NwException;

    /**
     * Set the FetchOperation into 'for-update mode'.
     */
    void setForUpdate(boolean flag);
}
