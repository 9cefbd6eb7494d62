/*
 * Guards deletion of an email domain record. After an ownership check, it reads the verification
 * status stored on the document itself rather than doing a fresh lookup. It throws unless that
 * status matches the unverified/unregistered value; on success the document is returned unchanged.
 */
package net.sysaza.emaildomainmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Validates that an email domain record is unverified/unregistered before it can be deleted.
 */
public class ValidateDomainVerificationStatus implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.VALIDATE_DOMAIN_VERIFICATION_STATUS);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException
    {
        EmailDomainManagementUtils.checkCustomerOwnsThisDomain(nwCtx, inDoc);
        String domain = EmailDomainManagementUtils.getCustomerDomain(inDoc);
        String status = EmailDomainManagementUtils.getDomainVerificationStatusField(inDoc);
        // Validate the verification status is unverified/unregistered before allowing delete
        if ( !StringUtils.equalsAnyIgnoreCase(status, DomainVerificationStatus.UNVERIFIED_UNREGISTERED.getListLookupValue()) ) {
            throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.CANNOT_DELETE_EMAIL_DOMAIN_MGMT_RECORD, domain, status);
        }
        return inDoc;
    }
}
