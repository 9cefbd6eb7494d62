/*
 * Carries the fixed tenant, zone, lifecycle, NATE id and user name for an asynchronous NATE purge
 * task. All five values are required at construction and cannot change afterwards. The class
 * itself holds only these values and their getters.
 */
package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.asynctasks.framework.AsyncTask;
import net.sysaza.managedStructures.NextworldCacheUtils;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NateAutoPurge implements AsyncTask {
	
	/**
	 * The version is derived from the class structure itself.
	 */
	public static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(NateAutoPurge.class);
	
	private final String tenant;
	private final String zone;
	private final String lifecycle;
	private final String nateId;
	private final String userName;
	
	public NateAutoPurge(@NonNull final String tenantId, @NonNull final String zone, @NonNull final String lifecycle, @NonNull final String nateId, @NonNull final String userName) {
		// Only null is rejected, with a NullPointerException carrying the message; empty strings
		// are accepted despite the wording.
		Objects.requireNonNull(tenantId, "Tenant ID cannot be empty to utilize the NateAutoPurge");
		Objects.requireNonNull(zone, "The provided zone cannot be empty to utilize the NateAutoPurge");
		Objects.requireNonNull(lifecycle, "The provided lifecycle cannot be empty to utilize the NateAutoPurge");
		Objects.requireNonNull(nateId, "The provided nateId cannot be empty to utilize the NateAutoPurge");
		Objects.requireNonNull(userName, "User Name cannot be empty to utilize the NateAutoPurge");

		tenant = tenantId;
		this.zone = zone;
		this.lifecycle = lifecycle;
		this.nateId = nateId;
		this.userName = userName;
	}
	
	public String getTenant() {
		return tenant;
	}

	public String getZone() {
		return zone;
	}

	public String getLifecycle() {
		return lifecycle;
	}
	
	public String getNateId() {
		return nateId;
	}
	
	/**
	 * Returns the userName given to the constructor.
	 */
	public String getUser() {
		return userName;
	}
}
