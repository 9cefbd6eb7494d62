package net.sysaza.applications.api.metadata.applications;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An application: a record of the Applications table. Its subtables are kept as the record's own
 * row documents, so that the definition turns back into the record without losing anything; the
 * typed rows of a subtable are read from them, and the field rows write their changes back to them.
 */
@NwDataEnabled(table = "Applications", uniqueKey = "ApplicationName")
public class ApplicationDefinition extends MetadataObjectBase {

    /**
     * The same table the class's NwDataEnabled annotation names; getTableEntry pairs it with
     * TABLE_TYPE.
     */
    private static final String TABLE_NAME = "Applications";
    private static final BdmType TABLE_TYPE = BdmType.TENANTCORE;

    /**
     * The record's unique key, and also the key ApplicationService filters on when it is given no
     * nwId.
     */
    @NwDataField(key = "ApplicationName", type = NwDataFieldType.TEXT, required = true)
    private String name;

    @NwDataField(key = "SystemGroup", type = NwDataFieldType.TEXT)
    private String family;

    @NwDataField(key = "ProductModule", type = NwDataFieldType.TEXT)
    private String module;

    @NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
    private String table;

    @NwDataField(key = "ApplicationType", type = NwDataFieldType.TEXT)
    private String applicationType;

    @NwDataField(key = "ApplicationStyle", type = NwDataFieldType.TEXT)
    private String style;

    @NwDataField(key = "HeaderApplication", type = NwDataFieldType.TEXT)
    private String headerApp;

    @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
    private String lifecycle;

    /**
     * Boxed, so a record without the key reads as null; isExtension treats null the same as false.
     */
    @NwDataField(key = "IsExtensionV3", type = NwDataFieldType.TRUEFALSE)
    private Boolean extension;

    /**
     * Kept as the record's own row documents. getDetailViewFields converts them and attaches each
     * row to its document, so setting a row's multi-segment link writes into this list;
     * ListFieldSelection and CardLayoutFieldSelection work the same way.
     */
    @NwDataField(key = "FieldSelection", type = NwDataFieldType.SUBTABLE)
    private List<Document> detailViewFields;

    @NwDataField(key = "ListFieldSelection", type = NwDataFieldType.SUBTABLE)
    private List<Document> listViewFields;

    @NwDataField(key = "CardLayoutFieldSelection", type = NwDataFieldType.SUBTABLE)
    private List<Document> cardLayoutFieldSelections;

    /**
     * getSubtableFields converts this subtable with rows, which attaches nothing, unlike the three
     * field-row subtables above.
     */
    @NwDataField(key = "SchemaListFieldSelection", type = NwDataFieldType.SUBTABLE)
    private List<Document> subtableFields;

    @NwDataField(key = "Pages", type = NwDataFieldType.SUBTABLE)
    private List<Document> pages;

    @NwDataField(key = "Rows", type = NwDataFieldType.SUBTABLE)
    private List<Document> rows;

    @NwDataField(key = "CardLayoutPages", type = NwDataFieldType.SUBTABLE)
    private List<Document> cardLayoutPages;

    @NwDataField(key = "CardLayoutRows", type = NwDataFieldType.SUBTABLE)
    private List<Document> cardLayoutRows;

    @NwDataField(key = "DetailApplications", type = NwDataFieldType.SUBTABLE)
    private List<Document> detailApplicationConfigs;

    @NwDataField(key = "FieldActions", type = NwDataFieldType.SUBTABLE)
    private List<Document> fieldActions;

    @NwDataField(key = "RowActions", type = NwDataFieldType.SUBTABLE)
    private List<Document> rowActions;

    @NwDataField(key = "FormActions", type = NwDataFieldType.SUBTABLE)
    private List<Document> listFormActions;

    @NwDataField(key = "ControlActions", type = NwDataFieldType.SUBTABLE)
    private List<Document> controlActions;

    @NwDataField(key = "SearchActions", type = NwDataFieldType.SUBTABLE)
    private List<Document> searchActions;

