package net.sysaza.authentication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Validates debug-request inserts and updates, enforcing which party may set each approval and
 * when ActiveForNextLogin may be true. Violations throw; otherwise the adjusted input document is
 * returned.
 */
public class DebugRequests implements SystemLibraryMethod {

  private static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;
  private static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("DebugRequests", TABLE_TYPE);
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = 
      Map.of("nwId", NwDataFieldType.ID, "RequestingUser", NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT, 
      "RequestingUserApproval", NwDataFieldType.TEXT, "GrantingUserApproval", NwDataFieldType.TEXT, "ActiveForNextLogin", 
      NwDataFieldType.TRUEFALSE, "PermissionExpiration", NwDataFieldType.DATETIME,
      "DisableExpiration", NwDataFieldType.TRUEFALSE);

  @Override
  public Collection<MethodType> getTypes() {
    List<MethodType> result = new ArrayList<>(3);
    result.add(MethodType.DEBUG_REQUEST_INSERT);
    result.add(MethodType.DEBUG_REQUEST_UPDATE);
    return result;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
    // A context that is itself a debug user can never create or change a debug request.
    if (nwCtx.isDebugUser()) {
      throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_DEBUG_USER);
    }

    String requestingUser = inDoc.getString("RequestingUser", "");
    String grantingUser = inDoc.getString("GrantingUser", "");
    String submittingUser = nwCtx.getUserId();

