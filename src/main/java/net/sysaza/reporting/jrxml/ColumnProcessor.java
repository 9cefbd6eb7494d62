/*
 * Prepares a report JSON document for Excel output: it strips page margins and pagination, then
 * lines content items up in numbered columns. accept stores the generator and its JSON and resets
 * the per-call maps. Only when the _rbcolumnData variable reports columnFound does it walk the
 * content tree and the group headers and footers. That walk records, for each column number, its
 * items and its widest item width, and clones each currency item into a currency-code companion.
 * makeColumns then gives every column, and any companion column, an x position left to right, and
 * sets each item's width to its column's width.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.types.ReportPaginationType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Column Processor accepts the report JSON and aligns content items in columns
 * for Excel output.
 *
 */
public class ColumnProcessor implements Consumer<ReportBuilderGenerator<?>> {

    /**
     * Calculations that produce a field label; their clones get a CurrencyCode label reference
     * instead of the _rbcurrencyCode suffix.
     */
    private static Set<String> LABEL_CALCULATION_TYPES = Set.of("fieldLabel", "longFieldLabel");

    private NwContext nwContext;
    private ReportBuilderGenerator<?> reportBuilderGenerator;
    private Document json;
    /**
     * Column number mapped to the content items in that column; this list and the widths below are
     * filled by processColumn.
     */
    private Map<Integer, List<Document>> columns;
    /**
     * Column number mapped to the largest width seen among that column's items.
     */
    private Map<Integer, Integer> columnWidths;
    /**
     * Source column number mapped to its currency-code clones, which makeColumns places just right
     * of that column. The field is final, so accept clears it instead of replacing it.
     */
    private final Map<Integer, List<Document>> currencyColumns = new HashMap<>();

    /**
     * Set on each call that finds columns: it is false only when
     * page.currencyOptions.hideCurrencyCode is true, and true when the options are absent.
     */
    private boolean createCurrencyCodeColumn;

    public ColumnProcessor(NwContext nwContext) {
        this.nwContext = nwContext;
    }

    public void accept(ReportBuilderGenerator<?> reportBuilderGenerator) {
        this.reportBuilderGenerator = reportBuilderGenerator;
        this.json = reportBuilderGenerator.getJson();

        // Runs before the columnFound check, so margins and pagination are removed even when no
        // column is laid out.
        removeMarginsAndPagination();

        columns = new HashMap<>();
        columnWidths = new HashMap<>();
        currencyColumns.clear();

        // Expects json.variables to hold an _rbcolumnData document; without it, the lookup or
        // getBoolean throws a NullPointerException.
        @SuppressWarnings("unchecked")
        Document columnData = (Document) ((Map<String, Object>) json.get("variables"))
                .get("_rbcolumnData");
        // When no column was found, the whole procedure is skipped.
        boolean columnFound = columnData.getBoolean("columnFound", false);
        // Column widths, positions and currencyColumns are rebuilt on every call.
        if (columnFound) {
            final Document currencyOptions = json.getDocument("page").getDocument("currencyOptions");
            if (currencyOptions != null) {
                createCurrencyCodeColumn = !currencyOptions.getBoolean("hideCurrencyCode", false);
            } else {
                createCurrencyCodeColumn = true;
            }
            // Must run before makeColumns, which only reads the maps this call fills.
            processContentItems();
            makeColumns();
        }
    }

    private void removeMarginsAndPagination() {
        Document page = json.getDocument("page");
        page.put("pagination", ReportPaginationType.ignore.toString());
        page.put("topMargin", 0);
        page.put("leftMargin", 0);
        page.put("bottomMargin", 0);
        page.put("rightMargin", 0);
    }

