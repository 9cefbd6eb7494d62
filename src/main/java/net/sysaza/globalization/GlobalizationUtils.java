/*
 * Helpers for translation work: string constants naming document fields and tables, and builders
 * that turn synonym records and action documents into translation lookup keys. The helpers also
 * run single-record queries for the tenant localization config and the tenant record, and check
 * requested language tags against the tenant's supported tags. buildSynonymLabelKeys reads a
 * synonym document and hands its parts to SynonymLabelKeys. SynonymLabelKeys builds short-label,
 * long-label and optional help-text keys through SynonymLabelKey, which can also split a composite
 * key back into its parts. Both fetch methods query with a limit of one and return the first
 * document found or null. The nested enums supply the stored string values for action types,
 * translation types and translation statuses.
 */
package net.sysaza.globalization;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class GlobalizationUtils {

    /**
     * Holds the same text as SYSTEM_DEFAULT_LANG further down.
     */
    public static final String ENGLISH_LANG_TAG = "en-US";
    public static final String USA_COUNTRY_CODE = "840";
    public static final String OBJECT_SOURCE = "ObjectSource";
    public static final String TRANSLATION_LANGUAGE = "TranslationLanguage";
    public static final String TRANSLATION_ITEM_TYPE = "TranslationItemTypeChameleon";
    public static final String TENANT_LANGUAGE_TAG = "TenantLanguageTag";
    public static final String TRANSLATION_IDENTIFIER = "TranslationIdentifier";
    public static final String TRANSLATION_VALUE = "TranslationValueChameleonDependent";
    public static final String DATA_ITEM_VALUE = "dataItemValue";
    public static final String CARD_PAGES = "CardPages";
    public static final String CARD_ROWS = "CardRows";
    public static final String TENANT_SUPPORTED_LANGUAGES_SUBTABLE = "SupportedLanguages";
    public static final String SOURCE_VALUE_MAPPING = "sourceValue";
    public static final String SOURCE_TYPE_MAPPING = "sourceType";
    public static final String APP_LINK = "AppLinks";
    public static final String APP_VISUALIZATION = "AppVisualizations";
    public static final String SEARCH_ACTIONS = "SearchActions";
    public static final String VISUALIZATION_DATA_MAPPER = "VisualizationDataMapperObject";
    public static final String COMPOSITE_APP_LINK = "CompositeAppLinks";
    public static final String DATA_MAPPER = "DataMapperObject";
    public static final String TRANSLATABLE_CONSTANT = "translatableText";
    public static final String TRANSLATABLE_CONSTANTS = "TranslatableConstants";
    public static final String OBJ_KEY = "ObjectKey";
    public static final String SRC_VAL = "SourceValue";
    public static final String ALLOW_AUTO_TRANSLATION = "AllowAutoTranslation";
    public static final String ENABLE_AUTO_TRANSLATION = "EnableAutoTranslation";
    public static final String TENANT_ID = "TenantID";
    public static final String DIRTY = "Dirty";
    public static final String CLEAN = "Clean";
    public static final String OUT_FOR_TRANSLATION = "OutForTranslation";
    public static final String SYSTEM_DEFAULT_LANG = "en-US";

    /**
     * Package-private map from two field names to TEXT. It is filled once in the static block
     * below and cannot be changed afterwards.
     */
    static final Map<String, NwDataFieldType> TENANT_CONFIG_FIELD_TYPE_MAP;

    static {
        // Built in a temporary map and then wrapped, so the final field never points at a mutable
        // map.
        final Map<String, NwDataFieldType> tempMap = new HashMap<>();
        tempMap.put("nwTenantStripe", NwDataFieldType.TEXT);
        tempMap.put("SystemGroup", NwDataFieldType.TEXT);

        TENANT_CONFIG_FIELD_TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }

    public static final String SYN_FAM = "SynFamily";
    public static final String SYN_MOD = "SynModule";
    public static final String SHORT_LABEL = "ShortLabel";
    public static final String LONG_LABEL = "LongLabel";
    public static final String HELP_TEXT = "HelpText";
    public static final String APPLICATION_NAME = "ApplicationName";

    /**
     * Build a synonym label lookup key based on the synonym information, table, and
     * subtable.
     *
     * @param synonymRecord The requested synonym
     * @return The synonym label lookup key
     */
    public static @NonNull SynonymLabelKeys buildSynonymLabelKeys(@NonNull final String dataItem,
            @Nullable final Document synonymRecord) {
        // A missing synonym falls back to the data item as the only key part. For data item "Cust"
        // this gives "Cust-ShortLabel" and "Cust-LongLabel", and no help-text key.
        if (synonymRecord == null) {
            return new SynonymLabelKeys("", "", dataItem, "", "", "", false);
        } else {
            // Family and module lists are concatenated with no separator, so ["A","B"] becomes
            // "AB" in the key.
            final List<String> entryFamily = NwDocumentUtils.safeTypeList(synonymRecord.getList(SYN_FAM), String.class);
            final List<String> entryModule = NwDocumentUtils.safeTypeList(synonymRecord.getList(SYN_MOD), String.class);

            final String families = String.join("", entryFamily);
            final String modules = String.join("", entryModule);
            // Missing text fields default to "". The dataItem argument is not used on this branch;
            // the app name comes only from the record.
            final String app = synonymRecord.getString(APPLICATION_NAME, "");

            final String joinTable = synonymRecord.getString("JoinTable", "");
            final String subtable = synonymRecord.getString("SubtableField", "");
            final String tableLookup = synonymRecord.getString("TableLookupDataItem", "");
            // The help-text key is requested only when HelpText holds a non-empty string. An
            // absent field reads as null and counts as empty.
            return new SynonymLabelKeys(families, modules, app, joinTable, subtable, tableLookup,
                    StringUtils.isNotEmpty(synonymRecord.getString(HELP_TEXT)));
        }
    }

    /**
     * Opens a connection for the tenant localization table type and queries that table's config
     * entry with an empty filter and a limit of one. It returns the first document or null when
     * the table is empty. Try-with-resources closes the result set before the connection, and
     * query failures propagate as NwException.
     */
    public static @Nullable Document fetchTenantLocalizationConfig(final NwContext nwCtx) throws NwException {
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, CloudTenants.getTenantLocalizationTableType());
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                        CloudTenants.getTenantLocalizationConfigTableEntry())
                                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                .setFilterCriteria(new Document())
                                .setFieldTypeMap(CloudTenants.getTenantLocalizationFieldTypeMap())
                                .build().execute(connect)) {
            if (resultSet.hasNext()) {
                return resultSet.next();
            }
            return null;
        }
    }

    /**
     * Generates key for Actions depending on the action types
     */
    public static String getActionRowKey(final ActionType actionType, final Document action)
            throws NwSysGlobalizationException {
        // Each action type picks an ordered list of field names whose values form the key.
        // ROW_ACTION and FORM_ACTION use the same three fields.
        List<String> fieldsList;
        switch (actionType) {

            case FIELD_ACTION:
                fieldsList = Arrays.asList(new String[] { "LogicBlock", "ActionName", "FieldSchemaList", "FieldText" });
                break;
            case ROW_ACTION:
                fieldsList = Arrays.asList(new String[] { "AppLinkName", "LogicBlockLookup", "ActionName" });
                break;
            case FORM_ACTION:
                fieldsList = Arrays.asList(new String[] { "AppLinkName", "LogicBlockLookup", "ActionName" });
                break;
            case CONTROL_ACTION:
                fieldsList = Arrays.asList(new String[] { "LinkedForm", "RowFormAction", "ActionName", "TableSchema" });
                break;
            case SEARCH_ACTION:
                fieldsList = Arrays.asList(new String[] { "SearchLookupField" });
                break;
            case COMPOSITE_APP_STEPS:
                fieldsList = Arrays.asList(new String[] { "CompositeStepName" });
                break;
            // Reached only for a constant with no case above; every current ActionType constant
            // has one. The type name is carried in the exception.
            default:
                throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.INVALID_ACTION_TYPE,
                        actionType.toString());
        }

        String key = "";

        // Missing or empty fields are skipped, so they leave no double dashes. Example: ROW_ACTION
        // with AppLinkName "Order Link", no LogicBlockLookup and ActionName "Save" builds "Order
        // Link-Save-", which is then trimmed to "OrderLink-Save".
        for (String field : fieldsList) {
            if (!StringUtils.isEmpty(action.getString(field))) {
                key = key + action.getString(field) + "-";
            }
        }

        // When no listed field has a value, the key stays "" and is returned as is.
        if (!StringUtils.isEmpty(key)) {
            // remove last dash
            key = key.substring(0, key.length() - 1);
            key = removeWhitespace(key);
        }

        return key;
    }

    /**
     * Removes every run of whitespace anywhere in the key, not only at the ends, so "Order Link"
     * becomes "OrderLink".
     */
    static String removeWhitespace(@NonNull final String key) {
        return key.replaceAll("\\s+", "");
    }

    /**
     * Looks up one record by TenantID in the tenants table over a CLOUDAUTH connection, using a
     * system context that is closed with the other resources. A missing record is logged as a
     * warning. A database error is logged at trace level only. Both cases return null, so callers
     * cannot tell them apart from the return value.
     */
    public static @Nullable Document fetchTenantRecord(@NonNull final String tenant) {
        final Document filterCriteria = new Document().append(TENANT_ID, tenant);
        try (NwContext nwCtx = NwSystemContext.getSysCtx();
                NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                        CloudTenants.getTenantsTableEntry())
                                .setFilterCriteria(filterCriteria)
                                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                .setFieldTypeMap(CloudTenants.getTenantsFieldTypeMap())
                                .build().execute(conn)) {
            if (resultSet.hasNext()) {
                return resultSet.next();
            }
            NwServerLogger.warning(() -> "Did not find tenant record for tenant: " + tenant);
            return null;
        } catch (final NwException ex) {
            NwServerLogger.trace(() -> "Database connection error. Could not fetch tenant record: "
                    + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            return null;
        }
    }

    /**
     * Compares each requested tag by exact string equality against a set of the tenant's supported
     * tags. An empty list passes without error.
     */
    public static void validateSupportedLanguage(@NonNull final NwContext nwCtx,
            @NonNull final List<String> languagesToValidate) throws NwException {
        final Set<String> supportedLanguages = new HashSet<>(nwCtx.getTenantData().getSupportedLanguageTags());
        NwStream.of(languagesToValidate)
                .forEach(language -> {
                    if (!supportedLanguages.contains(language)) {
                        // The first unsupported tag stops the loop, and that tag is carried in the
                        // exception.
                        throw new NwSysGlobalizationException(NwSysGlobalizationException.ErrorCode.UNSUPPORTED_LANGUAGE,
                                language);
                    }
                });
    }

    /**
     * Selects which field list getActionRowKey joins into a key.
     */
    public enum ActionType {
        FIELD_ACTION,
        ROW_ACTION,
        FORM_ACTION,
        CONTROL_ACTION,
        SEARCH_ACTION,
        COMPOSITE_APP_STEPS;
    }

    /**
     * Each constant carries the string stored for it. getValue returns that string, not the
     * constant name.
     */
    public enum TranslationType {

        DATA_ITEM("DataItemTranslationType"), PAGE("Page"), ROW("RowTranslationType"),
        FIELD_ACTION("FieldAction"), ROW_ACTION("RowAction"), FORM_ACTION("FormAction"),
        CONTROL_ACTION("ControlAction"), SEARCH_ACTION("SearchAction"),
        COMPOSITE_APP_STEPS("CompositeAppStep"), DETAIL_APP_DISPLAY("DetailApp"),
        LOOKUP_DESCRIPTION("LookupDescription"), 
        TRANSLATABLE_CONSTANT("TranslatableConstant"), CARD_PAGE("CardPage"), CARD_ROW("CardRow"),
        HELP_TEXT("HelpTextTranslationType");

        private final String value;

        public String getValue() {
            return value;
        }

        /**
         * A hand-written list of all 15 stored values, in an order that differs from the
         * declaration order. A new constant appears here only if it is added to this list.
         */
        public static @NonNull List<String> getValues() {
            return Arrays.asList(DATA_ITEM.value, PAGE.value, ROW.value, FIELD_ACTION.value, ROW_ACTION.value,
                    FORM_ACTION.value, CONTROL_ACTION.value, SEARCH_ACTION.value, COMPOSITE_APP_STEPS.value,
                    DETAIL_APP_DISPLAY.value, TRANSLATABLE_CONSTANT.value, CARD_PAGE.value, CARD_ROW.value,
                    LOOKUP_DESCRIPTION.value, HELP_TEXT.value);
        }

        /**
         * All stored values except the data item, help text and lookup description types, which
         * leaves 12 values.
         */
        public static List<String> getAppTypes() {
            return Arrays.asList(PAGE.value, ROW.value, FIELD_ACTION.value, ROW_ACTION.value,
                    FORM_ACTION.value, CONTROL_ACTION.value, SEARCH_ACTION.value, COMPOSITE_APP_STEPS.value,
                    DETAIL_APP_DISPLAY.value, TRANSLATABLE_CONSTANT.value, CARD_PAGE.value, CARD_ROW.value);
        }

        /**
         * The two types that are keyed on data items: the data item label and its help text.
         */
        public static List<String> getDataItemTypes() {
            return Arrays.asList(DATA_ITEM.getValue(), HELP_TEXT.getValue());
        }

        TranslationType(String valIn) {
            this.value = valIn;
        }
    }

    /**
     * Stored status strings. EXPORTED is stored as "OutForTranslation", the same text as the
     * OUT_FOR_TRANSLATION constant.
     */
    public enum TranslationStatus {
        UNTRANSLATED("Untranslated"),
        EXPORTED("OutForTranslation"),
        IMPORTED("Imported"),
        MANUAL_TRANSLATION("ManuallyTranslated"),
        AUTO_TRANSLATION("AutoTranslation");

        private final String value;

        TranslationStatus(String valIn) {
            value = valIn;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds up to three keys built from identical parts that differ only in the trailing synonym
     * field. The help-text key is null unless includeHelpText was true.
     */
    public static class SynonymLabelKeys {
        private final SynonymLabelKey shortLabelKey;
        private final SynonymLabelKey longLabelKey;
        private final SynonymLabelKey helpTextKey;

        public SynonymLabelKeys(@NonNull final String family, @NonNull final String module, @NonNull final String app,
                @NonNull final String joinTable, @NonNull final String subtable, @NonNull final String tableLookup,
                final boolean includeHelpText) {
            this.shortLabelKey = new SynonymLabelKey(family, module, app, joinTable, subtable, tableLookup,
                    GlobalizationUtils.SHORT_LABEL);
            this.longLabelKey = new SynonymLabelKey(family, module, app, joinTable, subtable, tableLookup,
                    GlobalizationUtils.LONG_LABEL);
            this.helpTextKey = includeHelpText
                    ? new SynonymLabelKey(family, module, app, joinTable, subtable, tableLookup,
                            GlobalizationUtils.HELP_TEXT)
                    : null;
        }

        public @NonNull String getShortLabelKey() {
            return shortLabelKey.getCompositeKey();
        }

        public @NonNull String getLongLabelKey() {
            return longLabelKey.getCompositeKey();
        }

        /**
         * Null when the holder was built without help text. Callers must check for it.
         */
        public @Nullable String getHelpTextKey() {
            return helpTextKey == null ? null : helpTextKey.getCompositeKey();
        }
    }

    /**
     * Built in one of two ways. From parts, it computes compositeKey. From a composite string, it
     * fills only the parts and leaves compositeKey unassigned.
     */
    public static class SynonymLabelKey {
        private String families;
        private String modules;
        private String appName;
        private String joinTable;
        private String subtable;
        private String tableLookup;
        private String compositeKey;

        public SynonymLabelKey(@NonNull final String family, @NonNull final String module, @NonNull final String app,
                @NonNull final String joinTable, @NonNull final String subtable, @NonNull final String tableLookup,
                @NonNull final String synonymField) {
            this.families = family;
            this.modules = module;
            this.appName = app;
            this.joinTable = joinTable;
            this.subtable = subtable;
            this.tableLookup = tableLookup;
            buildLabelKey(synonymField);
        }

        public SynonymLabelKey(@NonNull final String compositeKey) {
            parseKey(compositeKey);
        }

        /**
         * The prefix starts at the first non-empty part, in the order joinTable, subtable,
         * tableLookup, families, modules, appName, and includes every later part even when empty.
         * Example: subtable "Lines", families "Fin", app "Orders", others empty gives
         * "Lines--Fin--Orders-ShortLabel". With all parts empty, the key is just the synonym
         * field.
         */
        private void buildLabelKey(final String synonymField) {
            String baseKey = "";
            if (StringUtils.isNotEmpty(joinTable)) {
                baseKey = joinTable + "-" + subtable + "-" + tableLookup + "-" + families + "-" + modules + "-"
                        + appName + "-";
            } else if (StringUtils.isNotEmpty(subtable)) {
                baseKey = subtable + "-" + tableLookup + "-" + families + "-" + modules + "-" + appName + "-";
            } else if (StringUtils.isNotEmpty(tableLookup)) {
                baseKey = tableLookup + "-" + families + "-" + modules + "-" + appName + "-";
            } else if (StringUtils.isNotEmpty(families)) {
                baseKey = families + "-" + modules + "-" + appName + "-";
            } else if (StringUtils.isNotEmpty(modules)) {
                baseKey = modules + "-" + appName + "-";
            } else if (StringUtils.isNotEmpty(appName)) {
                baseKey = appName + "-";
            }

            compositeKey = baseKey + synonymField;
        }

        /**
         * Splits on "-" into at most 7 pieces, so the last piece keeps any further dashes. It
         * treats the final piece as the synonym field and walks backwards from the piece before
         * it. Example: "Lines--Fin--Orders-ShortLabel" has 6 pieces and starts at index 4, which
         * sets appName "Orders", modules null, families "Fin", tableLookup null and subtable
         * "Lines". joinTable is left unset.
         */
        private void parseKey(final String compositeKey) {
            final String[] translationKeySplit = compositeKey.split("-", 7);

            // A key with no dash has one piece, so index 0 is read and that whole piece becomes
            // the app name.
            int startingPos = translationKeySplit.length == 1 ? 0 : translationKeySplit.length - 2;
            // The counter maps the backwards position to a part: 0 is the app, up to 5, the join
            // table. The 7-piece limit caps the loop at 6 passes.
            int counter = 0;
            for (int i = startingPos; i >= 0; i--) {
                switch (counter) {
                case 0:
                    // Empty pieces are stored as null rather than "", so a parsed key may return
                    // null from getters marked @NonNull.
                    this.appName = StringUtils.isEmpty(translationKeySplit[i]) ? null : translationKeySplit[i];
                    break;
                case 1:
                    this.modules = StringUtils.isEmpty(translationKeySplit[i]) ? null : translationKeySplit[i];
                    break;
                case 2:
                    this.families = StringUtils.isEmpty(translationKeySplit[i]) ? null : translationKeySplit[i];
                    break;
                case 3:
                    this.tableLookup = StringUtils.isEmpty(translationKeySplit[i]) ? null : translationKeySplit[i];
                    break;
                case 4:
                    this.subtable = StringUtils.isEmpty(translationKeySplit[i]) ? null : translationKeySplit[i];
                    break;
                case 5:
                    this.joinTable = StringUtils.isEmpty(translationKeySplit[i]) ? null : translationKeySplit[i];
                    break;
                default:
                    throw new IllegalStateException("key has exceeded number of expected parts: " + counter);

                }

                counter++;
            }
        }

        /**
         * Null for an instance created by the parsing constructor.
         */
        public @NonNull String getCompositeKey() {
            return this.compositeKey;
        }

        public @NonNull String getFamilies() {
            return this.families;
        }

        public @NonNull String getModules() {
            return this.modules;
        }

        public @NonNull String getAppName() {
            return this.appName;
        }

        /**
         * Empty or null when the key had no join table: "" after building from parts, null after
         * parsing.
         */
        public String getJoinTable() {
            return this.joinTable;
        }

        public String getSubtable() {
            return this.subtable;
        }

        public String getTableLookup() {
            return this.tableLookup;
        }

    }

}
