package net.sysaza.authorization;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * @formatter:off Define the permissions that a user has on the System Action Rules defined in the Models:
 * <ul>
 * <li> a role is given permissions to a system action rule
 * <li> type representing the action
 * <li> allowRead is true if this Role is allowed to read record
 * <li> allowModify is true if this Role is allowed to modify record
 * <li> tableSchema is the name of the table or security group to which this rule applies
 * <li> isSecurityGroup
 * </ul>
 * @formatter:on
 */
public class PermissionsSystemActionRules implements PermissionsRules, Serializable {

  private String type;
  private boolean allowRead;
  private boolean allowModify;
  private String tableSchema;
  private boolean isSecurityGroup = false;

  /**
   * Return true if this permission is on a Security Group rather than a table
   *
   * @return true if this permission is on a Security Group.
   */
  public boolean isSecurityGroup() {
    return this.isSecurityGroup;
  }

  /****************************************************************
   * Constructors
   ****************************************************************/
  PermissionsSystemActionRules(final Document entry) {

    // TableSchema is read first and replaced when a non-empty SecurityGroup is present, so one
    // field holds either name.
    this.tableSchema = entry.getString("TableSchema");
    this.type = entry.getString("SystemActionType");
    // Missing AllowRead or AllowModify keys default to false.
    this.allowRead = entry.getBoolean("AllowRead", false);
    this.allowModify = entry.getBoolean("AllowModify", false);

    if (!StringUtils.isEmpty(entry.getString("SecurityGroup"))) {
      this.isSecurityGroup = true;
      this.tableSchema = entry.getString("SecurityGroup");
    }
  }

  /**
   * Return the system action type.
   *
   * @return The system action type.
   */
  public String getType() {
    return this.type;
  }

  /**
   * Return if allowed to read the system action type.
   *
   * @return If allowed to read the system action type.
   */
  public boolean getAllowRead() {
    return this.allowRead;
  }

  /**
   * Return if allowed to modify the system action type.
   *
   * @return If allowed to modify the system action type.
   */
  public boolean getAllowModify() {
    return this.allowModify;
  }

  /**
   * Return the table schema.
   *
   * @return The table schema.
   */
  public String getTableSchema() {
    return this.tableSchema;
  }
}
