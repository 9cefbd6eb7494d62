/*
 * Collects, from an application document, which fields to blank when a record is copied, grouped
 * by table name. process runs two passes in a fixed order: the detail-view field selection first,
 * which records cleared fields and registers subtables, then the subtable field selection, which
 * only adds fields for subtables the first pass registered. Both passes write into the same map
 * and set through addFieldToClear and addSubTable. Callers then read the result through
 * getTablesToProcess, getFieldsToClear and hasSubTable.
 */
package net.sysaza.dataaccess.copyservice;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.StreamUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings("NullableProblems")
final class AppInfoToClearOnCopy {
  /**
   * Table name mapped to the field names to clear; inner sets are created on first use, so
   * duplicate entries collapse.
   */
  private final @NonNull Map<String, Set<String>> clearOnCopyFields = new HashMap<>();
  private final @NonNull Set<String> subTables = new HashSet<>();

  static @NonNull AppInfoToClearOnCopy process(final @NonNull Document appDoc) {
    var appInfo = new AppInfoToClearOnCopy();
    appInfo.processDetailViewFieldSelection(appDoc);
    // When the first pass found nothing, subTables is empty and the second pass would return at
    // once, so returning here loses nothing.
    if (appInfo.isEmpty()) {
      return appInfo;
    }

    appInfo.processSubTableFieldList(appDoc);
    return appInfo;
  }

  private AppInfoToClearOnCopy() {}

  boolean isEmpty() {
    return clearOnCopyFields.isEmpty() && subTables.isEmpty();
  }

  private void addFieldToClear(final @NonNull String tableName, final @NonNull String fieldName) {
    clearOnCopyFields.computeIfAbsent(tableName, key -> new HashSet<>()).add(fieldName);
  }

  /**
   * Each subtable also becomes a key of clearOnCopyFields through the "default" entry, so
   * getTablesToProcess lists every registered subtable.
   */
  private void addSubTable(final @NonNull String subTable) {
    subTables.add(subTable);
    // always clear the "default" field of the subtable
    addFieldToClear(subTable, "default");
  }

  Set<String> getTablesToProcess() {
    return clearOnCopyFields.keySet();
  }

  Set<String> getFieldsToClear(final @NonNull String table) {
    // An unknown table yields an empty set rather than null.
    return clearOnCopyFields.getOrDefault(table, Collections.emptySet());
  }

  boolean hasSubTable(String table) {
    return subTables.contains(table);
  }

  private void processDetailViewFieldSelection(final @NonNull Document appDoc) {
    StreamUtils.safeStream(appDoc.getDocumentList(CopyConstants.FIELD_SELECTION))
        .forEach(
            field -> {
              String fieldName = field.getString(CopyConstants.FIELD);
              String tableName = field.getString(CopyConstants.TABLE_SCHEMA);
              // Entries missing either name, or with an empty one, are ignored.
              if (StringUtils.isAnyEmpty(tableName, fieldName)) {
                // skip processing this field
                return;
              }

              boolean clearOnCopy = field.getBoolean(CopyConstants.CLEAR_ON_COPY, false);
              // ClearOnCopy is tested first, so an entry that is both flagged and of type
              // SchemaList is only cleared, never registered as a subtable.
              if (clearOnCopy) {
                var index = fieldName.indexOf('_');
                // Example: Field "Customer_Name" in table "Orders" becomes field "Customer" in
                // table "lookup".
                if (index >= 0) {
                  // interested in the first part before _ ; such fields belong to the lookup table
                  fieldName = fieldName.substring(0, index);
                  tableName = "lookup";
                }
                addFieldToClear(tableName, fieldName);
              } else if (field.getString(CopyConstants.FIELD_TYPE, "")
                  .equalsIgnoreCase("SchemaList")) {
                addSubTable(fieldName);
              }
            });
  }

  private void processSubTableFieldList(final @NonNull Document appDoc) {
    // is there anything to do?
    if (subTables.isEmpty()) {
      // no subtables here. pack it up!
      return;
    }

    // here we have fields selected from the subtables in the detail view
    StreamUtils.safeStream(appDoc.getDocumentList(CopyConstants.SCHEMA_LIST_FIELD_SELECTION))
        .forEach(
            field -> {
              String fieldName = field.getString(CopyConstants.FIELD);
              String tableName = field.getString(CopyConstants.SUBTABLE);
              // Entries naming a subtable the first pass did not register are skipped.
              if (StringUtils.isAnyEmpty(tableName, fieldName)
                  || !hasSubTable(tableName)) {
                // skip processing this field
                return;
              }

              boolean clearOnCopy = field.getBoolean(CopyConstants.CLEAR_ON_COPY, false);
              if (clearOnCopy) {
                var index = fieldName.indexOf('_');
                // Unlike the first pass the table is kept: "Item_Qty" in subtable "Lines" clears
                // "Item" in "Lines".
                if (index >= 0) {
                  // interested in the first part before _
                  fieldName = fieldName.substring(0, index);
                }
                addFieldToClear(tableName, fieldName);
              }
            });
  }
}
