/*
 * Builds a serializable description of a table (name, type, family, module, joins or header/detail
 * layout, and its fields) from a BdmProcessor, and also serves as the target when the same JSON
 * shape is read back. The static getDescriptionForType loads the BDM, builds an instance and calls
 * populate, which picks a field-gathering path from the table type. Header-detail and join tables
 * recurse into getDescriptionForType for their component tables and merge those fields. View
 * tables, and every other type, describe their own field builders. Each field passes through
 * getAndExpandTableFieldDescription, which adds synonym labels from a TableDescribeSynCache, marks
 * lookup availability, attaches composite subfields and recursively adds the lookup fields of any
 * related table, up to a fixed depth. BDM failures are logged at info level and rethrown as
 * NwMetadataRuntimeException.
 */
package net.sysaza.metadata.describe;

import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FAILED_VIEW_FIELD_BUILD;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_RELATED_TABLE;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNKNOWN_ERROR;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIPTION_SERIALIZATION_FAILED;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ViewFieldDdb;
import net.sysaza.dataaccess.ViewInformation;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.describe.meta.HeaderDetailMetaDescription;
import net.sysaza.metadata.describe.meta.JoinMetaDescription;
import net.sysaza.metadata.describe.meta.TableMetaDescription;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenAPI schema for the describe response; the example shows how related-table lookup fields nest
 * under TableLookupFields two levels deep, matching the depth limit in
 * addTableLookupFieldDescriptions, and how Required is omitted rather than false.
 */
