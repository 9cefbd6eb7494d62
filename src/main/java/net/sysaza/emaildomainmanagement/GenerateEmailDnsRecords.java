/*
 * Creates the DNS records a customer needs to verify an email domain. It checks that the caller's
 * tenant owns the record, marks the domain as unverified and pending DNS, and saves that. It then
 * asks the Amazon SES helpers for an identity token and DKIM tokens, turns on DKIM signing, and
 * writes the TXT and CNAME record values back into the same document. The input document is
 * changed in place, saved again and returned.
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
import net.sysaza.utilities.aws.AmazonEmailServicesUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class GenerateEmailDnsRecords implements SystemLibraryMethod {

	@Override
	public Collection<MethodType> getTypes() {
		// The method is registered for exactly one type, so the list is sized for one entry.
		List<MethodType> result  = new ArrayList<>(1);
		result.add(MethodType.GENERATE_EMAIL_DNS_RECORDS);
		return result;
	}

	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {

		// The tenant stripe and nwId are read before the document is edited, so the values put
		// back at the end are the ones the caller sent.
		String docTenant = EmailDomainManagementUtils.getTenantStripeField(inDoc);
		String docNwid = EmailDomainManagementUtils.getNwIdField(inDoc);

		// The context is rebuilt from the caller's user, tenant, lifecycle and zone.
		// Try-with-resources closes it after the inner connection is closed.
		try (NwContext emailDomainMgmtCtx = new NwUserContextBuilder(nwCtx.getUser())
                .setTenant(nwCtx.getTenant())
                .setLifecycle(nwCtx.getLifecycle())
                .setZone(nwCtx.getZone()).build()) {

			//Check if the tenant of this record is authorized to access.
			EmailDomainManagementUtils.checkCustomerOwnsThisDomain(emailDomainMgmtCtx, inDoc);

			// Set this domain status
			inDoc.put("DomainVerificationStatus", DomainVerificationStatus.UNVERIFIED_PENDING_DNS.getListLookupValue());
			String customerDomain = EmailDomainManagementUtils.getCustomerDomain(inDoc);

			try (NwDbConnection emailDomainMgmtConn = NwDbConnection.getConnection(emailDomainMgmtCtx, EmailDomainManagementUtils.getEmailDomainMgmtBdmType())) {
				// Save state to database
				new NwDbUpdateStatementLowLevelBuilder(emailDomainMgmtCtx, EmailDomainManagementUtils.EMAIL_DOMAIN_MGMT_TABLE_ENTRY, inDoc)
				.setNwIdFilterCriteria(docNwid).build().execute(emailDomainMgmtConn);
				// The pending status is committed before any Amazon call. If a later call throws,
				// the record stays saved as unverified and pending DNS.
				emailDomainMgmtConn.commit();

				// Verify the domain identity and DKIM tokens with AWS and store the values in the document
				String amazonIdentityVerificationToken = verifyDomainIdentity(nwCtx, customerDomain);
				// Each DKIM token becomes one CNAME row in the subtable below. An empty list gives
				// an empty subtable.
				List<String> amazonDkimVerificationTokens = verifyDomainDKIM(nwCtx, customerDomain);

				// Enable DKIM signing of emails
				enableDKIMSigning(nwCtx, customerDomain);

				// Get our (nextworld) version of the domain status
				String domainVerificationStatus = DomainVerificationStatus.getDomainVerificationStatus(nwCtx, customerDomain);
				// This replaces the pending status set earlier with the status worked out for the
				// domain once DKIM signing is enabled.
				inDoc.put("DomainVerificationStatus", domainVerificationStatus);

				// Set the top-level DNS domain verification records
				inDoc.put("DomainVerificationTxtRecord", amazonIdentityVerificationToken);
				inDoc.put("TXTRecordHostName", "_amazonses");
				inDoc.put("DnsRecordType", "TXT");
				inDoc.put("DnsTTL", "1 Hour");
				// The TXT value is the token wrapped in double quotes. For example, token abc is
				// stored here as "abc", while DomainVerificationTxtRecord keeps the bare abc.
				inDoc.put("TXTRecordValueData", "\"" + amazonIdentityVerificationToken + "\"");

				// Add each EasyDKIM CNAME record to the subtable
				List<Document> dkimSubtable = new ArrayList<>();
				for (String dkimToken : amazonDkimVerificationTokens) {

					Document dkimRecord = new Document("EasyDkimCnameRecord", dkimToken);
					dkimRecord.put("DkimRecordHostName", dkimToken + "._domainkey");
					dkimRecord.put("DnsRecordType", "CNAME");
					dkimRecord.put("DnsTTL", "1 Hour");
					// For example, token t1 gives host t1._domainkey, pointing to
					// t1.dkim.amazonses.com. with its trailing dot.
					dkimRecord.put("DkimPointsToData", dkimToken + ".dkim.amazonses.com.");
					dkimSubtable.add(dkimRecord);
				}
				inDoc.put("EasyDkimCnameRecordSubtable", dkimSubtable);

				// Save final state of records to database
				new NwDbUpdateStatementLowLevelBuilder(emailDomainMgmtCtx, EmailDomainManagementUtils.EMAIL_DOMAIN_MGMT_TABLE_ENTRY, inDoc)
				.setNwIdFilterCriteria(docNwid).build().execute(emailDomainMgmtConn);
				emailDomainMgmtConn.commit();
				// The cache is cleared after the final commit, so cached lookups such as the
				// sender check in MailHandler read the new status.
				DomainVerificationStatus.clearCachedDomainVerificationStatuses();
			}
		}

		inDoc.put("nwTenantStripe", docTenant);
		inDoc.put("nwId", docNwid);

		return inDoc;
	}

	/**
	 * These helpers read the key, secret and region from the caller's nwCtx, not from the rebuilt
	 * context.
	 */
	private static String verifyDomainIdentity(NwContext nwCtx, String customerDomain) throws NwException {

		return AmazonEmailServicesUtils.verifyDomainIdentityToken(
				customerDomain, EmailDomainManagementUtils.getAuthKey(nwCtx), 
				EmailDomainManagementUtils.getAuthSecret(nwCtx), EmailDomainManagementUtils.getAwsSesRegion(nwCtx));
	}

	private static List<String> verifyDomainDKIM(NwContext nwCtx, String customerDomain) throws NwException {

		return AmazonEmailServicesUtils.verifyDomainDkimToken(
				customerDomain, EmailDomainManagementUtils.getAuthKey(nwCtx), 
				EmailDomainManagementUtils.getAuthSecret(nwCtx), EmailDomainManagementUtils.getAwsSesRegion(nwCtx));
	}
	
	private static void enableDKIMSigning(NwContext nwCtx, String customerDomain) throws NwException {
		
		AmazonEmailServicesUtils.setIdentityDkimEnabledTrue(
				customerDomain, EmailDomainManagementUtils.getAuthKey(nwCtx), 
				EmailDomainManagementUtils.getAuthSecret(nwCtx), EmailDomainManagementUtils.getAwsSesRegion(nwCtx));
	}

}
