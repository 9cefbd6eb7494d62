/*
 * Unregisters the domain named in the input document and saves the cleared record. Under a context
 * rebuilt from the caller's user, tenant, lifecycle and zone, it checks ownership, unregisters the
 * domain and stores the returned status. It then blanks the verification TXT record and empties
 * the DKIM subtable. Finally it updates the row matching the original nwId, commits, and clears
 * the cached verification statuses. The tenant stripe and nwId read at the start are written back
 * before the document is returned.
 */
package net.sysaza.emaildomainmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Unregisters the specified email domain
 */
public class UnregisterDomain implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes()
    {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.UNREGISTER_DOMAIN);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException
    {
        // Keep the original tenant stripe and nwId so they can be restored on the returned doc
        String docTenant = EmailDomainManagementUtils.getTenantStripeField(inDoc);
        String docNwid = EmailDomainManagementUtils.getNwIdField(inDoc);

        // Run the DB update in a new context for the executing tenant
        try ( NwContext emailDomainMgmtCtx = new NwUserContextBuilder(nwCtx.getUser()).setTenant(nwCtx.getTenant())
                .setLifecycle(nwCtx.getLifecycle())
                .setZone(nwCtx.getZone())
                .build() ) {

            EmailDomainManagementUtils.checkCustomerOwnsThisDomain(emailDomainMgmtCtx, inDoc);
            // The unregister call uses the caller's context, while the ownership check and the
            // update use the rebuilt one. The status it returns replaces the document's stored
            // status.
            String status = EmailDomainManagementUtils.unregisterDomain(nwCtx, EmailDomainManagementUtils.getCustomerDomain(inDoc));
            inDoc.put("DomainVerificationStatus", status);
            // Erase these fields on unregister
            inDoc.put("DomainVerificationTxtRecord", "");
            // A new empty list replaces the subtable, so every DKIM row is dropped when the record
            // is updated.
            List<Document> dkimSubtable = new ArrayList<>();
            inDoc.put("EasyDkimCnameRecordSubtable", dkimSubtable);
            try (NwDbConnection emailDomainMgmtConn = NwDbConnection.getConnection(emailDomainMgmtCtx,
                    EmailDomainManagementUtils.getEmailDomainMgmtBdmType())) {

                new NwDbUpdateStatementLowLevelBuilder(emailDomainMgmtCtx,
                        EmailDomainManagementUtils.EMAIL_DOMAIN_MGMT_TABLE_ENTRY, inDoc)
                        .setNwIdFilterCriteria(docNwid)
                        .build()
                        .execute(emailDomainMgmtConn);
                emailDomainMgmtConn.commit();
                // The cache is cleared only after the commit succeeds. If the update or the commit
                // throws, the cached statuses are left as they were.
                DomainVerificationStatus.clearCachedDomainVerificationStatuses();
            }
        }
        inDoc.put("nwTenantStripe", docTenant);
        inDoc.put("nwId", docNwid);
        return inDoc;
    }

}
