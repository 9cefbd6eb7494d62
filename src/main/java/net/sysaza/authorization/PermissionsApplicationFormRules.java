/*
 * Builds one application form rule from a BSON entry. It reads the form type and the application
 * name, then replaces the name with the SecurityGroup value when that is non-empty and sets the
 * security group flag.
 */
package net.sysaza.authorization;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PermissionsApplicationFormRules implements PermissionsRules, Serializable {

	private String formType;
	private String application;
	private boolean isSecurityGroup = false;

	public boolean isSecurityGroup() {
		return isSecurityGroup;
	}

	public PermissionsApplicationFormRules(Document entry) {
		// Both fields default to an empty string when their key is missing. The form type is kept
		// even when a security group takes the application name's place.
		this.formType = entry.getString("FormType", "");
		this.application = entry.getString("ApplicationName", "");

		// A security group entry replaces the application name
		if (!StringUtils.isEmpty(entry.getString("SecurityGroup"))) {
			this.isSecurityGroup = true;
			this.application = entry.getString("SecurityGroup", "");
		}
	}

	public String getFormType() {
		return formType;
	}

	public String getApplicationName() {
		return application;
	}

}
