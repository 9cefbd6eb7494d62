/*
 * Public entry point to the compensating transaction service; getService always returns the shared
 * CompensatingTransactionServiceImpl instance.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class CompensatingTransactionService {

    public static @NonNull CompensatingTransactionService getService() {
        return CompensatingTransactionServiceImpl.getServiceImpl();
    }

    public abstract CompensatingTransaction queueTransaction(NwContext ctx,
            CompensatingTransaction compTxn) throws NwException;

    /**
     * Returns a boolean result for the cancel by application key.
     */
    public abstract boolean cancelTransactionByAppKey(NwContext ctx, String appKey)
            throws NwException;

}