    /**
     * Now that all content items have gone through the content item tree, we have
     * a map of columns to column width, and another map of columns to content
     * items in those columns. Iterate through these and determine what x position
     * (distance from the left of the part) the column should be, and widen the
     * content items to the column width.
     */
    private void makeColumns() {
        int colLeft = 0; // x position of a column

        // HashMap keys have no order, so they are sorted ascending. Gaps in the numbering leave no
        // gap on the page: columns 1 and 3 with widths 100 and 50 land at x 0 and x 100.
        for (Integer columnNumber : columns.keySet().stream().sorted().collect(Collectors.toList())) {
            List<Document> columnItems = columns.get(columnNumber);
            int width = columnWidths.get(columnNumber);

            alignColumns(columnItems, colLeft, width);

            // Trace: column 1 of width 100 with currency clones puts its items at x 0, the clones
            // at x 100, and the next column at x 200.
            colLeft += columnWidths.get(columnNumber);

            // Clones share the source column's number and width but sit at the position after it.
            List<Document> currencyCodeContentItems = currencyColumns.get(columnNumber);
            if (currencyCodeContentItems != null) {
                alignColumns(currencyCodeContentItems, colLeft, width);

                // Increase the colLeft only if there are content items
                if (!currencyCodeContentItems.isEmpty()) {
                    colLeft += columnWidths.get(columnNumber);
                }
            }
        }
    }

    /**
     * Overwrites x and width on every item in the list, whatever values the item had before.
     */
    private static void alignColumns(List<Document> columnItems, int colLeft, int width) {
        // Set each content item's x and width according to
        // the column's left position, and width.
        for (Document contentItem : columnItems) {
            contentItem.put("x", colLeft);
            contentItem.put("width", width);
        }
    }

    private void processContentItems() {
        Document fieldTypeMap = reportBuilderGenerator.getFieldTypes();
        PreprocessorContext context = new PreprocessorContext(reportBuilderGenerator.getGroupNames(),
                reportBuilderGenerator.getTableAliases(), reportBuilderGenerator.getSubreportInfo(), true);
        // Called for each document in the tree with its slash-separated path from the JSON root.
        BiConsumer<Document, String> visitor = (content, path) -> {

            // Skip the groups since we take care of them separately.
            if (path.contains("group")) {
                // This is a substring match, so any path containing "group" is skipped.
                // processGroups handles the group headers and footers afterwards.
                return;
            }

            // Only plain content items, barcode values and subreport input values take part, and
            // only when their enclosing document is not marked excludeFromExcel.
            if ((path.endsWith("/content") || path.endsWith("/appIdentifierParts/barcodeValue") ||
            		path.endsWith("/subreport/inputs/inputValue")) &&
                    !isSectionExcluded(path)) {
                Integer column = content.getInteger("column");
                if (column != null) {
                    processColumn(column, content);
                }
                // The call re-checks the column itself and returns null when no clone is made.
                // Clones are registered against the item's path and appended to the JSON later by
                // addContentItems.
                Document currencyCode = addCurrencyColumnIfNeeded(content, fieldTypeMap);
                if (currencyCode != null) {
                    context.addContentItemAtPath(path, currencyCode);
                }
            }
        };

        new DocumentVisitor(context, json).visit(visitor);
        // Inserts the collected clones only after the visit has finished.
        addContentItems(context.getContentItemsToAddAtPath());
        processGroups(json, fieldTypeMap);
    }

    private void processGroups(Document json, Document fieldTypeMap) {
        // Each group must have both a header and a footer document; a missing one throws a
        // NullPointerException on getBoolean.
        List<Document> groups = json.getDocumentList("groups");
        for (Document group : groups) {
            for (String headerOrFooter : List.of("header", "footer")) {
                Document headerOrFooterDoc = group.getDocument(headerOrFooter);
                if (headerOrFooterDoc.getBoolean("excludeFromExcel", false)) {
                    continue;
                }
                List<Document> contentItems = headerOrFooterDoc.getDocumentList("content");
                List<Document> currencyItemsToAdd = new ArrayList<>();
                for (Document item : contentItems) {
                    Integer column = item.getInteger("column");
                    if (column != null) {
                        processColumn(column, item);
                    }
                    Document currencyCode = addCurrencyColumnIfNeeded(item, fieldTypeMap);
                    if (currencyCode != null) {
                        currencyItemsToAdd.add(currencyCode);
                    }
                }
                // Clones are collected separately and appended after the loop, because adding to
                // contentItems while iterating it would break the for-each.
                contentItems.addAll(currencyItemsToAdd);
            }
        }
    }

