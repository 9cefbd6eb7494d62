package net.sysaza.groups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Field metadata is keyed by these constants, so renaming GROUP_NAME_KEY or TABLE_NAME changes the
 * stored key and table this class maps to.
 */
@NwDataEnabled(table = Group.TABLE_NAME, uniqueKey = Group.GROUP_NAME_KEY)
public class Group extends NwLoadableTenantCoreAdminObject<Group> {

  public static final String GROUP_NAME_KEY = "GroupsName";
  public static final String TABLE_NAME = "Groups";

  protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(Group.class);

  /**
   * <pre>
   * Key: GroupsName
   * Type: Text
   * Required: True
   * </pre>
   */
  @NwDataField(key = Group.GROUP_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
  private String name;

  @NwDataField(key = "GroupsUsersSub", type = NwDataFieldType.SUBTABLE)
  private List<GroupUser> groupUserST;

  @NwDataField(key = "GroupsExternalEmail", type = NwDataFieldType.SUBTABLE)
  private List<GroupExternalEmail> externalEmailST;

  /**
   * Getter for attribute: Name.
   *
   * @return the name of this record.
   */
  public String getName() {
    return name;
  }

  /**
   * Getter for attribute: Group Users.
   *
   * @return All group users of this group as an unmodifiable list.
   */
  public List<GroupUser> getGroupUsers() {
    // The wrapper shares the backing list, so later setGroupUsers calls replace it but callers
    // cannot add or remove entries through it. Throws NullPointerException while the field is
    // still null.
    return Collections.unmodifiableList(this.groupUserST);
  }

  /**
   * Setter for attribute: Group Users.
   * 
   * @param groupUsers The list/collection of group users.
   */
  public void setGroupUsers(List<GroupUser> groupUsers) {
    // Copies the input so later changes to the caller's list do not reach this group; a null
    // argument throws NullPointerException.
    this.groupUserST = new ArrayList<>(groupUsers);
  }

  /**
   * Getter for attribute: External Email Addresses.
   *
   * @return All the external email addresses of this group.
   */
  public List<GroupExternalEmail> getGroupExternalEmails() {
    // Same as getGroupUsers: read-only view, and it throws if the field has never been set or
    // loaded.
    return Collections.unmodifiableList(this.externalEmailST);
  }

  /**
   * Setter for attribute: External Email Addresses.
   * 
   * @param groupExternalEmails The list of external email addresses.
   */
  public void setGroupExternalEmails(List<GroupExternalEmail> groupExternalEmails) {
    // Defensive copy, as in setGroupUsers; null input throws.
    this.externalEmailST = new ArrayList<>(groupExternalEmails);
  }

  /**
   * Static constructor: Loads from database via name.<br/>
   * Automatically executed within a system context.
   * 
   * @param nwContext The NW context.
   * @param name The name to look from the existing documents in the database.
   * @return The object loaded.
   */
  public static Group loadViaName(@NonNull NwContext nwContext, @NonNull String name) throws NwException {
    // Runs the lookup in a system context, so the caller's own permissions do not limit which
    // group is found.
    return NwLoadableTenantCoreAdminObject.<Group>loadAsSystemMetadataViaName(Group.class, nwContext, name);
  }
}
