/*
 * Resolves the workflow definition named by a permission document's WorkflowDefinition through a
 * metadata query on WorkflowHeader, and keeps that workflow's TableSchema as the table the
 * transition rule guards. A failed query, a missing header or an empty TableSchema throws
 * NwSysAuthorizationException from the constructor.
 */
package net.sysaza.authorization;

import java.io.Serializable;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PermissionsWorkflowTransitionRules implements PermissionsRules, Serializable
{
	
	/**
	 * Field types passed to the metadata query; Map.of makes the map read-only.
	 */
	private final static Map<String, NwDataFieldType> permissionsFieldTypes = Map.of("WorkflowName", NwDataFieldType.TEXT,
            "nwId", NwDataFieldType.ID);
	private final String tableSchema;

	PermissionsWorkflowTransitionRules(final NwContext nwCtx, final Document doc)
					throws NwSysAuthorizationException
	{
		Document workflowDef;
		
		// try-with-resources closes the query even when the lookup throws.
		try (final MetadataQuery nwquery = new MetadataQuery())
                {
                        nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "WorkflowHeader", "WorkflowName", doc.getString("WorkflowDefinition"), BdmType.TENANTCOREADMIN, permissionsFieldTypes);
			if (!nwquery.hasNext())
			{
				throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.TABLE_QUERY_ERROR_INFO, "WorkflowHeader", "Cannot find Workflow Definition with nwId: "
					+ doc.getString("Workflow"));
			}
			
			workflowDef = nwquery.getNextDocument();
		}
		catch (final Exception ex)
		{
			// Any exception raised inside the query block reaches the caller as
			// ERROR_GETTING_QUERY_INFO.
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.ERROR_GETTING_QUERY_INFO, "WorkflowHeader", "Error when processing Workflow Transition Security");
		}
		
		// A workflow definition with no table cannot be tied to row security, so it is rejected.
		if (StringUtils.isEmpty(workflowDef.getString("TableSchema")))
		{
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.WF_DEF_MISSING_TABLE);
		}

		final String temp = workflowDef.getString("TableSchema");
		// Interning lets rules for the same schema share one string instance.
		this.tableSchema = temp != null ? temp.intern() : null;
	}

	public String getTableSchema()
	{
		return this.tableSchema;
	}
}
