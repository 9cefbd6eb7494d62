/*
 * Defines the four domain verification statuses, each holding the lookup value stored on a domain
 * record, and derives one of them for a domain from its Amazon SES identity and DKIM verification
 * statuses. getDomainVerificationStatus always calls SES. getCachedDomainVerificationStatus goes
 * through a cache2k cache instead, whose loader runs the uncached lookup on a miss. Entries expire
 * a configurable number of minutes after they are written. The cache is keyed by domain alone, and
 * the key carries the caller's context only for as long as the loader needs it.
 */
package net.sysaza.emaildomainmanagement;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.aws.AmazonEmailServicesUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum DomainVerificationStatus {

	// Nextworld Domain Status Lookup Codes:
	// Each value is the lookup code used for the domain verification status list.
	UNVERIFIED_UNREGISTERED("Unverified - Unregistered"),
	UNVERIFIED_PENDING_DNS("Unverified - Pending DNS"),
	VERIFIED("Verified"),
	PENDING_UNVERIFICATION("Pending Unverification");

	private String listLookupValue;

	/**
	 * Read from the DKIMStatusCacheExpiration property with a default of 10, and applied in
	 * minutes below.
	 */
	static final long domainStatusCacheExpiration =
			ConfigProperties.getProperty(Long.class, "DKIMStatusCacheExpiration", 10L);

	/**
	 * Nulls are refused, which the mapping allows because it either returns a lookup value or
	 * throws.
	 */
	private static final Cache<DomainKey, String> domainStatusCache =
			new Cache2kBuilder<DomainKey, String>() {}
					.name("DomainVerificationStatusCache")
					.eternal(false)
					.expireAfterWrite(domainStatusCacheExpiration, TimeUnit.MINUTES)
					.permitNullValues(false)
					.storeByReference(true)
					.loader(key -> {
						try {
							return getDomainVerificationStatus(key.nwCtx, key.domain);
						} finally {
							// Runs in finally so that the key drops its context reference whether
							// the SES lookup succeeds or throws.
							key.sanitize();
						}
					})
					.build();


	private DomainVerificationStatus(String lookupValue){
		this.listLookupValue = lookupValue;
	}

	public String getListLookupValue(){
		return this.listLookupValue;
	}

	// Maps the Amazon Identity and Dkim statuses to a Nextworld lookup value.
	// A missing (null) status is treated as unregistered.
	private static String getNextworldDomainVerificationStatusFromAmazonStatuses(@Nullable String idStatus, @Nullable String dkimStatus) throws NwSysEmailDomainManagementException {
		// Every branch below either assigns this or throws, so the method never returns null.
		String nextworldDomainVerificationStatus = null;

		// The SES status constant is the receiver of equalsIgnoreCase, so a null status compares
		// as false instead of throwing.
		boolean doubleSuccess = AmazonEmailServicesUtils.getAmazonSuccessStatus().equalsIgnoreCase(idStatus)
				&&  AmazonEmailServicesUtils.getAmazonSuccessStatus().equalsIgnoreCase(dkimStatus);
		if (doubleSuccess){
			nextworldDomainVerificationStatus = DomainVerificationStatus.VERIFIED.getListLookupValue();
		}

		else {
			// Any null status lands in unregistered, because a null could not have passed the
			// double-success test above.
			boolean nullStatusContained = (idStatus == null || dkimStatus == null);
			// legend:  id = IDENTITY DKIM : = D  not_started = NS
			boolean idNotStartedDkimNotFailure = AmazonEmailServicesUtils.getAmazonNotStartedStatus().equalsIgnoreCase(idStatus)
					&&  StringUtils.equalsAnyIgnoreCase(dkimStatus, AmazonEmailServicesUtils.getAmazonSuccessStatus(), AmazonEmailServicesUtils.getAmazonPendingStatus(), AmazonEmailServicesUtils.getAmazonNotStartedStatus()); //==  S  P  NS
			// legend:  id = IDENTITY DKIM : = D  not_started = NS
			boolean dkimNotStartedIdNotFailure = AmazonEmailServicesUtils.getAmazonNotStartedStatus().equalsIgnoreCase(dkimStatus)
					&&  StringUtils.equalsAnyIgnoreCase(idStatus, AmazonEmailServicesUtils.getAmazonSuccessStatus(), AmazonEmailServicesUtils.getAmazonPendingStatus(), AmazonEmailServicesUtils.getAmazonNotStartedStatus()); //==  S  P  NS
			// Example: identity success with DKIM not-started matches dkimNotStartedIdNotFailure
			// and gives unregistered. Identity failed with DKIM not-started matches neither test,
			// because failed is not in the list, so it falls to the pending-DNS checks.
			if (idNotStartedDkimNotFailure || dkimNotStartedIdNotFailure || nullStatusContained){
				nextworldDomainVerificationStatus = DomainVerificationStatus.UNVERIFIED_UNREGISTERED.getListLookupValue();
			}
			else {
				// legend:  id = IDENTITY DKIM : = D  failed = F tempFailure = TF
				boolean idFailure = StringUtils.equalsAnyIgnoreCase(idStatus, AmazonEmailServicesUtils.getAmazonFailedStatus(), AmazonEmailServicesUtils.getAmazonTempFailureStatus());
				boolean dkimFailure = StringUtils.equalsAnyIgnoreCase(dkimStatus, AmazonEmailServicesUtils.getAmazonFailedStatus(), AmazonEmailServicesUtils.getAmazonTempFailureStatus());
				// legend:  id = IDENTITY DKIM : = D  S = Success P = pending
				boolean idSuccessDkimPending = AmazonEmailServicesUtils.getAmazonSuccessStatus().equalsIgnoreCase(idStatus) && AmazonEmailServicesUtils.getAmazonPendingStatus().equalsIgnoreCase(dkimStatus);
				boolean idPendingDkimSuccessOrPending = AmazonEmailServicesUtils.getAmazonPendingStatus().equalsIgnoreCase(idStatus) && StringUtils.equalsAnyIgnoreCase(dkimStatus, AmazonEmailServicesUtils.getAmazonSuccessStatus(), AmazonEmailServicesUtils.getAmazonPendingStatus());
				// Example: identity success with DKIM pending, or identity pending with DKIM
				// pending, gives pending DNS. So does any pairing where either side is failed or
				// temp-failure, provided it was not caught above.
				if(idFailure || dkimFailure || idSuccessDkimPending || idPendingDkimSuccessOrPending){
					nextworldDomainVerificationStatus = DomainVerificationStatus.UNVERIFIED_PENDING_DNS.getListLookupValue();
				}
				else {
					// Reached only for pairings that no rule covers, for example identity success
					// with a DKIM value outside the known SES statuses.
					throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.UNABLE_TO_GENERATE_NEXTWORLD_DOMAIN_STATUS, idStatus, dkimStatus);
				}
			}
		}
		return nextworldDomainVerificationStatus;
	}

	public static String getDomainVerificationStatus(@NonNull NwContext nwCtx, @Nullable String domain) throws NwException{

		NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
		if(StringUtils.isEmpty(domain)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.CUSTOMER_DOMAIN_FIELD_EMPTY);
		}

		// Each credential and region helper resolves the zone's mail server on its own, so these
		// two calls make six server lookups.
		String identityVerificationStatus = AmazonEmailServicesUtils.getIdentityVerificationAttributesStatus(domain, EmailDomainManagementUtils.getAuthKey(nwCtx), EmailDomainManagementUtils.getAuthSecret(nwCtx), EmailDomainManagementUtils.getAwsSesRegion(nwCtx));
		String dkimVerificationStatus = AmazonEmailServicesUtils.getIdentityDkimAttributesStatus(domain, EmailDomainManagementUtils.getAuthKey(nwCtx), EmailDomainManagementUtils.getAuthSecret(nwCtx), EmailDomainManagementUtils.getAwsSesRegion(nwCtx));

		return getNextworldDomainVerificationStatusFromAmazonStatuses(identityVerificationStatus, dkimVerificationStatus);

	}

	/**
	 * Synchronized on the class, so every cached lookup is serialized. A cache miss also holds the
	 * lock while SES is queried. The empty checks repeat the uncached method's checks so that bad
	 * input fails before a key is built.
	 */
	public static synchronized String getCachedDomainVerificationStatus(@NonNull NwContext nwCtx, @NonNull String domain) throws NwException {
		NwDebugUtils.requireNonEmpty(nwCtx, "A context must be provided.");
		if (StringUtils.isEmpty(domain)) {
			throw new NwSysEmailDomainManagementException(NwSysEmailDomainManagementException.ErrorCode.CUSTOMER_DOMAIN_FIELD_EMPTY);
		}
		// Entries are shared by domain, whichever context asks. A context is used only when a miss
		// triggers the loader.
		return domainStatusCache.get(new DomainKey(nwCtx, domain));
	}


	public static synchronized void clearCachedDomainVerificationStatuses() {
		domainStatusCache.clear();
	}

	/**
	 * The context is transient, so a serialized key carries only the domain.
	 */
	private static final class DomainKey implements Serializable {

		transient
		NwContext nwCtx;

		String domain;

		DomainKey(@NonNull NwContext nwCtx, @NonNull String domain) {
			this.nwCtx = nwCtx;
			this.domain = domain;
		}

		@Override
		public int hashCode() {
			// Hashing and equality use the domain alone and are case-sensitive: "Example.com" and
			// "example.com" are separate entries.
			return Objects.hashCode(domain);
		}

		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			if (!(other instanceof DomainKey)) {
				return false;
			}
			return Objects.equals(domain, ((DomainKey) other).domain);
		}

		void sanitize() {
			nwCtx = null;
		}

	}

}
