/*
 * Carries a table's workflow name and its two lookups, plus a derived workflowEnabled flag, and
 * serializes them to a BSON Document via NwDataUtils. The flag is true only when all three strings
 * are non-empty. The constructor also requires the caller's flag to be true, while postDes
 * recomputes it after deserialization from the three strings alone.
 */
package net.sysaza.metadata.describe;

import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class DescribeTableWorkflowDetails
{
	// Not an NwDataField; it is populated post-deserialization via the postDes() method.
	private boolean workflowEnabled;

	@NwDataField(key = "WorkflowName", nullable = true, type = NwDataFieldType.TEXT)
	private String workflowName;

	@NwDataField(key = "WorkflowStateLookup", nullable = true, type = NwDataFieldType.TEXT)
	private String workflowStateLookup;

	@NwDataField(key = "WorkflowStateTypeLookup", nullable = true, type = NwDataFieldType.TEXT)
	private String workflowStateTypeLookup;

	public DescribeTableWorkflowDetails()
	{
		// Required for NwDataEnabled
	}

	/**
	 * Runs after deserialization to rebuild workflowEnabled, since the flag itself is not stored.
	 * A document with the name and both lookups present yields true.
	 */
	@NwDataPostDeserialization
	public void postDes()
	{
		workflowEnabled = StringUtils.isNotEmpty(workflowName) &&
				StringUtils.isNotEmpty(workflowStateLookup) &&
				StringUtils.isNotEmpty(workflowStateTypeLookup);
	}

	public DescribeTableWorkflowDetails(final boolean workflowEnabled,
										final @Nullable String workflowName,
										final @Nullable String workflowStateLookup,
										final @Nullable String workflowStateTypeLookup)
	{
		// The passed flag is ANDed with the non-empty checks. For example, (true, "W", "", "T")
		// gives false because the state lookup is empty, yet all three strings are still stored as
		// given.
		this.workflowEnabled = workflowEnabled &&
				StringUtils.isNotEmpty(workflowName) &&
				StringUtils.isNotEmpty(workflowStateLookup) &&
				StringUtils.isNotEmpty(workflowStateTypeLookup);
		this.workflowName = workflowName;
		this.workflowStateLookup = workflowStateLookup;
		this.workflowStateTypeLookup = workflowStateTypeLookup;
	}

	public boolean isWorkflowEnabled()
	{
		return workflowEnabled;
	}

	public Document toDocument()
	{
		try
		{
			return NwDataUtils.objectToDocument(this);
		}
		catch (NwException ex)
		{
			// Catches the broader NwException and passes workflowName into the error so the
			// failing workflow is identified.
			NwServerLogger.info(() -> String.format("Failed to DescribeTableWorkflowDetails for workflow %s", this.workflowName), ex);
			throw new NwMetadataRuntimeException(ex,
					NwMetadataRuntimeException.ErrorCode.DESCRIBE_WORKFLOW_DETAILS_SERIALIZATION_FAILED, workflowName);
		}
	}
}
