/*
 * Gives ordinary users a concrete context, built from a NwUserContextBuilder through its
 * package-private constructor or directly with a tracking flag, and nests a user-side logic-block
 * context that optionally wraps a call stack.
 */
package net.sysaza.nwcontext;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwUserContext extends NwContext {

    NwUserContext(NwUserContextBuilder builder) throws NwException {
        super(builder);
    }

    public NwUserContext(boolean track) {
        super(track);
    }

    public static class NwUserLBContext extends NwContext.NwLBContext {
        public NwUserLBContext(@NonNull LogicBlockCallStack lbStack) {
            super(lbStack);
        }

        public NwUserLBContext() {
        }
    }
}
