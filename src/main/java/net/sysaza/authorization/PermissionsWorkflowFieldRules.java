/*
 * Turns one workflow field-restriction entry into interned workflow identity strings and a list of
 * restricted fields. Each WorkflowRestrictedFieldList item becomes a RestrictedField that has only
 * its DataItemLookup name, with disable true, hide false and no replacement, and is canonicalised
 * through RestrictedField.intern().
 */
package net.sysaza.authorization;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwStringUtils;

import org.bson.Document;

public class PermissionsWorkflowFieldRules implements PermissionsRules
{
	private final String workflowType;
	private final String state;
	private final String stateType;
	private final String workflowName;
	private final String tableSchema;
	private final List<RestrictedField> fields;
	
	public String getWorkflowType()
	{
		return workflowType;
	}

	public String getState()
	{
		return state;
	}

	public String getStateType()
	{
		return stateType;
	}

	public List<RestrictedField> getFields()
	{
		return fields;
	}

	public String getTableSchema()
	{
		return tableSchema;
	}
	
	public String getWorkflowName()
	{
		return workflowName;
	}
	
	public PermissionsWorkflowFieldRules(final Document entry)
	{
		// WorkflowType alone is read with an explicit null default.
		workflowType = NwStringUtils.safeIntern(entry.getString("WorkflowType", null));
		state = NwStringUtils.safeIntern(entry.getString("State"));
		stateType = NwStringUtils.safeIntern(entry.getString("StateType"));
		workflowName = NwStringUtils.safeIntern(entry.getString("WorkflowName"));
		tableSchema = NwStringUtils.safeIntern(entry.getString("TableSchema"));
		
		// The collected list is unmodifiable, so callers of getFields() cannot change it.
		final List<RestrictedField> tmpFieldList = entry.getDocumentList("WorkflowRestrictedFieldList")
			.stream()
			.map(field -> new RestrictedField(field.getString("DataItemLookup"), false, true, null, null).intern())
			.collect(Collectors.toUnmodifiableList());
		
		// An empty result is swapped for the shared empty list so that no empty list instance is
		// kept per entry.
		fields = tmpFieldList.isEmpty() ? Collections.emptyList() : tmpFieldList;
	}
}
