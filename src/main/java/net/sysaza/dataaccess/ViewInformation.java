package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Immutable description of a view: source table, sort, filter and selected fields.
 */
public class ViewInformation {
  
  /**
   * Message, Subtable and Calendar items are never offered or expanded as view fields.
   */
  static final Set<DataItemType> INVALID_VIEW_FIELD_TYPES = EnumSet.of(DataItemType.Message, DataItemType.Subtable, DataItemType.Calendar);
  
  private final String sourceTable;
  private final List<String> sort;
  private final Document filter;
  private final List<ViewFieldStr> fieldNames;
  
  /**
   * Creates a ViewInformation object.
   *
   * @param sourceTable The source table.
   * @param sort The sort.
   * @param filter The filter.
   * @param fieldNames The field names.
   */
  public ViewInformation(@NonNull String sourceTable, @NonNull List<String> sort, @NonNull Document filter,
      @NonNull List<ViewFieldStr> fieldNames) {
    this.sourceTable = sourceTable;
    // Sort and field lists are copied and wrapped read-only, so later changes by the caller do not
    // reach this object; the filter is kept as passed.
    this.sort = Collections.unmodifiableList(new ArrayList<>(sort));
    this.filter = filter;
    this.fieldNames = Collections.unmodifiableList(new ArrayList<>(fieldNames));
  }
  
  /**
   * Gets the table name of this View.
   */
  public @NonNull String getSourceTable() {
    return sourceTable;
  }
  
  /**
   * Gets the sort list.
   */
  public @NonNull List<String> getSort() {
    return sort;
  }
  
  /**
   * Gets the filter.
   */
  public @NonNull Document getFilter() {
    return filter;
  }
  
  /**
   * Gets the field names.
   *
   * <p>If a Data Item Group has been used only the Data Item Group will be returned, not
   * the actual Data Items that the Data Item Group contains. To get the raw expanded field
   * names then use {@link #expandViewFieldDataItemGroups(NwContext)}.</p>
   */
  public @NonNull List<ViewFieldStr> getFieldNames() {
    return fieldNames;
  }
  
  /*
   * Retrieves the BDM dictionary items used for a given View to determine the field types.
   * Also captures information from join tables.
   */
  public @NonNull List<ViewFieldDdb> buildFieldDdbs(NwContext nwCtx) throws NwException {

    return generateViewFieldList(nwCtx, sourceTable);
  }

  /**
   * Resolves each expanded view field to its dictionary entry in its own table; for a join,
   * entries are gathered from every joined table.
   */
  private List<ViewFieldDdb> generateViewFieldList(NwContext nwCtx, String viewSource) throws NwException {

    List<ViewFieldDdb> viewFields = new ArrayList<>();
    
    BdmProcessor bdmSource = BdmProcessor.createBdmProcessor(nwCtx, viewSource);

    List<ViewFieldStr> expandedViewFields = expandViewFieldDataItemGroups(nwCtx);

    Map<String, Map<String, DataDictBuilder>> allDictItems = new HashMap<>();

    if (bdmSource.isJoin()) {
      List<String> joinTableNames = bdmSource.getJoinTables();
      for (String thisJoinTable : joinTableNames) {
        BdmProcessor currentJoinBbm =  BdmProcessor.createBdmProcessor(nwCtx, thisJoinTable);
        Map<String, DataDictBuilder> joinDictItems = currentJoinBbm.getDictItems();
        allDictItems.put(thisJoinTable, joinDictItems);
      }
      addViewFieldsFromTable(viewFields, expandedViewFields, allDictItems);
    } else {
      Map<String, DataDictBuilder> dictItems = bdmSource.getDictItems();
      allDictItems.put(viewSource, dictItems);
      addViewFieldsFromTable(viewFields, expandedViewFields, allDictItems);
    }
    
    return viewFields;
  }
  
  private static void addViewFieldsFromTable(List<ViewFieldDdb> viewFields, List<ViewFieldStr> viewFieldsSource, Map<String, Map<String, DataDictBuilder>> dictItems) throws NwException {
    for (ViewFieldStr field : viewFieldsSource) {
      // Any field whose table or name is missing from the gathered dictionaries aborts the whole
      // build rather than being skipped.
      if (dictItems.get(field.getTable())==null || (dictItems.get(field.getTable())).get(field.getField())==null) {
        throw new NwSysBdmException(NwSysBdmException.ErrorCode.BDM_MISSING_INFO_FOR_VIEWS);
      } else {
        DataDictBuilder fieldAsDictItem = (dictItems.get(field.getTable())).get(field.getField());
        viewFields.add(new ViewFieldDdb(field.getTable(), fieldAsDictItem));
      }
    }
  }
  
