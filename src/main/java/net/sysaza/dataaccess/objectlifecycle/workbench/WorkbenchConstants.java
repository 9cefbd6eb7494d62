/*
 * Holds the table names, field names, status strings and query field-type maps shared by the
 * workbench and merge request code, such as MergeRequestPopulateMRObjects. It holds only static
 * values and cannot be instantiated.
 */
package net.sysaza.dataaccess.objectlifecycle.workbench;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

public class WorkbenchConstants {
	
	// Tables
	public static final String LIFECYCLES_TABLE = "Lifecycles";
	/**
	 * Header table looked up by BranchLifecycle to find a merge request's workbench.
	 */
	public static final String LIFECYCLES_HEADER = "WorkbenchLifecyclesHeader";
	public static final String METADATA_CHANGES_DETAIL_TABLE = "WorkbenchMetadataChangesDetail";
	public static final String MERGE_REQUEST_HEADER = "WorkbenchMergeRequestHeader";
	/**
	 * Matches, letter for letter, the table name written by MergeRequestMRAddObjectInsert, so the
	 * two must change together.
	 */
	public static final String MERGE_REQUEST_OBJECTS_DETAIL = "WorkbenchMergeRequestMetdataObjectsDetail";
	public static final String MR_ADD_OBJECTS_TABLE = "WorkbenchMRAddObjects";
	
	// Constants
	public static final String LIFECYCLE = "Lifecycle";
	public static final String BRANCH_LIFECYCLE = "BranchLifecycle";
	public static final String LIFECYCLE_TYPE = "LifecycleType";
	public static final String OBJECT_CHANGE_LIFECYCLE = "ObjectChangeLifecycle";

	public static final String METADATA_OBJECT_TYPE = "MetadataObjectType";
	public static final String METADATA_OBJECT_NAME = "MetadataObjectName";
	public static final String MODIFIED_DATE = "WorkbenchModifiedObjectDateTime";
	public static final String MODIFIED_BY = "WorkbenchModifiedObjectBy";
	public static final String METADATA_OBJECT_CHANGE_TYPE = "MetadataObjectChangeType";
	/**
	 * Despite the STATUS in its name, the value is the field name MetadataObjectChangeState.
	 */
	public static final String METADATA_OBJECT_CHANGE_STATUS = "MetadataObjectChangeState";
	public static final String METADATA_CATEGORY = "MetadataCategory";
	/**
	 * Key field for workbench change rows in MergeRequestPopulateMRObjects.
	 */
	public static final String OBJECT_NW_ID = "ObjectNwId";
	public static final String LIFECYCLE_STATUS = "WorkbenchLifecycleStatus";
	public static final String NEW_OBJECT = "WorkbenchNewObject";
	public static final String COPY_TO_BASE = "CopyToBase";
	public static final String TABLE_SCHEMA_TYPE = "TableSchemaType";
	public static final String TABLE_SCHEMA_TYPE_DETAIL = "Detail";
	public static final String MERGE_REQUEST_FAMILY = "MergeRequestFamily";
	public static final String MERGE_REQUEST_MODULE = "MergeRequestProductModule";
	public static final String WORKBENCH_DESIGN = "WorkbenchDesign";
	public static final String MERGE_REQUEST_NUMBER = "MergeRequestNumber";
	public static final String METADATA_OBJECT_TABLE_LOOKUP = "MetadataObjectLookup";
	/**
	 * Each TL_ pair names one lookup field. The $sl_ form goes into a fetch field list, and the
	 * plain form is how the value is read from the returned row, as fetchMRChangeRecords does.
	 */
	public static final String TL_OBJECT_NW_ID = "MetadataObjectLookup_ObjectNwId";
	public static final String TL_OBJECT_NW_ID_FETCH = "$sl_MetadataObjectLookup_ObjectNwId";
	public static final String TL_FAMILY = "MetadataObjectLookup_SystemGroup";
	public static final String TL_FAMILY_FETCH = "$sl_MetadataObjectLookup_SystemGroup";
	public static final String TL_MODULE = "MetadataObjectLookup_ProductModule";
	public static final String TL_MODULE_FETCH = "$sl_MetadataObjectLookup_ProductModule";
	public static final String INCLUDE_IN_MR = "WorkbenchIncludeInMR";
	
	public static final String BRANCH_LIFECYCLE_TYPE = "Branch";
	
	public static final String UNMODIFIED_DEFAULT_STATUS = "Unmodified";
	public static final String NA_DEFAULT_STATUS = "NA";
	public static final String MODIFIED_STATUS = "Modified";
	public static final String CREATED_STATUS = "Created";
	/**
	 * Same string as the literal that the workbench change fetch excludes with $ne.
	 */
	public static final String DELETED_STATUS = "Deleted";
	
	/**
	 * These status strings equal the keys of MetadataObjectChangeState, so a change to one must be
	 * matched in the other.
	 */
	public static final String CHECKED_OUT_STATUS = "Checked out";
	public static final String CHECKED_IN_STATUS = "Checked in";
	public static final String LOCKED_STATUS = "Locked";
	public static final String UNLOCKED_STATUS = "Unlocked";
	public static final String BRANCHED_STATUS = "Branched";
	public static final String MERGED_STATUS = "Merged";
	public static final String CUSTOMIZED_STATUS = "Customized";
	public static final String NEW_STATUS = "New";
	public static final String COPIED_STATUS = "Copied";
	
	public static final String STANDARD_CATEGORY = "Standard";
	/**
	 * Together with the zone's base lifecycle, this category marks change rows that are left out
	 * of the merge request view.
	 */
	public static final String HAS_LIFECYCLES_CATEGORY = "HasLifecycles";
	public static final String ACTIVE_STATUS = "Active";
	
	/**
	 * Detail rows point to their header through this field, which holds the header's nwId.
	 */
	public static final String NW_HEADER_ID = "nwHeaderId";
	
	
	/**
	 * Field types for metadata queries, keyed by field name; Map.of makes them unmodifiable.
	 */
	public static final Map<String, NwDataFieldType> TABLE_FIELD_TYPES = Map.of("TableSchema", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT); 
	public static final Map<String, NwDataFieldType> LIFECYCLE_FIELD_TYPES = Map.of("Lifecycle", NwDataFieldType.TEXT); 
	public static final Map<String, NwDataFieldType> LIFECYCLES_HEADER_FIELD_TYPES = Map.of("BranchLifecycle", NwDataFieldType.TEXT); 
	public static final Map<String, NwDataFieldType> METADATA_CHANGES_DETAIL_FIELD_TYPES = Map.of(
		"nwHeaderId", NwDataFieldType.TEXT,
		"MetadataObjectType", NwDataFieldType.TEXT, 
		"MetadataObjectName", NwDataFieldType.TEXT,
		"ObjectNwId", NwDataFieldType.TEXT
	);
	
	/**
	 * Pairs the change detail table with its BdmType.
	 */
	public static final Map.Entry<String, BdmType> METADATA_CHANGES_DETAIL_TABLE_ENTRY = new AbstractMap.SimpleEntry<>(WorkbenchConstants.METADATA_CHANGES_DETAIL_TABLE, BdmType.TENANTCOREADMIN);

	private
	WorkbenchConstants() {
		/*
		 * Constants holder; not meant to be instantiated
		 */
	}
}
