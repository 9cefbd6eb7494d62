/*
 * Migration settings read from a document by fromDoc and then completed by setUpFromDoc, which
 * validates both lifecycles, builds the family filter collections, reads flags from the migration
 * document, resolves zone data for both zones and loads the sparse table names. checkZones runs
 * each time a zone is resolved, including from the zone setters, and turns table creation off when
 * both zone names are equal. The zone data fields are marked transient and are filled by setup or
 * the setters.
 */
package net.sysaza.migration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.migration.metadata.FamilyFilterSub;
import net.sysaza.migration.metadata.MigrationUtilityMainImmutable;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled
final class MigrationContext extends MigrationUtilityMainImmutable {

	private final Set<String> familyFilterSet = new HashSet<>();
	private final List<String> familyFilterList = new ArrayList<>();
	private final Set<String> metadataTypesSet = new HashSet<>();
	private final Set<String> familyTables = new HashSet<>();
	private boolean enforceFamilyFilter = false;
	/**
	 * True when the zone's base lifecycle equals the source lifecycle's type in lower case.
	 */
	private boolean forceNotFoundErrors;
	private boolean patchCreate;
	private boolean refreshTriggers;
	private String verifyTenantTime;
	private boolean verifyTenant;
	private boolean allowTenantChangeOnDataCopy = false;
	private transient CloudZones fromCloudZone;
	private transient CloudZones toCloudZone;
	/**
	 * Poll interval from the config property WaitForBatchJobPollIntervalMin, 2 when the property
	 * is unset.
	 */
	private int poll = ConfigProperties.getProperty(Integer.class, "WaitForBatchJobPollIntervalMin", 2);

	public MigrationContext() {

	}

	/**
	 * Meant to run after fromDoc has filled the inherited fields, since it reads lifecycles, zones
	 * and family filters from them.
	 */
	public void setUpFromDoc(NwContext nwCtx, Document migDoc) throws NwException {

		final String fromLifecycle = this.getFromLifecycle();
		final String toLifecycle = this.getToLifecycle();
		// Either lifecycle null or empty stops setup with NO_LIFECYCLE before anything is
		// validated.
		if (StringUtils.isAnyEmpty(fromLifecycle, toLifecycle)) {
			throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.NO_LIFECYCLE, fromLifecycle,
					toLifecycle);
		}

		final Document fromLifeDoc = MigrationUtilities.getAndValidateLifecycle(nwCtx, fromLifecycle);
		this.forceNotFoundErrors = StringUtils.equals(nwCtx.getZoneData().getBaseLife(),
				fromLifeDoc.getString("LifecycleType").toLowerCase());

		// Validated only for its side effect; the returned document is not used.
		MigrationUtilities.getAndValidateLifecycle(nwCtx, toLifecycle);

		this.metadataTypesSet.addAll(super.getMetaDataType());

		// Cache clearing is forced off in copy-draft mode.
		this.clearCache = this.isClearCache() && !this.getCopyDraftMode();

		// Family filterset
		this.familyFilterList.addAll(super.getFamilyFilter().stream().map(FamilyFilterSub::getSystemGroup)
				.filter(Objects::nonNull).collect(Collectors.toList()));

		this.familyFilterSet.addAll(this.familyFilterList);
		this.verifyTenant = migDoc.getBoolean("VerifyTenantTables", false);
		this.verifyTenantTime = migDoc.getString("VerifyTenantTablesTime");

		this.patchCreate = migDoc.getBoolean("PatchCreate", false);
		this.refreshTriggers = migDoc.getBoolean("RefreshTriggers", false);

		// At least one family filter group is required unless VerifyTenantTables is on.
		if (this.familyFilterSet.isEmpty() && !verifyTenant) {
			throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.NO_FAMILY_FILTER);
		}
		this.fromCloudZone = nwCtx.getTenantData().getZoneData(this.fromZone);
		this.toCloudZone = nwCtx.getTenantData().getZoneData(this.toZone);
		this.checkZones();

		// Table names are the lookup keys of SparseTables.
		this.familyTables.addAll(LookupProcessor.getLookupKeys(nwCtx, "SparseTables"));

	}

	void setFromZone(NwContext nwCtx, String zone) throws NwException {
		this.fromZone = zone;
		final CloudTenants cloudTenants = nwCtx.getTenantData();

		this.fromCloudZone = cloudTenants.getZoneData(this.fromZone);
		this.checkZones();
	}

	void setToZone(NwContext nwCtx, String zone) throws NwException {
		this.toZone = zone;
		final CloudTenants cloudTenants = nwCtx.getTenantData();

		this.toCloudZone = cloudTenants.getZoneData(this.toZone);
		this.checkZones();

	}

	/**
	 * Equal zone names turn createTables off; nothing here turns it back on.
	 */
	private void checkZones() throws NwException {
		CloudZones.zonesCompatible(this.fromCloudZone, this.toCloudZone);
		if (StringUtils.equals(this.fromZone, this.toZone)) {
			this.createTables = false;
		}
	}

	Set<String> getFamilyFilterSet() {
		return this.familyFilterSet;
	}

	List<String> getFamilyFilterList() {
		return this.familyFilterList;
	}

	Set<String> getMetadataTypesSet() {
		return this.metadataTypesSet;
	}

	boolean isForceNotFoundErrors() {
		return this.forceNotFoundErrors;
	}

	boolean isPatchCreate() {
		return this.patchCreate;
	}

	boolean isVerifyTenant() {
		return this.verifyTenant;
	}

	String getVerifyTenantTime() {
		return this.verifyTenantTime;
	}

	/**
	 * Returns the inherited value as adjusted by setUpFromDoc, not the raw document value.
	 */
	boolean isClearCache() {
		return this.clearCache;
	}

	boolean isRefreshTriggers() {
		return this.refreshTriggers;
	}

	void setSourceTenant(String tenant) {
		this.sourceTenant = tenant;
	}

	void setTargetTenant(String tenant) {
		this.targetTenant = tenant;
	}

	void setEnforceFamilyFilter(boolean value) {
		this.enforceFamilyFilter = value;
	}

	public void setAllowTenantChangeOnDataCopy(boolean value) {
		this.allowTenantChangeOnDataCopy = value;
	}

	public boolean isAllowTenantChangeOnDataCopy() {
		return this.allowTenantChangeOnDataCopy;
	}

	boolean isEnforceFamilyFilter() {
		return this.enforceFamilyFilter;
	}

	CloudZones getFromCloudZone() {
		return this.fromCloudZone;
	}

	CloudZones getToCloudZone() {
		return this.toCloudZone;
	}

	Set<String> getFamilyTables() {
		return this.familyTables;
	}

	void setMaxWait(int maxWait) {
		this.maxWait = maxWait;
	}

	void setPoll(int poll) {
		this.poll = poll;
	}

	public int getPoll() {
		return this.poll;
	}

	/**
	 * Only maps the document to fields; setUpFromDoc still has to run before the derived sets and
	 * zone data are filled.
	 */
	public static MigrationContext fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(MigrationContext.class, doc);
	}

}
