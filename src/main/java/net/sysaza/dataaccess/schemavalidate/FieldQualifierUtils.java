package net.sysaza.dataaccess.schemavalidate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Helper class that brings all the logic to parse a list of fields and transform these fields into
 * a data map. This data map consist on a {@link FieldQualifier} which is a regular data item name that may
 * contain join, composite or table lookup short syntax parsed, alongside a data item name that has the relevant info
 * to query for its best synonyms.
 */
public class FieldQualifierUtils {

  /**
  * Static method that creates the representation of a regular field that needs to be queried as
  * a synonym, parsing the join, subtable or tableLookup details of the synonym into the qualifier.
  * @param synonym The synonym document holding the join, subtable and table lookup details.
  * @param dataItem The data item name.
  * @return The {@link FieldQualifier} that represent a regular field that needs to be queried as a synonym
  */
  public static @NonNull FieldQualifier buildFromSynonym(@NonNull Document synonym, @NonNull String dataItem) {
    // Missing keys default to "" rather than null, which equals treats like an absent part.
    String joinTable = synonym.getString("JoinTable", "");
    String subtable = synonym.getString("SubtableField", "");
    String tableLookup = synonym.getString("TableLookupDataItem", "");

    return new FieldQualifier(dataItem, joinTable, subtable, tableLookup);
  }

  /**
  * Static method that creates the representation of a regular field that needs to be queried as
  * a synonym.
  * @param compositeFieldName The composite field name to parse
  * @return The {@link FieldQualifier} that represent a regular field that needs to be queried as a synonym
  */
  public static @NonNull FieldQualifier buildQualifierFromCompositeField(
      @NonNull String compositeFieldName) {

    String secondaryJoinTable = null;
    String subtable = null;
    String tableLookup = null;
    String tempFieldName = compositeFieldName;

    // According to it's javadoc, split receives a regex string as a argument, hence the escaping
    // needs to be done.
    if (StringUtils.contains(compositeFieldName, "$")) {
      // Only the first two pieces are used, so "A$B$C" gives join "A" and field "B"; a trailing
      // "$" leaves one piece and parts[1] throws.
      String[] parts = compositeFieldName.split("\\$");
      secondaryJoinTable = parts[0];
      tempFieldName = parts[1];
    } else if (StringUtils.contains(compositeFieldName, ".")) {
      String[] parts = compositeFieldName.split("\\.");
      subtable = parts[0];
      tempFieldName = parts[1];
    }

    String dataItemName;
    if (StringUtils.contains(tempFieldName, "_")) {
      // Splits on every underscore but keeps only the first two pieces, so "Lk_Item_X" gives
      // lookup "Lk" and item "Item"; a trailing "_" throws.
      String[] parts = tempFieldName.split("_");
      tableLookup = parts[0];
      dataItemName = parts[1];
    } else {
      dataItemName = tempFieldName;
    }

    return new FieldQualifier(dataItemName, secondaryJoinTable, subtable, tableLookup);
  }



  /**
  * This method builds the field map of {@link FieldQualifier} and data items to find it's best synonyms.
  * @param nwCtx NwContext that contains subject information used to get the best text and to read data items.
  * @param fieldNames fieldNames to parse. If they are composite, they will be split
  * @param addTLUField whether or not to add the tableLookUp field to synonyms list
  * @throws NwException
  */
  public Map<FieldQualifier, String> buildFieldMapToFindBestSynonyms(@NonNull NwContext nwCtx,
      @NonNull List<String> fieldNames, boolean addTLUField) throws NwException {
    List<FieldQualifier> fields = parseTableLookupAndJoinSyntax(nwCtx, fieldNames);

    return buildFieldMap(nwCtx, fields, addTLUField);
  }

  /**
  * Parses the given list of fields and adds to them the qualified part.
  * @param fieldNames The list of field names which may contain join or tablelookup syntax
  * @throws NwException
  */
  List<FieldQualifier> parseTableLookupAndJoinSyntax(@NonNull NwContext nwCtx,
      @NonNull Iterable<String> fieldNames) throws NwException {
    List<FieldQualifier> fields = new ArrayList<>();
    Set<String> dataItemNames = new HashSet<>();

    fieldNames.forEach(fieldName -> {
      FieldQualifier field = buildQualifierFromCompositeField(fieldName);
      fields.add(field);
      addDataItemNames(field, dataItemNames);
      }
    );
    // Reads every referenced data item in one batch so later lookups of table lookup data items
    // come from the cache.
    cacheDataItems(nwCtx, dataItemNames);

    return fields;
  }

