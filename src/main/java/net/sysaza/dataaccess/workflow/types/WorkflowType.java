/*
 * Maps one row of the WorkflowTypes table, keyed uniquely by its name, to a read-only object: the
 * data layer fills the annotated fields by their keys, and WorkflowTypeUtils selects types by
 * table and definition, then tests each transaction record against the rows held in
 * workflowTypeSub.
 */
package net.sysaza.dataaccess.workflow.types;

import java.util.List;

import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled(table = "WorkflowTypes", uniqueKey = "WorkflowTypeName")
public class WorkflowType extends MetadataObjectBase {

	private static final String NAME_KEY = "WorkflowTypeName";
	private static final String WF_DEF_KEY = "WorkflowDefinition";
	private static final String WF_TABLE_KEY = "WorkflowTable";
	private static final String PRODUCT_FAMILY_KEY = "SystemGroup";
	private static final String SUBTABLE_KEY = "WorkflowTypesSub";

	/**
	 * Required and also the table's unique key; getName returns this value and is marked non-null.
	 */
	@NwDataField(key = NAME_KEY, type = NwDataFieldType.TEXT, required = true)
	private String workflowTypeName;

	@NwDataField(key = WF_DEF_KEY, type = NwDataFieldType.TEXT)
	private String workflowDefinition;

	@NwDataField(key = WF_TABLE_KEY, type = NwDataFieldType.TEXT, required = true)
	private String workflowTable;

	@NwDataField(key = PRODUCT_FAMILY_KEY, type = NwDataFieldType.TEXT, required = true)
	private String systemGroup;

	/**
	 * Rows of the WorkflowTypesSub subtable; WorkflowTypeUtils groups them by field name, and a
	 * type matches a record only when every group passes.
	 */
	@NwDataField(key = SUBTABLE_KEY, type = NwDataFieldType.SUBTABLE)
	private List<WorkflowTypeSub> workflowTypeSub;

	public @NonNull String getName() {
		return workflowTypeName;
	}

	public String getWorkflowDefinition() {
		return workflowDefinition;
	}

	public String getWorkflowTable() {
		return workflowTable;
	}

	public String getSystemGroup() {
		return systemGroup;
	}

	public List<WorkflowTypeSub> getWorkflowTypesSub() {
		return workflowTypeSub;
	}
}