@Schema(implementation = TableDescriptionV1.class, description = "Description of a Networld " +
    "table - has name, type, and list of fields. NOTE: if this description" +
    "contains a TrueFalse (boolean) field, that field will ONLY appear if its value is true",
    example = "{" +
        "    \"TableName\": \"DataItems\"," +
        "    \"Fields\": [" +
        "        {" +
        "            \"DataItemName\": \"DataItem\"," +
        "            \"ShortLabel\": \"Data Item\"," +
        "            \"DataItemType\": \"Text\"," +
        "            \"Required\": true," +
        "            \"TableName\": \"DataItems\"," +
        "            \"TableLookupFields\": {" +
        "                \"DataItemType\": {" +
        "                    \"DataItemName\": \"DataItemType\"," +
        "                    \"ShortLabel\": \"Data Item Type\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                    \"Required\": true," +
        "                    \"TableName\": \"DataItems\"," +
        "                    \"ListLookupName\": \"DataTypes\"" +
        "                }," +
        "                \"LookupType\": {" +
        "                    \"DataItemName\": \"LookupType\"," +
        "                    \"ShortLabel\": \"Lookup Type\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                     \"TableName\": \"DataItems\"," +
        "                    \"ListLookupName\": \"LookupType\"" +
        "                }," +
        "                \"DataItem\": {" +
        "                    \"DataItemName\": \"DataItem\"," +
        "                    \"ShortLabel\": \"Data Item\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                    \"Required\": true," +
        "                    \"TableName\": \"DataItems\"," +
        "                    \"TableLookupFields\": {" +
        "                        \"DataItemType\": {" +
        "                            \"DataItemName\": \"DataItemType\"," +
        "                            \"ShortLabel\": \"Data Item Type\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"DataItems\"," +
        "                            \"ListLookupName\": \"DataTypes\"" +
        "                        }," +
        "                        \"LookupType\": {" +
        "                            \"DataItemName\": \"LookupType\"," +
        "                            \"ShortLabel\": \"Lookup Type\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                                                       \"TableName\": \"DataItems\"," +
        "                            \"ListLookupName\": \"LookupType\"" +
        "                        }," +
        "                        \"DataItem\": {" +
        "                            \"DataItemName\": \"DataItem\"," +
        "                            \"ShortLabel\": \"Data Item\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"DataItems\"" +
        "                        }," +
        "                        \"SystemGroup\": {" +
        "                            \"DataItemName\": \"SystemGroup\"," +
        "                            \"ShortLabel\": \"Family\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"DataItems\"," +
        "                            \"ListLookupName\": \"SystemGroup\"" +
        "                        }," +
        "                        \"Lifecycle\": {" +
        "                            \"DataItemName\": \"Lifecycle\"," +
        "                            \"ShortLabel\": \"Lifecycle\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"DataItems\"" +
        "                        }," +
        "                        \"LookupName\": {" +
        "                            \"DataItemName\": \"LookupName\"," +
        "                            \"ShortLabel\": \"Lookup\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                                                    \"TableName\": \"DataItems\"" +
        "                        }," +
        "                        \"RelatedTableSchema\": {" +
        "                            \"DataItemName\": \"RelatedTableSchema\"," +
        "                            \"ShortLabel\": \"Related Table\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                                                        \"TableName\": \"DataItems\"" +
        "                        }" +
        "                    }" +
        "                }," +
        "                \"SystemGroup\": {" +
        "                    \"DataItemName\": \"SystemGroup\"," +
        "                    \"ShortLabel\": \"Family\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                    \"Required\": true," +
        "                    \"TableName\": \"DataItems\"," +
        "                    \"ListLookupName\": \"SystemGroup\"" +
        "                }," +
        "                \"Lifecycle\": {" +
        "                    \"DataItemName\": \"Lifecycle\"," +
        "                    \"ShortLabel\": \"Lifecycle\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                    \"Required\": true," +
        "                    \"TableName\": \"DataItems\"" +
        "                }," +
        "                \"LookupName\": {" +
        "                    \"DataItemName\": \"LookupName\"," +
        "                    \"ShortLabel\": \"Lookup\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                                        \"TableName\": \"DataItems\"," +
        "                    \"TableLookupFields\": {" +
        "                        \"Description\": {" +
        "                            \"DataItemName\": \"Description\"," +
        "                            \"ShortLabel\": \"Description\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"Lookups\"" +
        "                        }," +
        "                        \"SystemGroup\": {" +
        "                            \"DataItemName\": \"SystemGroup\"," +
        "                            \"ShortLabel\": \"Family\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"Lookups\"," +
        "                            \"ListLookupName\": \"SystemGroup\"" +
        "                        }," +
        "                        \"LookupName\": {" +
        "                            \"DataItemName\": \"LookupName\"," +
        "                            \"ShortLabel\": \"Lookup\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"Lookups\"" +
        "                        }" +
        "                    }" +
        "                }," +
        "                \"RelatedTableSchema\": {" +
        "                    \"DataItemName\": \"RelatedTableSchema\"," +
        "                    \"ShortLabel\": \"Related Table\"," +
        "                    \"DataItemType\": \"Text\"," +
        "                                        \"TableName\": \"DataItems\"," +
        "                    \"TableLookupFields\": {" +
        "                        \"Description\": {" +
        "                            \"DataItemName\": \"Description\"," +
        "                            \"ShortLabel\": \"Description\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"TableSchemas\"" +
        "                        }," +
        "                        \"TableSchema\": {" +
        "                            \"DataItemName\": \"TableSchema\"," +
        "                            \"ShortLabel\": \"Table\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"TableSchemas\"" +
        "                        }," +
        "                        \"SystemGroup\": {" +
        "                            \"DataItemName\": \"SystemGroup\"," +
        "                            \"ShortLabel\": \"Family\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"TableSchemas\"," +
        "                            \"ListLookupName\": \"SystemGroup\"" +
        "                        }," +
        "                        \"Lifecycle\": {" +
        "                            \"DataItemName\": \"Lifecycle\"," +
        "                            \"ShortLabel\": \"Lifecycle\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"TableSchemas\"" +
        "                        }," +
        "                        \"TableSecurityGroup\": {" +
        "                            \"DataItemName\": \"TableSecurityGroup\"," +
        "                            \"ShortLabel\": \"Security Group\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                                                        \"TableName\": \"TableSchemas\"" +
        "                        }," +
        "                        \"TableSchemaType\": {" +
        "                            \"DataItemName\": \"TableSchemaType\"," +
        "                            \"ShortLabel\": \"Type\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"TableSchemas\"," +
        "                            \"ListLookupName\": \"TableSchemaType\"" +
        "                        }," +
        "                        \"ProductModule\": {" +
        "                            \"DataItemName\": \"ProductModule\"," +
        "                            \"ShortLabel\": \"Module\"," +
        "                            \"DataItemType\": \"Text\"," +
        "                            \"Required\": true," +
        "                            \"TableName\": \"TableSchemas\"," +
        "                            \"ListLookupName\": \"Product Module\"" +
        "                        }" +
        "                    }" +
        "                }" +
        "            }" +
        "        }," +
        "        {" +
        "            \"DataItemName\": \"Specification\"," +
        "            \"ShortLabel\": \"Specification\"," +
        "            \"DataItemType\": \"TextEditor\"," +
        "                        \"TableName\": \"DataItems\"" +
        "        }," +
        "        {" +
        "            \"DataItemName\": \"Lifecycle\"," +
        "            \"ShortLabel\": \"Lifecycle\"," +
        "            \"DataItemType\": \"Text\"," +
        "            \"Required\": true," +
        "            \"TableName\": \"DataItems\"" +
        "        }," +
        "        {" +
        "            \"DataItemName\": \"ObjectOwner\"," +
        "            \"ShortLabel\": \"Owner\"," +
        "            \"DataItemType\": \"Text\"," +
        "                       \"TableName\": \"DataItems\"" +
        "        }," +
        "        {" +
        "            \"DataItemName\": \"DataItemType\"," +
        "            \"ShortLabel\": \"Data Item Type\"," +
        "            \"DataItemType\": \"Text\"," +
        "            \"Required\": true," +
        "            \"TableName\": \"DataItems\"," +
        "            \"ListLookupName\": \"DataTypes\"" +
        "        }" +
        "        ]" +
        "        }")

