/*
 * Clears release tracking from a copied row so the copy starts out unreleased, changing the
 * document in place. removeFieldsFromCopy first resets the row-level ReleasedWith, Deprecate and
 * DeprecatedWith values for every schema. It then picks a helper by table schema name: the helper
 * blanks the release tag on nested table fields, lookup keys or custom logic block actions, or
 * resets cube status. Any other schema gets only the row-level reset.
 */
package net.sysaza.dataaccess.ReleaseManagement;

import java.util.List;

import net.sysaza.cubes.model.lookups.CubeStatus;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ReleaseManagementCopy {

  private static final String LOOKUP_KEYS = "LookupKeys";
  private static final String LOOKUPS = "Lookups";
  private static final String TABLE_SCHEMAS = "TableSchemas";
  private static final String DEPRECATE = "Deprecate";
  private static final String FIELDS = "Fields";
  private static final String RELEASE_WITH = "ReleasedWith";
  private static final String LOGIC_INSTANCE = "logicInstance";
  private static final String CUSTOM_BLOCK = "Customize Logic Block";
  private static final String LOGIC_ACTION = "logicAction";
  private static final String LOGIC_BLOCKS = "LogicBlocks";
  private static final String CUBES = "Cubes";
  private static final String SETTINGS_FIELDS = "SettingsFields";
  private static final String LOGIC_BLOCK_DATA = "LogicBlockData";
  private static final String LOGIC_BLOCK_ACTIONS = "LogicBlockActions";
  private static final String TABLE_TYPE = "TableSchemaType";
  private static final String SETTINGS = "Settings";
  private static final String DEPRECATED_WITH = "DeprecatedWith";

  private ReleaseManagementCopy() {
  }

  /**
   * Wipe the correct literal values from the field level of the Table/Lookup
   *
   * @param doc Document
   */
  public static void removeFieldsFromCopy(Document doc, String tableSchema) {
    doc.put(ReleaseManagementDefault.RELEASED_WITH, StringUtils.EMPTY);
    doc.put(ReleaseManagementDefault.DEPRECATE, false);
    doc.put(ReleaseManagementDefault.DEPRECATED_WITH, StringUtils.EMPTY);

    //resets the values of these fields to their original state depending on what tableSchema is read in
    switch (tableSchema) {
      // A null tableSchema makes this String switch throw NullPointerException, after the
      // row-level values above have already been reset.
      case TABLE_SCHEMAS -> removeTableFieldsFromCopy(doc);
      case LOOKUPS -> removeLookupKeysFromCopy(doc);
      case LOGIC_BLOCKS -> removeLbFieldsFromCopy(doc);
      case CUBES -> resetCubeStatusOnCopy(doc);
      default -> {
        break;
      }
    }

  }


  /**
   * if this is a Settings table, reset ReleaseWith's for to the SettingsFields
   *
   * @param doc Document
   */
  private static void removeTableFieldsFromCopy(Document doc) {
    List<Document> fieldsList;
    // Only one list is cleared, chosen by TableSchemaType: for example, a row whose type is
    // "Settings" has its SettingsFields entries reset and its Fields entries left untouched.
    if (StringUtils.equals(doc.getString(TABLE_TYPE), SETTINGS)) {
      fieldsList = doc.getDocumentList(SETTINGS_FIELDS);
    } else {
      fieldsList = doc.getDocumentList(FIELDS);
    }
    // A missing or empty list leaves nothing to reset, so the row is returned unchanged.
    if (fieldsList != null && !fieldsList.isEmpty()) {
      for (Document field : fieldsList) {
        field.put(RELEASE_WITH, StringUtils.EMPTY);
      }
    }
  }

  /**
   * Blanks the ReleasedWith tag on each entry under LookupKeys, skipping a null or empty list.
   */
  private static void removeLookupKeysFromCopy(Document doc) {
    List<Document> keyList = doc.getDocumentList(LOOKUP_KEYS);
    if (keyList != null && !keyList.isEmpty()) {
      for (Document keyDoc : keyList) {
        keyDoc.put(RELEASE_WITH, StringUtils.EMPTY);
      }
    }
  }

  /**
   * Walks LogicBlockData.LogicBlockActions and skips the walk when either level is missing.
   */
  private static void removeLbFieldsFromCopy(Document doc) {
    Document lbData = doc.getDocument(LOGIC_BLOCK_DATA);
    if (lbData != null) {
      List<Document> actionList = lbData.getDocumentList(LOGIC_BLOCK_ACTIONS);
      if (actionList != null && !actionList.isEmpty()) {
        for (Document action : actionList) {
          Document logicInstance = action.getDocument(LOGIC_INSTANCE);
          // Only actions whose logicInstance has the "Customize Logic Block" action carry a
          // release tag here; other actions and actions without a logicInstance are left as they
          // are.
          if (logicInstance != null && StringUtils.equals(logicInstance.getString(LOGIC_ACTION), CUSTOM_BLOCK)) {
            logicInstance.put(RELEASE_WITH, StringUtils.EMPTY);
          }
        }
      }
    }
  }

  private static void resetCubeStatusOnCopy(Document doc) {
    // Stores the enum's string form, so a copied cube reads as new.
    doc.put("CubeStatus", CubeStatus.NEW.toString());
  }

}
