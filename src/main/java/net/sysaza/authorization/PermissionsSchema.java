package net.sysaza.authorization;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.datasecurity.SecurityAccess;

/**
 * @formatter:off
 * Defines the following type of permissions:
 * <ul>
 * <li>SecurityAccess</li>
 * <li>RestrictedFields</li>
 * <li>action - String representing the action</li>
 * </ul>
 * @formatter:on
 */
public class PermissionsSchema {

  /**
   * Contains the user Security Access Settings pertaining to Read on a table
   */
  protected SecurityAccess readSecurityAccess = new SecurityAccess();

  /**
   * Contains the user Security Access Settings pertaining to Update on a table
   */
  protected SecurityAccess updateSecurityAccess = new SecurityAccess();

  /**
   * Contains the user Security Access Settings pertaining to Insert on a table
   */
  protected SecurityAccess insertSecurityAccess = new SecurityAccess();

  /**
   * Contains the user Security Access Settings pertaining to Delete on a table
   */
  protected SecurityAccess deleteSecurityAccess = new SecurityAccess();

  /**
   * mapping of restricted fields for READ OPERATION
   */
  private Map<String, List<RestrictedField>> readRestrictedFields = null;
  /**
   * mapping of restricted fields for UPDATE OPERATION
   */
  private Map<String, List<RestrictedField>> updateRestrictedFields = null;
  /**
   * mapping of restricted fields for INSERT OPERATION
   */
  private Map<String, List<RestrictedField>> insertRestrictedFields = null;

  /**
   * Contains the user Security Access Settings for read attachment action
   */
  protected Set<String> readAttachmentAction = new HashSet<>();
  /**
   * Contains the user Security Access Settings for modify attachment action
   */
  protected Set<String> modifyAttachmentAction = new HashSet<>();
  /**
   * Contains the user Security Access Settings for export action
   */
  protected Set<String> exportAction = new HashSet<>();

  /**
   * Contains the user Security Access Settings for audit record action
   */
  protected Set<String> auditRecordAction = new HashSet<>();

  /**
   * Contains the user Security Access Settings for full table audit action
   */
  protected Set<String> auditFullTableAction = new HashSet<>();

  /**
   * Map which contains a list of restricted fields for workflow transitions
   * <ul>
   * <li>Key = transition ID
   * <li>Value = List of RestrictedField
   * </ul>
   */
  protected Map<String, List<RestrictedField>> workflowRestrictedFields = new HashMap<>();

  protected boolean fullTransitionAccess = false;

  /**
   * @return fullTransitionAccess
   */
  public boolean getFullTransitionAccess() {
    return this.fullTransitionAccess;
  }

  /**
   * @return readSecurityAccess
   */
  public SecurityAccess getReadSecurityAccess() {
    return this.readSecurityAccess;
  }

  /**
   * @return updateSecurityAccess
   */
  public SecurityAccess getUpdateSecurityAccess() {
    return this.updateSecurityAccess;
  }

  /**
   * @return insertSecurityAccess
   */
  public SecurityAccess getInsertSecurityAccess() {
    return this.insertSecurityAccess;
  }

  /**
   * @return deleteSecurityAccess
   */
  public SecurityAccess getDeleteSecurityAccess() {
    return this.deleteSecurityAccess;
  }

