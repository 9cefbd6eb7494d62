/*
 * Registers a logic block that answers only the NAME_SPACE_UPDATE method type, and for that call
 * runs a NameSpaceSlimer with the caller's context. The slimer does all the data work, so the
 * incoming document passes through untouched.
 */
package net.sysaza.customization.namespacing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Logic block method that updates the data items of namespaces.
 */
public final class NameSpaceMethod implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        final List<MethodType> result = new ArrayList<>(1);

        result.add(MethodType.NAME_SPACE_UPDATE);

        return result;
    }

    @Override
    public Document execute(final MethodType methodType, final NwContext nwCtx, final Document docIn) throws NwException {
        final NameSpaceSlimer slimer = new NameSpaceSlimer(nwCtx);

        slimer.execute();

        // The input document is returned unchanged, since the slimer writes to the database
        // directly.
        return docIn;
    }
}
