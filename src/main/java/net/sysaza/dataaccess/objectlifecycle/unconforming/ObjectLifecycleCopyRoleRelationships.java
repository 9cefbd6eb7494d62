/*
 * Copies a role together with its role relationships. It loads the source role by id, runs the
 * normal lifecycle copy on it, then clones the relationship rows that name the source role so that
 * they name the copy instead. The copy request document, the table category and the table schema
 * come from the inherited ObjectLifecycleCopy state. Relationship rows are inserted with triggers
 * turned off, so the pre-action metadata triggers are run by hand on each row before its insert.
 */
package net.sysaza.dataaccess.objectlifecycle.unconforming;

import java.util.Map;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleCopy;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleProcessor;
import net.sysaza.dataaccess.objectlifecycle.triggers.CopyTriggerHandler;
import net.sysaza.dataaccess.objectlifecycle.triggers.TriggerHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.bson.Document;

public class ObjectLifecycleCopyRoleRelationships extends ObjectLifecycleCopy {

	/**
	 * Field types handed to the RoleRelationships queries, so the role-name filter value is
	 * treated as text.
	 */
	private static final Map<String, NwDataFieldType> roleRelationshipsFieldTypes = Map.of(
		"ParentRoleName", NwDataFieldType.TEXT, 
		"ChildRoleName", NwDataFieldType.TEXT
	);
	
	/**
	 * Field types for the Roles lookup; fetchRole filters by nwId, which is typed as an id here.
	 */
	private static final Map<String, NwDataFieldType> rolesFieldTypes = Map.of(
		"Role", NwDataFieldType.TEXT, 
		"nwId", NwDataFieldType.ID
	);
	

	public ObjectLifecycleCopyRoleRelationships(NwContext nwCtx, String schema, Document doc) throws NwSysObjectLifecycleException {
		super(nwCtx, schema, doc);
	}


	public void copyActionRoleRelationships() throws NwException {
		
		// The request carries the new role's name and the nwId of the role being copied.
		String copyRoleName = doc.getString("CopyName");
		String originalRootId = doc.getString("CopyId");

		Document copyRole = fetchRole("nwId", originalRootId);
		// RoleRelationships rows refer to a role by its name, not its id, so both queries below
		// filter on this name.
		String originalRoleName = copyRole.getString("Role");
	
		// The fetched role record is reused as the copy request, tagged with the target name, the
		// source id and the Roles table.
		copyRole.put("CopyName", copyRoleName);
		copyRole.put("CopyId", originalRootId);
		copyRole.put("CopyTable", "Roles");

		// Role copy will perform all normal object lifecycle copy operations.
		ObjectLifecycleProcessor.processRequests(nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_COPY, copyRole);
		
		// Since we are calling Nate directly, we need to call the trigger manually.
		TriggerHandler copyTriggerHandler = new CopyTriggerHandler();

		// Copy parent role relationships.
		try (MetadataQuery nwquery = new MetadataQuery()) {
			// Rows where the source role is the child; only the first such row, if any, is copied,
			// with the copy put in the child position.
			nwquery.loadSingleData(nwCtx, null, "RoleRelationships", "ChildRoleName", originalRoleName, tableCategory, roleRelationshipsFieldTypes);
			if (nwquery.hasNext()) {
				Document relationshipDoc = nwquery.getNextDocument();
				relationshipDoc.put("ChildRoleName", copyRoleName);
				// Each cloned row is stamped with the current tenant.
				relationshipDoc.put("znwSparseOwner", nwCtx.getTenant());
				
				copyTriggerHandler.callPreActionMetadataTriggers(nwCtx, relationshipDoc, tableSchema);
				
				NwInsert insert = new NwInsert(nwCtx, "RoleRelationships", relationshipDoc);
				// Triggers are turned off on the insert itself; the pre-action metadata triggers
				// were already run by hand just above.
				insert.setExecuteTriggers(false);
				insert.setSkipNateProcessing(true);
				insert.insert();
			}
		}

		// Copy child role relationships.
		try (MetadataQuery nwquery = new MetadataQuery()) {
			// Every row where the source role is the parent is cloned, with the copy as the new
			// parent.
			nwquery.loadSingleData(nwCtx, null, "RoleRelationships", "ParentRoleName", originalRoleName, tableCategory, roleRelationshipsFieldTypes);
			while (nwquery.hasNext()) {
				Document relationshipDoc = nwquery.getNextDocument();
				relationshipDoc.put("ParentRoleName", copyRoleName);
				relationshipDoc.put("znwSparseOwner", nwCtx.getTenant());

				copyTriggerHandler.callPreActionMetadataTriggers(nwCtx, relationshipDoc, tableSchema);
				
				NwInsert insert = new NwInsert(nwCtx, "RoleRelationships", relationshipDoc);
				insert.setExecuteTriggers(false);
				insert.setSkipNateProcessing(true);
				insert.insert();
			}
		}
	}



	/**
	 * Returns the first Roles row whose key field equals value, or throws
	 * ROLE_RELATIONSHIP_ROLE_NOT_FOUND when there is none; the query is closed on both paths.
	 */
	private Document fetchRole(String key, String value) throws NwException {
		try (MetadataQuery nwquery = new MetadataQuery()) {
			nwquery.loadSingleData(nwCtx, null, "Roles", key, value, tableCategory, rolesFieldTypes);
			if (!nwquery.hasNext()) {
				throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.ROLE_RELATIONSHIP_ROLE_NOT_FOUND);
			}
			return nwquery.getNextDocument();
		}
	}
	
}
