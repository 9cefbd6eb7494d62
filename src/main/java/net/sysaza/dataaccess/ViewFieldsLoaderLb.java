/*
 * Fills a view definition's ViewFieldSelections subtable with the fields of the table named in
 * ViewTableName, keeping what was already selected. execute chooses between the join tables of a
 * join view, whose fields get a table name and dollar prefix, and the single source table. It then
 * merges the result after any existing selections. getFieldsForTable reads a table's field list
 * from its schema and drops workfields and the Message, Subtable and Calendar types.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ViewFieldsLoaderLb extends LogicBlockBase {

  public static final String VIEW_FIELD = "ViewField";
  public static final String VIEW_FIELD_SELECTION_SUBTABLE = "ViewFieldSelections";

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput input) throws NwException {

    Document inputDoc = input.getInputRecordData();
    String viewSourceTable = inputDoc.getString("ViewTableName");
    List<String> newFields = new ArrayList<>();

    if (StringUtils.isNotEmpty(viewSourceTable)) {
      BdmProcessor bdm = BdmProcessor.createBdmProcessor(getNwContext(), viewSourceTable);

      // For a join view the fields come only from its join tables; a join with no join tables
      // yields no new fields.
      if (bdm.isJoin()) {
        if (CollectionUtils.isNotEmpty(bdm.getJoinTables())) {
          for (String joinTable : bdm.getJoinTables()) {
            newFields.addAll(getFieldsForTable(joinTable, true));
          }
        }
      } else {
        newFields.addAll(getFieldsForTable(viewSourceTable, false));
      }
    }

    List<Document> preExistingViewFields = inputDoc.getDocumentList(VIEW_FIELD_SELECTION_SUBTABLE);
    List<Document> viewFieldsToReturn;

    // Example with no existing rows: fields Name and Amount become two rows, ViewField=Name and
    // ViewField=Amount.
    if (CollectionUtils.isEmpty(preExistingViewFields)) {
      viewFieldsToReturn = newFields
          .stream()
          .map(f -> new Document(VIEW_FIELD, f))
          .collect(Collectors.toList());
    } else {
      // Existing rows are reduced to their distinct, non-empty ViewField values in their original
      // order; other keys on those rows are not carried over.
      Set<String> preExistingViewFieldsSet = preExistingViewFields
          .stream()
          .map(vf -> vf.getString(VIEW_FIELD, ""))
          .filter(StringUtils::isNotEmpty)
          .collect(Collectors.toCollection(LinkedHashSet::new));

      viewFieldsToReturn = new ArrayList<>();

      // Add all pre-existing fields first so as not to override user selections.
      preExistingViewFieldsSet.forEach(vf -> viewFieldsToReturn.add(new Document(VIEW_FIELD, vf)));
      // Example: existing [A, empty, B, A] and new [B, C] give [A, B, C]. Existing selections that
      // are no longer table fields are kept.
      newFields.forEach(vf -> {
        if (!preExistingViewFieldsSet.contains(vf)) {
          viewFieldsToReturn.add(new Document(VIEW_FIELD, vf));
        }
      });
    }

    // The subtable is replaced even when ViewTableName is empty, and the result is then just the
    // cleaned existing selections.
    inputDoc.put(VIEW_FIELD_SELECTION_SUBTABLE, viewFieldsToReturn);

    return new LogicBlockOutputDefault.Builder().setOutputRecordData(inputDoc).setOutputRecordAltered(true).build();
  }

  private List<String> getFieldsForTable(String tableName, boolean isJoin) throws NwException {
    String fieldPrefix;
    if (isJoin) {
      // Example: field Amount of join table Items becomes Items$Amount.
      fieldPrefix = tableName + "$";
    } else {
      fieldPrefix = "";
    }

    Document tableDoc = TableSchemaUtils.readTable(getNwContext(), tableName);
    // A LinkedHashSet keeps schema order and drops repeated field names.
    Set<String> fieldsToAdd = tableDoc.getDocumentList("Fields")
                                      .stream()
                                      .map(f -> f.getString("Field"))
                                      .collect(Collectors.toCollection(LinkedHashSet::new));

    // Get all workfields & invalid view field types for a table & remove them from fields included by default
    BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), tableName);
    tableBdm.getWorkfieldDictItems().keySet().forEach(fieldsToAdd::remove);

    tableBdm.getDataList().forEach(ddb -> {
      if (ViewInformation.INVALID_VIEW_FIELD_TYPES.contains(ddb.getDataItemType())) {
        fieldsToAdd.remove(ddb.getName());
      }
    });

    // Add table prefix if join
    return fieldsToAdd
        .stream()
        .map(f -> fieldPrefix + f)
        .collect(Collectors.toList());
  }
}
