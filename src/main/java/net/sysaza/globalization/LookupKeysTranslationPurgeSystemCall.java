/*
 * System library method for LOOKUP_KEYS_TRANSLATION_PURGE. It reads LookupName and LookupValue
 * from the input document, passes both to LookupTranslationPurge.lookupKeysPurge and returns the
 * same input document.
 */
package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/** System call LOOKUP_KEYS_TRANSLATION_PURGE. */
public class LookupKeysTranslationPurgeSystemCall implements SystemLibraryMethod {

    private static final String LOOKUP_NAME = "LookupName";
    private static final String LOOKUP_VALUE = "LookupValue";

    @Override
    public Collection<MethodType> getTypes() {
        // Exactly one method type is handled, so the list is sized for one entry.
        final List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.LOOKUP_KEYS_TRANSLATION_PURGE);
        return result;
    }

    @Override
    public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc)
            throws NwException {
        // Absent fields are passed on as null. Any NwException from the purge propagates, and on
        // success the input document is returned unchanged.
        LookupTranslationPurge.lookupKeysPurge(nwCtx, inDoc.getString(LOOKUP_NAME), inDoc.getString(LOOKUP_VALUE));
        return inDoc;
    }
}
