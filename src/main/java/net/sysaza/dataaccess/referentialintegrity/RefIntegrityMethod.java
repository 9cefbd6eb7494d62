package net.sysaza.dataaccess.referentialintegrity;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrity;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Referential Integrity logic block routing
 *
 */
public class RefIntegrityMethod implements SystemLibraryMethod {

    /**
     * The types execute handles; any other type reaching execute hits the default case and gets
     * its input back unchanged.
     */
    private static final Collection<MethodType> TYPES = List.of(
        MethodType.REFERENTIAL_INTEGRITY_VALIDATION,
        MethodType.REFERENTIAL_INTEGRITY_RELOAD,
        MethodType.REFERENTIAL_INTEGRITY_ON,
        MethodType.REFERENTIAL_INTEGRITY_OFF);

    @Override
    public Collection<MethodType> getTypes() {
        return TYPES;
    }


    /**
     * Every case ends in a return, so no case actually falls through to the next.
     */
    @SuppressWarnings("fallthrough")
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {

        switch (type) {
            case REFERENTIAL_INTEGRITY_VALIDATION:
                return RefIntegrityValidation.execute(nwCtx, ReferentialIntegrity.fromDoc(inDoc)).toDoc();

            case REFERENTIAL_INTEGRITY_RELOAD:
                // The single-argument constructor sets the caller to the context's user with draft
                // mode off, so stored generated records are deleted and reinserted.
                RefIntegrityReload refReload = new RefIntegrityReload(nwCtx).execute();
                // The input document itself is mutated and returned, with any existing Report
                // value overwritten.
                inDoc.put("Report", refReload.getReport());
                return inDoc;

            case REFERENTIAL_INTEGRITY_ON:
                return RefIntegrityActions.activate(nwCtx, ReferentialIntegrity.fromDoc(inDoc)).toDoc();

            case REFERENTIAL_INTEGRITY_OFF:
                return RefIntegrityActions.inactivate(nwCtx, ReferentialIntegrity.fromDoc(inDoc)).toDoc();

            default:
                return inDoc;
        }
    }

}
