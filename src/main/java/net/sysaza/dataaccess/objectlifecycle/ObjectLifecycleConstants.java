/*
 * Holds the field names, status values and table-name sets used by the object lifecycle check-in
 * and check-out code. The class cannot be instantiated.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.Set;

public class ObjectLifecycleConstants {

	//used refer to the DB field names
	public static final String TENANT_STRIPE = "nwTenantStripe";
	public static final String SPARSE_OWNER =  "znwSparseOwner";
	public static final String OBJECT_STATUS = "ObjectStatus";
	public static final String OBJECT_STATUS_WORK = "ObjectStatusWork";
	public static final String TABLE_SCHEMAS = "TableSchemas";
	public static final String TABLE_SCHEMA = "TableSchema";
	public static final String LOGIC_BLOCKS = "LogicBlocks";
	public static final String USER_LOCK = "UserLock";
	public static final String WORKFLOW_NAME = "WorkflowName";
	public static final String WORKFLOW_INSTANCE = "znwWorkflowInstance";
	public static final String COPY_ID = "CopyId";
	public static final String NWID =  "nwId";	
	
	//used to represent written CHECK String value
	public static final String CHECK = "CHECK";
	/**
	 * Status of a record that is neither checked out nor a working copy. Check-in restores it.
	 */
	public static final String OPEN = "OPEN";
	/**
	 * Status of a working copy created by checkout. Check-in requires it.
	 */
	public static final String LOCK = "LOCK";
	public static final String BRANCH = "BRANCH";
	public static final String COPY_APPLICATION ="CopyApplication";
	public static final String COPY_NAME = "CopyName";
	public static final String LIFE_CYCLE = "Lifecycle";
	public static final String NATE_ID = "nwNateId";
	public static final String CT_TENANT_CORE_OM = "CacheTestTenantCoreOM";
	
	// supported life cycle tables
	public static final Set<String> lifeTables = Set.of(TABLE_SCHEMAS, "Applications", LOGIC_BLOCKS, "AppSettings",
			"DataItems", "Reports", "WorkflowHeader", "WorkflowOrchestrationConfig", "WorkflowTypes", "Decisions",
			"ViewConfiguration", "BusinessEventDefinitions", "NotificationChannelDefinition", 
			"MergeTextTemplates", "CDAProfiles", "CDATableGroups", CT_TENANT_CORE_OM);

	/**
	 * Table names grouped as a set. No member is read by the code shown here.
	 */
	public static final Set<String> cloudTables = Set.of("Permissions", "Roles", "RoleRelationships",
			"RestrictedFields", "WorkflowSecurity", "WorkflowRestrictedFields", "JobCompositions");
	
	public static final Set<String> ALLOW_CUSTOM_COPY = Set.of("MessageDefinition");
	
	public static final Set<String> nextbotFamilies = Set.of("NextbotBase", "Nextworld Cloud", "Nextbot");
	
	/**
	 * Throwing here stops instantiation even through reflection.
	 */
	private ObjectLifecycleConstants() {
		throw new AssertionError();
	}
}