@NwDataEnabled
public class TableDescriptionV1 extends MetadataDescription {
  // Taken from the BDM name in the private constructor; for header-detail and join tables it names
  // the composite table, while each field keeps the name of the table it came from.
  @NwDataField(key = "TableName", required = true)
  private String tableName;

  // Selects the branch in populate; HeaderDetail, Join and View have their own paths and any other
  // value describes the table's own fields.
  @NwDataField(key = "TableType", nullable = true)
  private NwTableType tableType;

  // Copied from the BDM for output only; synonym lookups use the family of each field's own table
  // instead.
  @NwDataField(key = "Family", nullable = true)
  private String family;

  // Copied from the BDM for output only; synonym lookups use the module of each field's own table
  // instead.
  @NwDataField(key = "Module", nullable = true)
  private String module;

  // Set only when populate takes the Join path; it stays null for other table types.
  @NwDataField(key = "JoinTablesMetadata")
  private JoinMetaDescription joinMetadata;

  // Set only when populate takes the HeaderDetail path; it stays null for other table types.
  @NwDataField(key = "HeaderDetailMetadata")
  private HeaderDetailMetaDescription headerDetailMetadata;

  // Filled by the add methods and then replaced by populate with a de-duplicated copy.
  @NwDataField(key = "Fields", required = true)
  private List<TableFieldDescriptionV1> fields = new ArrayList<>();

  // Becomes true only after all six composite BDMs have loaded, so a failed load leaves it false
  // and the next composite field retries the whole set.
  private boolean compositeBdmsArePopulated = false;
  // The runtime-only members (bdm, nwCtx, synCache) carry no NwDataField and are set only by the
  // private constructor, so an instance built with the public no-arg constructor has them null and
  // cannot populate or look up synonyms.
  private BdmProcessor bdm;
  private NwContext nwCtx;
  // Shared synonym cache; nested detail and join descriptions receive this same instance so labels
  // loaded once are reused across tables.
  private TableDescribeSynCache synCache = null;
  
  // Composite BDM caching so we don't have to rebuild these for every composite field
  private final Map<DataItemType, BdmProcessor> compositeTables = new EnumMap<>(DataItemType.class);