    @NwDataField(key = "CompositeAppSteps", type = NwDataFieldType.SUBTABLE)
    private List<Document> compositeAppSteps;

    @NwDataField(key = "AppLinks", type = NwDataFieldType.SUBTABLE)
    private List<Document> appLinks;

    @NwDataField(key = "AppVisualizations", type = NwDataFieldType.SUBTABLE)
    private List<Document> appVisualizations;

    @NwDataField(key = "CompositeAppLinks", type = NwDataFieldType.SUBTABLE)
    private List<Document> compositeAppLinks;

    /** The record this definition was read from, when the reader passed it. */
    private transient Document record;

    /**
     * Built once, when the class loads, and shared by every caller; getFieldTypeMap hands out this
     * same unmodifiable map.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = buildFieldTypeMap();

    @NwDataPostDeserialization
    private void keepRecord(@Nullable Document doc) {
        this.record = doc;
    }

    public static @NonNull BdmType getTableType() {
        return TABLE_TYPE;
    }

    /**
     * Builds a new immutable entry on each call, pairing the table name with its BdmType.
     */
    public static Map.@NonNull Entry<String, BdmType> getTableEntry() {
        return new AbstractMap.SimpleImmutableEntry<>(TABLE_NAME, TABLE_TYPE);
    }

    /**
     * @return the types of the fields of the Applications records, for queries on them.
     */
    public static @NonNull Map<String, NwDataFieldType> getFieldTypeMap() {
        return FIELD_TYPE_MAP;
    }

    private static Map<String, NwDataFieldType> buildFieldTypeMap() {
        // Copied into a HashMap, so the putAll below does not change the map NwDataUtils returned.
        Map<String, NwDataFieldType> types = new HashMap<>(NwDataUtils.getFieldsTypeMap(ApplicationDefinition.class));
        // Put in last, so for a key found in both maps the NwGenericObject type wins.
        types.putAll(NwGenericObject.FIELD_TYPE_MAP);
        // Map.copyOf makes the result unmodifiable and throws NullPointerException if any key or
        // type is null.
        return Map.copyOf(types);
    }