    /**
     * Returns a clone of the item as a currency-code column, or null when any of these holds: the
     * item has no column, codes are hidden, the field is not a currency, or it already references
     * CurrencyCode. The reference is read from related.related when that nested document exists,
     * otherwise from related.
     */
    private @Nullable Document addCurrencyColumnIfNeeded(Document content, Document fieldTypeMap) {
        Integer column = content.getInteger("column");
        if (column != null && createCurrencyCodeColumn && isCurrency(fieldTypeMap, content)) {
            Document related = content.getDocument("related");
            String relatedReference = null;
            boolean hasNestedRelated = false;
            if (related != null) {
            	Document nestedRelated = related.getDocument("related");
            	if(nestedRelated != null) {
            		hasNestedRelated = true;
            		relatedReference = nestedRelated.getString("reference");
            	} else { 
            		relatedReference = related.getString("reference");
            	}
            }

            if (!StringUtils.equals("CurrencyCode", relatedReference)) {
                // A JSON round trip gives a deep copy, so later edits to the clone leave the
                // source item untouched.
                Document currencyCode = Document.parse(content.toJson());
                String newContentItemId = UUID.randomUUID().toString()
        		;
        		currencyCode.put("contentItemId", newContentItemId);
                // Formula clones keep their reference, point back to the source item's id, and
                // record their own new id in FormatAsCurrencyContentItemIds. That list must
                // already exist in the JSON.
                if (StringUtils.equals("formula", currencyCode.getString("type"))) {
                    currencyCode.put("isCurrencyCodeColumn", true);
                    currencyCode.put("currencyCodeVarContentItemId", content.getString("contentItemId"));
                    reportBuilderGenerator.getJson().getList("FormatAsCurrencyContentItemIds", String.class)
                            .add(newContentItemId);
                } else {
                    Document currencyCodeRelated = new Document("reference", "CurrencyCode");
                    // For example, reference "Amount" becomes "Amount_CurrencyCode". The
                    // CurrencyCode relation is set at the same nesting depth where the original
                    // reference was read.
                    currencyCode.put("reference", currencyCode.getString("reference", "") + "_CurrencyCode");
                    if(hasNestedRelated) {
                    	currencyCode.getDocument("related").put("related", currencyCodeRelated);
                    } else {
                        currencyCode.put("related", currencyCodeRelated);
                    }
                }
                addCurrencyCodeVariableReferenceIfNeeded(currencyCode);

                List<Document> currencyCodeItems = currencyColumns.computeIfAbsent(column, k -> new ArrayList<>());
                currencyCodeItems.add(currencyCode);
                return currencyCode;
            }
        }
        return null;
    }

    /**
     * Leaves variableReference unchanged when calculation is null or fieldValue.
     */
    private static void addCurrencyCodeVariableReferenceIfNeeded(Document currencyCodeContentItem) {
        String calculation = currencyCodeContentItem.getString("calculation");
        if (calculation != null && !StringUtils.equals("fieldValue", calculation)) {
            String variableReference = currencyCodeContentItem.getString("variableReference");
            if (LABEL_CALCULATION_TYPES.contains(calculation)) {
                // field labels have variableReferences like &before-group_group-1_&after-group_&aggregation_group-1_tableId_refJEfeHkg5VQ.Description_align=left;color=green;style=normal;decoration=;background-color=
                // So keep everything from the last _ on to make it the CurrencyCode field label pattern:
                String variableReferenceSuffix = variableReference.substring(variableReference.lastIndexOf('_'));
                currencyCodeContentItem.put("variableReference", "CurrencyCode" + variableReferenceSuffix);
            } else if (variableReference != null && !variableReference.isEmpty()) {
                // For example, "Amount_rbsum" splits to "Amount" and becomes
                // "Amount_rbcurrencyCode"; everything from the first "_rb" on is dropped.
                String variableReferenceWithoutCalc = variableReference.split("_rb")[0];
                currencyCodeContentItem.put("variableReference", variableReferenceWithoutCalc + "_rbcurrencyCode");
            }
        }
    }

