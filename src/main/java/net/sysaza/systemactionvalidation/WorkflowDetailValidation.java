/*
 * Rejects a workflow detail document flagged as customized and otherwise returns it unchanged.
 */
package net.sysaza.systemactionvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Validates workflow details, rejecting customized ones.
 */
public class WorkflowDetailValidation implements SystemLibraryMethod {

    /**
     * The single-element list makes workflow detail validation the only method type served.
     */
    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.WORKFLOW_DETAIL_VALIDATION);
        return result;
    }


    /**
     * CustomizationUtils reads the flag from the document itself. The error code names the
     * deletion of custom workflow details.
     */
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        if (CustomizationUtils.isCustomize(inDoc)) {
            throw new NwSysCustomizationException(
                NwSysCustomizationException.ErrorCode.CANNOT_DELETE_CUSTOM_WF_DETAILS);
        }
        return inDoc;
    }
}