    /**
     * @return the application's record: the record it was read from, with this definition's values.
     */
    public @NonNull Document toDocument() throws NwSysDataUtilsException {
        // A shallow copy of the kept record, so keys this class does not map are carried over. For
        // example, a record holding Description and ApplicationName keeps its Description. With no
        // kept record the document starts empty.
        Document doc = record == null ? new Document() : new Document(record);
        // Applied after the copy, so for a key present in both, such as ApplicationName, the
        // definition's value replaces the record's.
        doc.putAll(NwDataUtils.objectToDocument(this));
        return doc;
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    public String getFamily() {
        return family;
    }

    public String getModule() {
        return module;
    }

    /**
     * @return the table the application shows.
     */
    public String getTable() {
        return table;
    }

    public String getStyle() {
        return style;
    }

    public String getHeaderApp() {
        return headerApp;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    /**
     * @return whether this is an extension application (see ExtensionApplicationDefinition).
     */
    public boolean isExtension() {
        // Boolean.TRUE.equals gives false for both null and false.
        return Boolean.TRUE.equals(extension);
    }

    public @NonNull List<DetailViewField> getDetailViewFields() {
        // Field rows come back attached to their documents, unlike the rows of the other getters.
        // Each call converts the documents and attaches them again.
        return fieldRows(detailViewFields, DetailViewField.class);
    }

    public @NonNull List<ListViewField> getListViewFields() {
        return fieldRows(listViewFields, ListViewField.class);
    }

    public @NonNull List<CardLayoutFieldSelection> getCardLayoutFieldSelections() {
        return fieldRows(cardLayoutFieldSelections, CardLayoutFieldSelection.class);
    }

    public @NonNull List<SubtableField> getSubtableFields() {
        return rows(subtableFields, SubtableField.class);
    }

    public @NonNull List<ApplicationPage> getPages() {
        return rows(pages, ApplicationPage.class);
    }

    public @NonNull List<ApplicationRow> getRows() {
        return rows(rows, ApplicationRow.class);
    }

    public @NonNull List<CardLayoutPage> getCardLayoutPages() {
        return rows(cardLayoutPages, CardLayoutPage.class);
    }

    public @NonNull List<CardLayoutRow> getCardLayoutRows() {
        return rows(cardLayoutRows, CardLayoutRow.class);
    }

    public @NonNull List<DetailApplicationConfig> getDetailApplicationConfigs() {
        return rows(detailApplicationConfigs, DetailApplicationConfig.class);
    }

    public @NonNull List<FieldAction> getFieldActions() {
        return rows(fieldActions, FieldAction.class);
    }

    public @NonNull List<RowAction> getRowActions() {
        return rows(rowActions, RowAction.class);
    }

    public @NonNull List<ListFormActions> getListFormActions() {
        return rows(listFormActions, ListFormActions.class);
    }

    public @NonNull List<ControlActions> getControlActions() {
        return rows(controlActions, ControlActions.class);
    }

    public @NonNull List<SearchAction> getSearchActions() {
        return rows(searchActions, SearchAction.class);
    }

    public @NonNull List<CompositeAppStep> getCompositeAppSteps() {
        return rows(compositeAppSteps, CompositeAppStep.class);
    }

    public @NonNull List<ApplicationLink> getAppLinks() {
        return rows(appLinks, ApplicationLink.class);
    }

    public @NonNull List<ApplicationVisualization> getAppVisualizations() {
        return rows(appVisualizations, ApplicationVisualization.class);
    }

    public @NonNull List<CompositeAppLink> getCompositeAppLinks() {
        return rows(compositeAppLinks, CompositeAppLink.class);
    }

    /**
     * @return the data mappings of the application's links, visualizations, search actions and
     *         composite application links.
     */
    public @NonNull List<DataMapperObject> getDataMapperObjects() {
        // Order of the result: link mappings first, then visualization, search action and
        // composite link mappings, each group in row order.
        List<DataMapperObject> mappings = new ArrayList<>();
        addAll(mappings, getAppLinks(), ApplicationLink::getDataMapperObjects);
        addAll(mappings, getAppVisualizations(), ApplicationVisualization::getDataMapperList);
        addAll(mappings, getSearchActions(), SearchAction::getDataMappings);
        addAll(mappings, getCompositeAppLinks(), CompositeAppLink::getDataMappings);
        return mappings;
    }

    private static <T> void addAll(List<DataMapperObject> mappings, List<T> owners, Function<T, List<DataMapperObject>> ownMappings) {
        for (T owner : owners) {
            List<DataMapperObject> own = ownMappings.apply(owner);
            // A row with no mapping subtable yields null and adds nothing to the result.
            if (own != null) {
                mappings.addAll(own);
            }
        }
    }

    private static <T> List<T> rows(@Nullable List<Document> docs, Class<T> type) {
        // A new list on each call. When docs is null, meaning the record has no such subtable, the
        // list stays empty.
        List<T> rows = new ArrayList<>();
        if (docs != null) {
            for (Document doc : docs) {
                // Adds exactly one object per document, in order; fieldRows relies on this to pair
                // row i with document i.
                rows.add(NwDataUtils.documentToObjectUnchecked(type, doc));
            }
        }
        return rows;
    }

    /**
     * As rows, with each row writing its changes to its document.
     */
    private static <T extends ApplicationFieldRow> List<T> fieldRows(@Nullable List<Document> docs, Class<T> type) {
        List<T> rows = rows(docs, type);
        for (int i = 0; i < rows.size(); i++) {
            // docs cannot be null here: if it were, rows would be empty and the loop would never
            // run. With three documents, row 0 is attached to docs.get(0), row 1 to docs.get(1),
            // and row 2 to docs.get(2).
            rows.get(i).attach(docs.get(i));
        }
        return rows;
    }
}
