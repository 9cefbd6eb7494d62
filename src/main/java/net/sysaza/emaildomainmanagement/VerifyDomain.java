/*
 * Refreshes a domain's verification status and saves it on the domain's record. Under a context
 * rebuilt from the caller's user, tenant, lifecycle and zone, it checks ownership, looks up the
 * current status and stores it on the document. When that status is verified, it also fills in the
 * DNS TXT and DKIM CNAME record fields. The document is then written to the row matching the
 * original nwId and committed, and the cached statuses are cleared. Last, the original tenant
 * stripe and nwId are restored on the returned document.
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
 * Verifies inDoc for email domain validation records to allow sending email.
 */
public class VerifyDomain implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes()
    {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.VERIFY_DOMAIN);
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
            String customerDomain = EmailDomainManagementUtils.getCustomerDomain(inDoc);
            // The lookup uses the caller's context, not the rebuilt one. Its result is written to
            // the record whatever the status turns out to be.
            String domainVerificationStatus = DomainVerificationStatus.getDomainVerificationStatus(nwCtx, customerDomain);
            inDoc.put("DomainVerificationStatus", domainVerificationStatus);
            // This comparison is case-sensitive, so only an exact match fills in the DNS fields.
            // The record is still saved for any other status.
            if (domainVerificationStatus.equals(DomainVerificationStatus.VERIFIED.getListLookupValue()))
            {
                // Fill in the DNS record fields for the verification TXT record and for each
                // Easy DKIM CNAME record in the subtable.
                String amazonIdentityVerificationToken = inDoc.getString("DomainVerificationTxtRecord");
                inDoc.put("DomainVerificationTxtRecord",
                        amazonIdentityVerificationToken);
                inDoc.put("TXTRecordHostName", "_amazonses");
                inDoc.put("DnsRecordType", "TXT");
                inDoc.put("DnsTTL", "1 Hour");
                // For the token abc, the stored value becomes "abc" with the double quotes
                // included, in the form TXT record data is written.
                inDoc.put("TXTRecordValueData", "\"" + amazonIdentityVerificationToken + "\"");
                List<Document> dkimSubtable = inDoc.getDocumentList("EasyDkimCnameRecordSubtable");
                // A missing subtable only skips the DKIM fields; the TXT fields set above are
                // kept.
                if (dkimSubtable != null)
                {
                    for (Document dkimRecord : dkimSubtable)
                    {
                        String dkimToken = dkimRecord.getString("EasyDkimCnameRecord");
                        // For the token t1, the host name becomes t1._domainkey and the target
                        // becomes t1.dkim.amazonses.com. with a trailing dot marking a fully
                        // qualified name.
                        dkimRecord.put("DkimRecordHostName", dkimToken + "._domainkey");
                        dkimRecord.put("DnsRecordType", "CNAME");
                        dkimRecord.put("DnsTTL", "1 Hour");
                        dkimRecord.put("DkimPointsToData", dkimToken + ".dkim.amazonses.com.");
                    }
                }
            }
            // The update runs for every status, so an unverified result is saved too, just without
            // the DNS fields.
            try (NwDbConnection emailDomainMgmtConn = NwDbConnection.getConnection(emailDomainMgmtCtx,
                    EmailDomainManagementUtils.getEmailDomainMgmtBdmType())) {

                new NwDbUpdateStatementLowLevelBuilder(emailDomainMgmtCtx,
                        EmailDomainManagementUtils.EMAIL_DOMAIN_MGMT_TABLE_ENTRY, inDoc)
                        .setNwIdFilterCriteria(docNwid)
                        .build()
                        .execute(emailDomainMgmtConn);
                emailDomainMgmtConn.commit();
                // The cache is cleared only after a successful commit, so later status lookups
                // cannot rely on values that predate this update.
                DomainVerificationStatus.clearCachedDomainVerificationStatuses();

            }
        }
        // These two values, read before any change, overwrite whatever the document holds at this
        // point. They are written back after both the context and the connection have been closed.
        inDoc.put("nwTenantStripe", docTenant);
        inDoc.put("nwId", docNwid);
        return inDoc;
    }
}
