package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Preprocessing for the Jrxml Crosstab logic.
 */
@SuppressWarnings({"ClassCanBeRecord", "java:S1192"})
public class CrosstabPreProcessor implements Consumer<Document> {
    private final PreprocessorContext context;

    /**
     * @param context PreprocessorContext used for processing the input document and storing calculated values
     */
    public CrosstabPreProcessor(PreprocessorContext context) {
        this.context = context;
    }

    /**
     * Handles crosstab processing of the document passed in.
     *
     * @param content Document to be processed
     */
    @Override
    public void accept(Document content) {
        // Marks the whole content document so later stages can tell a crosstab definition from
        // ordinary report content.
        content.put("isCrosstabDefinition", true);
        var crosstab = content.getDocument("crosstab");
        var contentItemIds = new HashSet<String>();
        List<String> rowHeaderTotals = new ArrayList<>();
        List<String> columnHeaderTotals = new ArrayList<>();
        // Falls back to "0" when the crosstab has no contentItemId, so the crosstab info and the
        // trace warning still have a key.
        String crosstabContentItemId = content.getString("contentItemId", "0");

        // Header, row headers and column headers are all processed before cellData because the
        // detail-cell copies need the row and column total names gathered here.
        if (crosstab.containsKey("header")) {
            var header = crosstab.getDocument("header");
            processHeaderCellData(header, contentItemIds);
        }

        if (crosstab.containsKey("rowHeaders")) {
            rowHeaderTotals = processRowColumnHeader(crosstab.getDocumentList("rowHeaders"), contentItemIds);
        }

        if (crosstab.containsKey("columnHeaders")) {
            columnHeaderTotals = processRowColumnHeader(crosstab.getDocumentList("columnHeaders"), contentItemIds);
        }

        if (crosstab.containsKey("cellData")) {
            List<Document> cellData = crosstab.getDocumentList("cellData");

            if (cellData != null) {
                processCellData(
                        cellData, rowHeaderTotals, columnHeaderTotals, crosstabContentItemId, contentItemIds);
            }
        }

        // The set collapses duplicate ids; it is copied into a list for the context.
        context.addCrosstabInfo(crosstabContentItemId, new ArrayList<>(contentItemIds));
        context.enableCrosstabs();
    }

    // Registers a visibility formula as its own crosstab measure under a fresh random identifier,
    // written to both the measure info and the formula so the two stay linked. Each call yields a
    // new identifier, so the same formula visited twice gets two measures.
    void generateAndAddFormulaMeasureInfo(@NonNull final Document formula, @NonNull final Set<String> contentItemIds) {
        var measureInfo = new Document();
        measureInfo.put("measureClass", Boolean.class.getName());
        measureInfo.put("isFormula", true);
        String formulaIdentifier = UUID.randomUUID().toString();
        measureInfo.put("identifier", formulaIdentifier);
        formula.put("identifier", formulaIdentifier);
        context.addCrosstabMeasure(formulaIdentifier, measureInfo);
        contentItemIds.add(formulaIdentifier);
    }

    // Builds measure info for a calculated element and registers it under its contentItemId. The
    // field name joins up to four nested "related" references with underscores, for example
    // reference "order" with related "customer" gives "order_customer"; deeper nesting is ignored.
    void generateAndAddMeasureInfo(@NonNull Document content, @NonNull Set<String> contentItemIds) {
        // place info into measureinfo object for passing along to jrxml building
        var measureInfo = new Document();
        measureInfo.put("table", content.getString("table", ""));
        var fieldRef = new StringBuilder(content.getString("reference"));

        if (content.containsKey("related")) {
            var relatedField = content.getDocument("related");
            fieldRef.append("_").append(relatedField.getString("reference"));

            if (relatedField.containsKey("related")) {
                // more depth if needed here, or find a recursive method for handling it
                var relatedFieldSub = relatedField.getDocument("related");
                fieldRef.append("_").append(relatedFieldSub.getString("reference"));

                if (relatedFieldSub.containsKey("related")) {
                    var relatedFieldSubSub = relatedFieldSub.getDocument("related");
                    fieldRef.append("_").append(relatedFieldSubSub.getString("reference", ""));
                }
            }
        }

        measureInfo.put("fieldName", fieldRef.toString());
        measureInfo.put("measureCalculation", content.getString("measureCalculation"));
        measureInfo.put("measureClass", content.getString("measureClass"));
        // The id is checked only after the field name is built, but before anything is added to
        // the context, so a missing or empty id leaves the context untouched.
        String contentItemId = content.getString("contentItemId");

        if (StringUtils.isEmpty(contentItemId)) {
            throw new NwReportingRuntimeException(ReportBuilderErrorCode.CROSSTAB_ELEMENT_MISSING_CONTENT_ID).writeToLog();
        }

        context.addCrosstabMeasure(contentItemId, measureInfo);
        contentItemIds.add(contentItemId);
    }

