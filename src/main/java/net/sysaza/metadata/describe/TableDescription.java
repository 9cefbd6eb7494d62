/*
 * Builds and stores a describe response for one table: its name, type, family, module,
 * search-field metadata, and a list of field descriptions with labels, lookups, composite
 * sub-fields and workflow settings. getDescriptionForType loads the table's BdmProcessor, the
 * private constructor copies the table attributes and keeps the multi-segment data item groups,
 * and populate fills the fields according to the table type. Join and header-detail tables recurse
 * through getDescriptionForType for each member table and merge those fields in. Every field goes
 * through getAndExpandTableFieldDescription, which recurses into related-table lookup fields up to
 * the configured depth and records composite and field-format details in maps that later steps
 * read. After deserialization postDes rebuilds the composite and workflow objects from their
 * stored documents, and pres writes them back before serialization.
 */
package net.sysaza.metadata.describe;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ViewFieldDdb;
import net.sysaza.dataaccess.ViewInformation;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.FieldFormatDefinition;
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
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@Schema(
        implementation = TableDescription.class,
        description = "Description of a Networld table - has name, type, and list of fields." +
                " NOTE: if this description" +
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
                "                    \"DataItemType\": \"Text\", " +
                "                    \"TableName\": \"DataItems\"," +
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
                "                            \"DataItemType\": \"Text\", " +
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
                "        }"
)
@NwDataEnabled
public class TableDescription extends MetadataDescription
{
    /**
     * the special znwWorkflowInstance Field name
     */
    public static final String WORKFLOW_FIELD = "znwWorkflowInstance";

    // Name of the described table, taken from the BdmProcessor's name when built through
    // getDescriptionForType; it is also the key used to pick this table's own entry from the
    // workflow map.
    @NwDataField(key = "TableName",
            required = true)
    private String tableName;
    // Chooses which add-fields branch populate runs: HeaderDetail, Join, View, or the plain
    // current-table branch for any other value.
    @NwDataField(key = "TableType", nullable = true)
    private NwTableType tableType;
    @NwDataField(key = "Family", nullable = true)
    private String family;
    @NwDataField(key = "Module", nullable = true)
    private String module;
    // Carries the primary, secondary and tertiary search fields; created in the private
    // constructor with only the table name, then filled by populate.
    @NwDataField(key = "TableMetadata", nullable = true)
    private TableMetaDescription tableMetadata;
    // Set only for Join tables: the first joined table is the primary entry and the rest are
    // secondary.
    @NwDataField(key = "JoinTablesMetadata")
    private JoinMetaDescription joinMetadata;
    // Set only for HeaderDetail tables: the header schema is the primary entry and each detail
    // schema is a secondary entry.
    @NwDataField(key = "HeaderDetailMetadata")
    private HeaderDetailMetaDescription headerDetailMetadata;
    // Collects field descriptions from every add-fields branch; populate later replaces this list
    // with a de-duplicated and filtered copy, so callers of getFields see the final list only
    // after populate.
    @NwDataField(key = "Fields", required = true)
    private List<TableFieldDescription> fields = new ArrayList<>();
    // Stored form of workflowDetails; postDes reads it and pres rewrites it, so the two stay in
    // step only across a serialization round trip.
    @NwDataField(key = "WorkflowDetails", nullable = true)
    private Document workflowDetailsDoc;
    // Working form of the workflow settings, used by the workflow-field filter in populate; it has
    // no data-field key and is persisted only through workflowDetailsDoc.
    private DescribeTableWorkflowDetails workflowDetails;
    // Stored form of compositeDataItemDetails: one sub-document per composite data item type name,
    // each holding one sub-document per sub-attribute.
    @NwDataField(key = "CompositeFields", nullable = true)
    private Document compositeFieldsDoc;
    // The table being described; the per-table fields below are runtime state set by the private
    // constructor and are not data fields, so instances made by the public constructor leave them
    // null.
    private BdmProcessor bdm;
    private NwContext nwCtx;
    private TableDescribeOptions tableDescribeOptions;
    // Synonym cache shared by this description and every nested description built for joined or
    // detail tables, so labels for the same data item are looked up once.
    private TableDescribeSynCache synCache = null;
    // Guards the lazy loading in getCompositeBdm; it becomes true only after all six composite
    // BdmProcessors have loaded.
    private boolean compositeBdmsArePopulated = false;
    // cache of the tableLookup fields for each table.
    private final Map<String, List<String>> tableLookupFieldsCache = new LinkedHashMap<>();
    //Multi Segment DIG content cached to save memory
    private Map<DataDictBuilder, Set<String>> multiSegmentDataItemGroups = new HashMap<>();
    // Cached details of all the fields with Field Format.
    private final Map<String, Set<TableFieldDescription>> fieldsWithFieldFormat = new HashMap<>();