  // Table name to its table lookup field names, to avoid fetching the same data objects over and over
  private final Map<String, List<String>> tableLookupFieldsCache = new LinkedHashMap<>();

  // Copies the identifying attributes out of the BDM and keeps the BDM and context for populate; a
  // null cache is replaced by a new one, which is what a top-level call through the two-argument
  // overload gets.
  private TableDescriptionV1(
      @NonNull BdmProcessor bdm, @NonNull NwContext nwCtx, TableDescribeSynCache cache) {
    tableName = bdm.getbdmName();
    tableType = bdm.getTableType();
    family = bdm.getFamily();
    module = bdm.getModule();
    this.bdm = bdm;
    this.nwCtx = nwCtx;
    this.metadataDescribeType = MetadataDescribeType.TABLE_V1;
    synCache = Objects.requireNonNullElseGet(cache, () -> new TableDescribeSynCache(nwCtx));
  }

  // For reading from JSON
  public TableDescriptionV1() {
    // Sets the describe type here because JSON reading does not go through the private
    // constructor.
    metadataDescribeType = MetadataDescribeType.TABLE_V1;
  }

  // Runs after deserialization has filled the annotated fields and sets the describe type again,
  // so a deserialized description reports TABLE_V1.
  @NwDataPostDeserialization
  private void postDeserialization() {
    metadataDescribeType = MetadataDescribeType.TABLE_V1;
  }

  // Entry point for a single table; it passes no cache, so the description and everything it
  // recurses into through the three-argument overload start a fresh synonym cache.
  static @NonNull TableDescriptionV1 getDescriptionForType(NwContext nwUserCtx, String tableName) {
    return getDescriptionForType(nwUserCtx, tableName, null);
  }

  // Loads the BDM and builds a fully populated description; callers that pass a cache share it
  // with the new instance.
  private static @NonNull TableDescriptionV1 getDescriptionForType(
      NwContext nwUserCtx, String tableName, TableDescribeSynCache cache) {
    BdmProcessor bdm;
    try {
      bdm = BdmProcessor.createBdmProcessor(nwUserCtx, tableName);
    } catch (NwException ex) {
      // The info log keeps the original NwException as its cause before it is wrapped; writeToLog
      // logs the new runtime exception, and the returned exception is what gets thrown.
      NwServerLogger.info(
          () ->
              getAboutToThrowMsg(
                  NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, tableName),
          ex);
      throw new NwMetadataRuntimeException(
              ex, false, DESCRIBE_ERROR_FETCHING_TABLE, tableName)
          .writeToLog();
    }
    // populate returns this, so the caller receives the same instance with fields and metadata
    // filled.
    return new TableDescriptionV1(bdm, nwUserCtx, cache).populate();
  }

  // Matches on both table name and field name through TableFieldDescriptionV1.isEqual, because
  // header-detail and join descriptions merge fields from several tables that can share a field
  // name; it returns the first match in list order, or null when none matches.
  public @Nullable TableFieldDescriptionV1 findField(String tableName, String fieldName) {
    return fields.stream()
        .filter(fieldDesc -> TableFieldDescriptionV1.isEqual(fieldDesc, tableName, fieldName))
        .findFirst()
        .orElse(null);
  }

  public JoinMetaDescription getJoinMetadata() {
    return joinMetadata;
  }

  public void setJoinMetadata(JoinMetaDescription joinTables) {
    this.joinMetadata = joinTables;
  }

  public HeaderDetailMetaDescription getHeaderDetailMetadata() {
    return headerDetailMetadata;
  }

