package net.sysaza.groups;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Subtable row of Group with no table or key of its own; the no-arg constructor is kept for
 * instances created empty.
 */
@NwDataEnabled
public class GroupUser implements Serializable {

  /**
   * <pre>
   * Key: UsersDirectoryTableLookup
   * Type: Text
   * Required: False
   * </pre>
   */
  @NwDataField(key = "UsersDirectoryTableLookup", type = NwDataFieldType.TEXT)
  private String directoryLookup;

  /**
   * <pre>
   * Key: EscalationConfig
   * Type: Text
   * Required: False
   * </pre>
   */
  @NwDataField(key = "EscalationConfig", type = NwDataFieldType.TEXT)
  private String escalationConfig;

  /**
   * May be null because the field is optional.
   */
  public String getDirectoryLookup() {
    return directoryLookup;
  }

  /**
   * Optional as well, and this class has no setter for it, so it is only filled in when a row is
   * loaded.
   */
  public String getEscalationConfig() {
    return escalationConfig;
  }

  /**
   * Group user directory setter.
   * 
   * @param inputDirectoryLookup The desired directory lookup of a group user.
   */
  public void setDirectoryLookup(String inputDirectoryLookup) {
    this.directoryLookup = inputDirectoryLookup;
  }


  /**
   * Default constructor.
   */
  public GroupUser() {}

  /**
   * Normal constructor.
   * 
   * @param directoryLookup The desired directory lookup of a group user.
   */
  public GroupUser(String directoryLookup) {
    this.directoryLookup = directoryLookup;
  }
}
