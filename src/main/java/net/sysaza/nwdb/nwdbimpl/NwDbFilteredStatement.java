package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Indicates whether or not a particular statement implementation supports user
 * filters (WHERE clauses) and security filters (SECURITY clauses)
 *
 */
public interface NwDbFilteredStatement {
    /**
     * @return the report's primary table
     */
    NwDbTable getPrimaryTable() throws NwException;

    /**
     * Set the user filter
     *
     * @param userFilter
     */
    void setUserFilter(NwDbOperation userFilter);

    /**
     * Adds a new security filter to the list of security filters to be applied
     *
     * @param securityFilter
     */
    void addToSecurityFilterList(NwDbSecurityFilter securityFilter);
}