  public void setHeaderDetailMetadata(HeaderDetailMetaDescription headerDetailMetadata) {
    this.headerDetailMetadata = headerDetailMetadata;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public NwTableType getTableType() {
    return tableType;
  }

  // Returns the list itself rather than a copy; addFieldsForHdTable and addFieldsForJoinTable rely
  // on this to pull the fields out of nested descriptions.
  public List<TableFieldDescriptionV1> getFields() {
    return fields;
  }

  private void addField(TableFieldDescriptionV1 field) {
    this.fields.add(field);
  }

  // Maps a composite field's data item type to its cached BDM, loading all composite BDMs on first
  // use; for example a field of type Currency gets the BDM built from the Currency table.
  private BdmProcessor getCompositeBdm(@NonNull DataDictBuilder ddb) {
    if (!compositeBdmsArePopulated) {
      populateCompositeBdms();
    }
    switch (ddb.getDataItemType()) {
      case Address:
        return compositeTables.get(DataItemType.Address);
      case Currency:
        return compositeTables.get(DataItemType.Currency);
      case Expression:
        return compositeTables.get(DataItemType.Expression);
      case Name:
        return compositeTables.get(DataItemType.Name);
      case Picture:
        return compositeTables.get(DataItemType.Picture);
      case ZnwWorkflowInstance:
        return compositeTables.get(DataItemType.ZnwWorkflowInstance);
      default:
        // A field whose type is not one of the listed composites but whose name is exactly
        // znwWorkflowInstance (case-sensitive) still resolves to the workflow-instance BDM;
        // anything else is reported as an unknown describe error naming this table, the TABLE
        // describe type and the context lifecycle.
        if (ddb.getName().equals("znwWorkflowInstance")) {
          return compositeTables.get(DataItemType.ZnwWorkflowInstance);
        }
        throw new NwMetadataRuntimeException(
            DESCRIBE_ERROR_UNKNOWN_ERROR,
            bdm.getbdmName(),
            MetadataDescribeType.TABLE.toString(),
            nwCtx.getLifecycle());
    }
  }

  // Builds one BDM for each of the six composite types and stores it in the EnumMap; put
  // overwrites, so a retry after a partial failure simply replaces earlier entries.
  private void populateCompositeBdms() {
    try {
      compositeTables.put(DataItemType.Address, BdmProcessor.createBdmProcessor(nwCtx, "Address"));
      compositeTables.put(
          DataItemType.Currency, BdmProcessor.createBdmProcessor(nwCtx, "Currency"));
      compositeTables.put(
          DataItemType.Expression, BdmProcessor.createBdmProcessor(nwCtx, "Expression"));
      compositeTables.put(DataItemType.Name, BdmProcessor.createBdmProcessor(nwCtx, "Name"));
      compositeTables.put(DataItemType.Picture, BdmProcessor.createBdmProcessor(nwCtx, "Picture"));
      compositeTables.put(
          DataItemType.ZnwWorkflowInstance,
          BdmProcessor.createBdmProcessor(nwCtx, "znwWorkflowInstance"));
      compositeBdmsArePopulated = true;
    } catch (NwException ex) {
      // The error reports the table being described rather than the composite table that failed to
      // load.
      NwServerLogger.info(
          () ->
              getAboutToThrowMsg(
                  NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, tableName),
          ex);
      throw new NwMetadataRuntimeException(
          ex, false, DESCRIBE_ERROR_FETCHING_TABLE, tableName)
          .writeToLog();
    }
  }

  // Dispatches on table type to fill fields; a null tableType would make the switch throw, so the
  // BDM is expected to always report a type.
  private TableDescriptionV1 populate() {
    switch (tableType) {
      case HeaderDetail:
        addFieldsForHdTable();
        break;
      case Join:
        addFieldsForJoinTable();
        break;
      case View:
        addFieldsForViewTable();
        break;
      default:
        addFieldsForCurrentTable();
        break;
    }
    // distinct uses TableFieldDescriptionV1.equals and keeps the first occurrence in encounter
    // order, so fields merged from several tables keep their order with later duplicates dropped.
    fields = fields.stream().distinct().collect(Collectors.toList());
    return this;
  }

  // Describes the table's data dictionary items first and then its work fields, each starting at
  // recursion level 0; an item in both collections produces two equal descriptions that the later
  // distinct step collapses.
  private void addFieldsForCurrentTable() {
    for (DataDictBuilder ddb : bdm.getDataList()) {
      addField(getAndExpandTableFieldDescription(bdm, ddb, 0));
    }
    // Work fields are described with the same BDM, so setWorkField in
    // getAndExpandTableFieldDescription marks them by their presence in this map.
    for (DataDictBuilder ddb : bdm.getWorkfieldDictItems().values()) {
      addField(getAndExpandTableFieldDescription(bdm, ddb, 0));
    }
  }

  // A view with no ViewInformation adds no fields and returns normally; otherwise the view's field
  // builders are resolved against the context and each is described.
  private void addFieldsForViewTable() {
    ViewInformation viewInformation = bdm.getViewInformation();
    if (viewInformation != null) {
      Collection<ViewFieldDdb> viewFields;
      try {
        viewFields = viewInformation.buildFieldDdbs(nwCtx);
      } catch (NwException ex) {
        NwServerLogger.info(
            () ->
                String.format(
                    "Error building view fields in describe response for table [%s]",
                    bdm.getbdmName()),
            ex);
        // Unlike the other failure paths this exception is built without writeToLog, so only the
        // info log above records it.
        throw new NwMetadataRuntimeException(
            ex,
            DESCRIBE_ERROR_FAILED_VIEW_FIELD_BUILD,
            bdm.getbdmName());
      }
      for (ViewFieldDdb viewField : viewFields) {
        // Each view field is described against the view's own BDM, so its table name, synonym
        // family and module, and lookup availability all come from the view.
        addField(getAndExpandTableFieldDescription(bdm, viewField.getDdbField(), 0));
      }
    }
  }

  // Header fields come first, then the header-detail metadata, then each detail table's fields in
  // detail-list order; the header is described through the no-cache overload, so only the detail
  // tables share this instance's synonym cache.
  private void addFieldsForHdTable() {
    fields.addAll(getDescriptionForType(nwCtx, bdm.getHeaderSchema()).getFields());
    setHeaderDetailMetadata(
        new HeaderDetailMetaDescription(
            new TableMetaDescription(bdm.getHeaderSchema()),
            bdm.getDetailSchemaList().stream()
                .map(TableMetaDescription::new)
                .collect(Collectors.toList())));
    for (String detailTable : bdm.getDetailSchemaList()) {
      fields.addAll(getDescriptionForType(nwCtx, detailTable, synCache).getFields());
    }
  }

  // Merges the fields of every joined table in list order, then records the first joined table as
  // primary and the rest as secondary; for joins [A, B, C] the metadata is primary A with
  // secondaries [B, C], and with one table the secondary list is empty.
  private void addFieldsForJoinTable() {
    for (String joinedTableName : bdm.getJoinTables()) {
      fields.addAll(getDescriptionForType(nwCtx, joinedTableName, synCache).getFields());
    }
    final List<String> secondaryJoinTables = new ArrayList<>();
    if (bdm.getJoinTables().size() > 1) {
      secondaryJoinTables.addAll(bdm.getJoinTables().subList(1, bdm.getJoinTables().size()));
    }
    // get(0) expects at least one joined table; an empty join list throws here after no fields
    // have been added.
    setJoinMetadata(
        new JoinMetaDescription(
            new TableMetaDescription(bdm.getJoinTables().get(0)),
            secondaryJoinTables.stream()
                .map(TableMetaDescription::new)
                .collect(Collectors.toList())));
  }

  // Builds the lookup-field name list of a table once per description instance and answers later
  // calls from that list, so describing many fields of the same table does not re-read its lookup
  // list.
  private boolean isAvailableForLookup(BdmProcessor currentBdm, String dataItemName) {
    // The cache is keyed by the name of the table the field came from. Nested lookup fields are
    // therefore checked against their own table's lookup list.
    List<String> tableLookupFields = tableLookupFieldsCache.get(currentBdm.getbdmName());
    if (tableLookupFields == null) {
      tableLookupFields = currentBdm.getTableLookupList()
                         .stream()
                         .map(DataDictBuilder::getName)
                         .collect(Collectors.toList());
      tableLookupFieldsCache.put(currentBdm.getbdmName(), tableLookupFields);
    }
    // contains uses String.equals, so the match on the data item name is exact and case-sensitive.
    return tableLookupFields.contains(dataItemName);
  }

  /**
   * @param ddb Data Dictionary Builder from BDM serving as description source
   * @param currentRecursionLevel To prevent infinite foreign key table lookups, this argument
   *     stores the current recursion level.
   * @return The field description for the table
   */
  private TableFieldDescriptionV1 getAndExpandTableFieldDescription(
      BdmProcessor currentBdm, DataDictBuilder ddb, int currentRecursionLevel) {
    // Loads the synonyms of the field's own table before any lookup, because getTranslatedSynonym
    // only reads from the cache and fields of related tables belong to other families and modules.
    synCache.populateFromTableIfNotCached(currentBdm);

    // Add in synonym labels
    final DataItemTranslation translatedSynonym =
        getTranslatedSynonym(ddb.getName(), currentBdm.getFamily(), currentBdm.getModule());

    // Required is passed as true or null so that a false value is left out of the serialized
    // output, as the schema note describes; the lookup name comes straight from the builder.
    TableFieldDescriptionV1 fieldDesc =
        new TableFieldDescriptionV1(
            ddb.getName(),
            translatedSynonym.getShortLabelTranslation(),
            translatedSynonym.getLongLabelTranslation(),
            DataItemType.getEnum(ddb.getType()),
            ddb.isRequired() ? ddb.isRequired() : null,
            currentBdm.getbdmName(),
            ddb.getLookup());
    fieldDesc.setMultiSelectListLookup(ddb.getMultipleLookup());
    // A field is a work field when its name is a key of the table's work-field map, independent of
    // which collection it was read from.
    fieldDesc.setWorkField(currentBdm.getWorkfieldDictItems().containsKey(ddb.getName()));

    // Check whether field is available for table lookup
    if (isAvailableForLookup(currentBdm, ddb.getName())) {
      fieldDesc.setAvailableForLookup(true);
    }

    // If this is a composite field, add in the composite fields
    final boolean isExpandableComposite = StringUtils.isNotEmpty(ddb.getObjectSchema())
        && ddb.getDataItemType() != DataItemType.Object;

    if (isExpandableComposite) {
      // Synonyms for the subfields are loaded from the composite table itself, so their labels use
      // the composite table's family and module rather than the parent's.
      BdmProcessor currentCompositeBdm = getCompositeBdm(ddb);
      synCache.populateFromTableIfNotCached(currentCompositeBdm);
      for (DataDictBuilder compositeDdb : currentCompositeBdm.getDataList()) {
        final DataItemTranslation translatedCompositeSynonym =
                getTranslatedSynonym(compositeDdb.getName(), currentCompositeBdm.getFamily(),
                        currentCompositeBdm.getModule());
        fieldDesc.addCompositeField(
            new CompositeFieldDescription(
                compositeDdb.getName(),
                DataItemType.getEnum(compositeDdb.getType()),
                compositeDdb.isRequired() ? true : null,
                translatedCompositeSynonym.getShortLabelTranslation(),
                translatedCompositeSynonym.getLongLabelTranslation()));
      }
    }

    // If this field is connected to another table, add in its fields (if recursion level isn't too
    // high)
    final String tableLookupTableName = ddb.getBdmReference();
    if (!isEmpty(tableLookupTableName)) {
      try {
        // Checking existence first gives a specific related-table error, logged with the field
        // description built so far serialized as JSON to show which field pointed at the missing
        // table.
        if (!BdmProcessor.bdmExists(nwCtx, tableLookupTableName)) {
          String currentField =
              NwDataUtils.objectToDocument(fieldDesc).toJson();
          NwServerLogger.info(
              () ->
                  String.format(
                          "Related table: [%1$s] does not exist for table [%2$s] and Data Item [%3$s]. ",
                          tableLookupTableName, this.tableName, ddb.getName())
                      + "Current tableFieldDescription: "
                      + currentField);
          throw new NwMetadataRuntimeException(
                  DESCRIBE_ERROR_FETCHING_RELATED_TABLE,
                  tableLookupTableName,
                  this.tableName)
              .writeToLog();
        }
        // The related table is loaded fresh for each referencing field; only its lookup-list
        // fields are added, not all of its columns.
        BdmProcessor tlBdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTableName);
        addTableLookupFieldDescriptions(fieldDesc, tlBdm, currentRecursionLevel);
      } catch (NwException ex) {
        NwServerLogger.info(
            () ->
                getAboutToThrowMsg(
                    NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, tableName),
            ex);
        throw new NwMetadataRuntimeException(
                ex, false, DESCRIBE_ERROR_FETCHING_TABLE, tableName)
            .writeToLog();
      }
    }
    return fieldDesc;
  }

