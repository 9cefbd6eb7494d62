/*
 * Builds one audit rule from a BSON entry: the full-access flag (false when missing) and a table
 * schema. A non-empty SecurityGroup value takes the schema's place and sets the security group
 * flag.
 */
package net.sysaza.authorization;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PermissionsAuditRules implements PermissionsRules, Serializable {
	
	private boolean fullAccess;
	private String tableSchema;
	private boolean isSecurityGroup = false;

	public boolean isSecurityGroup() {
		return isSecurityGroup;
	}

	PermissionsAuditRules(Document entry) {
		// Read without a default, so a missing TableSchema leaves this null unless a security
		// group replaces it below.
		this.tableSchema = entry.getString("TableSchema");
		this.fullAccess = entry.getBoolean("ActionSecurityAuditFullAccess", false);

		// A security group entry replaces the table schema
		if (!StringUtils.isEmpty(entry.getString("SecurityGroup"))) {
			this.isSecurityGroup = true;
			this.tableSchema = entry.getString("SecurityGroup");
		}
	}

	public boolean isFullAccess() {
		return fullAccess;
	}

	public String getTableSchema() {
		return tableSchema;
	}
}