    // A null entry in a content list is skipped quietly rather than failing the crosstab.
    private void processSingleContent(Document content, Set<String> contentItemIds) {
        if (content == null) {
            return;
        }

        content.put("isCrosstabElement", true);
        // if calculation defined, tag it when appropriate
        // add measure info to main record as child doc, so that crosstab measures get built
        // a crosstab measure is defined as any calculation or calculation as a visibility
        if (content.containsKey("calculation")) {
            String calculationVal = content.getString("calculation");
            var calc = CalculationScopeMapping.Calculation.getFromNwValue(calculationVal);

            if (calc != null) {
                String crosstabCalc = "";
                String contentClass = "";

                // COUNT always yields a Long; the other supported calculations get a placeholder
                // class that CrosstabProcessor later replaces with the field's class. Any other
                // calculation leaves both strings empty, so no measure is created.
                switch (calc) {
                    case COUNT:
                        crosstabCalc = calc.getJrxmlVal();
                        contentClass = Long.class.getName();
                        break;

                    case AVERAGE, MAXIMUM, MINIMUM, SUBTOTAL, TOTAL:
                        crosstabCalc = calc.getJrxmlVal();
                        contentClass = "CROSSTAB_MEASURE_CLASS_UNKNOWN";
                        break;

                    default:
                        break;
                }

                if (!StringUtils.isAnyEmpty(crosstabCalc, contentClass)) {
                    content.put("measureClass", contentClass);
                    content.put("measureCalculation", crosstabCalc);
                    generateAndAddMeasureInfo(content, contentItemIds);
                }
            }

        }

        // FORMULAS make a separate one instead of anything else entirely
        if (content.containsKey("visibility")) {
            // A visibility entry must hold a "formula" document; the formula, not the content
            // item, becomes the measure.
            var visibility = content.getDocument("visibility");
            var formula = visibility.getDocument("formula");
            formula.put("isCrosstabElement", true);
            generateAndAddFormulaMeasureInfo(formula, contentItemIds);
        }
    }

    // Returns the names of headers with showTotals set, in list order; these names become the
    // rowRef or columnRef values of generated total cells. A null list gives an empty result.
    private List<String> processRowColumnHeader(List<Document> rowColumnHeaders, Set<String> contentItemIds) {
        var headerTotals = new ArrayList<String>();

        if (rowColumnHeaders != null) {
            for (Document rowColumnHeader : rowColumnHeaders) {
                if (rowColumnHeader.getBoolean("showTotals", false)) {
                    headerTotals.add(rowColumnHeader.getString("name"));
                }

                // inefficient, but more readable for the intent
                if (rowColumnHeader.containsKey("header")) {
                    var header = rowColumnHeader.getDocument("header");
                    processHeaderCellData(header, contentItemIds);
                }

                if (rowColumnHeader.containsKey("totalHeader")) {
                    var totalHeader = rowColumnHeader.getDocument("totalHeader");
                    processHeaderCellData(totalHeader, contentItemIds);
                }
            }
        }

        return headerTotals;
    }

    private void processHeaderCellData(Document header, Set<String> contentItemIds) {
        if (header != null && header.containsKey("cellData")) {
            var headerCellData = header.getDocument("cellData");
            processCellContent(headerCellData, contentItemIds);
        }
    }

    // Handles a container whose "content" is a list of content documents; a missing key or null
    // list is a no-op.
    private void processCellContent(Document contentContainer, Set<String> contentItemIds) {
        if (contentContainer != null && contentContainer.containsKey("content")) {
            List<Document> contentList = contentContainer.getDocumentList("content");

            if (contentList != null) {
                for (Document content : contentList) {
                    processSingleContent(content, contentItemIds);
                }
            }
        }
    }

    // Classifies each cell: one with a rowRef or columnRef is a total cell, keyed by the pair with
    // missing refs read as "". A repeated pair or a second cell without refs throws. Each cell
    // gets a default style ref and its JRXML style.
    private void processCellData(List<Document> cellData, List<String> rowTotalRef, List<String> columnTotalRef, String crosstabContentItemIds, Set<String> contentItemIds) {
        if (CollectionUtils.isEmpty(cellData)) {
            return;
        }

        Document detailCell = null;
        var existingRowColumnRefs = new ArrayList<Pair<String, String>>();

        for (Document cell : cellData) {
            // handle contents
            processCellContent(cell, contentItemIds);

            // row and column refs identify a total cell
            // effectively row is X and col is Y
            if (cell.containsKey("rowRef") || cell.containsKey("columnRef")) {
                String rowRef = cell.getString("rowRef", "");
                String columnRef = cell.getString("columnRef", "");
                var rowColumnRef = Pair.of(rowRef, columnRef);

                if (existingRowColumnRefs.contains(rowColumnRef)) {
                    throw new NwReportingRuntimeException(ReportBuilderErrorCode.CROSSTAB_DUPLICATE_TOTAL_CELL).writeToLog();
                } else {
                    existingRowColumnRefs.add(rowColumnRef);

                    // default crosstabStyleRef is total if no other information is passed in
                    if (!cell.containsKey("crosstabStyleRef")) {
                        cell.put("crosstabStyleRef", "total");
                    }

                    cell.put("jrxmlStyle", convertStyleRefToJrxml(cell.getString("crosstabStyleRef")));
                }
            } else { // default to detail cell if there is no data for row/column refs
                if (detailCell != null) {
                    // we have more than one detail cell somehow
                    throw new NwReportingRuntimeException(ReportBuilderErrorCode.CROSSTAB_DUPICATE_DETAIL_CELL).writeToLog();
                } else {
                    detailCell = cell;

                    // default crosstabStyleRef is detail if no other information is passed in
                    if (!cell.containsKey("crosstabStyleRef")) {
                        cell.put("crosstabStyleRef", "detail");
                    }

                    cell.put("jrxmlStyle", convertStyleRefToJrxml(cell.getString("crosstabStyleRef")));
                }
            }
        }

        // With no detail cell there is nothing to copy, so no totals are generated and only a
        // trace message is written.
        if (detailCell == null) {
            // technically there should be a detail/default cell, determine what to do if missing
            // (eg. throw error or keep going with warning message stored somewhere)
            NwServerLogger.trace(() -> String.format("Warning: Crosstab with content id [%s] has no detail cell", crosstabContentItemIds));
        } else {
            // only if we have a detail cell can we do row and/or column totals
            processDetailCellCopy(cellData, rowTotalRef, columnTotalRef, detailCell, existingRowColumnRefs);
        }
    }

