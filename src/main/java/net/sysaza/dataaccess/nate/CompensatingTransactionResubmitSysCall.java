/*
 * Exposes resubmission of a compensating transaction as a system library method: it converts the
 * input document to a transaction, resubmits it through the service, and returns the input.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CompensatingTransactionResubmitSysCall implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        // Registered only for the COMP_TXN_RESUBMIT method type.
        return Collections.singletonList(MethodType.COMP_TXN_RESUBMIT);
    }

    @Override
    public Document execute(MethodType type, NwContext ctx, Document inDoc) throws NwException {
        CompensatingTransaction compTxn = CompensatingTransactionServiceImpl.docToCompTxn(inDoc);
        CompensatingTransactionServiceImpl.getServiceImpl().resubmitTransaction(ctx, compTxn);
        // Returns the incoming document unchanged rather than the resubmitted transaction.
        return inDoc;
    }

}
