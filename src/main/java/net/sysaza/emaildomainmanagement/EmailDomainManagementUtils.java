/*
 * Static helpers for email domain management records. The field-name constants locate values in a
 * record's bson Document, and the getters return those values, throwing a specific error code when
 * a required one is missing. The SES key, secret and region come from the zone's mail server.
 * unregisterDomain deletes the domain's SES identity and reports the resulting status through
 * DomainVerificationStatus. Ownership and primary-domain checks compare a record against the
 * context's tenant and against the EmailDomainManagement table in the cloud-auth store. Every
 * database helper opens its own connection and closes it when the query finishes.
 */
package net.sysaza.emaildomainmanagement;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.aws.AmazonEmailServicesUtils;
import net.sysaza.utilities.aws.NwSysAWSUtilitiesException;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EmailDomainManagementUtils {

	// CustomerDomain FieldNames:
	public static final String CUSTOMER_DOMAIN_FIELD = "CustomerDomain";                   // text
	public static final String VERIFICATION_EMAIL_ADDRESS_FIELD = "VerificationEmailAddress";     // text
	public static final String DOMAIN_VERIFICATION_STATUS_FIELD = "DomainVerificationStatus";     // lookup
	public static final String EASY_DKIM_CNAME_SUBTABLE_FIELD   = "EasyDkimCnameRecordSubtable"; // subtable name

	// Subtable TXT Record FieldNames:
	public static final String DOMAIN_VERIFICATION_TOKEN_FIELD   = "DomainVerificationTxtRecord"; // computed field
	public static final String TXT_HOSTNAME_FIELD = "TXTRecordHostName";      // host-name
	public static final String TXT_VALUEDATA_FIELD = "TXTRecordValueData";    // value-data

	// Subtable Easy DKIM CNAME Record FieldNames:
	public static final String EASY_DKIM_CNAME_TOKEN_FIELD = "EasyDkimCnameRecord";  // computed field
	public static final String DKIM_HOST_NAME_FIELD  = "DkimRecordHostName";    // host-name
	public static final String DKIM_POINTSTO_DATA_FIELD = "DkimPointsToData";   // value-data
	public static final String DNS_RECORD_TYPE_FIELD     = "DnsRecordType";     // lookup
	public static final String DNS_RECORD_TTL_FIELD   = "DnsTTL";               // number

	public static final String EMAIL_DOMAIN_MGMT_TABLE = "EmailDomainManagement";
	public static final String IS_PRIMARY_CUSTOMER_DOMAIN_FIELD = "IsPrimaryCustomerDomain"; // truefalse
	public static final String NW_TENANT_STRIPE = "nwTenantStripe";
	public static final String NWID = "nwId";


	/**
	 * Server type looked up in the zone data to find the mail server whose credentials are used
	 * for SES.
	 */
	private static final String MAIL_SERVER_TYPE = "MailSES";

	public static final String VERIFICATION_EMAIL_SUBJECT = "Verification Test Email from Nextworld";
	public static final String VERIFICATION_EMAIL_BODY_SUCCESS = "Hello, if you have received this email in your inbox from an address from your new domain, you have successfully set up Email services with Nextworld. Congratulations! The following domain is now registered: ";
	public static final String VERIFICATION_EMAIL_BODY_UNVERIFIED = "Hello, if you have received this email in your inbox from no_reply@mailer.example, then your domain has yet to be verified with Nextworld. Please continue to finish the verification procedure for domain: ";

	/**
	 * Safe to initialize from a method call because getEmailDomainMgmtBdmType returns a constant
	 * and reads no other static field.
	 */
	public static final Map.Entry<String,BdmType> EMAIL_DOMAIN_MGMT_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(EMAIL_DOMAIN_MGMT_TABLE, getEmailDomainMgmtBdmType());

	/**
	 * Gives query types for just the three fields that the primary-domain queries filter on or
	 * read.
	 */
	public static final Map<String, NwDataFieldType> EMAIL_DOMAIN_MGMT_FIELD_TYPES = Map.of(NW_TENANT_STRIPE, NwDataFieldType.TEXT, IS_PRIMARY_CUSTOMER_DOMAIN_FIELD, NwDataFieldType.TRUEFALSE, CUSTOMER_DOMAIN_FIELD, NwDataFieldType.TEXT);
	public static final String TENANT_DOMAIN_FIELD = "TenantEmailDomain";

	/**
	 * Used only as the messages of the null checks below.
	 */
	private static final String IN_DOC = "inDoc";
	private static final String NWCTX = "nwCtx";

	private EmailDomainManagementUtils()  { /* prevent instantiation */ }

	protected static CloudServers getMailServerId(NwContext nwCtx) throws NwException {
		// Throws when the zone has no mail server of this type, so callers only need to handle a
		// null server-details result.
		String nwServerName = nwCtx.getZoneData().getServerByType(MAIL_SERVER_TYPE);
		if (StringUtils.isEmpty(nwServerName)) {
			throw new NwSysMailHandlerException(NwSysMailHandlerException.ErrorCode.NO_MAIL_SERVER_FOR_ZONE, new String[] { nwCtx.getZone() });
		}
		return CloudServers.createSvrDetails(nwServerName);
	}

	/**
	 * Each of the three credential helpers throws its own error code: one for the key, one for the
	 * secret and one for the region.
	 */
	public static String getAuthKey(NwContext nwCtx) throws NwException{
		CloudServers nwServer = getMailServerId(nwCtx);
		if(nwServer == null){
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.UNKNOWN_SERVER_ID);
		}
		String authKey = nwServer.getAuthKey();
		if(StringUtils.isEmpty(authKey)){
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.MISSING_AWS_USERNAME);
		}
		return authKey;
	}

	public static String getAuthSecret(NwContext nwCtx) throws NwException{
		CloudServers nwServer = getMailServerId(nwCtx);
		if(nwServer == null){
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.UNKNOWN_SERVER_ID);
		}
		String authSecret = nwServer.getAuthSecret();
		if(StringUtils.isEmpty(authSecret)){
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.MISSING_AWS_PWD);
		}
		return authSecret;
	}

	public static String getAwsSesRegion(NwContext nwCtx) throws NwException{
		CloudServers nwServer = getMailServerId(nwCtx);

		if(nwServer == null){
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.UNKNOWN_SERVER_ID);
		}

		// The SES region is taken from the server's S3 region setting.
		String awsRegionl = nwServer.getS3Region();
		if(StringUtils.isEmpty(awsRegionl)){
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.MISSING_AWS_REGION);
		}
		return awsRegionl;

	}

	/**
	 * Deletes the SES identity and then asks SES again, bypassing the cache. Only an unregistered
	 * result is passed through, and every other status becomes pending unverification. Example: if
	 * SES still reports success for both checks, "Verified" is returned as "Pending
	 * Unverification". The status cache is not cleared here, so cached lookups may show the old
	 * value until it expires.
	 */
	public static String unregisterDomain(NwContext nwCtx, String domainName) throws NwException{
		if (StringUtils.isEmpty(domainName)){
			throw new NwSysAWSUtilitiesException(NwSysAWSUtilitiesException.ErrorCode.EMPTY_CUSTOMER_DOMAIN_SPECIFIED);
		}

		AmazonEmailServicesUtils.deleteIdentity(domainName, getAuthKey(nwCtx), getAuthSecret(nwCtx), getAwsSesRegion(nwCtx));

		// finally, check if the delete succeeded and return the status:
		String domainVerificationStatus = DomainVerificationStatus.getDomainVerificationStatus(nwCtx, domainName);

		// With a single search string, equalsAnyIgnoreCase acts as a plain case-insensitive
		// equality.
		if (!StringUtils.equalsAnyIgnoreCase(domainVerificationStatus, DomainVerificationStatus.UNVERIFIED_UNREGISTERED.getListLookupValue())){
			domainVerificationStatus = DomainVerificationStatus.PENDING_UNVERIFICATION.getListLookupValue();
		}

		return domainVerificationStatus;

	}

	/**
	 * Checks run in order: tenant stripe, then customer domain, then the tenant's configured
	 * domain. The stripe comparison is case-sensitive and treats two nulls as equal. The domain
	 * comparison ignores case, so "Example.com" matches a tenant domain of "example.com".
	 */
	public static void checkCustomerOwnsThisDomain(@NonNull NwContext nwCtx, @NonNull Document inDoc) throws NwException {
		Objects.requireNonNull(nwCtx, NWCTX);
		Objects.requireNonNull(inDoc, IN_DOC);
		String tenant = nwCtx.getTenant();
		String docTenant = inDoc.getString(EmailDomainManagementUtils.NW_TENANT_STRIPE);
		if (!StringUtils.equals(tenant, docTenant)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.UNAUTHORIZED_TENANT_FOR_RECORD, tenant, docTenant);
		}
		// Throws here for an empty domain before the tenant data is read.
		String enteredTenantDomain = EmailDomainManagementUtils.getCustomerDomain(inDoc);
		CloudTenants tenantData = nwCtx.getTenantData();
		if (tenantData != null) {
			String validTenantDomain = tenantData.getTenantEmailDomain();
			if (StringUtils.isEmpty(validTenantDomain)) {
				throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.DOMAIN_DOESNT_EXIST_FOR_TENANT, tenant);
			}
			if (!StringUtils.equalsAnyIgnoreCase(enteredTenantDomain, validTenantDomain)) {
				throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.INVALID_DOMAIN_FOR_TENANT, enteredTenantDomain, tenant, validTenantDomain);
			}
		} else {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.TENANT_RECORD_DOESNT_EXIST, tenant);
		}
	}

	/**
	 * The required-field getters below throw on a missing or empty value. bson's getString casts,
	 * so a field that is not a string fails with a ClassCastException.
	 */
	public static String getCustomerDomain(@NonNull Document inDoc) throws NwSysEmailDomainManagementException {
		Objects.requireNonNull(inDoc, IN_DOC);
		String customerDomain = inDoc.getString(CUSTOMER_DOMAIN_FIELD);
		if (StringUtils.isEmpty(customerDomain)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.CUSTOMER_DOMAIN_FIELD_EMPTY);
		}
		return customerDomain;
	}

	public static String getTenantStripeField(@NonNull Document inDoc) throws NwSysEmailDomainManagementException {
		Objects.requireNonNull(inDoc, IN_DOC);
		String customerDomain = inDoc.getString(NW_TENANT_STRIPE);
		if (StringUtils.isEmpty(customerDomain)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.EDM_RECORD_MISSING_TENANT_STRIPE);
		}
		return customerDomain;
	}

	public static String getNwIdField(@NonNull Document inDoc) throws NwSysEmailDomainManagementException {
		Objects.requireNonNull(inDoc, IN_DOC);
		String customerDomain = inDoc.getString(NWID);
		if (StringUtils.isEmpty(customerDomain)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.EDM_RECORD_MISSING_NWID);
		}
		return customerDomain;
	}

	/**
	 * Optional field: a missing or empty address becomes null instead of an error.
	 */
	public static String getVerificationEmailAddress(@NonNull Document inDoc) {
		Objects.requireNonNull(inDoc, IN_DOC);
		String customerDomain = inDoc.getString(VERIFICATION_EMAIL_ADDRESS_FIELD);
		if (StringUtils.isEmpty(customerDomain)) {
			return null;
		}
		return customerDomain;
	}

	public static String getDomainVerificationStatusField(@NonNull Document inDoc) throws NwSysEmailDomainManagementException {
		Objects.requireNonNull(inDoc, IN_DOC);
		String status = inDoc.getString(DOMAIN_VERIFICATION_STATUS_FIELD);
		if (StringUtils.isEmpty(status)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.DOMAIN_VERIFICATION_STATUS_FIELD_EMPTY);
		}
		return status;
	}

	/**
	 * The filter selects on the primary flag and the given tenant stripe. The first matching
	 * record wins.
	 */
	public static String getPrimaryCustomerDomain(@NonNull NwContext nwCtx, @Nullable String tenant) throws NwException {
		// An empty tenant returns null without touching the database.
		Objects.requireNonNull(nwCtx, NWCTX);
		if (StringUtils.isEmpty(tenant)) {
			return null;
		} else {
			// Try-with-resources closes the result set and then the connection, including when a
			// line inside throws.
			try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, getEmailDomainMgmtBdmType());
					NwDbQueryResultSet emailDomainMgmtQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, EMAIL_DOMAIN_MGMT_TABLE_ENTRY)
							.setStreamMode(true)
							.setFieldTypeMap(EmailDomainManagementUtils.EMAIL_DOMAIN_MGMT_FIELD_TYPES)
							.setFilterCriteria(new Document(EmailDomainManagementUtils.IS_PRIMARY_CUSTOMER_DOMAIN_FIELD, true).append(EmailDomainManagementUtils.NW_TENANT_STRIPE, tenant))
							.build()
							.execute(conn))
			{
				if (emailDomainMgmtQuery.hasNext()) {
					// Returns the first matching record's domain, which is null if that record has
					// no CustomerDomain field.
					return emailDomainMgmtQuery.next().getString(EmailDomainManagementUtils.CUSTOMER_DOMAIN_FIELD);
				}
				return null;
			}
		}
	}

	/**
	 * Rejects the record when more than one primary exists for the tenant, or when the incoming record
	 * is marked primary but names a different domain than the existing primary. Re-saving the
	 * current primary passes.
	 */
	public static void validateOnePrimaryDomainForTenant(@NonNull NwContext nwCtx, @Nullable String tenant, @NonNull Document inDoc) throws NwException {
		// A null or empty tenant skips every check and passes.
		Objects.requireNonNull(nwCtx, NWCTX);
		Objects.requireNonNull(inDoc, IN_DOC);
		if (StringUtils.isNotEmpty(tenant)) {
			try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, getEmailDomainMgmtBdmType());
					NwDbQueryResultSet emailDomainMgmtQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, EMAIL_DOMAIN_MGMT_TABLE_ENTRY)
							.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
							.setFieldTypeMap(EmailDomainManagementUtils.EMAIL_DOMAIN_MGMT_FIELD_TYPES)
							.setFilterCriteria(new Document(EmailDomainManagementUtils.IS_PRIMARY_CUSTOMER_DOMAIN_FIELD, true).append(EmailDomainManagementUtils.NW_TENANT_STRIPE, tenant))
							.build()
							.execute(conn))
			{
				// Paging fetches at most one row, so the duplicate check relies on the reported
				// total rather than the rows read.
				long primaryDomainRecordsReturned = emailDomainMgmtQuery.getTotalRecordCount();
				if (primaryDomainRecordsReturned > 1) {
					throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.MORE_THAN_ONE_PRIMARY_DOMAIN_FOR_TENANT, tenant);
				}
				if (emailDomainMgmtQuery.hasNext()) {
					Document primaryDomainDoc = emailDomainMgmtQuery.next();
					// Example: with existing primary "a.com", an incoming primary "b.com" is
					// rejected, while "a.com" passes. A record not marked primary always passes.
					// String.equals makes this comparison case-sensitive, unlike the ownership
					// check.
					if (inDoc.getBoolean(EmailDomainManagementUtils.IS_PRIMARY_CUSTOMER_DOMAIN_FIELD, false) && !inDoc.getString(EmailDomainManagementUtils.CUSTOMER_DOMAIN_FIELD).equals(primaryDomainDoc.getString(EmailDomainManagementUtils.CUSTOMER_DOMAIN_FIELD))) {
						throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.MORE_THAN_ONE_PRIMARY_DOMAIN_FOR_TENANT, tenant);
					}
				}
			}
		}
	}

	/**
	 * Both the connections and the table entry use this store type, so queries made through this
	 * class all target the cloud-auth store.
	 */
	public static BdmType getEmailDomainMgmtBdmType() {
		return BdmType.CLOUDAUTH;
	}

}