  // Limits how deep related-table lookups nest; the level is raised once before the check and once
  // after, so each hop adds 2. Tracing from a top-level field at 0: it becomes 1 and children run
  // at 2; their related table becomes 3 and grandchildren run at 4; at 4 it becomes 5 and returns,
  // so two levels of lookup fields are attached.
  private void addTableLookupFieldDescriptions(
      TableFieldDescriptionV1 fieldDesc, BdmProcessor tlBdm, int currentRecursionLevel) {
    if (++currentRecursionLevel > 3) {
      return;
    }
    currentRecursionLevel++;
    // Each lookup field is described against the related table's BDM, so its own lookup
    // availability, synonyms and further related tables come from that table.
    for (DataDictBuilder ddb : tlBdm.getTableLookupList()) {
      fieldDesc.addTableLookupField(getAndExpandTableFieldDescription(tlBdm, ddb, currentRecursionLevel));
    }
  }

  public String getFamily() {
    return family;
  }

  public String getModule() {
    return module;
  }

  // Serializes the description through the NwData annotations; a serialization failure is logged
  // and rethrown as a runtime exception, so toString can throw.
  @Override
  public String toString() {
    try {
      return NwDataUtils.objectToDocument(this).toJson();
    } catch (Exception ex) {
      NwServerLogger.info(
          () ->
              getAboutToThrowMsg(
                  NwMetadataRuntimeException.ErrorCode.TABLE_DESCRIPTION_SERIALIZATION_FAILED,
                  tableName),
          ex);
      throw new NwMetadataRuntimeException(
              ex, false, TABLE_DESCRIPTION_SERIALIZATION_FAILED, tableName)
          .writeToLog();
    }
  }

