/*
 * Rejects a role that carries any Nextbot or NextworldCloud family permission unless the role
 * itself belongs to one of those families. Otherwise the input document is returned unchanged.
 */
package net.sysaza.authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.authorization.NwSysAuthorizationException.ErrorCode;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.metadata.listlookups.NwFamily;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ValidateRoles implements SystemLibraryMethod{
	@Override
	public Collection<MethodType> getTypes() {
		final List<MethodType> result  = new ArrayList<>(1);
		result.add(MethodType.VALIDATE_ROLES);
		return result;
	}
	
	@Override
	public Document execute(final MethodType type, final NwContext nwCtx, final Document inDoc)
			throws NwSysAuthorizationException {
		// The method type and context are ignored, so every type this class registers runs the
		// same check.
		return validatePermissionFamilies(inDoc);
	}

	/**
	 * An empty or absent permissions list, or a role whose SystemGroup matches either family
	 * exactly, passes before any permission is inspected.
	 */
	private static Document validatePermissionFamilies(final Document inDoc) throws NwSysAuthorizationException {
		final List<Document> permissionsList = inDoc.getDocumentList("PermissionsList");
		//if there are no permissions -> pass
		if (permissionsList == null || permissionsList.isEmpty()) {
			return inDoc;
		}
		//role itself belongs to the Nextbot or NextworldCloud family -> pass
		if (StringUtils.equalsAny(inDoc.getString("SystemGroup", ""), NwFamily.Nextbot.toString(), NwFamily.NextworldCloud.toString())) {
			return inDoc;
		}

		//get permission individually
		for (Document perm : permissionsList) {
			// A permission without Permission_SystemGroup defaults to an empty string, which
			// matches neither family and passes.
			final String permFam = perm.getString("Permission_SystemGroup", "");
			// Case-insensitive here, unlike the role-level check, so a family name differing only
			// in letter case is still rejected.
			if (StringUtils.equalsAnyIgnoreCase(permFam, NwFamily.Nextbot.toString(), NwFamily.NextworldCloud.toString())) {
				// The first offending permission ends validation. Its family name fills all four
				// message arguments after the permission name.
				throw new NwSysAuthorizationException(ErrorCode.VALIDATE_ROLE_FAMILY, perm.getString("Permission", ""), permFam, permFam, permFam, permFam);
			}
			
		}
		
		return inDoc;
	}
	

}