  private static void addDataItemNames(@NonNull FieldQualifier field, @NonNull Set<String> dataItems) {
    dataItems.add(field.dataItem());

    // If it is a table lookup, automatically add the related table lookup data item so it can be
    // cached and later on can be used without calling repeatedly.
    if (StringUtils.isNotEmpty(field.tableLookup())) {
      dataItems.add(field.tableLookup());
    }
  }

  private @NonNull Map<FieldQualifier, String> buildFieldMap(@NonNull NwContext nwCtx,
      @NonNull List<FieldQualifier> fields, boolean addTLUField) throws NwException {
    Map<FieldQualifier, String> fieldsMap = new HashMap<>();
    NwStream.of(fields)
        .forEach(field -> addToFieldMap(nwCtx, field, addTLUField, fieldsMap));

    return fieldsMap;
  }

  void addToFieldMap(@NonNull NwContext nwCtx, @NonNull FieldQualifier field, boolean includeTableLookup,
      @NonNull Map<FieldQualifier, String> fieldsMap) throws NwException {
    String dataItemForSynonym = getDataItemToFindBestSynonym(nwCtx, field);
    // Qualifiers that are equal overwrite each other's entry, so the last one wins.
    fieldsMap.put(field, dataItemForSynonym);

    String tableLookup = field.tableLookup();
    // The plain lookup entry uses null parts, which equals matches an entry built with empty
    // strings.
    if (StringUtils.isNotEmpty(tableLookup) && includeTableLookup) {
      // Also add the table lookup data item itself as a plain field
      fieldsMap.put(new FieldQualifier(tableLookup, null, null, null), tableLookup);
    }
  }

  /**
  * Returns the data item name that will be the basis on which the search for the best synonyms will be done.
  * The data item returned is related to the degree of importance of each field. For the common fields, the field
  * itself. For the ones that have tableLookup short syntax, it tries to find the data item being the primary linked
  * field. This logic is crated in order to get the linked fields on top, as long as the field that is being searched
  * isn't the related field (as in this case it is not worth to search for their synonyms).
  * @param nwCtx NwContext that contains subject information used to get the best text and to read data items.
  * @param field The {@link FieldQualifier} to build the fields map
  * @throws NwException
  */
  public String getDataItemToFindBestSynonym(@NonNull NwContext nwCtx, @NonNull FieldQualifier field)
      throws NwException {
    return StringUtils.isEmpty(field.tableLookup()) ? field.dataItem()
        : getDataItemToFindBestSynonymForTableLookups(nwCtx, field);
  }

  private String getDataItemToFindBestSynonymForTableLookups(@NonNull NwContext nwCtx,
      @NonNull FieldQualifier field) throws NwException {
    Document dataItemDoc = getDataItem(nwCtx, field.tableLookup(), nwCtx.getLifecycle());
    if(dataItemDoc != null) {
      // The related schema field is preferred; when empty, the lookup field of the related table's
      // processor is used instead.
      String primaryTypeahead = StringUtils.isNotEmpty(dataItemDoc.getString("RelatedSchemaField"))
          ? dataItemDoc.getString("RelatedSchemaField") :
          BdmProcessor.createBdmProcessor(nwCtx, dataItemDoc.getString("RelatedTableSchema"), true).getLookupField();
      // When the requested field is the primary linked field, the lookup data item itself is used
      // as the synonym basis.
      return StringUtils.equals(field.dataItem(), primaryTypeahead) ? field.tableLookup() : field.dataItem();
    }

    // A missing data item falls back to the requested field name.
    return field.dataItem();
  }

  /**
  * Reads and caches the data items. It is encapsulated in its own method so it can be mocked for unit testing.
  *
  * @param nwCtx NwContext that contains subject information used to get the best text and to read data items.
  * @param dataItemNames of the data items to be cached
  * @throws NwException
  */
  void cacheDataItems(@NonNull NwContext nwCtx, @NonNull Set<String> dataItemNames)
      throws NwException {
    DataItemUtilities.readMultipleDataItems(nwCtx, new ArrayList<>(dataItemNames), nwCtx.getLifecycle());
  }

  /**
  * Reads the data item. It is encapsulated in its own method so it can be mocked for unit testing.
  *
  * @param nwCtx NwContext that contains subject information used to get the best text and to read data items.
  * @throws NwSysDataAccessException
  */
  Document getDataItem(@NonNull NwContext nwCtx, @NonNull String dataItemName, String life)
      throws NwSysDataAccessException {
    return DataItemUtilities.readDataItemIfExists(nwCtx, dataItemName, life);
  }

}
