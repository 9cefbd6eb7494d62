/*
 * Builds and submits a merge job covering every table of one zone and tenant. The setters collect
 * the name, zone, tenant and draft flag, build turns them into a merger object with all-tables
 * mode, verbose output and allowed failures, and execute hands that object to the batch service.
 * build must run before execute, or mergerObject is still null when passed to submit.
 */
package net.sysaza.customization.mergeutility;

import java.util.Collection;

import net.sysaza.customization.mergeutility.object.MergeTenantsObject;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class ZoneUpdateMergerJob {

	private final NwContext nwCtx;
	private String name;
	private String zone;
	private String tenant;
	private boolean draft;
	private MergerObject mergerObject;

	public ZoneUpdateMergerJob(NwContext nwCtx) {
		this.nwCtx = nwCtx;
	}

	public ZoneUpdateMergerJob setName(String name) {
		this.name = name;
		return this;
	}

	public ZoneUpdateMergerJob setZone(String zone) {
		this.zone = zone;
		return this;
	}

	public ZoneUpdateMergerJob setTenant(String tenant) {
		this.tenant = tenant;
		return this;
	}

	public ZoneUpdateMergerJob setDraft(boolean draft) {
		this.draft = draft;
		return this;
	}

	public ZoneUpdateMergerJob build() {
		mergerObject = new MergerObject()
				.setAllTablesMode(true)
				.setAllowFailures(true)
				.setVerbose(true)
				.setName(name)
				.setDraftMode(draft)
				.addMergeTenant(new MergeTenantsObject().setMergeZone(zone).setMergeTenant(tenant));
		return this;
	}

	public MergerObject getMergerObject() {
		return mergerObject;
	}

	/**
	 * Submits with a null dependency collection.
	 */
	public String execute() throws NwException {
		return execute(null);
	}

	/**
	 * Returns whatever string the batch service's submit returns; dependencies are passed through
	 * unchanged.
	 */
	public String execute(Collection<String> dependencies) throws NwException {
		CustomizationMergeBatchService batchService = CustomizationMergeBatchService.getService(nwCtx);
		return batchService.submit(nwCtx, mergerObject, dependencies);
	}

}
