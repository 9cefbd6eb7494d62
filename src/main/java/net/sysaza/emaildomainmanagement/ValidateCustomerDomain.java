/*
 * Checks that the caller owns the domain in the incoming document and that the tenant keeps only
 * one primary domain. Either check throws on failure; otherwise the document is returned
 * unchanged.
 */
package net.sysaza.emaildomainmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Validates that the customer owns the domain and that the tenant has only one primary domain.
 */
public class ValidateCustomerDomain implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.VALIDATE_CUSTOMER_DOMAIN);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        EmailDomainManagementUtils.checkCustomerOwnsThisDomain(nwCtx, inDoc);
        // Ownership is checked first, so the primary-domain rule is only tested for a domain the
        // caller owns.
        EmailDomainManagementUtils.validateOnePrimaryDomainForTenant(nwCtx, nwCtx.getTenant(), inDoc);
        return inDoc;
    }
}
