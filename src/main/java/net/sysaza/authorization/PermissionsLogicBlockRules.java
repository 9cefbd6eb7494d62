/*
 * Holds one logic block security entry from a permission document as values read once in the
 * constructor. It keeps the target name and the permission it came from, plus flags to skip field
 * security, grant full read access (taken from SkipRowSecurity) and allow full update.
 */
package net.sysaza.authorization;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Class holding Permissions logic block rules.
 */
public class PermissionsLogicBlockRules implements PermissionsRules, Serializable {
    private String logicBlockName;
    private boolean skipFieldSecurity;
    private boolean fullReadAccess;
    private boolean fullUpdateAccess;
    private String permissionName;
    private boolean isSecurityGroup = false;

    public PermissionsLogicBlockRules(Document entry, String permIn) {
        this.logicBlockName = entry.getString("LogicBlockLookup");
        this.skipFieldSecurity = entry.getBoolean("SkipFieldSecurity", false);
        this.fullReadAccess = entry.getBoolean("SkipRowSecurity", false);
        this.fullUpdateAccess = entry.getBoolean("AllowFullUpdate", false);
        this.permissionName = permIn;

        // A non-empty SecurityGroup replaces LogicBlockLookup as the name and marks the entry as a
        // group, so getLogicBlockName then returns the group name.
        if (!StringUtils.isEmpty(entry.getString("SecurityGroup"))) {
            this.isSecurityGroup = true;
            this.logicBlockName = entry.getString("SecurityGroup");
        }
    }

    public boolean isSecurityGroup() {
        return this.isSecurityGroup;
    }

    public String getLogicBlockName() {
        return this.logicBlockName;
    }

    public boolean getSkipFieldSecurity() {
        return this.skipFieldSecurity;
    }

    public boolean getFullReadAccess() {
        return this.fullReadAccess;
    }

    public boolean getFullUpdateAccess() {
        return this.fullUpdateAccess;
    }

    /**
     * @return the PermissionName
     */
    public String getPermissionName() {
        return this.permissionName;
    }
}