  /**
   * Expands Data Item Groups on {@link #getFieldNames()} into prefixed table field names.
   *
   * <p>Fields whose Data Item is unknown fall back to the base Data Item when they name a subfield,
   * otherwise they are skipped. Workfields and invalid view field types of a Data Item Group are left out.</p>
   *
   * @return Version of {@link #getFieldNames()} with Data Item Groups expanded into their individual
   *         fields.
   */
  public List<ViewFieldStr> expandViewFieldDataItemGroups(NwContext nwCtx) throws NwException {

    // Using a set here to keep duplicates out.
    Set<String> tableFieldNames = new LinkedHashSet<>();

    // Unknown Data Items fall back to the part before the first underscore, for example
    // "Price_Currency" to "Price"; if that is also unknown the field is dropped.
    for (ViewFieldStr viewField : fieldNames) {
      // Reset the field name to be added as it might have changed in the previous iteration of the loop.
      String fieldNameToAdd = null;
      String dataItemType = null;

      Document dataItemDoc = DataItemUtilities.readDataItemIfExists(nwCtx, viewField.getField(), nwCtx.getLifecycle());
      if (dataItemDoc == null) {
        NwServerLogger.info(() -> String.format("View over source table [%s] is attempting to reference an unknown Data Item [%s]", //
            getSourceTable(), viewField.getField()));
        
        // Fall back to the base Data Item when the field is a subfield.
        if (viewField.getField().indexOf('_') != -1) {
          String shortenedFieldName = viewField.getField().substring(0, viewField.getField().indexOf('_'));
          dataItemDoc = DataItemUtilities.readDataItemIfExists(nwCtx, shortenedFieldName, nwCtx.getLifecycle());
          if (dataItemDoc != null) {
            NwServerLogger.info(() -> String.format(
                "Warning: View over source table [%s] contains a reference to a field with a subfield [%s]. Using its base data item instead [%s].", //
                getSourceTable(), viewField.getField(), shortenedFieldName));
            
            // An absent DataItemType becomes "", which makes the field get skipped below.
            dataItemType = dataItemDoc.getString("DataItemType", "");
            fieldNameToAdd = shortenedFieldName;
          }
        }
      } else {
        fieldNameToAdd = viewField.getField();
        dataItemType = dataItemDoc.getString("DataItemType", "");
      }

      // Skip fields whose Data Item could not be resolved.
      if (StringUtils.isNotEmpty(dataItemType)) {
        String tableName = viewField.getTable();
        if (StringUtils.equals(dataItemType, DataItemType.DataItemGroup.getValue())) {
          // Group members are read from a table named after the group, keeping its column order
          // and leaving out workfields and invalid types.
          Set<String> dataItemGroupFields = DataItemUtilities.expandDataItemGroup(nwCtx, fieldNameToAdd);
          BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, fieldNameToAdd);
            
          tableFieldNames.addAll(bdm.getDataList()
              .stream()
              .filter(ddb -> dataItemGroupFields
                  .contains(ddb.getName()) && !bdm.getWorkfieldDictItems().containsKey(ddb.getName()) && !INVALID_VIEW_FIELD_TYPES.contains(ddb.getDataItemType()))
              .map(ddb -> tableName + "$" + ddb.getName())
              .collect(Collectors.toList()));
            
        } else {
          // Names are joined with '$' and split on it again below, so table and field names must
          // not contain '$'.
          tableFieldNames.add(tableName + "$" + fieldNameToAdd);
          }
        }
    }
    
    List<ViewFieldStr> viewFieldsWithExpandedDataItemGroups = new ArrayList<>();
    tableFieldNames.forEach(fieldNameWithTable -> {
        // Only the first two parts of the split are kept, so for "A$B$C" the field becomes "B".
        final String[] tableField = fieldNameWithTable.split("\\$");
      final String table = tableField[0];
      final String field = tableField[1];
      viewFieldsWithExpandedDataItemGroups.add(new ViewFieldStr(table, field));
    });

    return viewFieldsWithExpandedDataItemGroups;

  }
}
