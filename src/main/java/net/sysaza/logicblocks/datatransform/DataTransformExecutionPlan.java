/*
 * Reads a data transform execution plan from the DataTransformExecutionPlan table: which
 * transforms to run, in which zones, for which release, and with which options. Sub-table rows
 * arrive as Document lists. The getters turn them into sets the first time they are called and
 * cache the result. Transform names come from each row's DataTransformLookup value. Zone rows are
 * split by whether they carry a TenantID: rows with one become tenant–zone pairs, the rest become
 * plain zones.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

@NwDataEnabled(table = "DataTransformExecutionPlan")
public class DataTransformExecutionPlan {

	public static final String DATA_TRANSFORM_EXECUTION_NAME_KEY = "DataTransformExecutionName";
	public static final String DATA_TRANSFORM_NAME_KEY = "DataTransformLookup";
	public static final String DATA_TRANSFORM_SUB_KEY = "DataTransformSub";
	public static final String DATA_TRANSFORM_ZONES_SUB_KEY = "DataTransformZonesSub";
	public static final String DATA_TRANSFORM_ZONE_GROUP_KEY = "ZoneGroup";
	public static final String DATA_TRANSFORM_RELEASE = "TransformTargetRelease";
	public static final String DATA_TRANSFORM_DRAFT_KEY = "DraftMode";
	public static final String DATA_TRANSFORM_BULK_AUDIT = "DataTransformDisableAudit";
	public static final String DATA_TRANSFORM_INCLUDE_DEPENDENCIES_KEY = "DataTransformIncludeDependencies";

	@NwDataField(key = DATA_TRANSFORM_EXECUTION_NAME_KEY)
	private String name;
	@NwDataField(key = DATA_TRANSFORM_SUB_KEY)
	private List<Document> dataTransformList;
	@NwDataField(key = DATA_TRANSFORM_ZONES_SUB_KEY)
	private List<Document> zoneList;
	@NwDataField(key = DATA_TRANSFORM_ZONE_GROUP_KEY)
	private String zoneGroup;
	@NwDataField(key = DATA_TRANSFORM_RELEASE)
	private String release;
	@NwDataField(key = DATA_TRANSFORM_DRAFT_KEY)
	private boolean draftMode = false;
	@NwDataField(key = DATA_TRANSFORM_BULK_AUDIT, type = NwDataFieldType.TRUEFALSE)
	private boolean disableAudit = false;
	@NwDataField(key = DATA_TRANSFORM_INCLUDE_DEPENDENCIES_KEY, type = NwDataFieldType.TRUEFALSE)
	private boolean includeDependencies = true;
	
	/**
	 * A null value means the cached set has not been built yet.
	 */
	private Set<String> zones = null;
	private Set<Pair<String, String>> tenantZonePairs = null;
	private Set<String> dataTransformNames = null;

	public String getName() {
		return name;
	}
	
	public String getRelease() {
		return release;
	}
	
	public boolean getDraftMode() {
		return draftMode;
	}
	
	public boolean isDisableAudit() {
		return disableAudit;
	}
	
	public boolean isIncludeDependencies() {
		return includeDependencies;
	}

	public Set<String> getDataTransformNames() {
		// Built on first call only; null rows and rows with an empty name are skipped, and a
		// repeated name is kept once.
		if (dataTransformNames == null) {
			dataTransformNames = new HashSet<>();
			if (dataTransformList != null && !dataTransformList.isEmpty()) {
				for (Document dataTransformEntry : dataTransformList) {
					if (dataTransformEntry != null && !StringUtils.isEmpty(dataTransformEntry.getString(DATA_TRANSFORM_NAME_KEY))) {
						dataTransformNames.add(dataTransformEntry.getString(DATA_TRANSFORM_NAME_KEY));
					}
				}
			}
		}
		return dataTransformNames;
	}

	/**
	 * Returns the tenant and zone pairs of the execution plan
	 * 
	 * @return Tenant and zone pairs
	 */
	public Set<Pair<String, String>> getZonesWithTenant() {
		if (tenantZonePairs == null) {
			// initializeZones fills both zone sets together, so calling either getter first fills
			// both.
			initializeZones();
		}

		return tenantZonePairs;
	}

	public Set<String> getZonesWithNoTenant() {
		if (zones == null) {
			initializeZones();
		}
		return zones;
	}

	private void initializeZones() {
		zones = new HashSet<>();
		tenantZonePairs = new HashSet<>();
		if (zoneList != null && !zoneList.isEmpty()) {
			for (Document zoneEntry : zoneList) {
				// Rows without a zone are dropped even when they name a tenant.
				if (zoneEntry != null && !StringUtils.isEmpty(zoneEntry.getString("DataTransformZone"))) {
					// A row with TenantID "T1" and zone "Z1" adds the pair (T1, Z1); a row with
					// zone "Z2" and no tenant adds "Z2" to zones.
					if (!StringUtils.isEmpty(zoneEntry.getString("TenantID"))) {
						tenantZonePairs.add(Pair.of(zoneEntry.getString("TenantID"), zoneEntry.getString("DataTransformZone")));
					} else {
						zones.add(zoneEntry.getString("DataTransformZone"));
					}
				}
			}
		}
	}
}
