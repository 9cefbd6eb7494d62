/*
 * Checks a table schema document before it is accepted, and stops at the first problem by throwing
 * NwSysTableValidationException (or NwSysBdmException for translatable-text use). The constructor
 * rejects a missing schema or context, then calls configure, which reads the table name, type and
 * extension flag. It loads the system info fields and resolves every Fields and SettingsFields
 * entry into a DataItem through the data item store, expanding data item groups into groupFields
 * on the way. These four maps are the shared state that most checks search. validate runs the
 * checks in a fixed order, so when several rules are broken the earliest check decides which error
 * is reported. validateCacheAttributes also writes back into the schema document.
 */
package net.sysaza.systemactionvalidation;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.metadata.TableDefinition;
import net.sysaza.metadata.TableFieldDefinition;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.systemactionvalidation.exceptions.NwSysTableValidationException;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TableSchemaValidation {

    public static final String EXT_BASE_TABLE_KEY = "ExtensionBaseTable";
    public static final String IS_EXTENSION_V3_KEY = "IsExtensionV3";
    /**
     * Holds the same string as EXT_BASE_TABLE_KEY, so localization tables and extension tables
     * name their base table in the same schema entry; validateExtensionTable depends on this when
     * it tolerates that entry on a non-extension table only if IsLocalization is set.
     */
    public static final String LOC_BASE_TABLE_KEY = "ExtensionBaseTable";
    public static final String IS_LOCALIZATION_KEY = "IsLocalization";
    public static final String IS_LOCALIZABLE_KEY = "IsLocalizable";
    public static final String INDEX_ID_KEY = "IndexId";
    private static final String FIELD_NAME = "Field";
    private static final String FIELDS_KEY = "Fields";
    /**
     * Its dictionary items count as system fields. gatherSystemFields loads them into
     * systemInfoFields, and validateExtensionDataItems loads them again as a name set.
     */
    private static final String SYSTEM_FIELDS_TABLE = "znwSystemInfo";
    private static final String UNIQUE_KEY = "Unique";
    private static final String INDEX_NAME_KEY = "IndexFieldName";
    private static final String JOIN_FIELDS = "JoinFields";
    private static final String FIRST_TABLE_FIELD = "Table1Fields";
    private static final String SECOND_TABLE_FIELD = "Table2Fields";
    /**
     * Compared against the base table's family in validateBaseTableIsExtendable; it holds the
     * three platform families below plus one more, so any base table in these four families cannot
     * be extended.
     */
    private static final Set<String> NON_EXTENDABLE_FAMILIES =
            Set.of("Nextbot", "Nextworld Cloud", "NextbotBase", "AppDevInternal");
    /**
     * Used by validateCacheAttributes: a table whose SystemGroup is outside this set has its cache
     * attributes cleared instead of validated.
     */
    private static final Set<String> NEXTBOT_PLATFORM_FAMILIES =
            Set.of("Nextbot", "Nextworld Cloud", "NextbotBase");
    /**
     * Only the TENANT category is accepted by validateTableTypeIsLocalizable, so a localizable
     * table must be a tenant table.
     */
    private final static Set<BdmType> LOCALIZABLE_CATEGORIES = EnumSet.of(BdmType.TENANT);

    /**
     * Field type maps handed to fetchRecord so the single-key queries on LogicBlocks and
     * Applications treat their key and Lifecycle as text.
     */
    private static final Map<String, NwDataFieldType> logicBlocksFieldTypes =
            Map.of("LogicBlock", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT);
    private static final Map<String, NwDataFieldType> applicationsFieldTypes =
            Map.of("ApplicationName", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT);


    private final NwContext nwCtx;
    private final Document schema;
    /**
     * Top-level Fields entries keyed by data item name; a name listed twice in the schema
     * collapses to one entry here, so duplicate detection reads the raw list in validateFields
     * instead.
     */
    private final Map<String, DataItem> fields = new HashMap<>();
    /**
     * Members of every data item group found in Fields or SettingsFields, minus system fields;
     * each member records its group as parentField for error messages.
     */
    private final Map<String, DataItem> groupFields = new HashMap<>();
    /**
     * Every dictionary item of the system info table, filled before any field map so group
     * expansion can skip these names.
     */
    private final Map<String, DataItem> systemInfoFields = new HashMap<>();
    private final Map<String, DataItem> settingsFields = new HashMap<>();
    private String tableName;
    private NwTableType tableType;
    private boolean isExtension;

    /**
     * The schema check runs before the context check, so when both inputs are bad the schema error
     * wins. Construction is not cheap: configure reads the system table, every listed data item
     * and every group from the data store, and any of these failures surfaces from the
     * constructor.
     */
    public TableSchemaValidation(NwContext nwCtxIn, Document schemaIn)
            throws NwException {
        if (schemaIn == null || schemaIn.isEmpty()) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.INVALID_TABLE_SCHEMA);
        }

        if (nwCtxIn == null) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.INVALID_USER_CONTEXT);
        }

        nwCtx = nwCtxIn;
        schema = schemaIn;
        configure();
    }

    /**
     * Validate the internal config of a Table document.
     */
    public void validate() throws NwException {
        // Each check throws at its first failure, so this order decides which error the caller
        // sees when a schema breaks several rules; for example a missing extension base table is
        // reported by validateExtensionDataItems before validateExtensionTable runs.
        validateActionBlocks();
        validateTriggers();
        validateDependentLookUps();
        validateFilteredTableLookUps();
        validateTableLookUps();
        validateInternalSequence();
        validateIndexes();
        validateDefaultSearchApplication();
        validateHeaderDetail();
        validateSubTableCommonFields();
        validateCustomSettingsFilter();
        validateGroupDataItems();
        validateExtensionDataItems();
        validateExtensionTable();
        validateFields();
        validateJoinTables();
        validateLocalization();
        // Runs late and may overwrite CacheBackingTable and CacheAdditionalFields in the schema
        // document, so the caller's document can change even when validation passes.
        validateCacheAttributes();
        validateRecordNotes();
        validateAllowedTranslatableTables();
    }

    /**
     * Sets up the instance variables.
     */
    public void configure() throws NwException {
        // A missing TableSchema becomes an empty string rather than null, so later equality checks
        // against tableName never see null on this side.
        tableName = DataUtils.getDocString(schema, "TableSchema", "");
        tableType = NwTableType.getEnum(DataUtils.getDocString(schema, "TableSchemaType", ""));
        isExtension = schema.getBoolean(IS_EXTENSION_V3_KEY, false);

        // A null type, which this check treats as a missing or unrecognized TableSchemaType, is
        // rejected before anything is loaded; later checks such as validateJoinTables call
        // tableType.toString() and rely on it being set.
        if (tableType == null) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.NO_TABLE_TYPE);
        }

        // Must run before the field maps are built, because expandGroupDataItem skips any group
        // member already in systemInfoFields; without it, system fields inside groups would enter
        // groupFields and could raise duplicate-field errors between groups.
        gatherSystemFields();
        List<Document> fieldsList = DataUtils.getDocList(schema, FIELDS_KEY, new ArrayList<>());
        // Missing Fields yields an empty list, so a schema with no fields gets empty maps rather
        // than an error here.
        fields.putAll(buildMapFromList(fieldsList));

        List<Document> settingsFieldsList = DataUtils.getDocList(schema, "SettingsFields", new ArrayList<>());
        // Built with the same helper, so a group listed among the settings fields also expands
        // into the shared groupFields map.
        settingsFields.putAll(buildMapFromList(settingsFieldsList));
    }

    /**
     * A check for all tables that do not support the translations feature. Hard coded
     * through the BdmProcessor.TABLES_WITH_TRANSLATIONS set.
     *
     * @throws NwSysBdmException not a translatable table text field, cannot be used
     */
    private void validateAllowedTranslatableTables() throws NwSysBdmException {
        // Tables in the Test or Playpen system groups, and tables named in
        // TABLES_WITH_TRANSLATIONS, skip the check; every other table must have no
        // translatable-text field in its own, group, system or settings fields.
        if (!StringUtils.equalsAny(DataUtils.getDocString(schema, "SystemGroup", ""), new CharSequence[]{"Test", "Playpen"})
                && !BdmProcessor.TABLES_WITH_TRANSLATIONS.contains(tableName)) {
            allFieldsNotTranslatableText(fields);
            allFieldsNotTranslatableText(groupFields);
            allFieldsNotTranslatableText(systemInfoFields);
            allFieldsNotTranslatableText(settingsFields);
        }
    }

    /**
     * Throws on the first translatable-text field found; the error carries only the table name, so
     * which field triggered it is not reported and HashMap iteration order does not matter.
     */
    private void allFieldsNotTranslatableText(Map<String, DataItem> searchFields)
            throws NwSysBdmException {
        for (String dataItem : searchFields.keySet()) {
            if (fieldIsTranslatableText(searchFields, dataItem)) {
                throw new NwSysBdmException
                        (NwSysBdmException.ErrorCode.TRANSLATIONS_NOT_SUPPORTED_FOR_TABLE,
                                tableName);
            }
        }
    }

    /**
     * Collects all the system fields, used when checking to see if
     * the user put a dummy system field in the schema.
     */
    private void gatherSystemFields() throws NwException {
        // Each system dictionary entry becomes a DataItem whose type string comes straight from
        // its DataDictBuilder.
        BdmProcessor systemBdm = BdmProcessor.createBdmProcessor(nwCtx, SYSTEM_FIELDS_TABLE);
        Map<String, DataDictBuilder> systemInfoBdm = systemBdm.getDictItems();
        for (Map.Entry<String, DataDictBuilder> entry : systemInfoBdm.entrySet()) {
            String sysFieldName = entry.getKey();
            DataDictBuilder sysDdb = entry.getValue();
            String sysFieldType = sysDdb.getType();
            DataItem sysDataItem = new DataItem(sysFieldType, sysDdb);
            systemInfoFields.put(sysFieldName, sysDataItem);
        }
    }

    /**
     * Given a list of field documents, returns a map of field names to their data items.
     * Data item groups found in the list are expanded into the group fields.
     *
     * @param fieldList a list of subfields, representing part of a schema
     * @return A map of field names to the data items made from these subfields
     */
    private Map<String, DataItem> buildMapFromList(List<Document> fieldList) throws NwException {
        // Each entry must name a Field; its data item is read for the context's current lifecycle
        // and built into a DataDictBuilder. Any NwException from that read or build is rewrapped
        // as DATA_ITEM_DOES_NOT_EXIST naming the field, so the caller cannot tell a missing item
        // from a malformed one.
        Map<String, DataItem> map = new HashMap<>();

        for (Document field : fieldList) {
            String fieldName = DataUtils.getDocString(field, FIELD_NAME, "");

            if (StringUtils.isEmpty(fieldName)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.ENTRY_WITH_NO_FIELD);
            }

            DataDictBuilder ddb;

            try {
                Document dataItemLoad = DataItemUtilities.readDataItem
                        (nwCtx, fieldName, nwCtx.getLifecycle());
                ddb = new DataDictBuilder.Builder(nwCtx, "DataItems", dataItemLoad).build();
            } catch (NwException ex) {
                throw new NwSysTableValidationException(ex,
                        true, NwSysTableValidationException.ErrorCode.DATA_ITEM_DOES_NOT_EXIST,
                        fieldName);
            }

            String fieldType = ddb.getType();
            DataItem dataItem = new DataItem(fieldType, ddb);
            // A data item group (SchemaInLine) is expanded into the group fields map
            if (StringUtils.equals(fieldType, "SchemaInLine")) {
                expandGroupDataItem(fieldName);
            }
            // A later entry with the same name replaces the earlier DataItem in this map.
            map.put(fieldName, dataItem);
        }
        return map;
    }

    /**
     * Given a group name, loads the group's data items and adds them to the group fields,
     * skipping system fields.
     *
     * @param groupName the name of the data item group to expand
     */
    private void expandGroupDataItem(String groupName) throws NwException {
        // The group name is used as a BDM name, and its dictionary items are the group's members.
        BdmProcessor groupBdm = BdmProcessor.createBdmProcessor(nwCtx, groupName);
        Map<String, DataDictBuilder> groupDDBs = groupBdm.getDictItems();

        for (Map.Entry<String, DataDictBuilder> dataItem : groupDDBs.entrySet()) {
            String dataItemName = dataItem.getKey();
            DataDictBuilder ddb = dataItem.getValue();

            // If we see a field in a group we've marked as a system field, skip it
            if (systemInfoFields.containsKey(dataItemName)) {
                continue;
            }

            // Record the parent field of this group item, throwing an error if the groups contain
            // duplicates between each other
            if (someCollectionContains(dataItemName, groupFields)) {
                DataItem otherGroupDataItem = groupFields.get(dataItemName);
                String otherGroupDataItemName = otherGroupDataItem.getParentField();
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.DUPLICATE_FIELD_IN_GROUPS,
                                groupName, dataItemName, otherGroupDataItemName);
            }

            String groupFieldType = ddb.getType();
            DataItem groupFieldItem = new DataItem(groupFieldType, ddb);
            // Only group members get a parent field; the DataItems in fields, settingsFields and
            // systemInfoFields leave it null.
            groupFieldItem.setParentField(groupName);
            groupFields.put(dataItemName, groupFieldItem);
        }
    }

    /**
     * Validates the ActionBlocks key, throws an error if:
     * <p>
     * 1. Each record is missing an action or a logic block
     * 2. The logic block on an action block does not exist
     * 3. The logic block is a Background block
     * 4. The logic block on an action block does not have a matching Table Name to this one
     */
    public void validateActionBlocks() throws NwException {


        // A missing ActionBlocks key yields an empty list, so tables without action blocks pass at
        // once.
        List<Document> actionBlocks = DataUtils.getDocList(schema, "ActionBlocks", new ArrayList<>());

        if (actionBlocks.isEmpty()) {
            return;
        }

        for (Document actionBlock : actionBlocks) {
            String action = DataUtils.getDocString(actionBlock, "SchemaAction", "");

            if (StringUtils.isEmpty(action)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.ACTION_BLOCK_MISSING_ACTION);
            }

            String lbName = DataUtils.getDocString(actionBlock, "LogicBlock", "");

            if (StringUtils.isEmpty(lbName)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.ACTION_BLOCK_MISSING_LOGIC_BLOCK);
            }

            // fetchRecord returns an empty Document when no logic block has this name, which the
            // next check turns into ACTION_BLOCK_DOES_NOT_EXIST.
            Document logicBlock = fetchRecord
                    (nwCtx, "LogicBlocks", new Document("LogicBlock", lbName), logicBlocksFieldTypes);

            if (logicBlock.isEmpty()) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.ACTION_BLOCK_DOES_NOT_EXIST,
                                lbName);
            }


            if (LogicBlockType.getEnum(logicBlock.getString("BlockType")) == LogicBlockType.BACK) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.ACTION_BLOCK_CANNOT_BE_BACKGROUND,
                                lbName);
            }

            // tableName is never null, so a logic block with no TableSchema value fails the next
            // comparison.
            String lbTable = logicBlock.getString("TableSchema");

            if (!StringUtils.equals(lbTable, tableName)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.ACTION_BLOCK_NOT_BUILT_ON_TABLE,
                                lbName, lbTable);
            }
        }
    }

    /**
     * Validates the Triggers key, throws an error if:
     * <p>
     * 1. Each record is missing a logic block
     * 2. The logic block on a trigger does not exist
     * 3. A Header/Detail table has a PRE_INSERT or PRE_UPDATE trigger
     */
    public void validateTriggers() throws NwException {

        List<Document> triggers = DataUtils.getDocList(schema, "Triggers", new ArrayList<>());

        if (triggers.isEmpty()) {
            return;
        }

        for (Document trigger : triggers) {
            // Read directly instead of through DataUtils, but isEmpty treats a missing value
            // (null) the same as an empty string.
            String lbName = trigger.getString("LogicBlock");

            if (StringUtils.isEmpty(lbName)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.TRIGGER_MISSING_TRIGGER);
            }

            Document logicBlock = fetchRecord(nwCtx, "LogicBlocks", new Document("LogicBlock", lbName), logicBlocksFieldTypes);

            if (logicBlock.isEmpty()) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.TRIGGER_DOES_NOT_EXIST,
                                lbName);
            }

            // Only Header/Detail tables restrict trigger types; other table types accept any
            // TriggerType here, and a trigger without one reads as empty and passes.
            if (tableType == NwTableType.HeaderDetail) {
                String triggerType = DataUtils.getDocString(trigger, "TriggerType", "");

                if (StringUtils.equalsAny(triggerType, new CharSequence[]{"PRE_INSERT", "PRE_UPDATE"})) {
                    throw new NwSysTableValidationException
                            (NwSysTableValidationException.ErrorCode.TRIGGER_ON_HEADER_DETAIL,
                                    lbName, triggerType);
                }
            }
        }
    }

    /**
     * Validates the FilteredLookups key, throws an error if:
     * <p>
     * 1. The controlling or dependent field are missing
     * 2. The field is not one of the fields in the table
     * 3. Either field has no validation list lookup
     */
    public void validateDependentLookUps() throws NwException {
        // Both ends of every entry are checked with the same rules, controlling field first, so a
        // broken controlling field is reported before its dependent one.
        List<Document> filteredLookups = DataUtils.getDocList(schema, "FilteredLookups", new ArrayList<>());

        if (filteredLookups.isEmpty()) {
            return;
        }

        for (Document filter : filteredLookups) {
            validateDependentLookUp(filter, "ControllingDataItem");
            validateDependentLookUp(filter, "DependentDataItem");
        }
    }

    /**
     * Helper method for validateDependentLookUps. Validates the controlling and dependent field
     */
    private void validateDependentLookUp(Document filter, String whichLookUp) throws NwException {
        String lookupField = DataUtils.getDocString(filter, whichLookUp, null);

        if (StringUtils.isEmpty(lookupField)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.DEP_LOOKUP_MISSING_FIELD);
        }


        // Searches own fields, then group members, then settings fields; system info fields are
        // not eligible. A miss returns the empty sentinel DataItem, never null.
        DataItem field = findInSomeCollection(lookupField, fields, groupFields, settingsFields);

        if (field.isEmpty()) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.DEP_LOOKUP_NOT_IN_FIELDS,
                            lookupField);
        }

        DataDictBuilder dataItem = field.getItem();
        // An empty lookup on the data item definition is what marks the field as not being a list
        // lookup.
        String lookup = dataItem.getLookup();

        if (StringUtils.isEmpty(lookup)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.DEP_LOOKUP_NOT_A_LIST_LOOKUP,
                            lookupField);
        }
    }

    /**
     * Validates the FilteredSchemaLookups key, throws an error if:
     * <p>
     * 1. The field is missing, not in the table's fields, or has no related table
     * 2. There is a duplicate entry
     */
    public void validateFilteredTableLookUps() throws NwException {
        List<Document> filteredSchemaLookups = DataUtils.getDocList(schema, "FilteredSchemaLookups", new ArrayList<>());

        if (filteredSchemaLookups.isEmpty()) {
            return;
        }

        // Records each SchemaLookupField value as it is seen, so a second entry naming the same
        // field is rejected as a duplicate.
        Set<String> processed = new HashSet<>();
        for (Document filter : filteredSchemaLookups) {
            String schemaLookupField = DataUtils.getDocString(filter, "SchemaLookupField", null);

            if (processed.contains(schemaLookupField)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.DUPLICATE_FILTERED_TABLE_LOOKUP,
                                schemaLookupField);
            } else {
                processed.add(schemaLookupField);
            }

            if (StringUtils.isEmpty(schemaLookupField)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.FILTER_LOOKUP_MISSING_FIELD);
            }


            DataItem dataItem = findInSomeCollection
                    (schemaLookupField, fields, groupFields, settingsFields);

            // Reads the sentinel flag directly; the outer class may access the nested class's
            // private members.
            if (dataItem.isEmpty) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.FILTER_LOOKUP_NOT_IN_FIELDS,
                                schemaLookupField);
            }

            // A null BDM reference on the data item means it has no related table to filter, which
            // this lookup needs.
            if (dataItem.getItem().getBdmReference() == null) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.FILTERED_TABLE_LOOKUP_NO_RELATED,
                                schemaLookupField);
            }
        }
    }

    /**
     * Validates the LookupFields, throws error if:
     * 1. The field specified is not in the table's fields
     * 2. A TLU is being made off a translatable text field on a non-tenant table
     */
    public void validateTableLookUps() throws NwException {
        // Each of the three type-ahead fields is optional; when set it must exist in own, group or
        // settings fields.
        String primaryTypeAheadField = DataUtils.getDocString(schema, "LookupField", "");

        if (!StringUtils.isEmpty(primaryTypeAheadField) &&
                !someCollectionContains(primaryTypeAheadField, fields, groupFields, settingsFields)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.TYPE_AHEAD_NOT_IN_FIELDS,
                            primaryTypeAheadField);
        }

        String secondaryTypeAheadField = DataUtils.getDocString(schema, "LookupFieldSecondary", "");

        if (!StringUtils.isEmpty(secondaryTypeAheadField) &&
                !someCollectionContains(secondaryTypeAheadField, fields, groupFields, settingsFields)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.TYPE_AHEAD_SECOND_NOT_IN_FIELDS,
                            secondaryTypeAheadField);
        }

        String tertiaryTypeAheadField = DataUtils.getDocString(schema, "LookupFieldTertiary", "");

        if (!StringUtils.isEmpty(tertiaryTypeAheadField) &&
                !someCollectionContains(tertiaryTypeAheadField, fields, groupFields, settingsFields)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.TYPE_AHEAD_SECOND_NOT_IN_FIELDS,
                            tertiaryTypeAheadField);
        }
        // Only the primary type-ahead field is checked for translatable text, and only on tables
        // whose category is set and is not tenant. Because isTluNotTenantTable returns false for
        // an empty field, fieldIsTranslatableText only runs for a field the first check already
        // found.
        if (isTluNotTenantTable(primaryTypeAheadField)
                && fieldIsTranslatableText(primaryTypeAheadField)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.TYPE_AHEAD_TRANSLATABLE_TEXT,
                            primaryTypeAheadField);
        }
    }

    /**
     * Returns true only when the field is set and SchemaCategory is present and differs,
     * case-sensitively, from the tenant value; a schema with no category is treated as tenant-like
     * here.
     */
    private boolean isTluNotTenantTable(String primaryTypeAheadField) {
        if (StringUtils.isEmpty(primaryTypeAheadField)) {
            return false;
        }

        if (StringUtils.isEmpty(schema.getString("SchemaCategory"))) {
            return false;
        }

        return !StringUtils.equals(schema.getString("SchemaCategory"),
                BdmType.TENANT.getValue());
    }

    /**
     * Validates the Internal Sequence field, if sequencing is enabled.
     */
    public void validateInternalSequence() throws NwException {
        // InternalSeq must be a top-level field; a group member or settings field with that name
        // does not satisfy sequencing.
        boolean enableSequencing = DataUtils.getDocBool(schema, "EnableSequencing", false);

        if (enableSequencing && !fields.containsKey("InternalSeq")) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.INTERNAL_SEQ_REQUIRED);
        }
    }

    /**
     * Looks in the table's own fields, group members and settings fields. The caller has already
     * confirmed the name exists in one of these maps.
     */
    private boolean fieldIsTranslatableText(String searchField) {
        // If the name is in none of the maps, the sentinel DataItem has a null type, and equalsAny
        // on null returns false, so a missing field reads as not translatable instead of failing.
        return StringUtils.equalsAny(findInSomeCollection(searchField, fields, groupFields, settingsFields).getType(),
                new CharSequence[]{DataItemType.TranslatableText.getValue(),
                        DataItemType.TranslatableTextArea.getValue(),
                        DataItemType.TranslatableTextEditor.getValue()
                });
    }

    /**
     * The caller passes a key taken from the same map, so get is never null here; a null type
     * string still yields false.
     */
    private static boolean fieldIsTranslatableText(Map<String, DataItem> searchFields,
                                                   String searchField) {
        return StringUtils.equalsAny(searchFields.get(searchField).getType(),
                new CharSequence[]{DataItemType.TranslatableText.getValue(),
                        DataItemType.TranslatableTextArea.getValue(),
                        DataItemType.TranslatableTextEditor.getValue()
                });
    }

    /**
     * Validates the DefaultSearchApp, throws errors if:
     * 1. The application cannot be found
     * 2. The application does not point to this table
     */
    public void validateDefaultSearchApplication() throws NwException {
        // A missing or empty DefaultSearchApp means there is nothing to check.
        String defaultSearchAppName = DataUtils.getDocString(schema, "DefaultSearchApp", null);

        if (StringUtils.isEmpty(defaultSearchAppName)) {
            return;
        }

        Document defaultApplication = fetchRecord(nwCtx, "Applications", new Document("ApplicationName", defaultSearchAppName), applicationsFieldTypes);

        if (defaultApplication.isEmpty()) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.DEFAULT_APP_DOES_NOT_EXIST,
                            defaultSearchAppName);
        }

        // An application with no TableSchema reads as an empty string, which never matches this
        // table's non-empty name, so it fails as not built over this table.
        String defaultApplicationTable = DataUtils.getDocString(defaultApplication, "TableSchema", "");
        if (!StringUtils.equals(tableName, defaultApplicationTable)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.DEFAULT_APP_NOT_OVER_TABLE,
                            defaultApplicationTable, defaultApplicationTable);
        }
    }

    /**
     * Validates Header/Detail Tables, throws an error if:
     * They are the wrong type
     * They are missing a detail table
     * They have something other than a Main/Detail table, or a Header (wrong Operation Type)
     */
    public void validateHeaderDetail() throws NwException {
        // Only Header/Detail tables have header and detail settings to check; every other type
        // returns at once.
        if (tableType != NwTableType.HeaderDetail) {
            return;
        }

        // These are the only 2 required fields, if they are verified there is at least
        // one header table and one detail table
        String headerName = DataUtils.getDocString(schema, "HeaderSchema", "");

        if (StringUtils.isEmpty(headerName)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.HEADER_DETAIL_HAS_NO_HEADER);
        }

        BdmProcessor headerSchema = BdmProcessor.createBdmProcessor
                (nwCtx, headerName, false, true, 0, true);
        NwTableType headerTableType = headerSchema.getTableType();

        // A header may be a Main or Header table; any other type is rejected with both the name
        // and its type in the error.
        if (headerTableType != NwTableType.Main && headerTableType != NwTableType.Header) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.HEADER_DETAIL_INVALID_HEADER_TYPE,
                            headerName, headerTableType.toString());
        }

        // Details come from the single DetailSchema, the DetailTables list, or both; at least one
        // must be present.
        String detailName = DataUtils.getDocString(schema, "DetailSchema", "");
        List<Document> detailNames = DataUtils.getDocList(schema, "DetailTables", new ArrayList<>());

        if (StringUtils.isEmpty(detailName) && detailNames.isEmpty()) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.HEADER_DETAIL_HAS_NO_DETAIL);
        }

        if (!StringUtils.isEmpty(detailName)) {
            BdmProcessor detailSchema = BdmProcessor.createBdmProcessor
                    (nwCtx, detailName, false, true, 0, true);
            NwTableType detailTableType = detailSchema.getTableType();

            if (detailTableType != NwTableType.Main && detailTableType != NwTableType.Detail) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.HEADER_DETAIL_INVALID_DETAIL_TYPE,
                                detailName, detailTableType.toString());
            }

            // The CommonFields pairs are checked only against this single DetailSchema table;
            // tables listed in DetailTables get no common-field check.
            validateHeaderDetailCommonFields(headerSchema, detailSchema);
        }

        // Each listed detail table must also be Main or Detail; duplicates and unnamed entries
        // were already rejected while building the map.
        Map<String, BdmProcessor> detailSchemas = validateAndGetDetailSchemas(detailNames);
        for (Map.Entry<String, BdmProcessor> detail : detailSchemas.entrySet()) {
            BdmProcessor bdm = detail.getValue();
            NwTableType detailTableType = bdm.getTableType();

            if (detailTableType != NwTableType.Main && detailTableType != NwTableType.Detail) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.HEADER_DETAIL_INVALID_DETAIL_TYPE,
                        detail.getKey(), detailTableType.toString());
            }
        }

        // Only the DetailTables map is passed, so the single DetailSchema table is not checked for
        // use elsewhere, and with an empty DetailTables list no query runs at all.
        validateHeaderAndDetailTableUse(headerSchema, detailSchemas);
    }

    /**
     * Helper method for validateHeaderDetail. Validates that the common fields exist on both tables
     * referenced.
     */
    private void validateHeaderDetailCommonFields(BdmProcessor headerSchema,
                                                  BdmProcessor detailSchema) throws NwException {
        // An empty CommonFields list passes; otherwise each pair needs a HeaderItem in the
        // header's dictionary and a DetailItem in the detail's dictionary, checked in that order.
        List<Document> commonFields = DataUtils.getDocList(schema, "CommonFields", new ArrayList<>());
        Map<String, DataDictBuilder> headerFields = headerSchema.getDictItems();
        Map<String, DataDictBuilder> detailFields = detailSchema.getDictItems();

        for (Document commonField : commonFields) {
            String headerItem = DataUtils.getDocString(commonField, "HeaderItem", null);

            if (StringUtils.isEmpty(headerItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.HD_COMMON_FIELD_MISSING_HEADER);
            }

            if (!headerFields.containsKey(headerItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.HD_COMMON_FIELD_NOT_IN_HEADER,
                                headerItem, headerSchema.getbdmName());
            }

            String detailItem = DataUtils.getDocString(commonField, "DetailItem", null);

            if (StringUtils.isEmpty(detailItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.HD_COMMON_FIELD_MISSING_DETAIL);
            }

            if (!detailFields.containsKey(detailItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.HD_COMMON_FIELD_NOT_IN_DETAIL,
                                detailItem, detailSchema.getbdmName());
            }
        }
    }

    /**
     * Helper method for validateHeaderDetail. Checks each detail for correctness. Will throw an error if:
     * The detail table is missing
     * The detail table is repeated
     */
    private Map<String, BdmProcessor> validateAndGetDetailSchemas(Iterable<Document> details)
            throws NwException {
        // Keyed by detail table name, so a repeated name is caught by containsKey before a second
        // BDM processor is built for it.
        Map<String, BdmProcessor> detailSchemas = new HashMap<>();
        for (Document detail : details) {
            String detailTableName = DataUtils.getDocString(detail, "DetailTable", "");
            if (StringUtils.isEmpty(detailTableName)) {
                throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.HEADER_DETAIL_HAS_NO_DETAIL);
            }

            if (detailSchemas.containsKey(detailTableName)) {
                throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.HEADER_DETAIL_DUPLICATE_TABLE, detailTableName);
            }

            BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, detailTableName, false, true, 0, true);

            detailSchemas.put(detailTableName, detailBdm);
        }
        return detailSchemas;
    }

    /**
     * Helper method, given a table determines if it is being used elsewhere.
     */
    public void validateHeaderAndDetailTableUse(BdmProcessor headerTable,
                                                Map<String, BdmProcessor> detailTables) throws NwException {

        for (Map.Entry<String, BdmProcessor> detailTable : detailTables.entrySet()) {
            // One connection and one full query per detail table, using that detail's BDM type;
            // the header conflict check is therefore repeated for every detail.
            NwDbConnection connect = NwDbConnection.getConnection
                    (nwCtx, detailTable.getValue().getBdmType());

            String currentNwId = schema.getString("nwId");
            // A saved schema is excluded from the query by its nwId, an unsaved one by its table
            // name, via a $ne filter, so the stored copy of the table being edited never counts as
            // a conflicting table.
            String uniqueKey = StringUtils.isNotEmpty(currentNwId) ? currentNwId : tableName;
            String queryField = StringUtils.isNotEmpty(currentNwId) ? "nwId" : "TableSchema";
            // Only Header/Detail tables in the same lifecycle as this schema are compared.
            Document filterCriteria = new Document("TableSchemaType", "Header/Detail")
                    .append("Lifecycle", schema.getString("Lifecycle"))
                    .append(queryField, new Document("$ne", uniqueKey));

            // Streams the matching table records; try-with-resources closes the result set even
            // when a conflict is thrown mid-stream.
            try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TableSchemaUtils.getTableEntry())
                    .setFieldTypeMap(TableSchemaUtils.getFieldTypeMap())
                    .setStreamMode(true)
                    .setFilterCriteria(filterCriteria)
                    .build().execute(connect)) {
                while (resultSet.hasNext()) {
                    Document fetchedHDTable = resultSet.next();
                    String headerDetailTableName = fetchedHDTable.getString("TableSchema");
                    String fetchedHeaderTable = fetchedHDTable.getString("HeaderSchema");

                    // A header already used by any other Header/Detail table in this lifecycle is
                    // rejected, with that table's name in the error.
                    if (StringUtils.equals(fetchedHeaderTable, headerTable.getbdmName())) {
                        throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.HEADER_USED_IN_OTHER_HD, headerTable.getbdmName(), headerDetailTableName);
                    }

                    // Returns null when the fetched table has no DetailTables;
                    // CollectionUtils.isNotEmpty treats null as empty.
                    List<Document> fetchedDetailTables = fetchedHDTable.getDocumentList("DetailTables");

                    if (CollectionUtils.isNotEmpty(fetchedDetailTables)) {
                        for (Document fetchedDetail : fetchedDetailTables) {
                            String fetchedDetailTableName = fetchedDetail.getString("DetailTable");

                            if (StringUtils.equals(fetchedDetailTableName, detailTable.getKey())) {
                                throw new NwSysTableValidationException
                                        (NwSysTableValidationException.ErrorCode.DETAIL_USED_IN_OTHER_HD,
                                                detailTable.getKey(), headerDetailTableName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates the SubTableCommonFields. Will throw an error if:
     * The field is missing or not in the table's fields
     * The field is not a sub table
     * The header or detail is missing or not found
     */
    public void validateSubTableCommonFields() throws NwException {
        // Each SubListCommon entry links a sub-table field of this table to an item in that
        // sub-table.
        List<Document> subListCommonFields =
                DataUtils.getDocList(schema, "SubListCommon", new ArrayList<>());

        if (subListCommonFields.isEmpty()) {
            return;
        }

        for (Document commonSubList : subListCommonFields) {
            String commonSubListName = DataUtils.getDocString(commonSubList, "SubList", null);

            if (StringUtils.isEmpty(commonSubListName)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_MISSING_SUB_LIST);
            }

            // Searches own fields, group members and system info fields; unlike the lookup checks,
            // settings fields are not eligible here.
            DataItem field = findInSomeCollection(commonSubListName, fields, groupFields, systemInfoFields);

            if (field.isEmpty()) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_LIST_NOT_IN_FIELDS,
                                commonSubListName);
            }

            String fieldType = field.getType();

            // The named field must be a SchemaList data item; the error reports the type it
            // actually has.
            if (!StringUtils.equals(fieldType, "SchemaList")) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_LIST_NOT_SUBTABLE,
                                commonSubListName, fieldType);
            }

            String headerItem = DataUtils.getDocString(commonSubList, "HeaderItem", "");

            if (StringUtils.isEmpty(headerItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_MISSING_HEADER,
                                commonSubListName);
            }

            if (!someCollectionContains(headerItem, fields, groupFields, systemInfoFields)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_HEADER_NOT_IN_FIELDS,
                                headerItem);
            }

            String detailItem = DataUtils.getDocString(commonSubList, "DetailItem", null);

            if (StringUtils.isEmpty(detailItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_MISSING_DETAIL,
                                commonSubListName);
            }

            // The SubList field name is used as a BDM name to load the sub-table, and DetailItem
            // must be one of its dictionary items.
            BdmProcessor subTable = BdmProcessor.createBdmProcessor(nwCtx, commonSubListName);
            Map<String, DataDictBuilder> subTableFields = subTable.getDictItems();

            if (!subTableFields.containsKey(detailItem)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.SUB_COMMON_DETAIL_NOT_IN_LIST,
                                detailItem, commonSubListName);
            }
        }
    }

    public void validateCustomSettingsFilter() throws NwException {
        // Only Settings tables use CustomSettingFilter, and the field must be one of the settings
        // fields, not an ordinary field.
        if (tableType == NwTableType.Settings) {
            String customSettingField = DataUtils.getDocString(schema, "CustomSettingFilter", "");

            if (!StringUtils.isEmpty(customSettingField) && !someCollectionContains(customSettingField, settingsFields)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.CUSTOM_SETTINGS_FIELD_NOT_IN_FIELDS,
                                customSettingField);
            }
        }
    }

    /**
     * validates the data items from groups
     */
    public void validateGroupDataItems() throws NwException {
        // Test for duplicate item name in fields and groups
        for (Map.Entry<String, DataItem> groupEntry : groupFields.entrySet()) {
            // Example: if group G contains Amount and Fields also lists Amount directly, this
            // throws naming G and Amount.
            String groupField = groupEntry.getKey();
            if (someCollectionContains(groupField, fields)) {
                DataItem groupDataItem = groupEntry.getValue();
                String groupDataItemName = groupDataItem.getParentField();
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.DUPLICATE_FIELD_FROM_GROUP,
                                groupDataItemName, groupField);
            }
        }
    }

    /**
     * Validates the indexes and index fields: both must be present or both absent, every entry
     * needs an index id with a match in the other list, and each index field must be valid.
     */
    public void validateIndexes() throws NwException {
        List<Document> indexes =
                DataUtils.getDocList(schema, "Indexes", new ArrayList<>());
        List<Document> indexFields =
                DataUtils.getDocList(schema, "IndexFields", new ArrayList<>());

        // Indexes and IndexFields must be both present or both absent; an empty pair passes at
        // once.
        if (indexFields.isEmpty() && indexes.isEmpty()) {
            return;
        }

        if (!indexFields.isEmpty() && indexes.isEmpty()) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.INDEX_FIELD_NO_INDEX_FIELDS);
        }

        if (indexFields.isEmpty() && !indexes.isEmpty()) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.INDEX_FIELD_NO_INDEXES);
        }

        // For each index field, the checks run in this order: index id present, namespace prefix
        // for extensions, field name present, unique-index type rules, field type, field
        // existence, then a matching index id.
        for (Document indexField : indexFields) {
            String indexFieldId = DataUtils.getDocString(indexField, INDEX_ID_KEY, "");

            if (StringUtils.isEmpty(indexFieldId)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.INDEX_FIELD_MISSING_INDEX_ID);
            }

            // On an extension table every index id must start with the context's namespace; for
            // example, with namespace abc, an id abcIdx1 passes and Idx1 fails.
            if (isExtension && !StringUtils.startsWith(indexFieldId, nwCtx.getNameSpace())) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.EXTENSION_INDEX_ID_NOT_NAMESPACED,
                                indexFieldId);
            }

            String indexFieldName = DataUtils.getDocString(indexField, INDEX_NAME_KEY, "");

            if (StringUtils.isEmpty(indexFieldName)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.INDEX_FIELD_MISSING_FIELD,
                                indexFieldId);
            }

            // Reads the data item again from the store for each index field, as do the next two
            // calls, so each index field costs several reads.
            validateUniqueIndexes(nwCtx, indexes, indexField);

            validateIndexFieldType(nwCtx, indexFieldName);

            // For extension tables this call rebuilds the base table's field map on every index
            // field.
            validateIndexFields(indexFieldName);

            if (!hasMatchingKeyValueInList(indexes, INDEX_ID_KEY, indexFieldId)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.INDEX_FIELD_NO_MATCHING_INDEX_ID,
                                indexFieldId);
            }
        }

        // The reverse pass requires each index to have an id, the same namespace prefix, and at
        // least one index field that uses it.
        for (Document index : indexes) {
            String indexId = DataUtils.getDocString(index, INDEX_ID_KEY, "");

            if (StringUtils.isEmpty(indexId)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.INDEXES_MISSING_INDEX_ID);
            }

            if (isExtension && !StringUtils.startsWith(indexId, nwCtx.getNameSpace())) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.EXTENSION_INDEX_ID_NOT_NAMESPACED,
                                indexId);
            }

            if (!hasMatchingKeyValueInList(indexFields, INDEX_ID_KEY, indexId)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.INDEXES_NO_MATCHING_FIELD_INDEX, indexId);
            }
        }
    }

    private void validateIndexFields(String indexFieldName) throws NwException {
        // Extension tables may index fields of their base table; for example, an extension can
        // index a field defined only on the base table, which is why those names are added here.
        Map<String, DataItem> baseTableFields = new HashMap<>();
        if (isExtension) {
            String baseTable = DataUtils.getDocString(schema, EXT_BASE_TABLE_KEY, "");
            BdmProcessor baseBdm = BdmProcessor.createBdmProcessor(nwCtx, baseTable);
            Map<String, DataDictBuilder> baseDataItems = baseBdm.getDictItems();
            baseDataItems.forEach((key, value) -> baseTableFields.put
                    (key, new DataItem(value.getType(), value)));
        }

        // Any of the five maps may contain the name; own, base, settings, group and system fields
        // all qualify as index fields.
        if (!someCollectionContains
                (indexFieldName, fields, baseTableFields, settingsFields, groupFields, systemInfoFields))
            throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.INDEX_FIELD_FIELD_NOT_IN_FIELDS,indexFieldName);
    }

    /**
     * validates the extension table to make sure the extension table is using a valid base table
     */
    public void validateExtensionTable() throws NwException {
        if (isExtension) {
            String baseTable = DataUtils.getDocString(schema, EXT_BASE_TABLE_KEY, "");

            if (StringUtils.isEmpty(baseTable)) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.EXTENSION_MISSING_BASE_TABLE,
                        tableName);
            }

            BdmProcessor baseBdm = BdmProcessor.createBdmProcessor(nwCtx, baseTable);

            // Rejects non-extendable families, non-tenant categories, bases that are themselves
            // extensions, and unsupported base types, in that order.
            validateBaseTableIsExtendable(nwCtx, baseBdm, baseTable);

            NwTableType baseType = baseBdm.getTableType();
            NwTableType extType = tableType;
            // The extension's TableSchemaType must equal the base table's.
            if (!extType.equals(baseType)) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.EXTENSION_INVALID_EXT_SCHEMA_TYPE,
                        baseType.toString());
            }
            String baseSchemaType = baseBdm.getBdmType().getValue();
            // Compared case-insensitively against the base table's BDM type value; a missing
            // SchemaCategory on this schema fails.
            if (!StringUtils.equalsIgnoreCase(baseSchemaType,
                                              schema.getString("SchemaCategory"))) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.EXTENSION_SCHEMA_CATEGORY_MISMATCH,
                        baseSchemaType);
            }

            // Extension tables may not define ActionBlocks at all.
            List<Document> actionBlocks = DataUtils.getDocList(schema, "ActionBlocks", new ArrayList<>());

            if (!actionBlocks.isEmpty()) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.EXTENSION_ACTION_BLOCK_DEFINED);
            }
        } else {
            String extBaseTable = DataUtils.getDocString(schema, EXT_BASE_TABLE_KEY, "");
            // A non-extension table may set ExtensionBaseTable only when it is a localization
            // table, since both kinds share that key.
            if (!schema.getBoolean(IS_LOCALIZATION_KEY, false) && !StringUtils.isEmpty(extBaseTable)) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.EXTENSION_BASE_SPECIFIED_FOR_NON_EXT,
                        extBaseTable);
            }
        }
    }

    /**
     * checks for duplicate data item name in base table and throws an error if any are found
     */
    public void validateExtensionDataItems() throws NwException {
        if (isExtension) {
            // This runs before validateExtensionTable in validate, so a missing base table is
            // reported from here first.
            String baseTableName = schema.getString("ExtensionBaseTable");
            if (StringUtils.isEmpty(baseTableName)) {
                throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.EXTENSION_MISSING_BASE_TABLE,
                                                        baseTableName);
            }

            // Names come from the raw Fields list, so the set holds each field name once even if
            // it was listed twice.
            List<Document> extTableFieldDocs = schema.getDocumentList(FIELDS_KEY);
            Set<String> extTableFields = new HashSet<>();

            for (Document field : extTableFieldDocs) {
                extTableFields.add(field.getString(FIELD_NAME));
            }

            // Loads the system table's data list again and keeps only names, used to ignore system
            // fields in both extension rules.
            List<DataDictBuilder> systemFieldDDB = BdmProcessor.createBdmProcessor
                    (nwCtx, SYSTEM_FIELDS_TABLE).getDataList();

            Set<String> systemFields = new HashSet<>();
            for (DataDictBuilder systemField : systemFieldDDB) {
                systemFields.add(systemField.getName());
            }

            String namespace = nwCtx.getNameSpace();
            String extensionTableName = schema.getString("TableSchema");

            // Within tenancy means both the extension table and its base table start with the
            // context's namespace.
            if (extendingWithinTenancy(namespace, extensionTableName, baseTableName)) {
                validateExtensionWithinTenancy(baseTableName, extTableFields, systemFields);
            } else {
                validateExtensionOutsideOfTenancy(namespace, extensionTableName, extTableFields, systemFields);
            }
        }
    }

    /**
     * Validates the fields in the main table. Throws an error if:
     * 1. One of the fields is a subTable or data item group used as a table lookup field
     * 2. A field is duplicated
     * 3. A Main subTable does not have the same schema category as this table
     */
    public void validateFields() throws NwException {
        // Uses the raw Fields list rather than the fields map, so repeated entries are still
        // visible; a missing or empty list passes.
        List<Document> fieldDocs = schema.getDocumentList(FIELDS_KEY);
        if (CollectionUtils.isEmpty(fieldDocs)) {
            return;
        }

        Set<String> uniqueFields = new HashSet<>();
        List<TableFieldDefinition> tableFields = TableFieldDefinition.buildFieldDefinitionsFromTableFields
                (schema.getDocumentList(FIELDS_KEY));
        for (TableFieldDefinition field : tableFields) {
            // The first occurrence of a name is checked; any later one with the same name throws
            // DUPLICATE_FIELDS.
            if (!uniqueFields.contains(field.getName())) {
                uniqueFields.add(field.getName());
                // A sub-table or a data item group may not serve as a table lookup field;
                // otherwise a sub-table field is checked against its own table record.
                if (field.isTableLookupField() &&
                        field.getAndSetType(nwCtx) == DataItemType.Subtable) {
                    throw new NwSysTableValidationException
                            (NwSysTableValidationException.ErrorCode.SUBTABLE_IS_TABLE_LOOKUP_FIELD,
                                    field.getName());
                } else if (field.getAndSetType(nwCtx) == DataItemType.DataItemGroup &&
                        field.isTableLookupField()) {
                    throw new NwSysTableValidationException
                            (NwSysTableValidationException.ErrorCode.DATA_ITEM_GROUP_AS_TLU_FIELD,
                                    field.getName());
                } else if (field.getAndSetType(nwCtx) == DataItemType.Subtable) {
                    // A Main sub-table must have a non-empty SchemaCategory equal, ignoring case,
                    // to this table's; sub-tables of other types are not compared.
                    Document subtableTableDoc = TableSchemaUtils.readTable(nwCtx, field.getName());
                    if (subtableTableDoc.getString("TableSchemaType")
                            .equalsIgnoreCase("Main")) {
                        String subCategory = subtableTableDoc.getString("SchemaCategory", "");
                        String parentCategory = schema.getString("SchemaCategory");

                        if (StringUtils.isEmpty(subCategory) || !StringUtils.equalsIgnoreCase(subCategory, parentCategory)) {
                            throw new NwSysTableValidationException
                                    (NwSysTableValidationException.ErrorCode.SUBTABLE_DATA_ITEM_INVALID_CATEGORY,
                                            field.getName(), parentCategory);
                        }
                    }
                }
            } else {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.DUPLICATE_FIELDS,
                                field.getName());
            }
        }
    }

    /**
     * Validates the JoinTables
     * Has a primary table
     * Contains secondary tables
     */
    public void validateJoinTables() throws NwException {
        // Only Join tables need a primary table and at least one secondary table.
        if (StringUtils.equals(tableType.toString(), "Join")) {
            String primaryJoinTable = schema.getString("PrimaryJoinSchema");

            if (StringUtils.isEmpty(primaryJoinTable)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.JOIN_NO_PRIMARY_TABLE);
            }

            List<Document> secondaryTablesSub = schema.getDocumentList("JoinTables");
            if (CollectionUtils.isEmpty(secondaryTablesSub)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.JOIN_NO_SECONDARY_TABLE);
            }

            // JoinFields is optional; when present, each entry's two field names must be set and
            // must not be translatable text.
            List<Document> joinFields = schema.getDocumentList(JOIN_FIELDS);
            if (joinFields != null) {
                validateTranslatableTextJoinFields(nwCtx, joinFields);
            }

            Set<String> secondaryTables = new HashSet<>();
            for (Document secondaryTable : secondaryTablesSub) {
                String secondaryTableName = secondaryTable.getString("TableSchema");
                if (!StringUtils.isEmpty(secondaryTableName)) {
                    secondaryTables.add(secondaryTableName);
                }

            }
            secondaryTables.add(primaryJoinTable);
        }
    }

    void validateLocalization() throws NwException {
        boolean isLocalization = schema.getBoolean(IS_LOCALIZATION_KEY, false);
        boolean isLocalizable = schema.getBoolean(IS_LOCALIZABLE_KEY, false);

        // Extension conflicts are checked first, so a table marked as extension, localizable and
        // localization reports the localizable-extension error.
        validateNotExtensionAndLocalization(tableName, isLocalization, isLocalizable, isExtension);

        if (isLocalizable && isLocalization) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.LOCALIZABLE_TABLE_IS_LOCALIZATION,
                            tableName);
        }

        if (isLocalization) {
            // Reads the same schema entry as the extension base table, since both constants hold
            // the same key.
            String locznBaseTable = schema.getString(LOC_BASE_TABLE_KEY);

            if (StringUtils.isEmpty(locznBaseTable)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.LOCALIZATION_TABLE_MISSING_BASE_TABLE,
                                tableName);
            }

            BdmProcessor baseTableBdm = BdmProcessor.createBdmProcessor(nwCtx, locznBaseTable);

            // The named base table must itself be marked localizable.
            validateBaseTableIsLocalizable(tableName, baseTableBdm);
        }

        if (isLocalizable) {
            // A localizable table must be in a localizable category and must list its country code
            // fields.
            validateTableTypeIsLocalizable(tableName, schema.getString("SchemaCategory"));
            validateDeriveCountryCodeList();
        }
    }

    void validateDeriveCountryCodeList() throws NwSysTableValidationException {
        // An absent or empty DeriveCountryCodeList fails.
        if (Collections.isEmpty(schema.getDocumentList("DeriveCountryCodeList"))) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.LOCALIZABLE_TABLE_MISSING_COUNTRY_CODE_SUBTABLE, tableName);
        }

        List<Document> countryCodeList = schema.getDocumentList("DeriveCountryCodeList");
        for (Document countryCodeItem : countryCodeList) {
            // Each listed Field must be a top-level field of this table; group and settings fields
            // do not count.
            if (fields.entrySet().stream()
                    .noneMatch(field -> StringUtils.equals(field.getKey(), countryCodeItem.getString("Field")))) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.COUNTRY_CODE_SUBTABLE_ENTRY_NOT_ON_LOC_TABLE,
                                countryCodeItem.getString("Field"), tableName);
            }
            // Safe to dereference, since the previous check guarantees the name is a key in
            // fields.
            validateCountryCodeItemIsLookup(fields.get(countryCodeItem.getString("Field")).getItem());
        }
    }

    static void validateCountryCodeItemIsLookup(DataDictBuilder dataItem)
            throws NwSysTableValidationException {
        // A plain Text item with no BDM reference is rejected first. Any item that passes must
        // still reference the Directory table, ignoring case: a Text item referencing Directory
        // passes, while a lookup referencing any other table fails the second check with the same
        // error.
        if (dataItem.getType().equalsIgnoreCase(DataItemType.Text.toString())
                && StringUtils.isEmpty(dataItem.getBdmReference())
                && !dataItem.getType().equalsIgnoreCase(DataItemType.TableLookup.toString())) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.COUNTRY_CODE_SUBTABLE_ENTRY_NOT_TABLE_LOOKUP,
                            dataItem.getName());
        }
        if (!StringUtils.equalsIgnoreCase(dataItem.getBdmReference(), "Directory")) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.COUNTRY_CODE_SUBTABLE_ENTRY_NOT_TABLE_LOOKUP,
                            dataItem.getName());
        }
    }

    private static void validateTableTypeIsLocalizable(String tableName, String tableCategory)
            throws NwSysTableValidationException {
        // The category string is converted to a BdmType before the set lookup, and only TENANT
        // passes.
        BdmType convertedTableType = BdmType.convertType(tableCategory);
        if (!LOCALIZABLE_CATEGORIES.contains(convertedTableType)) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.LOCALIZABLE_TABLE_INVALID_TYPE, tableName);
        }
    }

    /**
     * A table cannot be both an extension and localizable, or both an extension and a localization
     * table.
     */
    private static void validateNotExtensionAndLocalization(String tableName, boolean isLocalization,
                                                            boolean isLocalizable, boolean isExtension)
            throws NwSysTableValidationException {
        if (isExtension && isLocalizable) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.LOCALIZABLE_TABLE_IS_EXTENSION, tableName);
        }

        if (isExtension && isLocalization) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.LOCALIZATION_TABLE_IS_EXTENSION, tableName);
        }
    }

    private static void validateBaseTableIsLocalizable(String tableName, BdmProcessor baseTableBdm)
            throws NwSysTableValidationException {
        // The localization's base table must report itself as localizable.
        if (!baseTableBdm.isLocalizableTable()) {
            throw new NwSysTableValidationException
                    (NwSysTableValidationException.ErrorCode.LOCALIZATION_BASE_TABLE_NOT_LOCALIZABLE,
                            tableName, baseTableBdm.getbdmName());
        }
    }

    private static void validateBaseTableIsExtendable(NwContext nwCtx, BdmProcessor baseBdm, String baseTable)
            throws NwException {
        String tableFamily = baseBdm.getFamily();

        if (NON_EXTENDABLE_FAMILIES.contains(tableFamily)) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_INVALID_BASE_TABLE_FAMILY,
                    baseTable, tableFamily);
        }

        String tableCategory = baseBdm.getBdmType().getValue();
        if (!StringUtils.equals(tableCategory, BdmType.TENANT.getValue())) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_INVALID_BASE_TABLE_CATEGORY,
                    baseBdm.getbdmName());
        }

        // The base table record is read to see whether it is itself a v3 extension, since an
        // extension cannot be extended.
        Document baseTableDoc = TableSchemaUtils.readTable(nwCtx, baseTable);
        if(baseTableDoc.getBoolean(IS_EXTENSION_V3_KEY, false)) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_INVALID_BASE_TABLE,
                    baseTable);
        }

        NwTableType baseType = baseBdm.getTableType();
        // Only Main, Header and Detail tables may be extended.
        if (baseType != NwTableType.Main && baseType != NwTableType.Header && baseType != NwTableType.Detail) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_INVALID_BASE_SCHEMA_TYPE,
                    baseType.toString());
        }
    }

    private static boolean extendingWithinTenancy(String namespace, String extensionTableName, String baseTableName) {
        // Both names must carry the namespace prefix; for example, with namespace abc, extending
        // abcOrders from abcOrdersExt counts as within tenancy.
        return (StringUtils.startsWith(extensionTableName, namespace) &&
                StringUtils.startsWith(baseTableName, namespace));
    }

    private void validateExtensionWithinTenancy(String baseTableName,
                                                Set<String> extTableFields,
                                                Set<String> systemFields) throws NwException {
        // Within tenancy, the extension may not redefine any non-system field of its base table.
        TableDefinition baseTableDef = TableDefinition.loadViaName(nwCtx, baseTableName);
        List<TableFieldDefinition> baseTableFields = baseTableDef.getTableFields();
        Set<String> baseTableFieldNames = new HashSet<>();

        baseTableFields.forEach(field -> baseTableFieldNames.add(field.getName()));

        // System fields appear on both tables, so they are removed from both sets before
        // comparing.
        baseTableFieldNames.removeAll(systemFields);
        extTableFields.removeAll(systemFields);

        if (!java.util.Collections.disjoint(baseTableFieldNames, extTableFields)) {
            // retainAll reduces the base names to the overlap, which the error lists joined by
            // commas; for example, base fields A and B with extension fields B and C report B.
            baseTableFieldNames.retainAll(extTableFields);
            String duplicateFields = baseTableFieldNames
                    .stream().collect(Collectors.joining(", "));
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_DUPLICATE_DATA_ITEM,
                    duplicateFields);
        }
    }

    private void validateExtensionOutsideOfTenancy(String namespace, String extensionTableName,
                                                   Set<String> extTableFields, Set<String> systemFields)
            throws NwSysTableValidationException {

        // Customizations, as judged by CustomizationUtils.isCustomize on the schema, skip the
        // namespace rules entirely.
        if(CustomizationUtils.isCustomize(schema)) {
            return;
        }

        if (!StringUtils.startsWith(extensionTableName, namespace)) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_EXT_TABLE_NOT_NAMESPACED,
                    namespace);
        }

        Set<String> invalidDataItems = new HashSet<>();
        // Every extension field must start with the namespace unless it is a system field; for
        // example, with namespace abc, abcColor passes and Color is reported, and all offenders
        // are reported together.
        for (String dataItem : extTableFields) {
            if (!StringUtils.startsWith(dataItem, namespace) && !systemFields.contains(dataItem)) {
                invalidDataItems.add(dataItem);
            }
        }
        if (!invalidDataItems.isEmpty()) {
            throw new NwSysTableValidationException(
                    NwSysTableValidationException.ErrorCode.EXTENSION_DATA_ITEM_NAMESPACE,
                    invalidDataItems.toString());
        }
    }

    private void validateCacheAttributes() throws NwSysTableValidationException {
        // Tables outside the platform families, or with no SystemGroup, have CacheBackingTable
        // forced to false and CacheAdditionalFields cleared, and pass.
        String family = schema.getString("SystemGroup");
        if (StringUtils.isEmpty(family) || !NEXTBOT_PLATFORM_FAMILIES.contains(family)) {
            schema.put("CacheBackingTable", false);
            schema.put("CacheAdditionalFields", null);
            return;
        }

        // A platform table that does not cache its backing table has its additional cache fields
        // cleared and passes.
        if (!schema.getBoolean("CacheBackingTable", false)) {
            schema.put("CacheAdditionalFields", null);
            return;
        }

        String nameField = schema.getString("CacheNameField");

        // When CacheNameField is set it must be a top-level field, and the additional cache fields
        // are not checked; otherwise at least one additional field is required and each must be a
        // top-level field.
        if (!StringUtils.isEmpty(nameField)) {
            if (!fields.containsKey(nameField)) {
                throw new NwSysTableValidationException
                        (NwSysTableValidationException.ErrorCode.CACHE_NAME_FIELD_NOT_IN_TABLE,
                                nameField);
            }
        } else {
            List<Document> cacheFields = schema.getDocumentList
                    ("CacheAdditionalFields");
            if (cacheFields == null || cacheFields.isEmpty()) {
                throw new NwSysTableValidationException(
                        NwSysTableValidationException.ErrorCode.CACHE_NAME_FIELD_NOT_SPECIFIED);
            }
            for (Document keyDoc : cacheFields) {
                String fieldName = keyDoc.getString("CacheFieldName");
                if (!fields.containsKey(fieldName)) {
                    throw new NwSysTableValidationException(
                            NwSysTableValidationException.ErrorCode.CACHE_NAME_FIELD_NOT_IN_TABLE,
                            fieldName);
                }
            }
        }
    }

    // Validate the AllowRecordNotes flag
    public void validateRecordNotes() throws NwException{

        // Record notes are refused for the listed table types and for the cloud categories,
        // compared ignoring case; with the flag off nothing is checked.
        boolean allowRecordNotes = schema.getBoolean("AllowRecordNotes", false);
        String bdmType = schema.getString("SchemaCategory");
        if(allowRecordNotes){
            if(tableType == NwTableType.HeaderDetail || tableType == NwTableType.Sub || tableType == NwTableType.Settings || tableType == NwTableType.LogicBlock ||
                    tableType == NwTableType.Join || tableType == NwTableType.View || StringUtils.equalsAnyIgnoreCase(bdmType,
                            BdmType.CLOUDAUTH.getValue(), BdmType.CLOUDCOREADMIN.getValue(), BdmType.CLOUDADMIN.getValue(), BdmType.CLOUDTENANTADMIN.getValue(), BdmType.CLOUDAUTHCORE.getValue())){


                throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.INVALID_ALLOW_RECORD_NOTES,
                        tableType.toString());
            }

        }
    }

    /**
     * Pairs a data item's type string with its DataDictBuilder. The no-argument constructor makes
     * the sentinel with null type and item that findInSomeCollection returns on a miss, so callers
     * test isEmpty rather than null.
     */
    private static class DataItem {
        private String type;
        private DataDictBuilder item;
        private String parentField;
        private boolean isEmpty = false;

        DataItem() {
            this.isEmpty = true;
        }

        DataItem(String type, DataDictBuilder item) {
            this.type = type;
            this.item = item;
        }

        private DataDictBuilder getItem() {
            return item;
        }

        private String getType() {
            return type;
        }

        private String getParentField() {
            return parentField;
        }

        private boolean isEmpty() {
            return isEmpty;
        }

        private void setParentField(String parentField) {
            this.parentField = parentField;
        }
    }

    private static Document fetchRecord(NwContext nwCtx, String table, Document queryIn, Map<String, NwDataFieldType> fieldTypeMap) throws NwException {
        // Reads the target table's definition to learn its SchemaCategory, which is converted to a
        // BdmType to choose where the query runs.
        Document bdmDoc = BdmProcessor.readBdm(nwCtx, table, true);
        String type = bdmDoc.getString("SchemaCategory");

        // Only the first matching record is returned; the query is closed on exit, and no match
        // yields an empty Document rather than null.
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData
                    (nwCtx, nwCtx.getLifecycle(), table, queryIn, null, BdmType.convertType(type), null, fieldTypeMap);

            if (query.hasNext()) {
                return query.getNextDocument();
            }
        }

        return new Document();
    }

    // Helper method to check the fields of unique indexes for types that cannot be unique
    private static void validateUniqueIndexes(NwContext nwCtx, List<Document> indexes,
                                              Document indexField) throws
            NwSysTableValidationException, NwSysDataAccessException {
        // Every index sharing the field's IndexId is examined, and the rules apply only when that
        // index is unique.
        for (Document idx : indexes) {
            if (StringUtils.equals(idx.getString(INDEX_ID_KEY, ""), indexField.getString(INDEX_ID_KEY, ""))) {
                if (idx.getBoolean(UNIQUE_KEY, false)) {
                    String indexFieldName = DataUtils.getDocString(indexField, INDEX_NAME_KEY, "");

                    Document dataItem = DataItemUtilities.readDataItem
                            (nwCtx, indexFieldName, nwCtx.getLifecycle());

                    // A null type means the data item's DataItemType is missing or unrecognized;
                    // the error reports it as the text null.
                    DataItemType type = DataItemType.getEnum(dataItem.getString("DataItemType"));

                    if (type == null) {
                        throw new NwSysTableValidationException
                                (NwSysTableValidationException.ErrorCode.INDEX_FIELD_INVALID, "null", indexFieldName);
                    }

                    // Translatable-text, multi-select lookup and stored, masked or hashed
                    // encrypted fields may not be part of a unique index.
                    if (type == DataItemType.TranslatableText || type == DataItemType.TranslatableTextEditor
                    || type == DataItemType.TranslatableTextArea) {
                        throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.
                                INDEX_FIELD_INVALID, type.getValue(), indexFieldName);
                    }

                    // Testing for Index uniqueness to be turned off for multiselects
                    boolean multiSelect = StringUtils.equalsAnyIgnoreCase(dataItem.getString("LookupType"),
                            "Multiple");
                    if(multiSelect) {
                        throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.
                                INDEX_FIELD_INVALID, "Multiple Select", indexFieldName);
                    }

                    if (StringUtils.equalsAny(dataItem.getString("EncryptType"),
                            "STORE", "MASK", "HASH")) {
                        throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.
                                INDEX_FIELD_INVALID, "Encrypted", indexFieldName);
                    }
                }
            }
        }

    }

    // Validate that sub list and in line schema data items are not used as index fields.
    private static void validateIndexFieldType(NwContext nwCtx, String indexFieldName) throws NwException {
        Document dataItem = DataItemUtilities.readDataItem(nwCtx, indexFieldName, nwCtx.getLifecycle());
        // Sub-list and in-line group items are rejected ignoring case; a data item with no
        // DataItemType reads as empty and passes this check.
        String dataItemType = dataItem.getString("DataItemType", "");

        if (StringUtils.equalsAnyIgnoreCase(dataItemType, "SchemaList", "SchemaInLine")) {
            throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.INDEX_INVALID_DATA_ITEM_TYPE, indexFieldName, dataItemType);
        }
    }

    //Validate Join Fields to make sure there are no translatable text fields
    private static void validateTranslatableTextJoinFields(NwContext nwCtx, List<Document> joinFields) throws NwException {
        for (Document fields : joinFields) {
            // Both sides of every join pair are validated, first-table field before second-table
            // field.
            validateJoinField(nwCtx, fields.getString(FIRST_TABLE_FIELD, ""));
            validateJoinField(nwCtx, fields.getString(SECOND_TABLE_FIELD, ""));
        }
    }

    //Validate a Join Field to make sure it is not empty or a translatable text field
    private static void validateJoinField(NwContext nwCtx, String field) throws NwException {
        if (StringUtils.isEmpty(field)) {
            throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.JOIN_FIELD_EMPTY);
        }

        // Reads the field's data item for the current lifecycle; a null type means its
        // DataItemType is missing or unrecognized.
        DataItemType type1 = DataItemType.getEnum(DataItemUtilities.readDataItem
                (nwCtx, field, nwCtx.getLifecycle()).getString("DataItemType"));
        if (type1 == null) {
            throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.JOIN_FIELD_INVALID, "null", field);
        }

        if (type1 == DataItemType.TranslatableText || type1 == DataItemType.TranslatableTextEditor
                || type1 == DataItemType.TranslatableTextArea) {
            throw new NwSysTableValidationException(NwSysTableValidationException.ErrorCode.JOIN_FIELD_INVALID, type1.getValue(), field);
        }
    }

    @SafeVarargs
    private static DataItem findInSomeCollection(String key, Map<String, DataItem>... collections) {
        for (Map<String, DataItem> collection : collections) {
            if (collection.containsKey(key)) {
                return collection.get(key);
            }
        }
        return new DataItem();
    }

    @SafeVarargs
    private static boolean someCollectionContains(String key, Map<String, ?>... collections) {
        for (Map<String, ?> collection : collections) {
            if (collection.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    // Method searches a list of docs for a value matching the given key
    private static boolean hasMatchingKeyValueInList(List<Document> docs, String key, String value) {
        for (Document doc : docs) {
            if (doc.containsKey(key)) {
                if (StringUtils.equals(doc.getString(key), value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