  // Equality compares table name, type, join metadata and fields only; family, module and
  // header-detail metadata are not part of it.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TableDescriptionV1 that = (TableDescriptionV1) o;
    return Objects.equals(tableName, that.tableName)
        && tableType == that.tableType
        && Objects.equals(joinMetadata, that.joinMetadata)
        && Objects.equals(fields, that.fields);
  }

  @Override
  public int hashCode() {
    // Hashes the same four members that equals compares, so equal descriptions get equal hash
    // codes.
    return Objects.hash(tableName, tableType, joinMetadata, fields);
  }

  // Builds the info-level message logged just before each NwMetadataRuntimeException of this class
  // is thrown, combining the error code name and table name.
  private static String getAboutToThrowMsg(
      NwMetadataRuntimeException.ErrorCode code, String tableName) {
    return "About to throw" + code.name() + " for table: " + tableName;
  }
  
  // Reads labels from the shared synonym cache keyed by family, module, the context's application
  // and the data item name; callers must first load the relevant table with
  // populateFromTableIfNotCached, and it needs the context and cache that only the private
  // constructor sets.
  public DataItemTranslation getTranslatedSynonym(@NonNull String dataItemName, String family, String module) {
    Objects.requireNonNull(dataItemName, "Must have a data item name to fetch synonyms");
    return synCache.get(new TableDescribeSynCacheKey(family, module, nwCtx.getApplication(), dataItemName));
  }
}
