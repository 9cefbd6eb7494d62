/*
 * System library call that cancels the compensating transaction described by its input document,
 * allowed only when that transaction has FAILED.
 */
package net.sysaza.dataaccess.nate;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class CompensatingTransactionCancelSysCall implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        // Registered for the cancel type alone, so execute never inspects its type argument.
        return Collections.singletonList(MethodType.COMP_TXN_CANCEL);
    }

    @Override
    public Document execute(MethodType type, NwContext ctx, Document inDoc) throws NwException {
        CompensatingTransaction compTxn = CompensatingTransactionServiceImpl.docToCompTxn(inDoc);
        // Only failed transactions can be canceled.
        if(compTxn.getState() == CompensatingTransaction.State.FAILED) {
            CompensatingTransactionServiceImpl.getServiceImpl().markTransactionCanceled(ctx,
                    compTxn);
            // On success the unchanged input document is the result.
            return inDoc;
        }

        // Any other state, including a missing one, ends here with a cancel error.
        throw new NwSysNateException(NwSysNateException.ErrorCode.TRANSACTION_CANCEL);
    }

}
