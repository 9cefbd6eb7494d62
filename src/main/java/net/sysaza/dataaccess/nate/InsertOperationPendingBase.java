package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.Map;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Base for inserts into pending tables; subclasses decide security and which children are
 * inserted.
 */
abstract class InsertOperationPendingBase extends InsertOperationBase {

    protected InsertOperationPendingBase(final NwContext nwCtx, final NateRecord record,
                                         final NateDisposition disposition) {
        super(nwCtx, record, disposition);
    }

    /* Builds the security profile for the record being inserted */
    abstract SecurityProfile processSecurityProfile(NwContext nwCtx, NateContainerImpl container, String table,
                                                    BdmProcessor bdm, String insertNwId, Document currentDataDoc) throws
            NwException;

    /* Returns the child records to insert for the given child table entry */
    abstract List<NateRecord> getChildRecords(NwContext nwCtx, final Map.Entry<String, List<NateRecord>> entry) throws NwException;
}