    // Declaring containers used to cache bdm and details of composite data items such as Address, Currency, Name,etc
    private final Map<DataItemType, BdmProcessor> compositeTables = new EnumMap<>(DataItemType.class);
    // Sub-field descriptions per composite data item type; a type present here is not expanded
    // again, whether it was added during expansion or restored by postDes.
    private final Map<DataItemType, Map<String, CompositeField>> compositeDataItemDetails = new LinkedHashMap<>();

    /**
     * Constructs a new {@link TableDescription}
     */
    public TableDescription()
    {
        // Instances made this way have no BdmProcessor, context or options, so they can hold
        // deserialized data and use the accessors, but the populate path needs the private
        // constructor.
        metadataDescribeType = MetadataDescribeType.TABLE;
    }

    /**
     * Convert mongo doc to internal representation
     */
    @NwDataPostDeserialization
    public void postDes()
    {
        // When no composite document was stored, compositeDataItemDetails stays empty.
        if (compositeFieldsDoc != null) {
            for (final Map.Entry<String, Object> entry : compositeFieldsDoc.entrySet()) {
                // The outer key is a data item type name and is turned back into the enum that
                // pres wrote out with toString.
                DataItemType dataItemType = DataItemType.getEnum(entry.getKey());
                Document currentCompositeDoc = (Document) entry.getValue();
                final Map<String, CompositeField> currentComposite = new HashMap<>();
                for (final Map.Entry<String, Object> compositeEntry : currentCompositeDoc.entrySet()) {
                    String subAttributeKey = compositeEntry.getKey();
                    // Each sub-attribute value must be a Document; a value of another type makes
                    // this cast throw ClassCastException, which the catch below does not handle.
                    Document subAttributeValue = (Document) compositeEntry.getValue();
                    try {
                        // A sub-attribute that fails conversion is left out, so the rebuilt map
                        // for a type can hold fewer entries than the stored document.
                        currentComposite.put(subAttributeKey, NwDataUtils.documentToObject(CompositeField.class, subAttributeValue));
                    }
                    catch (NwException e) {
                        //Ignore this. Do nothing
                    }
                }
                // A type is registered even when all its sub-attributes failed, which still stops
                // getAndExpandTableFieldDescription from expanding that type later.
                compositeDataItemDetails.put(dataItemType, currentComposite);
            }
        }

        // Without stored workflow details, workflowDetails keeps whatever value it had, null for a
        // freshly constructed instance.
        if (workflowDetailsDoc != null) {
            try {
                // A failed conversion leaves workflowDetails as it was, so the populate filter
                // treats the table as having no enabled workflow.
                workflowDetails = NwDataUtils.documentToObject(DescribeTableWorkflowDetails.class, workflowDetailsDoc);
            } catch (NwException e) {
                // leave workflowDetails null
            }
        }
    }

    /**
     * Convert internal representation to mongo doc
     */
    @NwDataPreSerialization
    public void pres()
    {
        // When there are no composite details, compositeFieldsDoc is left unchanged rather than
        // cleared.
        if (!compositeDataItemDetails.isEmpty()) {
            // A new document is built on every call, so the stored form always mirrors the current
            // map instead of merging with earlier output.
            compositeFieldsDoc = new Document();
            for (final Map.Entry<DataItemType, Map<String, CompositeField>> entry : compositeDataItemDetails.entrySet()) {
                // toString of the enum is the key that postDes later passes to
                // DataItemType.getEnum.
                String currentDataType = entry.getKey().toString();
                Map<String, CompositeField> currentDetail = entry.getValue();
                Document currentDetailDoc = new Document();
                for (final Map.Entry<String, CompositeField> currentDetailEntry : currentDetail.entrySet()) {
                    // Each CompositeField serializes itself; postDes reverses this with
                    // documentToObject into CompositeField.
                    currentDetailDoc.put(currentDetailEntry.getKey(), currentDetailEntry.getValue().toDocument());
                }
                compositeFieldsDoc.put(currentDataType, currentDetailDoc);
            }
        }
        // Workflow details are written only when enabled. A disabled workflow clears any previous
        // workflowDetailsDoc.
        if (workflowDetails != null && workflowDetails.isWorkflowEnabled()) {
            // Only an enabled workflow is persisted, so after a round trip a disabled workflow
            // reads back as a null workflowDetails.
            workflowDetailsDoc = workflowDetails.toDocument();
        } else {
            workflowDetailsDoc = null;
        }

    }

    // Entry point for describing one table by name; each call starts a fresh synonym cache because
    // no cache is passed on.
    static @NonNull TableDescription getDescriptionForType(final NwContext nwUserCtx, final String tableName,
                                                           final TableDescribeOptions tableDescribeOpts)
    {
        // Delegates with a null cache, which makes the private constructor create a new
        // TableDescribeSynCache.
        return getDescriptionForType(nwUserCtx, tableName, tableDescribeOpts, null);
    }

