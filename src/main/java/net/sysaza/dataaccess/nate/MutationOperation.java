package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * <p>An operation, such as an insert or update, that is executed once and returns the resulting record.</p>
 */
public interface MutationOperation {

    /**
     * Each operation may be executed only once.
     */
    NateRecord execute() throws NwException;

}