    // Any type other than insert is handled as an update.
    if (type == MethodType.DEBUG_REQUEST_INSERT) {
      return validateInsert(nwCtx, inDoc, grantingUser, submittingUser, requestingUser);
    } else {
      return validateUpdate(nwCtx, inDoc, grantingUser, submittingUser, requestingUser);
    }
  }

  public static BdmType getTableType() {
    return TABLE_TYPE;
  }

  public static Map.Entry<String, BdmType> getTableEntry() {
    return TABLE_ENTRY;
  }

  public static Map<String, NwDataFieldType> getFieldTypeMap() {
    return FIELD_TYPE_MAP;
  }

  private static Document validateInsert(NwContext nwCtx, Document inDoc, String grantingUser, String submittingUser,
      String requestingUser) throws NwException {

    // If the granting user isn't submitting and approval is being given
    // bubble an error up to the client stating they can't do this.
    if (!StringUtils.equals(grantingUser, submittingUser) &&
        StringUtils.equals(inDoc.getString("GrantingUserApproval", ""), "Approve")) {
      throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_APPROVAL, "Granting", "Granting");
    }

    // If the requesting user isn't submitting approval and activation can't
    // be set.
    if (!StringUtils.equals(submittingUser, requestingUser)) {
      if (StringUtils.equals(inDoc.getString("RequestingUserApproval", ""), "Approve")) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_APPROVAL, "Requesting", "Requesting");
      }

      // A missing ActiveForNextLogin counts as true, so a submitter other than the requesting user
      // must send false explicitly or the insert is rejected.
      if (inDoc.getBoolean("ActiveForNextLogin", true)) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_ACTIVATION);
      }
    }

    // Only the requesting user gets here with activation true. Activating then implies that user's
    // approval. Clearing the others first leaves this request as the user's only active one.
    if (inDoc.getBoolean("ActiveForNextLogin", true)) {
      // If the granting user has not approved this request, then activation can't be set.
      if (!StringUtils.equals(inDoc.getString("GrantingUserApproval", ""), "Approve")) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_CANNOTACTIVATE);
      }

      deActivateAllOthers(nwCtx, inDoc);
      inDoc.put("RequestingUserApproval", "Approve");
    }

    // If either party hasn't approved, activation can't be set by anyone
    if (!StringUtils.equals(inDoc.getString("GrantingUserApproval", ""), "Approve") ||
        !StringUtils.equals(inDoc.getString("RequestingUserApproval", ""), "Approve")) {

      inDoc.put("ActiveForNextLogin", false);
    }

    return inDoc;
  }

  private static Document validateUpdate(NwContext nwCtx, Document inDoc, String grantingUser, String submittingUser,
      String requestingUser) throws NwException {

    // Loaded first because every party check below compares incoming values with the stored
    // record, so anyone may resend a value unchanged.
    Document fetchedDoc = fetchDoc(nwCtx, inDoc);

    // If the granting user isn't submitting, then neither the granting approval
    // nor the expiration can be changed.  Bubble an error back up to the client.
    if (!StringUtils.equals(grantingUser, submittingUser)) {
      if (!StringUtils.equals(inDoc.getString("GrantingUserApproval", ""), fetchedDoc.getString("GrantingUserApproval", ""))) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_APPROVAL, "Granting", "Granting");
      }

      if (!StringUtils.equals(inDoc.getString("PermissionExpiration", ""), fetchedDoc.getString("PermissionExpiration", ""))) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_EXPIRATIONCANNOTMOD);
      }
    }

    // If the requesting user isn't submitting, then approval can't be set
    if (!StringUtils.equals(submittingUser, requestingUser)) {
      if (!StringUtils.equals(inDoc.getString("RequestingUserApproval", ""), fetchedDoc.getString("RequestingUserApproval", ""))) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_APPROVAL, "Requesting", "Requesting");
      }

      // If activation for next login is true on the incoming record, but was not set
      // true on the stored record, then bubble an exception that activation cannot be set to true.
      if (inDoc.getBoolean("ActiveForNextLogin", true) && 
          !fetchedDoc.getBoolean("ActiveForNextLogin", false)) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_ACTIVATION);
      }
    }

    // If the granting user has changed, then both approvals are reset
    if (!StringUtils.equals(inDoc.getString("GrantingUser", ""), fetchedDoc.getString("GrantingUser", ""))) {
      inDoc.put("GrantingUserApproval", "Pending");
      inDoc.put("RequestingUserApproval", "Pending");
    }

    // If the requesting user has changed, then both approvals are reset
    if (!StringUtils.equals(inDoc.getString("RequestingUser", ""), fetchedDoc.getString("RequestingUser", ""))) {
      inDoc.put("RequestingUserApproval", "Pending");
      inDoc.put("GrantingUserApproval", "Pending");
    }

    if (inDoc.getBoolean("ActiveForNextLogin", true)) {
      // If the granting user has not approved this request, then activation can't be set.
      if (!StringUtils.equals(inDoc.getString("GrantingUserApproval", ""), "Approve")) {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_CANNOTACTIVATE);
      }

      // Runs even when this record was already active, clearing the user's other requests on every
      // activating update.
      deActivateAllOthers(nwCtx, inDoc);
      inDoc.put("RequestingUserApproval", "Approve");
    }

    // If either party hasn't approved, activation can't be set by anyone
    if (!StringUtils.equals(inDoc.getString("GrantingUserApproval", ""), "Approve") ||
        !StringUtils.equals(inDoc.getString("RequestingUserApproval", ""), "Approve")) {

      inDoc.put("ActiveForNextLogin", false);
    }

    return inDoc;
  }

  /* Clears ActiveForNextLogin on every other request of the same requesting user,
   * so that only the incoming request stays active.
   */
  private static void deActivateAllOthers(NwContext nwCtx, Document inDoc) throws NwException {
    // Commits on its own connection, so the other requests stay deactivated whatever happens to
    // the returned document.
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE, nwCtx.getZoneData());) {

      // Need to filter on the requesting user, but also ensure that the nwId doesn't match
      // the record we're about to update.
      Document filterCriteria = new Document();
      // The $ne on nwId keeps the incoming record out of the update; patch mode changes only
      // ActiveForNextLogin.
      filterCriteria.put("nwId", new Document("$ne", inDoc.getString("nwId")));
      filterCriteria.put("RequestingUser", inDoc.getString("RequestingUser"));

      NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(nwCtx, TABLE_ENTRY, 
          new Document("ActiveForNextLogin", false))
          .setFilterCriteriaAndFieldMap(filterCriteria, FIELD_TYPE_MAP)
          .setPatchMode(true)
          .build();

      update.execute(nwDbConn);
      nwDbConn.commit();
    }
  }

  /**
   * Reads at most one stored record by nwId. No match throws RECORD_NOT_FOUND with that nwId, or
   * an empty string when it is absent.
   */
  private static Document fetchDoc(NwContext nwCtx, Document inDoc) throws NwException {
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);) {

      NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
          .setNwIdFilterCriteria(inDoc.getString("nwId", ""))
          .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
          .build();

      try (NwDbQueryResultSet resultSet = query.execute(connect)) {
        if (!resultSet.hasNext()) {
          throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.RECORD_NOT_FOUND, inDoc.getString("nwId", ""));
        }

        return resultSet.next();
      }
    }
  }
}
