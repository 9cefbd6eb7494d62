/*
 * Picks which of five database-detail groups of a CloudZones serves a given BdmType: tenant, cloud
 * central, cloud release, cloud auth, or core. Each type and its audit variant map to the same
 * group, and any type not listed falls to the core group. findDatabase returns the group itself,
 * while getDbKey runs the same switch and reads one key string from that group.
 */
package net.sysaza.nwdb.jdbc;

import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CloudDbFinder {

	private CloudDbFinder() {
	}

	public static CloudDatabases findDatabase(CloudZones zoneDataIn, BdmType type) {
		Objects.requireNonNull(zoneDataIn, "Error : zoneDataIn is null in findDatabase!");
		Objects.requireNonNull(type, "Error : type is null in findDatabase!");
		// The case lists here must stay matched with getDbKey, or a type's group and its key would
		// come from different groups.
		switch (type) {
		case TENANT_AUDIT:
		case TENANT:
			return zoneDataIn.getDbDetls();
		case CLOUDNATE:
		case CLOUDNATE_AUDIT:
			return zoneDataIn.getDbDetlsCloudCentral();
		case CLOUDADMIN:
		case CLOUDTENANTADMIN:
		case CLOUDCOREADMIN:
		case CLOUDCOREADMIN_AUDIT:
		case CLOUDADMIN_AUDIT:
		case CLOUDTENANTADMIN_AUDIT:
			return zoneDataIn.getDbDetlsCloudRelease();
		case CLOUDAUTH:
		case CLOUDAUTH_AUDIT:
		case CLOUDAUTHCORE:
		case CLOUDAUTHCORE_AUDIT:
			return zoneDataIn.getDbDetlsCloudAuth();
		default:
			return zoneDataIn.getDbDetlsCore();
		}
	}

	/**
	 * Unlike findDatabase, no null checks run here, so a null type throws NullPointerException at
	 * the switch.
	 */
	public static String getDbKey(@NonNull CloudZones zoneData, BdmType type) {
		switch (type) {
		case TENANT_AUDIT:
		case TENANT:
			return zoneData.getDbDetls().getDbKeyName();
		case CLOUDNATE:
		case CLOUDNATE_AUDIT:
			return zoneData.getDbDetlsCloudCentral().getCloudCentral();
		case CLOUDADMIN:
		case CLOUDTENANTADMIN:
		case CLOUDCOREADMIN:
		case CLOUDCOREADMIN_AUDIT:
		case CLOUDADMIN_AUDIT:
		case CLOUDTENANTADMIN_AUDIT:
			return zoneData.getDbDetlsCloudRelease().getCloudCacheKey();
		case CLOUDAUTH:
		case CLOUDAUTH_AUDIT:
		case CLOUDAUTHCORE:
		case CLOUDAUTHCORE_AUDIT:
			return zoneData.getDbDetlsCloudAuth().getCloudAuthCacheKey();
		default:
			return zoneData.getDbDetlsCore().getCoreCacheKey();
		}
	}
}
