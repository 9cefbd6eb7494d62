/*
 * Builds one app setting rule from a BSON entry. It takes the AppSettingName value, or the
 * SecurityGroup value instead when that is non-empty, and a flag records which of the two was
 * used.
 */
package net.sysaza.authorization;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class PermissionsAppSettingRules implements PermissionsRules, Serializable {

	private String appSetting;
	private boolean isSecurityGroup = false;

	public boolean isSecurityGroup() {
		return isSecurityGroup;
	}

	public PermissionsAppSettingRules(Document entry) {
		// A missing AppSettingName gives an empty string rather than null. A SecurityGroup that is
		// absent or empty leaves this value as read.
		this.appSetting = entry.getString("AppSettingName", "");
		// A security group entry replaces the app setting name
		if (!StringUtils.isEmpty(entry.getString("SecurityGroup"))) {
			this.isSecurityGroup = true;
			this.appSetting = entry.getString("SecurityGroup", "");
		}
	}

	public String getAppSetting() {
		return appSetting;
	}

}
