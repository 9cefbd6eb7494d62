package net.sysaza.groups;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * No table or unique key is given, so this type is only stored as a subtable row inside Group.
 */
@NwDataEnabled
public class GroupExternalEmail implements Serializable {

  /**
   * <pre>
   * Key: GroupExternalEmailAddress
   * Type: Text
   * Required: False
   * </pre>
   */
  @NwDataField(key = "GroupExternalEmailAddress", type = NwDataFieldType.TEXT)
  private String emailAddress;

  /**
   * The key of this subtable.
   * 
   * @return The email address of this external email entry.
   */
  public String getDirectoryLookup() {
    // Named like GroupUser.getDirectoryLookup so both subtable types expose their key the same
    // way, but the value here is the email address.
    return emailAddress;
  }

  /**
   * Default constructor.
   */
  public GroupExternalEmail() {}

  /**
   * Normal constructor.
   * 
   * @param emailAddress The desired email address of this object.
   */
  public GroupExternalEmail(String emailAddress) {
    this.emailAddress = emailAddress;
  }
}
