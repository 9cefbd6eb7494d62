/*
 * Builds the generated layout for an application from its field selections and stores it on the
 * output document. Placed fields are grouped by row and column, and rows are grouped into pages;
 * the result goes under "Layout", with "RowData" alongside. setFieldsLayout drives the flow: it
 * loads the schema, fills in default placements and list display options when none are set,
 * numbers the placed fields, and hands off to processPages. processPages assigns pages, sorts the
 * fields and calls the page and row builders. setFieldsLayout then checks link field mappings and
 * tags multi-segment fields. Field documents are changed in place, and the layout refers to fields
 * by their positions in the sorted field list.
 */
package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sysaza.cubes.model.CubeAppValidationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.applications.ApplicationsSchemaLoader;
import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.schemavalidate.FieldQualifierUtils;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.ListViewDisplayOption;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GenerationLayoutBuilder {
    /**
     * Record key for the list-view field list that is used instead of ListFieldSelection when the
     * application style is card.
     */
    private static final String CARD_LAYOUT_FIELD_SELECTION = "CardLayoutFieldSelection";
    private static final String DATA_ITEM_DETAILS = "DataItemDetails";
    /**
     * Used both as the flag read inside DataItemDetails and as the key written onto field
     * documents to name their multi-segment parent field.
     */
    private static final String MULTI_SEGMENT = "MultiSegment";

    private GenerationLayoutBuilder() {
        // Utility Class
    }

    public static String getMultiSegment() {
        return MULTI_SEGMENT;
    }

    /**
     * Mutates the field documents in appRecord and writes RowData and Layout into doc. Returns the
     * FieldSelection list, or a new empty list when the record has none, after sorting and
     * multi-segment tagging. life is passed only to the search action mappings.
     */
    static List<Document> setFieldsLayout(NwContext nwCtx, Document doc, Document appRecord, String life)
            throws NwException {
        // load the application schema

        ApplicationsSchemaLoader appLoader = new ApplicationsSchemaLoader();
        appLoader.loadSchema(nwCtx, appRecord, true);

        // A missing FieldSelection becomes an empty list, so the default placement and numbering
        // below simply do nothing.
        List<Document> tempfields = appRecord.getDocumentList("FieldSelection");
        if (tempfields == null) {
            tempfields = new ArrayList<>();
        }
        String appStyle = appRecord.getString("ApplicationStyle");

        // are there any fields defined
        boolean hasFields = false;
        if (tempfields != null) {
            for (Document entry : tempfields) {
                // A field counts as placed only when both Row and Column are non-empty; one placed
                // field is enough to skip the default placement.
                if (!StringUtils.isAnyEmpty(DataUtils.getDocString(entry, "Row", ""),
                        DataUtils.getDocString(entry, "Column", ""))) {
                    hasFields = true;
                    break;
                }
            }
        }

        // Cube applications are processed before the list field selection is read from the record.
        if (ApplicationType.getEnum(appRecord.getString("ApplicationType")) == ApplicationType.CUBE) {
            CubeAppValidationProcessor.processCubeApp(nwCtx, appRecord);
        }

        List<Document> listFields;
        // Only the card style reads CardLayoutFieldSelection; every other style, including a
        // missing one (null never equals the card value), reads ListFieldSelection.
        if (!StringUtils.equals(appStyle, ApplicationStyle.CARD.getValue())) {
            listFields = appRecord.getDocumentList("ListFieldSelection");
        } else {
            listFields = appRecord.getDocumentList(CARD_LAYOUT_FIELD_SELECTION);
        }

        if (listFields == null) {
            listFields = new ArrayList<>();
        }

        boolean hasListFields = false;
        if (listFields != null) {
            for (Document entry : listFields) {
                // hasListFields becomes true if any list field is available on the list view for
                // this style; the loop does not stop early, but the result is the same.
                if (GenerationUtilities.fieldIsAvailableOnListView(entry, appStyle)) {
                    hasListFields = true;
                }
            }
        }

        // When no field is placed, this loop places up to 20 fields by default.
        if (!hasFields) {
            // no fields placed, so put up to 20 fields at row A, column A
            int cnt = 0;
            // Lookup storage items and fields with Layout "Hidden" are skipped, and the count is
            // checked after each entry. For example, with 25 eligible fields, the first 20 go to
            // row A, column A and the loop stops; the other 5 stay unplaced and are left out of
            // the layout.
            for (Document entry : tempfields) {
                // don't add look up storage items
                if (!entry.getBoolean("IsLookupStorage", false) && !StringUtils
                        .equals(entry.getString("Layout"), "Hidden")) {
                    entry.put("Row", "A");
                    entry.put("Column", "A");
                    entry.put("ForceHide", false);
                    cnt++;
                }

                if (cnt == 20) {
                    break;
                }
            }
        }

        // When it runs, every list field is marked primary, including ones previously Hidden.
        if (!hasListFields) {
            // no list fields shown, so show them all as primary
            for (Document entry : listFields) {
                // Every list field is set to primary here, whatever option it had before.
                entry.put("ListViewDisplayOption",
                        ListViewDisplayOption.PRIMARY.getValue());
            }
        }

        // get the populated fields and build a map for rows and columns

        TreeMap<String, Set<String>> rows = new TreeMap<>();
        // now build the field list
        int seq = 0;
        // nw_seq counts only placed fields, in the current list order. For example, [placed,
        // unplaced, placed] get 0, none, 1. The numbers keep this order even after the fields are
        // sorted later.
        if (tempfields != null && !tempfields.isEmpty()) {
            for (Document entry : tempfields) {
                if (StringUtils.isNoneEmpty(DataUtils.getDocString(entry, "Row", ""),
                        DataUtils.getDocString(entry, "Column", ""))) {
                    entry.put("nw_seq", seq);
                    seq++;
                    // process the row and column
                    String row = DataUtils.getDocString(entry, "Row", "");
                    String col = DataUtils.getDocString(entry, "Column", "");

                    // rows maps each row name to the set of its column names. The TreeMap keeps
                    // the rows in string order, so "B", "A", "A10" become A, A10, B; columns come
                    // from a HashSet, so their order is not defined.
                    Set<String> colSet = rows.get(row);
                    if (colSet != null) {
                        colSet.add(col);
                    } else {
                        colSet = new HashSet<>();
                        colSet.add(col);
                        rows.put(row, colSet);
                    }
                }
            }
        }

        // RowData holds one list of column names per row, in row-name order; the row names
        // themselves are not included.
        List<List<String>> screenRows2 = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : rows.entrySet()) {
            List<String> screenRows = new ArrayList<>();
            for (String entry2 : entry.getValue()) {
                screenRows.add(entry2);
            }
            screenRows2.add(screenRows);
        }
        doc.put("RowData", screenRows2);

        // process the pages
        doc.put("Layout", processPages(appRecord, rows, tempfields));

        // App links are mapped without a context or lifecycle and with the flag false, while
        // search actions below use nwCtx, life and true. The first failure stops processing,
        // wrapped with the error code for its kind of mapping.
        List<Document> formLinks = appRecord.getDocumentList("AppLinks");
        if (formLinks != null && !formLinks.isEmpty()) {
            for (Document entry : formLinks) {
                try {
                    GenerationUtilities.processLinkMap(null, null, entry, "FieldMappings", null, false);
                } catch (NwException ex) {
                    throw new NwSysGenerationException(ex, true,
                            NwSysGenerationException.ErrorCode.INVALID_APP_LINK_LOOKUP);
                }
            }
        }

        formLinks = appRecord.getDocumentList("SearchActions");
        if (formLinks != null && !formLinks.isEmpty()) {
            for (Document entry : formLinks) {
                try {
                    GenerationUtilities.processLinkMap(nwCtx, life, entry, "FieldMappings", null, true);
                } catch (NwException ex) {
                    throw new NwSysGenerationException(ex, true,
                            NwSysGenerationException.ErrorCode.INVALID_SEARCH_ACTIONS_LOOKUP);
                }
            }
        }

        // Multi-segment tagging runs last, on the already sorted field list, and also on the list
        // fields.
        processMultiSegments(nwCtx, listFields, tempfields);
        return tempfields;
    }

    /**
     * Process multi segments.
     */
    private static void processMultiSegments(NwContext nwCtx, List<Document> listFieldSelection,
            List<Document> fieldSelection) throws NwException {
        // Maps each multi-segment field name to itself, and each of its child names to the parent
        // field name. Each field document must carry a DataItemDetails document, because
        // getBoolean is called on it directly.
        Map<String, String> multiSegMap = new HashMap<>();
        for (Document fieldDoc : fieldSelection) {
            boolean isMultiSeg = fieldDoc.getDocument(DATA_ITEM_DETAILS).getBoolean(MULTI_SEGMENT, false);
            if (isMultiSeg) {
                String multiSegFieldName = fieldDoc
                        .getString(ApplicationsSchemaLoader.getField());
                FieldQualifier multiSegField = FieldQualifierUtils
                        .buildQualifierFromCompositeField(multiSegFieldName);
                multiSegMap.put(multiSegFieldName, multiSegFieldName);
                // The child names are the keys of the data item's dictionary items, each prefixed
                // with the join table when the field has one.
                BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, multiSegField.dataItem());
                for (String childMultiSeg : bdm.getDictItems().keySet()) {
                    String childMultiSegName = buildChildMultiSegName(multiSegField, childMultiSeg);
                    multiSegMap.put(childMultiSegName, multiSegFieldName);
                }
            }
        }

        // An exact name match wins. Otherwise a field whose name contains a map key followed by
        // "_" is tagged with that key's parent. For example, with key "Addr", the field
        // "Addr_Line1" is tagged with "Addr".
        for (Document listFieldDoc : listFieldSelection) {
            String related = isRelatedField(multiSegMap,
                    listFieldDoc.getString(ApplicationsSchemaLoader.getField()));
            String fieldName = listFieldDoc.getString(ApplicationsSchemaLoader.getField());
            if (multiSegMap.get(fieldName) != null) {
                listFieldDoc.put(MULTI_SEGMENT, multiSegMap.get(fieldName));
            } else if (related != null) {
                listFieldDoc.put(MULTI_SEGMENT, related);
            }
        }

        // The same tagging as for the list fields, applied to the full field selection.
        for (Document fieldDoc : fieldSelection) {
            String fieldName = fieldDoc.getString(ApplicationsSchemaLoader.getField());
            String related = isRelatedField(multiSegMap, fieldName);

            if (multiSegMap.get(fieldDoc.getString(ApplicationsSchemaLoader.getField())) != null) {
                fieldDoc.put(MULTI_SEGMENT, multiSegMap.get(fieldName));
            } else if (related != null) {
                fieldDoc.put(MULTI_SEGMENT, related);
            }
        }

    }

    /**
     * Builds the child multi seg name, prefixed with the join table when there is one.
     */
    static String buildChildMultiSegName(@NonNull FieldQualifier multiSegField, @NonNull String childMultiSeg) {
        // For example, join table "T" and child "C" give "T$C", while an empty join table gives
        // just "C".
        return StringUtils.isEmpty(multiSegField.joinTable()) ? childMultiSeg
                : multiSegField.joinTable() + "$" + childMultiSeg;
    }

    /**
     * Returns the parent name mapped to the first key found in HashMap order, so when several keys
     * match, which one wins is not defined. Returns null when there is no match or relatedField is
     * null, since StringUtils.contains is false for null.
     */
    private static String isRelatedField(Map<String, String> tluFields, String relatedField) {
        for (Map.Entry<String, String> tluField : tluFields.entrySet()) {
            // If the field name contains the name of a TLU field followed by "_"
            // then that TLU field is a match for the related field, otherwise
            // there is no match.
            if (StringUtils.contains(relatedField, tluField.getKey() + "_")) {
                return tluField.getValue();
            }
        }

        return null;
    }

    /**
     * Sorts the row setup, works out the header row range, maps rows to pages, sets Page on each
     * placed field, sorts the fields and builds the layout. appFields is sorted in place, so
     * callers see the new order.
     */
    static Document processPages(Document appSchema, TreeMap<String, Set<String>> rowSet, List<Document> appFields)
            throws NwSysGenerationException {
        List<Document> rows = appSchema.getDocumentList("Rows");
        if (rows == null) {
            rows = new ArrayList<>();
        }
        // The Rows list is sorted in place with RowSelection; this order decides the order of the
        // row layout and the header row positions in processRows.
        Collections.sort(rows, new RowSelection());

        String headerRowToAdd = "";

        // Header row names have their spaces removed and their first letter capitalised, so "a b"
        // becomes "Ab". A missing HeaderRowTo falls back to HeaderRow, so the header then covers a
        // single row.
        String headerRow = StringUtils.capitalize(appSchema.getString("HeaderRow", "").replace(" ", ""));
        String headerRowTo = StringUtils.capitalize(appSchema.getString("HeaderRowTo", headerRow).replace(" ", ""));
        final List<Document> pages = appSchema.getDocumentList("Pages");

        TreeMap<String, String> rowMap = new TreeMap<>();
        TreeMap<String, Set<String>> pageMap = new TreeMap<>();

        // Both maps are passed in empty; any entries they hold afterwards come from this call.
        // rowMap gives the page for each row, and pageMap gives the rows for each page.
        GenerationUtilities.validateAppPagesAndRowsAndBuildGenMaps(pages, rows, rowMap, pageMap);

        // assign each placed field to the page of its row
        for (Document entry : appFields) {
            // Unplaced fields are given no Page.
            if (StringUtils.isEmpty(entry.getString("Row")) || StringUtils.isEmpty(entry.getString("Column"))) {
                continue;
            }
            String row = entry.getString("Row");
            String page = rowMap.get(row);
            // A placed field whose row is not mapped to any page goes on page "A".
            if (page != null) {
                entry.put("Page", page);
            } else {
                entry.put("Page", "A");
            }
        }

        // sort the appFields
        Collections.sort(appFields, new ApplicationFieldSelection());

        // Build the structure
        Document layout = new Document();
        // Pages are built before rows; both write into the same layout document.
        processPages(layout, pages, rowSet, pageMap);
        processRows(headerRowToAdd, headerRow, headerRowTo, layout, rows, rowSet, appFields);

        return layout;
    }

    /**
     * With a page setup, each non-empty page entry becomes a page keyed by its Page value, and a
     * later entry with the same value replaces an earlier one. A page's Rows is null when pageMap
     * has no entry for it. With no page setup, one page "A" holds every placed row name in sorted
     * order.
     */
    static void processPages(Document layout, final List<Document> pages, TreeMap<String, Set<String>> rowSet,
            TreeMap<String, Set<String>> pageMap) {
        Document pageLayout = new Document();

        if (pages != null && !pages.isEmpty()) {
            for (Document entry : pages) {
                if (entry.isEmpty()) {
                    continue;
                }
                String pageValue = entry.getString("Page", "");
                String pageTitle = entry.getString("FormComponentTitle", "");
                Set<String> rowSetByPage;

                if (pageMap != null) {
                    rowSetByPage = pageMap.get(pageValue);
                } else {
                    rowSetByPage = new HashSet<>();
                }

                Document newPage = new Document();

                newPage.put("FormComponentTitle", pageTitle);
                newPage.put("AppSettingLayoutHide",
                        entry.getBoolean("AppSettingLayoutHide", false));
                newPage.put("AppSettingLayoutDisable",
                        entry.getBoolean("AppSettingLayoutDisable", false));
                newPage.put("PageShowWhenEmpty",
                        entry.getBoolean("PageShowWhenEmpty", false));
                newPage.put("Rows", rowSetByPage);

                pageLayout.put(pageValue, newPage);
            }

            layout.put("Pages", pageLayout);

        } else {

            // Fallback when no pages are set up: a single default page listing all row names from
            // rowSet.
            List<String> rowList = new ArrayList<String>();
            for (Map.Entry<String, Set<String>> entry : rowSet.entrySet()) {
                rowList.add(entry.getKey());
            }

            Document newpage = new Document();

            newpage.put("FormComponentTitle", "");
            newpage.put("Rows", rowList);
            newpage.put("AppSettingLayoutHide", false);
            newpage.put("AppSettingLayoutDisable", false);
            newpage.put("PageShowWhenEmpty", false);
            layout.put("Pages", new Document("A", newpage));

        }

    }

    /**
     * Builds Rows keyed by row name, each with a Columns document that maps every column to the
     * positions (FieldIndexes) of its fields in appFields. Also sets HeaderRows to the inclusive
     * run of rows from the header start to the header end, when both are found.
     */
    static void processRows(String headerRowToAdd, String headerRow, String headerRowTo, Document layout,
            List<Document> rows, TreeMap<String, Set<String>> rowSet, List<Document> appFields)
            throws NwSysGenerationException {
        Document rowLayout = new Document();

        int headerLocation = 0;
        int headerFrom = -1;
        int headerTo = -1;

        // When no rows are set up, one default row document is made for each placed row name, with
        // empty titles and false flags.
        if (rows == null || rows.isEmpty()) {
            // no row setup, lets work of the fields within rows
            rows = new ArrayList<>();
            for (Map.Entry<String, Set<String>> entry : rowSet.entrySet()) {
                Document doc = new Document();
                doc.put("Row", entry.getKey());
                doc.put("FormComponentTitle", "");
                doc.put("RowColor", "");
                doc.put("AppSettingLayoutHide", false);
                doc.put("AppSettingLayoutDisable", false);
                doc.put("Collapsible", false);
                doc.put("HideRowSeparator", false);
                rows.add(doc);
            }
        }

        if (!StringUtils.isEmpty(headerRowToAdd)) {
            rows.add(new Document("Row", headerRowToAdd));
        }

        // headerLocation is the position of the current row among the non-empty rows processed so
        // far.
        for (Document entry : rows) {
            if (entry.isEmpty()) {
                continue;
            }
            String rowValue = entry.getString("Row");
            String rowColor = entry.getString("RowColor");
            String rowTitle = entry.getString("FormComponentTitle");

            Document newRow = new Document();

            newRow.put("Row", rowValue);
            newRow.put("FormComponentTitle", rowTitle);
            newRow.put("RowColor", rowColor);
            newRow.put("Collapsible", entry.getBoolean("Collapsible", false));
            newRow.put("HideRowSeparator", 
                    entry.getBoolean("HideRowSeparator", false));
            newRow.put("AppSettingLayoutHide",
                    entry.getBoolean("AppSettingLayoutHide", false));
            newRow.put("AppSettingLayoutDisable",
                    entry.getBoolean("AppSettingLayoutDisable", false));

            Object columns = entry.get("ColumnsInRow");

            if (entry != null) {
                newRow.put("ColumnsInRow", columns);
            }

            // A row entry without a Row name fails the whole generation with INVALID_ROWSETUP.
            if (rowValue == null) {
                throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_ROWSETUP);
            }
            Set<String> colSetByRow = rowSet.get(rowValue);

            Document colList = new Document();

            if (colSetByRow != null) {
                // For example, take row "A" with columns {"A", "B"} and sorted fields [A/A, A/B,
                // B/A, A/A]. Column A gets FieldIndexes [0, 3] and column B gets [1]. A set-up row
                // with no placed fields gets an empty Columns document.
                for (String entry2 : colSetByRow) {
                    List<Integer> fieldIndexes = new ArrayList<>();
                    int index = 0;
                    for (Document entry3 : appFields) {
                        if (StringUtils.equals(rowValue, entry3.getString("Row"))
                                && StringUtils.equals(entry2, entry3.getString("Column"))) {
                            fieldIndexes.add(index);
                        }
                        index++;
                    }
                    colList.put(entry2, new Document("FieldIndexes", fieldIndexes));
                }
            }
            newRow.put("Columns", colList);
            rowLayout.put(rowValue, newRow);

            // A later match overwrites an earlier one. With HeaderRowTo "B" and rows A, B, B01,
            // B02, headerTo ends at the position of B02.
            if (StringUtils.equals(rowValue, headerRow)) {
                headerFrom = headerLocation;
            }
            if (StringUtils.equals(rowValue, headerRowTo)) {
                headerTo = headerLocation;
            }
            if (StringUtils.equals(rowValue, headerRowTo + "01") || StringUtils.equals(rowValue, headerRowTo + "02")) {
                headerTo = headerLocation;
            }

            headerLocation++;

        }

        if (!StringUtils.isEmpty(headerRowToAdd)) {
            rows.remove(rows.size() - 1);
        }

        // This check also fails when the header start is found but the end is not, because
        // headerTo is then -1.
        if (headerFrom > headerTo) {
            throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_HEADER_ROWS, headerRow,
                    headerRowTo);

        }

        if (!(headerFrom == -1 || headerTo == -1 || headerFrom > headerTo)) {
            // subList is end-exclusive, so headerTo + 1 keeps the end row. For example, from 1 to
            // 2 takes the row layouts at positions 1 and 2.
            layout.put("HeaderRows", Arrays.asList(rowLayout.values().toArray()).subList(headerFrom, headerTo + 1));
        }

        layout.put("Rows", rowLayout);
    }

    /**
     * Writes Layout.ListLayout into doc. Each non-hidden list field becomes an entry with its
     * FieldSelection position, display option and ReadOnly flag. Card style uses the card field
     * list. If doc has no Layout, nothing is stored, but the list field entries have still been
     * changed.
     */
    public static void processListView(Document doc, Document appRecord) throws NwSysGenerationException {
        if (appRecord == null) {
            return;
        }
        List<Document> listFields = appRecord.getDocumentList("ListFieldSelection");
        String appStyle = appRecord.getString("ApplicationStyle");

        if (StringUtils.equals(ApplicationStyle.CARD.getValue(), appStyle)) {
            listFields = appRecord.getDocumentList(CARD_LAYOUT_FIELD_SELECTION);
        }

        List<Document> fields = appRecord.getDocumentList("FieldSelection");
        List<Document> newList = new ArrayList<>();
        if (listFields != null && !listFields.isEmpty()) {
            for (Document entry : listFields) {
                // treat work fields as data items flagged as work fields
                if (StringUtils.equals(entry.getString("FieldType"),
                        "Work Field") || entry.getBoolean("WorkField", false)) {
                    // Both work field forms are normalised to FieldType "DataItem" with WorkField
                    // true. This, and the nw_seq removal, happens before the Hidden check, so
                    // hidden entries are changed too.
                    entry.put("FieldType", "DataItem");
                    entry.put("WorkField", true);
                }

                entry.remove("nw_seq");
                int index = -1;
                int cnt = 0;
                if (StringUtils.equals(entry.getString("ListViewDisplayOption"),
                        "Hidden")) {
                    continue;
                }
                // get index of this field within the fields
                for (Document entry2 : fields) {
                    // The loop does not break, so the last match wins: a name found at positions 2
                    // and 5 gives index 5. No match throws INVALID_LIST_FIELD with the field name.
                    if (StringUtils.equals(entry.getString(ApplicationsSchemaLoader.getField()),
                            entry2.getString(ApplicationsSchemaLoader.getField()))) {
                        index = cnt;
                    }
                    cnt++;
                }
                if (index == -1) {
                    throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_LIST_FIELD,
                            entry.getString(ApplicationsSchemaLoader.getField()));
                }

                Document docList = new Document();
                docList.put("FieldIndex", index);
                docList.put("ListViewDisplayOption",
                        entry.getString("ListViewDisplayOption"));
                docList.put("ReadOnly",
                        entry.getBoolean("ReadOnly", false));
                newList.add(docList);
            }
            Document layout = (Document) doc.get("Layout");

            if (layout != null) {
                layout.put("ListLayout", newList);
            }

        }

    }

}
