package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Base for update operations that write pending records; subclasses decide where the child records
 * of each table entry come from, since the update loop relies on them.
 */
abstract class UpdateOperationPendingBase extends UpdateOperationBase {

    protected UpdateOperationPendingBase(NwContext nwCtx, NateRecord record) {
        super(nwCtx, record);
    }

    /**
     * Gets the child records for the specified entry.
     *
     * @param nwCtx  the context
     * @param entry  the map entry
     *
     * @return the child records
     *
     * @throws NwException
     */
    abstract List<NateRecord> getChildRecords(NwContext nwCtx, Map.Entry<String, List<NateRecord>> entry)
            throws NwException;

}
