package net.sysaza.authorization;

import net.sysaza.utilities.NwStringUtils;

/**
 * @formatter:off The PermissionsRowRules class is the "parent" class responsible for defining the following:
 * <ul>
 * <li> the permissions applied to (1) the Security Group or (2) the Table Schema
 * <li> Whether or not the user Allows Delete on the given record
 * <li> Whether or not the user Allows Insert on the given record
 * <li> Whether or not the user Allows Update on the given record
 * <li> Whether or not the user Allows Read on the given record
 * </ul>
 *
 * @formatter:on
 */
public abstract class PermissionsRowRules implements PermissionsRules {
  private final boolean allowsDelete;
  private final boolean allowsInsert;
  private final boolean allowsUpdate;
  private final boolean allowsRead;
  /**
   * Protected so subclasses can replace the table schema name with a security group name after
   * construction.
   */
  protected String tableSchemaOrSecurityGroupName;
  private boolean isSecurityGroup = false;

  /****************************************************************
   * Constructors
   ****************************************************************/
  PermissionsRowRules(final boolean inAllowsDelete, final boolean inAllowsInsert,
      final boolean inAllowsUpdate, final boolean inAllowsRead,
      final String inTableSchemaOrSecGroup) {
    this.allowsDelete = inAllowsDelete;
    this.allowsInsert = inAllowsInsert;
    this.allowsUpdate = inAllowsUpdate;
    this.allowsRead = inAllowsRead;
    // Interned so equal names share one String instance.
    this.tableSchemaOrSecurityGroupName = NwStringUtils.safeIntern(inTableSchemaOrSecGroup);
  }

  /**
   * Package-private; subclasses decide whether the name refers to a security group.
   */
  void setIsSecurityGroup(final boolean isSecurityGroup) {
    this.isSecurityGroup = isSecurityGroup;
  }

  public boolean isSecurityGroup() {
    return this.isSecurityGroup;
  }

  public boolean getAllowsInsert() {
    return this.allowsInsert;
  }

  public boolean getAllowsDelete() {
    return this.allowsDelete;
  }

  public boolean getAllowsUpdate() {
    return this.allowsUpdate;
  }

  public boolean getAllowsRead() {
    return this.allowsRead;
  }

  public String getTableSchemaOrSecurityGroupName() {
    return this.tableSchemaOrSecurityGroupName;
  }

}
