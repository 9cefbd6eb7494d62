/*
 * Library method that answers the migration validation type by running the validation driver over
 * the incoming document.
 */
package net.sysaza.systemactionvalidation.migrationvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class MigrationValidationMethod implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> methodTypes = new ArrayList<>(1);
        methodTypes.add(MethodType.MIGRATION_UTILITY_VALIDATION);
        return methodTypes;
    }

    /**
     * On success it returns inDoc itself, unchanged, so the request passes straight through. Any
     * validation exception propagates to the caller.
     */
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        final MigrationValidationDriver validationDriver = new MigrationValidationDriver(inDoc);
        validationDriver.validate();
        return inDoc;
    }
}
