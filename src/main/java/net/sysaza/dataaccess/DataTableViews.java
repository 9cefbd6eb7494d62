package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.applications.ApplicationDataItemRequest;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * System library method that fills in the settings of a data table view definition which are not entered by the user.
 */
public class DataTableViews implements SystemLibraryMethod {

    private static final Map.Entry<String, BdmType> LOOKUP_KEYS_TABLE_ENTRY = Map.entry("LookupKeys",
            BdmType.TENANTCOREADMIN);
    private static final Map<String, NwDataFieldType> LOOKUP_KEYS_FIELD_TYPE_MAP = Map.of("LookupName",
            NwDataFieldType.TEXT, "LookupValue", NwDataFieldType.TEXT);
    // The following table types should error out early when attempting to bulk populate data
    private static final List<NwTableType> TABLES_UNABLE_TO_POPULATE_FIELD_VALUES = List.of(NwTableType.Component,
            NwTableType.HeaderDetail, NwTableType.LogicBlock, NwTableType.Settings);

    private static final String DATA_TABLE_VIEWS_LIST_LOOKUP = "DataTableViewTables";

    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.DATA_TABLE_VIEWS);
        return result;
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        populateFieldValues(nwCtx, inDoc);
        return inDoc;
    }

    public static void populateFieldValues(NwContext nwCtx, Document doc) throws NwException {

        // Without a chosen table there is nothing to fill in, and the document is returned
        // unchanged.
        if (StringUtils.isEmpty(doc.getString("DataTableViewTable"))) {
            return;
        }

        // This runs before the table-type check below, so synonym lookup errors show up before
        // unsupported-type errors.
        processSynonyms(nwCtx, doc);

        String table = doc.getString("TableSchema");
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        if (TABLES_UNABLE_TO_POPULATE_FIELD_VALUES.contains(bdm.getTableType())) {
            // The list selection is dropped from the document before the exception is thrown, so
            // the caller's document is changed even on failure.
            doc.remove("ListFieldSelection");
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNSUPPORTED_TABLE_TYPE,
                    table, bdm.getTableType().toString());
        }

        List<Document> detailViewFields = doc.getDocumentList("FieldSelection");

        for (Document field : detailViewFields) {
            // Every detail field is placed at row A, column A and overwrites any position already
            // set.
            field.put("Row", "A");
            field.put("Column", "A");
        }

        // Populate field with title based on Data Table Views Table Lookup
        buildTitle(nwCtx, doc);

        // This must run after buildTitle because Description falls back to the title that
        // buildTitle sets.
        addRequiredFields(nwCtx, doc, bdm);

        addControlActions(doc);
    }

    /**
     * This code adds the following required actions to the Control Actions List Making it so that
     * the Configured List form doesn't allow either creating/deleting or editing records
     * 
     * Row options -> attachments, create, delete, and edit are hidden
     * Double click -> edit disabled
     */
    private static void addControlActions(Document doc) {
        // The actions are appended without any duplicate check, so running this twice on the same
        // document adds every action twice.
        List<Document> controlActionsList = doc.getDocumentList("ControlActions");

        // Disables editing on double click of a row entry
        Document disableDetailView = new Document("LinkedForm", "List");
        disableDetailView.put("RowFormAction", "ROWDBLCLICK");
        disableDetailView.put("ActionName", "DisableDetailView");
        disableDetailView.put("AppSettingFieldDisable", true);
        controlActionsList.add(disableDetailView);

        // Use the disabling action as the row double click override
        doc.put("RowDblClickEditOverride", "DisableDetailView");

        // Hides attachments option
        Document hideAttachments = new Document("LinkedForm", "List");
        hideAttachments.put("RowFormAction", "ROWATTACH");
        hideAttachments.put("AppSettingFieldHide", true);
        controlActionsList.add(hideAttachments);

        // Hides create row option
        Document hideCreate = new Document("LinkedForm", "List");
        hideCreate.put("RowFormAction", "CREATE");
        hideCreate.put("AppSettingFieldHide", true);
        controlActionsList.add(hideCreate);

        // Hide delete row action
        Document hideDelete = new Document("LinkedForm", "List");
        hideDelete.put("RowFormAction", "ROWDEL");
        hideDelete.put("AppSettingFieldHide", true);
        controlActionsList.add(hideDelete);

        // Hide edit row option
        Document hideEdit = new Document("LinkedForm", "List");
        hideEdit.put("RowFormAction", "ROWEDIT");
        hideEdit.put("AppSettingFieldHide", true);
        controlActionsList.add(hideEdit);
    }

    private static void buildTitle(NwContext nwCtx, Document doc) throws NwException {

        Document queryDoc = new Document("LookupName", DATA_TABLE_VIEWS_LIST_LOOKUP).append("LookupValue", doc.getString("DataTableViewTable"));

        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx,
                LOOKUP_KEYS_TABLE_ENTRY.getValue());
                NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
                        LOOKUP_KEYS_TABLE_ENTRY).setFieldTypeMap(LOOKUP_KEYS_FIELD_TYPE_MAP)
                                .setFilterCriteria(queryDoc).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                .build()
                                .execute(connect)) {
            if (resultSet.hasNext()) {
                Document result = resultSet.next();
                doc.put("DataTableViewTitle", result.getString("LookupDescription"));
            } else {
                // When no lookup row matches, the title keeps whatever value the document already
                // had, which may be null.
                doc.put("DataTableViewTitle", doc.getString("DataTableViewTitle"));
            }
        }
    }

    /**
     * Fills in the fields that are set to fixed or default values on data table view definitions
     */
    private static void addRequiredFields(NwContext nwCtx, Document doc, BdmProcessor bdm) {
        // Falls back to "Playpen" and "Personal" when the table has no family.
        if (bdm.getFamily() != null) {
            doc.replace("SystemGroup", bdm.getFamily());
        } else {
            doc.put("SystemGroup", "Playpen");
        }

        // The module is also chosen by testing the family, so a table that has a family but a null
        // module gets a null ProductModule.
        if (bdm.getFamily() != null) {
            doc.replace("ProductModule", bdm.getModule());
        } else {
            doc.put("ProductModule", "Personal");
        }

        doc.replace("ApplicationSecurityGroup", "Data Table View");

        doc.replace("Lifecycle", nwCtx.getLifecycle());

        // A user-entered DTVDescription wins; otherwise the title from buildTitle is used.
        if (!StringUtils.isEmpty(doc.getString("DTVDescription"))) {
            doc.put("Description", doc.getString("DTVDescription"));
        } else {
            doc.put("Description", doc.getString("DataTableViewTitle"));
        }

    }

    /**
     * Sets the short label of each list field selection from the application's data item synonyms
     */
    private static void processSynonyms(NwContext nwCtx, Document doc) throws NwException {
        ApplicationDataItemRequest request = new ApplicationDataItemRequest(nwCtx, doc);
        List<Document> synonymsList = request.getApplicationFieldList(false, false);
        Map<String, Document> synonymsMap = new HashMap<>();

        for (Document dataItem : synonymsList) {
            // On a duplicate Field value, the later entry replaces the earlier one.
            synonymsMap.put(dataItem.getString("Field"), dataItem);
        }

        for (Document field : doc.getDocumentList("ListFieldSelection")) {
            // A list field that is absent from the application's field list keeps its existing
            // short label.
            Document synonym = synonymsMap.get(field.getString("Field"));
            if (synonym == null) {
                continue;
            }
            String tempShortLabel = synonym.getString("ShortLabel");
            field.put("ShortLabel", tempShortLabel);
        }
    }

    public static String getDataTableViewsListLookup() {
        return DATA_TABLE_VIEWS_LIST_LOOKUP;
    }
}
