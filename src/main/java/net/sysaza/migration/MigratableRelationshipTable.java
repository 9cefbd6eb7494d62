/*
 * Registry of tables whose rows form a parent-child tree through a separate relationship table,
 * looked up by the unit table's name. Each entry names the unit table and its BdmType, the
 * relationship table and its BdmType, the relationship fields that hold the child and the parent,
 * and a flag for skipping when outside the family filter. Two entries are registered when the
 * class loads, for Roles and DocV2ContentUnits.
 */
package net.sysaza.migration;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;

public class MigratableRelationshipTable {

	private final String unitTableName;
	private final BdmType unitTableType;
	private final String relationshipTableName;
	private final BdmType relationshipTableType;
	private final String childFieldName;
	private final String parentFieldName;
	/**
	 * True only for the DocV2ContentUnits entry among the registered ones.
	 */
	private final boolean skipWhenOutsideFamilyFilter;
	/**
	 * Written only in the static block during class initialisation; afterwards this class only
	 * reads it.
	 */
	private static final Map<String, MigratableRelationshipTable> relationshipTables;
	static {
		relationshipTables = new HashMap<>();
		relationshipTables.put("Roles", new MigratableRelationshipTable("Roles", BdmType.CLOUDCOREADMIN,
				"RoleRelationships", BdmType.CLOUDCOREADMIN, "ChildRoleName", "ParentRoleName", false));
		relationshipTables.put("DocV2ContentUnits",
				new MigratableRelationshipTable("DocV2ContentUnits", BdmType.TENANTCOREADMIN,
						"DocV2ContentRelationship", BdmType.TENANTCOREADMIN, "DocV2Primary", "DocV2Parent", true));
	}

	/**
	 * Exact, case-sensitive match on the unit table name; any name not registered gives null.
	 */
	public static MigratableRelationshipTable getRelationshipTable(String tableName) {
		return MigratableRelationshipTable.relationshipTables.get(tableName);
	}

	/**
	 * Instances built here are not added to the registry; only the static block fills it.
	 */
	public MigratableRelationshipTable(final String unitTableName, final BdmType unitTableType,
			final String relationshipTableName, final BdmType relationshipTableType, final String childFieldName,
			final String parentFieldName, final boolean skipWhenOutsideFamilyFilter) {
		this.unitTableName = unitTableName;
		this.unitTableType = unitTableType;
		this.relationshipTableName = relationshipTableName;
		this.relationshipTableType = relationshipTableType;
		this.childFieldName = childFieldName;
		this.parentFieldName = parentFieldName;
		this.skipWhenOutsideFamilyFilter = skipWhenOutsideFamilyFilter;
	}

	public String getUnitTableName() {
		return this.unitTableName;
	}

	public BdmType getUnitTableType() {
		return this.unitTableType;
	}

	public String getRelationshipTableName() {
		return this.relationshipTableName;
	}

	public BdmType getRelationshipTableType() {
		return this.relationshipTableType;
	}

	public String getChildFieldName() {
		return this.childFieldName;
	}

	public String getParentFieldName() {
		return this.parentFieldName;
	}

	public boolean isSkipWhenOutsideFamilyFilter() {
		return this.skipWhenOutsideFamilyFilter;
	}
}
