/*
 * System library method for LIST_LOOKUP_TRANSLATION_PURGE. It reads LookupName from the input
 * document, passes it to LookupTranslationPurge.listLookupPurge and returns the same input
 * document.
 */
package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/** System call LIST_LOOKUP_TRANSLATION_PURGE. */
public class ListLookupTranslationPurgeSystemCall implements SystemLibraryMethod {

    private static final String LOOKUP_NAME = "LookupName";

    @Override
    public Collection<MethodType> getTypes() {
        // Exactly one method type is handled, so the list is sized for one entry.
        final List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.LIST_LOOKUP_TRANSLATION_PURGE);
        return result;
    }

    @Override
    public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc)
            throws NwException {
        // An absent LookupName is passed on as null. Any NwException from the purge propagates to
        // the caller.
        LookupTranslationPurge.listLookupPurge(nwCtx, inDoc.getString(LOOKUP_NAME));
        return inDoc;
    }
}
