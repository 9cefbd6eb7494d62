package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;

/** Used for classes which have a need for synchronous notification of
 *  tenant data changes.
 */

public interface DataChangeListener {

    /**
     * Kind of change passed to listeners; deletes in this package report DELETE.
     */
    enum DataChangeType { INSERT, UPDATE, DELETE };

    /** Process the data change notification.
     *
     * @param nwCtx tenant context of the change
     * @param type type of change made to data record
     * @param record the NATE record which was inserted/updated/deleted
     */
    void notify(NwContext nwCtx, DataChangeType type, NateRecord record);
}