  /**
   * @param accessType operationType (0 delete, 1 update, 2 insert, 3 read)
   * @return SecurityAccess object
   * @throws NwSysAuthorizationException NwSysAuthorizationException
   */
  public SecurityAccess getSecurityAccessFromType(final int accessType) throws NwSysAuthorizationException {
    SecurityAccess result;

    // Codes 0 delete, 1 update, 2 insert, 3 read; anything else is an invalid operation type.
    switch (accessType) {
      case 0:
        result = getDeleteSecurityAccess();
        break;
      case 1:
        result = getUpdateSecurityAccess();
        break;
      case 2:
        result = getInsertSecurityAccess();
        break;
      case 3:
        result = getReadSecurityAccess();
        break;
      default:
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_OPERATION_TYPE);
    }
    return result;
  }

  /**
   * Get the restricted fields of a specific operation type for this user
   *
   * @param accessType The type of access (1 update, 2 insert, 3 read)
   * @return Map of profile name to the restricted fields for this requested operation
   * @throws NwSysAuthorizationException NwSysAuthorizationException
   */
  public Map<String, List<RestrictedField>> getRestrictedFieldsByType(final int accessType)
      throws NwSysAuthorizationException {
    Map<String, List<RestrictedField>> result;
    // Delete (0) has no restricted fields, so it falls to the error case with other unknown codes.
    switch (accessType) {
      case 1:
        result = getSafeRestrictedFieldList(this.updateRestrictedFields);
        break;
      case 2:
        result = getSafeRestrictedFieldList(this.insertRestrictedFields);
        break;
      case 3:
        result = getSafeRestrictedFieldList(this.readRestrictedFields);
        break;
      default:
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_OPERATION_TYPE);
    }
    return result;
  }

  /**
   * Returns an empty map when no profile was ever added, so callers never see null; the result is
   * a read-only view, not a copy.
   */
  private static Map<String, List<RestrictedField>> getSafeRestrictedFieldList(
      final Map<String, List<RestrictedField>> restrictedFields) {
    if (restrictedFields == null) {
      return Collections.emptyMap();
    }

    return Collections.unmodifiableMap(restrictedFields);
  }

  /**
   * Add a restricted field profile.
   *
   * @param accessType The type of access
   * @param profileName The name of the profile.
   * @param restrictedFieldList The list of restricted fields.
   * @throws NwSysAuthorizationException NwSysAuthorizationException
   */
  public void addRestrictedFieldProfileByType(final int accessType, final String profileName,
      final List<RestrictedField> restrictedFieldList) throws NwSysAuthorizationException {
    switch (accessType) {
      case 1:
        this.updateRestrictedFields =
            safeAddRestrictedFieldProfile(this.updateRestrictedFields, profileName, restrictedFieldList);
        break;
      case 2:
        this.insertRestrictedFields =
            safeAddRestrictedFieldProfile(this.insertRestrictedFields, profileName, restrictedFieldList);
        break;
      case 3:
        this.readRestrictedFields =
            safeAddRestrictedFieldProfile(this.readRestrictedFields, profileName, restrictedFieldList);
        break;
      default:
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_OPERATION_TYPE);
    }

  }

  /**
   * Add a restricted field profile.
   *
   * @param restrictedFields The map of restricted field profiles, may be null.
   * @param profileName The name of the profile.
   * @param restrictedFieldList The list of restricted fields.
   *
   * @return Map containing value for the profile
   */
  private static Map<String, List<RestrictedField>> safeAddRestrictedFieldProfile(
      Map<String, List<RestrictedField>> restrictedFields, final String profileName,
      final List<RestrictedField> restrictedFieldList) {
    // The maps are created lazily on first add; the caller must store the returned map, as
    // addRestrictedFieldProfileByType does.
    if (restrictedFields == null) {
      restrictedFields = new HashMap<>();
    }

    // Adding an existing profile name replaces its list.
    restrictedFields.put(profileName, restrictedFieldList);

    return restrictedFields;
  }

  /**
   * Remove a restricted field profile.
   *
   * @param accessType The type of access
   * @param profileName The name of the profile.
   * @throws NwSysAuthorizationException NwSysAuthorizationException
   */
  public void removeRestrictedFieldProfileByType(final int accessType, final String profileName)
      throws NwSysAuthorizationException {
    switch (accessType) {
      case 1:
        safeRemoveRestrictedFieldProfile(this.updateRestrictedFields, profileName);
        break;
      case 2:
        safeRemoveRestrictedFieldProfile(this.insertRestrictedFields, profileName);
        break;
      case 3:
        safeRemoveRestrictedFieldProfile(this.readRestrictedFields, profileName);
        break;
      default:
        throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.INVALID_OPERATION_TYPE);
    }

  }

  /**
   * Removing from a map never created, or a missing profile, does nothing.
   */
  private static void safeRemoveRestrictedFieldProfile(final Map<String, List<RestrictedField>> restrictedFields,
      final String profileName) {
    if (restrictedFields != null) {
      restrictedFields.remove(profileName);
    }
  }
}
