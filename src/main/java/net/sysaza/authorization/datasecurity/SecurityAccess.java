/*
 * Holds one each of the org, workflow, standard and system access parts for a role, created
 * eagerly. The references are final, but a part can still change, as OrgSecurityAccess does
 * through addToOrgSecurityAccess.
 */
package net.sysaza.authorization.datasecurity;

public class SecurityAccess {

	private final OrgSecurityAccess orgSecurityAccess = new OrgSecurityAccess();
	private final WorkflowSecurityAccess workflowSecurityAccess = new WorkflowSecurityAccess();
	private final StandardSecurityAccess standardSecurityAccess = new StandardSecurityAccess();
	private final SystemSecurityAccess systemSecurityAccess = new SystemSecurityAccess();

	public OrgSecurityAccess getOrgSecurityAccess() {
		return orgSecurityAccess;
	}

	public WorkflowSecurityAccess getWorkflowSecurityAccess() {
		return workflowSecurityAccess;
	}

	public StandardSecurityAccess getStandardSecurityAccess() {
		return standardSecurityAccess;
	}

	public SystemSecurityAccess getSystemSecurityAccess() {
		return systemSecurityAccess;
	}

}
