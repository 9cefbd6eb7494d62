package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Executes an aggregate query on NATE containers.
 *
 */
public interface AggregateOperation {

    /**
     * Executes the aggregate query relative to the current execution context.
     *
     * @return The result set associated with this execution
     * @throws NwException The query could not be executed
     */
    AggregateResultSet execute() throws NwException;

}
