package net.sysaza.dataaccess.ReleaseManagement;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;
import net.sysaza.utilities.exceptions.sys.NwSysReleaseManageException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This class handles data fetched from TenantCore and updates data in case
 * of ZoneLifecycle data being changed, new Table/Field/Block created, etc.
 */
public class ReleaseManagementCheckIn {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private ReleaseManagementCheckIn() {
  }

  /**
   * Copies the lifecycle and release tags from the live TenantCore parent row onto doc, then
   * checks that released fields, blocks and security groups were kept. doc is changed in place,
   * and the parent row is returned.
   */
  public static Document updateAndValidateCheckIn(NwContext nwCtx, NwDbConnection conn, Document doc,
                                                  String tableSchema, String parentId) throws NwException {
    // Fails before any lookup when the caller has no read access at all to the table schema.
    boolean tableAccess = nwCtx.getPermRole().hasAnyReadAccess(nwCtx, BdmProcessor.createBdmProcessor(nwCtx, tableSchema));
    if (!tableAccess) {
      throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED);
    }
    // Only the live row with this nwId counts as the parent. If no such row exists, check-in is
    // refused instead of treating the row as new.
    Document queryDoc = new Document("nwId", parentId);
    queryDoc.put("nwNateId", NateRecordType.LIVE_NATE_ID);
    Document parentDoc;
    // Nate processing is skipped so the raw live row is read. Streaming mode with a single next()
    // takes the first match only.
    try (NwDbQueryResultSet nwDbQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(tableSchema, BdmType.TENANTCORE))
            .setFilterCriteria(queryDoc).setSkipNateProcessing(true)
            .setFieldTypeMap(Map.of("nwId", NwDataFieldType.ID, "nwNateId", NwDataFieldType.ID))
            .setStreamMode(true).build().execute(conn)) {
      if (nwDbQuery.hasNext()) {
        parentDoc = nwDbQuery.next();
      } else {
        throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.CANT_CHECKIN_SOURCE_MISSING);
      }
    }
    //doc is the TenantRow and parentDoc is the CloudRow, together they form the merged data so they are both setup
    //now below verify that doc is as expected, i.e. look through each child table and confirm that the ReleasedWith, Fields,
    // Logic Blocks, etc are correctly assigned if they existed in the ZoneCore environment. Many checks from Create will be duplicate
    //below but this is the final checkpoint.
    doc.put(ReleaseManagementDefault.LIFECYCLE, parentDoc.getString(ReleaseManagementDefault.LIFECYCLE));
    // The release tags always come from the parent and overwrite whatever doc carried. A missing
    // parent value therefore writes null into doc.
    doc.put(ReleaseManagementDefault.RELEASE_WITH, parentDoc.getString(ReleaseManagementDefault.RELEASE_WITH));
    doc.put(ReleaseManagementDefault.DEPRECATED_WITH, parentDoc.getString(ReleaseManagementDefault.DEPRECATED_WITH));
    // A restriction on the ReleasedWith data item is what marks the caller as unable to change
    // release tags. That in turn blocks security group edits on released rows.
    Set<RestrictedField> restrictedFields = nwCtx.getPermRole().getRestrictedFields(nwCtx, tableSchema,
            BdmProcessor.createBdmProcessor(nwCtx, tableSchema), 1, doc.getDocument(ReleaseManagementDefault.WORKFLOW_INSTANCE));
    boolean subTableAccess = true;
    for (RestrictedField rf : restrictedFields) {
      if (StringUtils.equals(rf.getFilterDataItemName(), ReleaseManagementDefault.RELEASE_WITH)) {
        subTableAccess = false;
      }
    }
    // These checks run after the tags are copied, so they compare against the parent's values.
    embeddedFieldChecks(parentDoc, doc, tableSchema, subTableAccess);
    return parentDoc;
  }


  /**
   * Which child lists are checked depends on tableSchema. Any schema other than these four passes
   * with no embedded checks.
   */
  private static void embeddedFieldChecks(Document parentDoc, Document doc, String tableSchema,
                                          boolean subTableAccess)
          throws NwException {
    //Table Fields validation
    //if there are Fields in the ZoneLife version of this table then they have to all exist in this version as well
    if (StringUtils.equals(tableSchema, ReleaseManagementDefault.TABLE_SCHEMAS)) {
      // A parent with no fields has nothing released to protect, so this check is skipped.
      if (parentDoc.getDocumentList(ReleaseManagementDefault.FIELDS) != null
              && !parentDoc.getDocumentList(ReleaseManagementDefault.FIELDS).isEmpty()) {
        maintainReleaseFields(parentDoc.getDocumentList(ReleaseManagementDefault.FIELDS),
                doc.getDocumentList(ReleaseManagementDefault.FIELDS), ReleaseManagement.CallType.CHECK_IN, subTableAccess);
      }
      if (parentDoc.getDocumentList(ReleaseManagementDefault.SETTINGS_FIELDS) != null
              && !parentDoc.getDocumentList(ReleaseManagementDefault.SETTINGS_FIELDS).isEmpty()) {
        maintainReleaseFields(parentDoc.getDocumentList(ReleaseManagementDefault.SETTINGS_FIELDS),
                doc.getDocumentList(ReleaseManagementDefault.SETTINGS_FIELDS), ReleaseManagement.CallType.CHECK_IN, subTableAccess);
      }
      maintainReleaseSecurityGroups(parentDoc, doc, ReleaseManagementDefault.TABLE_SCHEMAS, subTableAccess);
    }

    //Logic Block Fields validation
    //if there are Logic Blocks in the ZoneLife version of this table then they have to all exist in this version as well
    if (StringUtils.equals(tableSchema, ReleaseManagementDefault.LOGIC_BLOCKS)) {
      Document parentData = parentDoc.getDocument(ReleaseManagementDefault.LOGIC_BLOCK_DATA);
      // A missing LogicBlockData or action list falls back to an empty list, so the block check
      // never sees null here.
      List<Document> parentActions = DataUtils.getDocList(parentData, ReleaseManagementDefault.LOGIC_BLOCK_ACTIONS, new ArrayList<>());
      Document childData = doc.getDocument(ReleaseManagementDefault.LOGIC_BLOCK_DATA);
      List<Document> childActions = DataUtils.getDocList(childData, ReleaseManagementDefault.LOGIC_BLOCK_ACTIONS, new ArrayList<>());
      maintainReleaseBlocks(parentActions, childActions, ReleaseManagement.CallType.CHECK_IN, subTableAccess);
      maintainReleaseSecurityGroups(parentDoc, doc, ReleaseManagementDefault.LOGIC_BLOCKS, subTableAccess);
    }


    if (StringUtils.equals(tableSchema, ReleaseManagementDefault.APPLICATION)) {
      maintainReleaseSecurityGroups(parentDoc, doc, ReleaseManagementDefault.APPLICATION, subTableAccess);
    }

    if (StringUtils.equals(tableSchema, ReleaseManagementDefault.APP_SETTINGS)) {
      maintainReleaseSecurityGroups(parentDoc, doc, ReleaseManagementDefault.APP_SETTINGS, subTableAccess);
    }

  }

  /**
   * verify the security groups haven't been changed if a release exists
   *
   * @param parentDoc Document
   * @param doc       Document
   */
  static void maintainReleaseSecurityGroups(Document parentDoc, Document doc, String table, boolean hasAccess) throws NwSysReleaseManageException {
    // A null document on either side skips the check rather than failing.
    if (doc == null || parentDoc == null) {
      return;
    }
    // For a table name not matched below, both values stay empty and compare as equal, so nothing
    // is thrown.
    String parentSecurityGroup = StringUtils.EMPTY;
    String newSecurityGroup = StringUtils.EMPTY;
    if (StringUtils.equals(ReleaseManagementDefault.APPLICATION, table)) {
      parentSecurityGroup = parentDoc.getString("ApplicationSecurityGroup");
      newSecurityGroup = doc.getString("ApplicationSecurityGroup");
    }
    if (StringUtils.equals(ReleaseManagementDefault.TABLE_SCHEMAS, table)) {
      parentSecurityGroup = parentDoc.getString("TableSecurityGroup");
      newSecurityGroup = doc.getString("TableSecurityGroup");
    }
    if (StringUtils.equals(ReleaseManagementDefault.APP_SETTINGS, table)) {
      parentSecurityGroup = parentDoc.getString("SecurityGroup");
      newSecurityGroup = doc.getString("SecurityGroup");
    }
    if (StringUtils.equals(ReleaseManagementDefault.LOGIC_BLOCKS, table)) {
      parentSecurityGroup = parentDoc.getString("LogicBlockSecurityGroup");
      newSecurityGroup = doc.getString("LogicBlockSecurityGroup");
    }
    boolean securityEquality = StringUtils.equals(parentSecurityGroup, newSecurityGroup);
    // Changing the group is refused only when all three hold: the group differs, the caller lacks
    // release access, and the parent already has a release tag.
    if (!securityEquality && !hasAccess && StringUtils.isNotEmpty(parentDoc.getString(ReleaseManagementDefault.RELEASED_WITH))) {
      throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_SECURITY_GROUP);
    }
  }


  /**
   * Ensures fields have the release tag added on Create that matches the released tag on the parent
   * disallows changes and deletions if the parent field was released
   *
   * @param parentDoc List<Document>
   * @param doc       List<Document>
   * @param callType  CallType
   * @param hasAccess boolean
   */
  static void maintainReleaseFields(List<Document> parentDoc, List<Document> doc, ReleaseManagement.CallType callType,
                                    boolean hasAccess) throws NwException {
    // If the child list is null (for example, no Fields key), deletion of released fields goes
    // undetected.
    if (doc == null || parentDoc == null) {
      return;
    }
    // Keyed by field name. When names repeat, the last child field with that name wins.
    Map<String, Document> valueMap = new LinkedHashMap<>();
    for (Document childField : doc) {
      valueMap.put(childField.getString(ReleaseManagementDefault.FIELD), childField);
    }
    for (Document parentField : parentDoc) {
      String parentRelease = parentField.getString(ReleaseManagementDefault.RELEASE_WITH);
      // Unreleased parent fields may be changed or removed freely.
      if (StringUtils.isEmpty(parentRelease)) {
        continue;
      }
      Document childField = valueMap.get(parentField.getString(ReleaseManagementDefault.FIELD));
      if (childField != null) {
        if (callType == ReleaseManagement.CallType.CHECK_IN) {
          //check-in the field in the TenantCore Table to look like the CloudCore field
          childField.put(ReleaseManagementDefault.RELEASE_WITH, parentRelease);
        } else if (!hasAccess && !StringUtils.equals(childField.getString(ReleaseManagementDefault.RELEASE_WITH), parentRelease)) {
          //evaluate for changing of release tag if the user doesn't have access to make a release tag
          throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_FIELD_REL,
                  parentField.getString(ReleaseManagementDefault.FIELD), childField.getString(ReleaseManagementDefault.FIELD));
        }
      } else {
        // A released parent field with no matching child by name counts as a deletion, and that is
        // always refused.
        throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_TABLE_FIELD_REL,
                parentField.getString(ReleaseManagementDefault.FIELD));
      }
    }
  }

  /**
   * Ensures Logic Blocks have the release tag added on Create that matches the released tag on the parent
   * disallows changes and deletions if the parent block was released
   *
   * @param parentDoc List<Document>
   * @param doc       List<Document>
   * @param callType  CallType
   * @param hasAccess boolean
   */
  static void maintainReleaseBlocks(List<Document> parentDoc, List<Document> doc, ReleaseManagement.CallType callType,
                                    boolean hasAccess) throws NwException {
    if (doc == null || parentDoc == null) {
      return;
    }
    // Only custom logic blocks are indexed, matched by their logicInstance guid. Every action must
    // have a logicInstance, or this throws.
    Map<String, Document> valueMap = new LinkedHashMap<>();
    for (Document childField : doc) {
      if (StringUtils.equals(childField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.LOGIC_ACTION), ReleaseManagementDefault.CUSTOM_BLOCK)) {
        valueMap.put(childField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString("guid"), childField);
      }
    }

    // The guid lookup runs for every parent action, but only released custom blocks are enforced.
    for (Document parentField : parentDoc) {
      String parentRelease = parentField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.RELEASED_WITH);
      Document childField = valueMap.get(parentField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString("guid"));
      //logic block release tag was not empty and the block is a customized logic block
      if (StringUtils.isNotEmpty(parentRelease) && StringUtils.equals(parentField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.LOGIC_ACTION), ReleaseManagementDefault.CUSTOM_BLOCK)) {
        if (childField != null) {
          if (callType == ReleaseManagement.CallType.CHECK_IN) {
            //check-in the block in the TenantCore Table to look like the CloudCore block
            childField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).put(ReleaseManagementDefault.RELEASED_WITH, parentRelease);
          } else if (!hasAccess && !StringUtils.equals(childField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.RELEASED_WITH), parentRelease)) {
            //evaluate for changing of release tag if the user doesn't have access to make a release tag
            throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_CHANGE_BLOCK_FIELD,
                    parentField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.DISPLAY_NAME), childField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.DISPLAY_NAME));
          }
        } else {
          // A released custom block missing from the child is refused as a deletion.
          throw new NwSysReleaseManageException(NwSysReleaseManageException.ErrorCode.CANNOT_DELETE_BLOCK_FIELD_REL,
                  parentField.getDocument(ReleaseManagementDefault.LOGIC_INSTANCE).getString(ReleaseManagementDefault.DISPLAY_NAME));
        }
      }
    }
  }

}