    // Appends a copy of the detail cell for each row total (row, ""), each column total ("",
    // column), and, when both lists are non-empty, each row and column pair. Pairs already defined
    // explicitly are not overwritten. For example, rows [A] and columns [X, Y] with nothing
    // defined add (A,""), ("",X), ("",Y), (A,X) and (A,Y).
    private static void processDetailCellCopy(
            final @NonNull List<Document> cellData,
            final @NonNull List<String> rowTotalRef,
            final @NonNull List<String> columnTotalRef,
            final @NonNull Document detailCell,
            final @NonNull List<Pair<String, String>> existingRowColumnRefs) {
        // copy the detail cell as a row total and column total
        // first loop for row total copies
        boolean processRowTotals = false;

        if (CollectionUtils.isNotEmpty(rowTotalRef)) {
            processRowTotals = true;

            for (String rowTotal : rowTotalRef) {
                var rowColumnRef = Pair.of(rowTotal, "");

                if (!existingRowColumnRefs.contains(rowColumnRef)) {
                    // The new cells are appended to cellData itself, so the caller's list grows;
                    // existingRowColumnRefs is not updated, which is why duplicate names in the
                    // totals lists would produce duplicate cells.
                    cellData.add(generateCellDataCopy(detailCell, rowTotal, ""));
                }
            }
        }

        // second loop for column total copies
        boolean processColumnTotals = false;

        if (CollectionUtils.isNotEmpty(columnTotalRef)) {
            processColumnTotals = true;

            for (String columnTotal : columnTotalRef) {
                var rowColumnRef = Pair.of("", columnTotal);

                if (!existingRowColumnRefs.contains(rowColumnRef)) {
                    cellData.add(generateCellDataCopy(detailCell, "", columnTotal));
                }
            }
        }

        // last, join row totalRef and columnTotalRef, make copy for that (if there are cells defined)
        if (processRowTotals && processColumnTotals) {
            for (String rowTotal : rowTotalRef) {
                // need to loop again since it can't be combined with above as there may be missing row/column totals
                for (String columnTotal : columnTotalRef) {
                    var rowColumnRef = Pair.of(rowTotal, columnTotal);

                    if (!existingRowColumnRefs.contains(rowColumnRef)) {
                        cellData.add(generateCellDataCopy(detailCell, rowTotal, columnTotal));
                    }
                }
            }
        }
    }

    private static Document generateCellDataCopy(Document detailCellData, String rowTotalRef, String columnTotalRef) {
        // The copy goes through JSON so that nested documents are not shared with the detail cell.
        var copyCellData = Document.parse(detailCellData.toJson());
        // use total formatting automatically here
        copyCellData.put("crosstabStyleRef", "total");
        // Forced to the total style even if the detail cell had its own crosstabStyleRef.
        copyCellData.put("jrxmlStyle", "Crosstab_CT");

        // Empty refs are left out rather than stored as "", matching a total cell that has only
        // one side.
        if (StringUtils.isNotEmpty(rowTotalRef)) {
            copyCellData.put("rowRef", rowTotalRef);
        }

        if (StringUtils.isNotEmpty(columnTotalRef)) {
            copyCellData.put("columnRef", columnTotalRef);
        }

        return copyCellData;
    }

    // Unknown style refs fall back to the detail style.
    private static String convertStyleRefToJrxml(@NonNull String crosstabStyleRef) {
        // need to convert to the list of values that nodes are
        return switch (crosstabStyleRef) {
            case "header" -> "Crosstab_CH";

            case "total" -> "Crosstab_CT";

            case "group" -> "Crosstab_CG";

            case "detail" -> "Crosstab_CD";

            default -> "Crosstab_CD";
        };
    }
}
