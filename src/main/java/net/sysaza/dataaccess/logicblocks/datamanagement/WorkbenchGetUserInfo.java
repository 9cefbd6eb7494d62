/*
 * Copies the current lifecycle and user from the execution context into the incoming record and
 * returns that record as the block's output, so it needs no database access.
 */
package net.sysaza.dataaccess.logicblocks.datamanagement;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A logic block that returns the workbench current user and lifecycle.
 */
public class WorkbenchGetUserInfo extends LogicBlockBase {

    private static final String CURRENT_LIFECYCLE = "WorkbenchCurrentLifecycle";
    private static final String CURRENT_USERNAME = "WorkbenchCurrentUsername";

    @Override
    public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput)
            throws NwException {
        final Document inDoc = logicBlockInput.getInputRecordData();
        final NwContext nwCtx = getNwContext();
        // The input document is changed in place, so the caller's record gains both keys too, and
        // any value already under either key is replaced.
        inDoc.put(CURRENT_LIFECYCLE, nwCtx.getLifecycle());
        inDoc.put(CURRENT_USERNAME, nwCtx.getUser());
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(inDoc)
                .build();
    }
}