    private void addContentItems(Map<String, List<Document>> contentItemsToAdd) {
        for (Map.Entry<String, List<Document>> entry : contentItemsToAdd.entrySet()) {
            // A path like "/page/detail/content" splits into "", "page", "detail" and "content".
            // The loop skips the leading empty part, walks page then detail, and appends the items
            // to the detail document's content list.
            String[] pathArray = entry.getKey().split("/");
            if (pathArray.length > 1) {

                // Find the object at the path minus the last part
                // and add the content items to the array at the path.
                Document placeToAdd = json;
                for (int i = 1; i < pathArray.length - 1; i++) {
                    placeToAdd = placeToAdd.getDocument(pathArray[i]);
                }
                List<Document> listToAddTo = placeToAdd.getDocumentList(pathArray[pathArray.length - 1]);
                List<Document> items = entry.getValue();
                listToAddTo.addAll(items);
            }
        }
    }

    /**
     * Items with a column must carry an integer width; a missing one fails when it is unboxed for
     * the comparison.
     */
    private void processColumn(int column, Document content) {
        Integer width = content.getInteger("width");
        // The widest item wins: items 80 and 120 wide in column 2 leave column 2 at 120.
        Integer currentWidth = columnWidths.getOrDefault(column, 0);
        if (width > currentWidth) {
            columnWidths.put(column, width);
        }
        List<Document> itemsInColumn = columns.computeIfAbsent(column, k -> new ArrayList<>());
        itemsInColumn.add(content);
    }

    /**
     * A formula is typed by its format.dataItemOverride instead of its reference; without a
     * format, the reference is used.
     */
    private boolean isCurrency(Document fieldTypeMap, Document contentItem) {
        String dataItemRef = contentItem.getString("reference", "");
        if (StringUtils.equals("formula", contentItem.getString("type"))) {
            Document format = contentItem.getDocument("format");
            if (format != null) {
                dataItemRef = format.getString("dataItemOverride", "");
            }
        }

        boolean currencyTypeFound = false;
        String type = getDataItemType(dataItemRef, fieldTypeMap);
        currencyTypeFound = StringUtils.equals("Currency", type);

        // For example, "Orders_Total" is first looked up whole, then as "Orders" and "Total". Any
        // part typed Currency makes the item a currency.
        if (!currencyTypeFound && dataItemRef.contains("_")) {
            // If not found, check each _-separated part of the reference
            String[] dataItemRefs = dataItemRef.split("_");
            for (String dataItemSubstring : dataItemRefs) {
                String substringType = getDataItemType(dataItemSubstring, fieldTypeMap);
                if (StringUtils.equals("Currency", substringType)) {
                    currencyTypeFound = true;
                }
            }
        }

        return currencyTypeFound;
    }

    /**
     * Returns an empty string, if not found
     */
    private String getDataItemType(String dataItem, Document fieldTypeMap) {
        String type = "";
        if (fieldTypeMap.containsKey(dataItem)) {
            type = fieldTypeMap.getString(dataItem);
        } else {
            Document dataItemDoc = ProcessorUtilities.readDataItem(nwContext, dataItem);
            if (dataItemDoc != null) {
                type = dataItemDoc.getString("DataItemType", "");
            }
        }

        return type;
    }

    private boolean isSectionExcluded(String path) {
        Document section = getSectionFromContentPath(path.split("/"), json);
        return section.getBoolean("excludeFromExcel", false);
    }

    /**
     * Returns the section the content field is in
     */
    private static Document getSectionFromContentPath(String[] pathArray, Document doc) {
        // Returns the document that holds the path's last segment: "/body/detail/content" yields
        // the detail document. A path with no slash yields the root.
        if (pathArray.length > 1) {
            Document location = doc;
            for (int i = 1; i < pathArray.length - 1; i++) {
                location = location.getDocument(pathArray[i]);
            }
            return location;
        } else {
            return doc;
        }
    }

}