    // Shared by the public entry point and by the join and header-detail branches, which pass
    // their own synCache so nested descriptions reuse cached labels.
    private static TableDescription getDescriptionForType(final NwContext nwUserCtx, final String tableName,
                                                          final TableDescribeOptions tableDescribeOpts,
                                                          final TableDescribeSynCache cache)
    {
        final BdmProcessor bdm;
        try {
            // Any failure to load the table's BdmProcessor, for example an unknown table name,
            // turns into a logged NwMetadataRuntimeException with the table name.
            bdm = BdmProcessor.createBdmProcessor(nwUserCtx, tableName);
        }
        catch (NwException ex) {
            NwServerLogger.info(() -> String.format("About to throw %1$s for table: %2$s",
                        NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE.name(), tableName), ex);
            throw new NwMetadataRuntimeException(
                        ex, false, NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, tableName).writeToLog();
        }
        // The new instance is populated before being returned, so callers only ever receive a
        // fully filled description.
        return new TableDescription(bdm, nwUserCtx, tableDescribeOpts, cache).populate();
    }

    // Only reached through getDescriptionForType; it copies the table attributes from the
    // BdmProcessor and keeps the context and options that populate and the expansion methods read.
    private TableDescription(@NonNull final BdmProcessor bdm, @NonNull final NwContext nwCtx,
                             final TableDescribeOptions requestBody, final TableDescribeSynCache cache)
    {
        this.tableName = bdm.getbdmName();
        // Starts with just the table name; populate adds the search fields afterwards.
        this.tableMetadata = new TableMetaDescription(this.tableName);
        this.tableType = bdm.getTableType();
        this.family = bdm.getFamily();
        this.module = bdm.getModule();
        this.bdm = bdm;
        this.nwCtx = nwCtx;
        this.metadataDescribeType = MetadataDescribeType.TABLE;
        this.tableDescribeOptions = requestBody;
        // The supplier runs only when no cache was passed, so nested descriptions share the
        // caller's cache while top-level ones get their own.
        this.synCache = Objects.requireNonNullElseGet(cache, () -> new TableDescribeSynCache(nwCtx));
        // Keeps only the groups flagged as multi-segment, each mapped to its set of expanded field
        // names, which getMultiDIGName searches and addFieldsForCurrentTable adds as parent
        // fields.
        multiSegmentDataItemGroups = bdm.getDataItemGroupExpansions().entrySet().stream()
                .filter(entrySet -> entrySet.getKey().isMultiSegmentDataItemGrp())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    // Returns the first field whose table and data item name match by
    // TableFieldDescription.isEqual, or null when none do; the table name matters because join and
    // header-detail descriptions hold fields from several tables.
    public @Nullable TableFieldDescription findField(final String tableName,
                                                     final String fieldName)
    {
        // A linear scan of the list, so lookups cost one pass over all fields, including those
        // merged from joined or detail tables.
        return fields.stream()
                .filter(fieldDesc -> TableFieldDescription.isEqual(fieldDesc, tableName, fieldName))
                .findFirst()
                .orElse(null);
    }

    public JoinMetaDescription getJoinMetadata()
    {
        return joinMetadata;
    }

    public void setJoinMetadata(final JoinMetaDescription joinTables)
    {
        this.joinMetadata = joinTables;
    }

    public HeaderDetailMetaDescription getHeaderDetailMetadata()
    {
        return headerDetailMetadata;
    }

    public void setHeaderDetailMetadata(final HeaderDetailMetaDescription headerDetailMetadata)
    {
        this.headerDetailMetadata = headerDetailMetadata;
    }

    /**
     * @return table name
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * Set table name
     *
     * @param tableName NW Table name
     */
    public void setTableName(final String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * get the table type
     *
     * @return table type
     */
    public NwTableType getTableType()
    {
        return tableType;
    }

    /**
     * get family
     *
     * @return family name
     */
    public String getFamily()
    {
        return family;
    }

    /**
     * get module name
     *
     * @return module name
     */
    public String getModule()
    {
        return module;
    }

    /**
     * Get {@link DescribeTableWorkflowDetails}
     *
     * @return workflowDetails
     */
    public DescribeTableWorkflowDetails getWorkflowDetails() {
        return workflowDetails;
    }

    /**
     * Set {@link DescribeTableWorkflowDetails}
     * @param workflowDetails to set
     */
    public void setWorkflowDetails(final DescribeTableWorkflowDetails workflowDetails) {
        this.workflowDetails = workflowDetails;
    }

    /**
     * get the list of fields
     *
     * @return the field descriptions
     */
    public List<TableFieldDescription> getFields()
    {
        return fields;
    }

    // Appends without any duplicate check; populate removes equal entries afterwards with
    // distinct.
    private void addField(final TableFieldDescription field)
    {
        this.fields.add(field);
    }

    // Returns the BdmProcessor that describes the sub-fields of a composite data item, loading all
    // composite tables on the first call.
    private BdmProcessor getCompositeBdm(@NonNull final DataDictBuilder ddb)
    {
        // Loads all six composite tables together on first use, so descriptions with no composite
        // fields never create them.
        if (!compositeBdmsArePopulated) {
            populateCompositeBdms();
        }
        // Each composite type maps to the entry of the same type loaded by populateCompositeBdms.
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
            // A field whose type is not one of the listed composites is still accepted when it is
            // named like the workflow field; any other field reaching this point raises an
            // unknown-error runtime exception.
            default:
            // Handle the case for znwWorkflowInstance
                if (ddb.getName().equals(WORKFLOW_FIELD)) {
                    return compositeTables.get(DataItemType.ZnwWorkflowInstance);
                }
                throw new NwMetadataRuntimeException(
                        NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNKNOWN_ERROR,
                        bdm.getbdmName(),
                        MetadataDescribeType.TABLE.toString(),
                        nwCtx.getLifecycle());
        }
    }

    /** Populate BdmProcessor for common data item types such as Address, Currency, Name,etc */
    private void populateCompositeBdms()
    {
        // The first five composite tables are loaded by their enum names; the workflow table is
        // loaded by the workflow field name instead.
        try {
            this.compositeTables.put(DataItemType.Address, BdmProcessor.createBdmProcessor(nwCtx,
                    DataItemType.Address.name()));
            this.compositeTables.put(DataItemType.Currency, BdmProcessor.createBdmProcessor(nwCtx,
                    DataItemType.Currency.name()));
            this.compositeTables.put(DataItemType.Expression, BdmProcessor.createBdmProcessor(nwCtx,
                    DataItemType.Expression.name()));
            this.compositeTables.put(DataItemType.Name, BdmProcessor.createBdmProcessor(nwCtx,
                    DataItemType.Name.name()));
            this.compositeTables.put(DataItemType.Picture, BdmProcessor.createBdmProcessor(nwCtx,
                    DataItemType.Picture.name()));
            this.compositeTables.put(DataItemType.ZnwWorkflowInstance, BdmProcessor.createBdmProcessor(nwCtx,
                    WORKFLOW_FIELD));
            // Set only after every load succeeds, so a failure part way leaves the flag false and
            // the next call retries all six loads.
            this.compositeBdmsArePopulated = true;
        }
        catch (NwException ex) {
            // Any load failure is reported under this description's table name, not the name of
            // the composite table that failed.
            NwServerLogger.info(() -> String.format("About to throw %1$s for table: %2$s",
                    NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE.name(), tableName), ex);
            throw new NwMetadataRuntimeException(
                    ex, false, NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, tableName).writeToLog();
        }
    }

    // Fills the description in place and returns it: search fields first, then fields from the
    // type-specific branch, then workflow filtering, then field-format details.
    private TableDescription populate()
    {
        // Each search field is set only when non-empty, so an empty value leaves the matching
        // TableMetaDescription property at its default.
        final String primarySearchField = bdm.getLookupField();
        if (StringUtils.isNotEmpty(primarySearchField)){
            tableMetadata.setPrimarySearchField(primarySearchField);
        }

        final String secondarySearchField = bdm.getSecondaryLookupField();
        if (StringUtils.isNotEmpty(secondarySearchField)) {
            tableMetadata.setSecondarySearchField(secondarySearchField);
        }

        final String tertiarySearchField = bdm.getTertiaryLookupField();
        if (StringUtils.isNotEmpty(tertiarySearchField)) {
            tableMetadata.setTertiarySearchField(tertiarySearchField);
        }

        // Each branch also sets workflowDetails, which the filter below reads, so the branch must
        // run before the filter.
        switch(tableType) {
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
        // Filter out the znwWorkflowInstance dataitems if workflow not enabled
        fields = fields.stream()
                .distinct()
                .filter(field -> !tableName.equals(field.getTableName()) ||
                           !WORKFLOW_FIELD.equals(field.getDataItemName())
                           || (workflowDetails != null && workflowDetails.isWorkflowEnabled()))
                .collect(Collectors.toList());
        // Must run after all fields are built, because the FORMATTING step of
        // addAdditionalDetailsToField fills fieldsWithFieldFormat during expansion.
        fetchFieldFormatDetails();
        // Returning this lets getDescriptionForType construct and populate in one expression.
        return this;
    }

    // Describes a plain table: its data items, then its work fields, then the parent items of
    // multi-segment groups, in that order in the fields list.
    private void addFieldsForCurrentTable()
    {
        // Level 0 means top-level fields; nested related-table lookups count up from here in
        // addTableLookupFieldDescriptions.
        final int initialRecursionLevel = 0;
        for (DataDictBuilder ddb : bdm.getDataList()) {
            addField(getAndExpandTableFieldDescription(bdm, ddb, initialRecursionLevel));
        }

        // add a field for each work field; getWorkfieldDictItems returns a Map<WorkfieldName, DataDict>
        for (DataDictBuilder ddb : bdm.getWorkfieldDictItems().values()) {
            // Work fields are described with the same BdmProcessor as ordinary data items;
            // setWorkField in the expansion step marks them by name.
            addField(getAndExpandTableFieldDescription(bdm, ddb, initialRecursionLevel));
            addField(getAndExpandTableFieldDescription(bdm, ddb, initialRecursionLevel));
        }

        // Add parent data items of multi-segment fields
        for (DataDictBuilder dataItemGroup : multiSegmentDataItemGroups.keySet()) {
            // A multi-segment group becomes a field of its own, while each of its segment fields
            // names the group through setMultiSegmentName.
            addField(getAndExpandTableFieldDescription(bdm, dataItemGroup, initialRecursionLevel));
        }

        // Add workflow details for the given table
        setWorkflowDetails(fetchWorkflowDetails().get(tableName));
    }

    // Describes a view from the field definitions its ViewInformation builds; with no
    // ViewInformation no fields are added, though workflow details are still set.
    private void addFieldsForViewTable()
    {
        ViewInformation viewInformation = bdm.getViewInformation();
        if (viewInformation != null) {
            Collection<ViewFieldDdb> viewFields;
            try {
                // Failure to build the view's field definitions turns into a runtime exception
                // with the view-field-build error code and the table name.
                viewFields = viewInformation.buildFieldDdbs(nwCtx);
            }
            catch (NwException ex) {
                NwServerLogger.info(() -> String.format("Error building view fields in describe response for table [%s]",
                        bdm.getbdmName()), ex);
                throw new NwMetadataRuntimeException(ex,
                    NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FAILED_VIEW_FIELD_BUILD, bdm.getbdmName());
            }
            for (ViewFieldDdb viewField : viewFields) {
                // Each view field is expanded at level 0 with the view's own BdmProcessor as
                // owner, so labels and lookup checks use the view's family, module and lookup
                // list.
                addField(getAndExpandTableFieldDescription(bdm, viewField.getDdbField(), 0));
            }
        }
        // Add workflow details for the given view
        setWorkflowDetails(fetchWorkflowDetails().get(tableName));
    }

    // Describes a header-detail table by merging the full field lists of its header and each
    // detail table, then attaching per-table metadata and workflow details.
    private void addFieldsForHdTable()
    {
        // The header table is described through the public overload, which gives it a fresh
        // synonym cache, while the detail tables below reuse this description's cache.
        fields.addAll(getDescriptionForType(nwCtx, bdm.getHeaderSchema(), tableDescribeOptions).getFields());
        // Builds the metadata before the workflow step below, because that step reads the header
        // and detail entries back from it.
        setHeaderDetailMetadata(new HeaderDetailMetaDescription(
                new TableMetaDescription(bdm.getHeaderSchema()),
                bdm.getDetailSchemaList().stream()
                        .map(TableMetaDescription::new)
                        .collect(Collectors.toList())));

        for (final String detailTable : bdm.getDetailSchemaList()) {
            // Each detail table is fully described, including its own workflow and field-format
            // steps, and only its fields are kept.
            fields.addAll(getDescriptionForType(nwCtx, detailTable, tableDescribeOptions, synCache).getFields());
        }
        // Add workflow details for the given table and its joined tables
        final Map<String, DescribeTableWorkflowDetails> workflowMap = fetchWorkflowDetails();
        // The workflow map is fetched once for this table's name and is expected to also hold
        // entries for the header and detail tables; any table missing from it gets null.
        setWorkflowDetails(workflowMap.get(tableName));
        // The header schema sits in the primary slot of the header-detail metadata built above.
        final TableMetaDescription headerDescription = getHeaderDetailMetadata().getPrimaryJoinTable();
        headerDescription.setWorkflowDetails(workflowMap.get(headerDescription.getTableName()));
        for (final TableMetaDescription details : getHeaderDetailMetadata().getSecondaryJoinTables()) {
            details.setWorkflowDetails(workflowMap.get(details.getTableName()));
        }
    }

    // Describes a join table by merging the full field lists of every joined table, then recording
    // which table is primary and attaching workflow details to each.
    private void addFieldsForJoinTable()
    {
        for (final String joinedTableName : bdm.getJoinTables()) {
            // Nested descriptions share this description's synonym cache, so labels loaded for one
            // joined table are reused by the next.
            fields.addAll(getDescriptionForType(nwCtx, joinedTableName, tableDescribeOptions, synCache).getFields());
        }
        List<String> secondaryJoinTables = new ArrayList<>();
        // Example: joins [A, B, C] give secondaries [B, C]; a single join [A] leaves the secondary
        // list empty.
        if (bdm.getJoinTables().size() > 1) {
            // subList returns a view over the join list, used here only to build the metadata
            // entries.
            secondaryJoinTables = bdm.getJoinTables().subList(1, bdm.getJoinTables().size());
        }
        // The first joined table is always treated as the primary table of the join.
        final JoinMetaDescription joinMetadataDesc = new JoinMetaDescription(
                new TableMetaDescription(bdm.getJoinTables().get(0)),
                secondaryJoinTables.stream()
                        .map(TableMetaDescription::new)
                        .collect(Collectors.toList()));
        setJoinMetadata(joinMetadataDesc);
        // Add workflow details for the given table and its joined tables
        final Map<String, DescribeTableWorkflowDetails> workflowMap = fetchWorkflowDetails();
        // A joined table without an entry in the workflow map gets null details.
        setWorkflowDetails(workflowMap.get(tableName));
        final TableMetaDescription primaryDescription = getJoinMetadata().getPrimaryJoinTable();
        primaryDescription.setWorkflowDetails(workflowMap.get(primaryDescription.getTableName()));
        for (final TableMetaDescription secondaryTable : getJoinMetadata().getSecondaryJoinTables()) {
            secondaryTable.setWorkflowDetails(workflowMap.get(secondaryTable.getTableName()));
        }
    }

    /**
     * Check if the given field is available for lookup in the current table.
     *
     * @param currentBdm   BdmProcessor of the table that owns the field.
     * @param dataItemName data Item to be checked.
     *
     * @return true if this is a table lookup field, false otherwise
     */
    private boolean isAvailableForLookup(final BdmProcessor currentBdm, final String dataItemName)
    {
        // Keyed by the name of the table that owns the field, so nested lookup fields are checked
        // against their own table's lookup list. Each list is computed once per description.
        List<String> tableLookupFields = tableLookupFieldsCache.get(currentBdm.getbdmName());
        // A missing entry means the table has not been seen yet; the list of lookup names is built
        // once and cached.
        if (tableLookupFields  == null) {
            tableLookupFields = currentBdm.getTableLookupList()
                    .stream()
                    .map(DataDictBuilder::getName)
                    .collect(Collectors.toList());

            tableLookupFieldsCache.put(currentBdm.getbdmName(), tableLookupFields);
        }
        // A list lookup with contains, so the cost grows with the number of lookup fields in the
        // table.
        return tableLookupFields.contains(dataItemName);

    }

    /**
     * Build the field description for a dict item, expanding composite data items and related table lookups.
     *
     * @param currentBdm    BdmProcessor that owns the data dict table
     * @param ddb           DataDict builder to build a table field from
     * @param currentRecursionLevel current lookup expansion depth
     */
    private TableFieldDescription getAndExpandTableFieldDescription(final BdmProcessor currentBdm, final DataDictBuilder ddb, final int currentRecursionLevel)
    {
        // populate the cache for the currentBdm
        synCache.populateFromTableIfNotCached(currentBdm);
        //build from synCache for this Table.
        final DataItemTranslation translatedSynonym = getTranslatedSynonym(ddb.getName(), currentBdm.getFamily(), currentBdm.getModule());
        // Required is stored as Boolean true or as null, never as false, so a not-required field
        // carries no required value.
        TableFieldDescription fieldDesc = new TableFieldDescription(
                                ddb.getName(), translatedSynonym.getShortLabelTranslation(),
                                translatedSynonym.getLongLabelTranslation(), DataItemType.getEnum(ddb.getType()),
                                ddb.isRequired() ? Boolean.valueOf(ddb.isRequired()) : null,currentBdm.getbdmName());

        // Add Data Item details depending on the lookup type
        fieldDesc.setListLookupProperties(ddb.getLookup(), ddb.getMultipleLookup());

        //Add Dynamic List Lookup for Data Item
        fieldDesc.setDynamicListLookup(ddb.getDynamicListLookup());
        // Marked as a work field when its name is a key in the owning table's work field map,
        // which also holds for nested lookup fields of related tables.
        fieldDesc.setWorkField(currentBdm.getWorkfieldDictItems().containsKey(ddb.getName()));
        fieldDesc.setIsDuration(ddb.isDuration());
        fieldDesc.setRelatedTable(ddb.getBdmReference());
        // Null unless the field belongs to one of this table's multi-segment groups; the groups
        // come from the top-level table even when the field is a nested lookup.
        fieldDesc.setMultiSegmentName(getMultiDIGName(ddb.getName()));

        /* Check if the generated field is a lookup field of that table */
        if (isAvailableForLookup(currentBdm, ddb.getName())) {
            // Only sets the flag when true, leaving the field's default otherwise.
            fieldDesc.setAvailableForLookup(true);
        }
        //expand composite data item
        final boolean isExpandableComposite = StringUtils.isNotEmpty(ddb.getObjectSchema()) && !(ddb.getDataItemType() == DataItemType.Object)
                && !compositeDataItemDetails.containsKey(fieldDesc.getDataItemType());

        if (isExpandableComposite) {
            // Sub-field descriptions are keyed by sub-field name, so each appears once per
            // composite type.
            final Map<String, CompositeField> compositeDescription = new HashMap<>();
            // Throws for an object-schema field whose type has no composite table and whose name
            // is not the workflow field.
            final BdmProcessor currentCompositeBdm = getCompositeBdm(ddb);
            // populate the cache for the compositeBdm
            synCache.populateFromTableIfNotCached(currentCompositeBdm);
            for (DataDictBuilder compositeDdb : currentCompositeBdm.getDataList()) {
                final DataItemTranslation translatedCompositeSynonym = getTranslatedSynonym(compositeDdb.getName(), currentCompositeBdm.getFamily(), currentCompositeBdm.getModule());
                // As with top-level fields, required is stored as true or null, with labels taken
                // from the composite table's own family and module.
                compositeDescription.put(compositeDdb.getName(), new CompositeFieldDescription(
                        compositeDdb.getName(), DataItemType.getEnum(compositeDdb.getType()),
                        compositeDdb.isRequired() ? Boolean.valueOf(true) : null,
                        translatedCompositeSynonym.getShortLabelTranslation(), translatedCompositeSynonym.getLongLabelTranslation()));
            }
            // Recorded under the type of the field, so the composite details are stored once per
            // type rather than on each field.
            compositeDataItemDetails.put(fieldDesc.getDataItemType(), compositeDescription);
        }
        // expand the related table lookup
        final String tableLookupTableName = ddb.getBdmReference();
        // Only reference fields reach the related-table step; others go straight to the additional
        // details.
        if (!StringUtils.isEmpty(tableLookupTableName)) {
            try {
                // Checking existence first reports a missing related table with its own error
                // code, naming both the related table and this table, and logs the field built so
                // far.
                if (!BdmProcessor.bdmExists(nwCtx, tableLookupTableName)) {
                    NwServerLogger.info(() -> String.format("Related table: [%1$s] does not exist for table [%2$s] and Data Item [%3$s]. About to throw [%4$s].%nCurrent tableFieldDescription: ",
                            tableLookupTableName, tableName, ddb.getName(), NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_RELATED_TABLE.name()) + fieldDesc.toDocument().toJson());
                    throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_RELATED_TABLE, tableLookupTableName, tableName);
                }
                // A fresh BdmProcessor is created for the related table on each reference field,
                // even when several fields point at the same table.
                final BdmProcessor tlRelatedTable = BdmProcessor.createBdmProcessor(nwCtx, tableLookupTableName);
                // Recurses: the related table's lookup fields are built with this same method and
                // attached to fieldDesc as nested table lookup fields.
                addTableLookupFieldDescriptions(fieldDesc, tlRelatedTable, currentRecursionLevel);
            }
            catch (NwException ex) {
                // NwException from the existence check or from loading the related table is
                // reported under this description's table name.
                NwServerLogger.info(() -> String.format("About to throw %1$s for table: %2$s",
                        NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE.name(), tableName), ex);
                throw new NwMetadataRuntimeException(
                        ex, false, NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE, tableName).writeToLog();
            }
        }
        // Runs for nested lookup fields too, passing the recursion level so application details
        // can tell nested fields from top-level ones.
        addAdditionalDetailsToField(nwCtx, fieldDesc, ddb, currentBdm, currentRecursionLevel);

        return fieldDesc;
    }

    // Returns the name of the multi-segment group whose member set contains the field, or null
    // when none does; with several matches the first in HashMap iteration order wins.
    private @Nullable String getMultiDIGName(final String field)
    {
        for (final Map.Entry<DataDictBuilder, Set<String>> entry: multiSegmentDataItemGroups.entrySet()) {
            if (entry.getValue().contains(field)) {
                return entry.getKey().getName();
            }
        }
        return null;
    }
    /**
     * Add the application, formatting and audit details requested in the describe options to the field description.
     * @param nwCtx NwContext
     * @param fieldDesc FieldDescription
     * @param ddb Dict Item
     * @param currentBdm Current bdm
     * @param recursionLevel current Recursion Level
     */
    private void addAdditionalDetailsToField(
            @NonNull final NwContext nwCtx, @NonNull final TableFieldDescription fieldDesc,
            @NonNull final DataDictBuilder ddb, @NonNull final BdmProcessor currentBdm, final int recursionLevel)
    {
        // Each category is checked separately, so any combination of application, formatting and
        // audit details can be requested.
        if(tableDescribeOptions.getAttributeCategoriesToInclude().contains(TableDescribeAttributeCategory.APPLICATION)) {
            fieldDesc.setApplicationDetails(
                    new DescribeFieldApplicationDetails(nwCtx, ddb, bdm, currentBdm, recursionLevel));
        }
        if(tableDescribeOptions.getAttributeCategoriesToInclude().contains(TableDescribeAttributeCategory.FORMATTING)) {
            // Formatting details are created before the format name is read from them just below.
            fieldDesc.setFormattingDetails(new DescribeFieldFormattingDetails(ddb));
            // Add the field description for this field in the Map keyed by field format name.
            final String fieldFormatName = fieldDesc.getFormattingDetails().getFieldFormat();
            if(StringUtils.isNotEmpty(fieldFormatName)) {
                // Fields are grouped by format name in a HashSet, so the same description added
                // twice under one name is kept once, as judged by TableFieldDescription's equals
                // and hashCode.
                fieldsWithFieldFormat.computeIfAbsent(fieldFormatName, f -> new HashSet<>()).add(fieldDesc);
            }
        }
        if(tableDescribeOptions.getAttributeCategoriesToInclude().contains(TableDescribeAttributeCategory.AUDIT)) {
            // Audit details are built from the data item alone, without the table or context.
            fieldDesc.setAuditDetails(new DescribeFieldAuditDetails(ddb));
        }
    }

    /**
     * Expand a reference field by adding the lookup fields of the related table to it. The field passed
     * in is MODIFIED by this method.
     */
    private void addTableLookupFieldDescriptions(final TableFieldDescription fieldDesc, final BdmProcessor tlBdm, int currentRecursionLevel)
    {
        // stop once the configured lookup expansion depth is reached
        if (currentRecursionLevel >= tableDescribeOptions.getLookupExpansionDepth()) {
            // Example with depth 2: a top-level field at level 0 gets lookup fields at level 1,
            // those get lookup fields at level 2, and fields at level 2 stop here; depth 0 adds no
            // lookup fields.
            return;
        }
        // Increments only the local copy, so sibling lookup fields of the same table are all built
        // at the same level.
        currentRecursionLevel += 1;
        for (DataDictBuilder ddb : tlBdm.getTableLookupList()) {
            // Each lookup field is owned by the related table, so its labels, lookup flag and
            // further expansion come from that table.
            fieldDesc.addTableLookupField(getAndExpandTableFieldDescription(tlBdm, ddb, currentRecursionLevel));
        }
    }

    /**
     * Fetch the workflow details of the current table and its associated view/joined table(s)
     * and/or detail table(s) for HeaderDetail table.
     *
     * @return Map containing workflow details of all the relevant tables.
     */
    private Map<String, DescribeTableWorkflowDetails> fetchWorkflowDetails() {
        // One call returns workflow information keyed by table name, covering this table and the
        // tables it joins, views or details.
        try {
            final Document workflowDoc = WorkflowUtilities.getWorkflowInformationForClient(nwCtx, tableName);
            final Map<String, DescribeTableWorkflowDetails> workflowMap = new HashMap<>();
            for (final Map.Entry<String, Object> entry : workflowDoc.entrySet()) {
                // Each value must be a Document and is converted into workflow details; a
                // conversion failure aborts the whole fetch with the workflow error code.
                workflowMap.put(entry.getKey(),
                            NwDataUtils.documentToObject(DescribeTableWorkflowDetails.class, (Document) entry.getValue()));
            }
            return workflowMap;
        }
        catch (final NwException ex) {
            NwServerLogger.info(() -> String.format("Failed to fetch workflow definition for table %s", tableName), ex);
            throw new NwMetadataRuntimeException(ex,
                    NwMetadataRuntimeException.ErrorCode.ERROR_FETCHING_WORKFLOW_DEFINITION, this.tableName);
        }
    }

    /**
     * Retrieve Field Format definitions for the fields referencing them.
     */
    private void fetchFieldFormatDetails() {
        // Skipped entirely when no field asked for formatting details with a field format name.
        if(!fieldsWithFieldFormat.isEmpty()) {
            // Retrieve field formats by their names.
            final List<FieldFormatDefinition> formats = FieldFormatDefinition.fetchByFormatName(nwCtx, new ArrayList<>(fieldsWithFieldFormat.keySet()));
            // Set Field format details on the fields referencing each format.
            for(final FieldFormatDefinition format : formats) {
                // Fields whose format name has no matching definition in the result keep
                // formatting details without mask or placeholder.
                final Set<TableFieldDescription> fieldDescriptions = fieldsWithFieldFormat.get(format.getName());
                for (final TableFieldDescription fieldDesc : fieldDescriptions) {
                    // Writes into the same formatting details objects held by the fields list, so
                    // the change shows in the returned description.
                    fieldDesc.getFormattingDetails().setFieldFormatMask(format.getFieldFormatMask());
                    fieldDesc.getFormattingDetails().setFieldFormatPlaceholder(format.getFieldFormatPlaceholder());
                }
            }
        }
    }

    // Equality compares only table name, type, join metadata and fields; family, module,
    // header-detail metadata, workflow and search metadata are ignored.
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableDescription that = (TableDescription) o;
        // Field lists must match in order as well as content, because List equality compares
        // element by element.
        return Objects.equals(tableName, that.tableName) &&
                tableType == that.tableType &&
                Objects.equals(joinMetadata, that.joinMetadata) &&
                Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode()
    {
        // Uses the same four members as equals, keeping equal descriptions on equal hash codes.
        return Objects.hash(tableName, tableType, joinMetadata, fields);
    }

    // Looks up the translated labels for a data item through the shared synonym cache; the cache
    // for the owning table must already be populated, as getAndExpandTableFieldDescription does
    // before calling this.
    public DataItemTranslation getTranslatedSynonym(@NonNull final String dataItemName, final String family, final String module)
    {
        Objects.requireNonNull(dataItemName, "Must have a data item name to fetch synonyms");
        // The key combines family, module, the context's application and the item name, so one
        // item name can carry different labels across families or modules.
        return synCache.get(new TableDescribeSynCacheKey(family, module, nwCtx.getApplication(), dataItemName));
    }

    public TableMetaDescription getTableMetadata()
    {
        return tableMetadata;
    }

}
