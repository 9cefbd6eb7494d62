/*
 * Expands bucket columns in the report JSON in place. The bands are scanned in order: column
 * header, column footer, detail, each group header and footer, then summary. The scan finds the
 * single bucket data item and the horizontal and Excel-column extent of all bucketed content
 * items. If nothing is bucketed, the report is left as it is. If no bucket definition name is
 * given in the parameters, the bucketed items are removed. Otherwise the definition is loaded and
 * seeded, the page is widened if needed, and each bucketed item is copied once per extra bucket
 * column and shifted right.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.NwReportUtils;
import net.sysaza.reporting.bucketing.BucketDefinition;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * <p>
 *   Processing for Reports that does the required work to make bucket reports function.  This includes exploding
 *   the number of bucket columns based on the amount of buckets in a {@link
 *   net.sysaza.reporting.bucketing.BucketDefinition BucketDefinition}, updating the report source with a list of
 *   field names that are needed for the bucket filter comparators and widening the page when the buckets need more
 *   width than the page provides.
 * </p>
 *
 * <p>
 *   {@link net.sysaza.reporting.bucketing.BucketDefinition BucketDefinition}'s seeded bucket column information is
 *   also stored here as <code>_rbBucketDefinition</code>.
 * </p>
 */
public class BucketPreProcessor {

    private final NwContext nwCtx;
    /**
     * Modified in place: the page size, the "fields" list, the stored bucket definition and the
     * band content items.
     */
    private final Document reportJson;
    /**
     * Read for the bucket definition name, keyed by the bucket data item, and handed to the
     * definition when seeding its columns.
     */
    private final Document reportParameters;

    public BucketPreProcessor(final NwContext nwCtx,
                              final Document reportJson,
                              final Document reportParameters) {
        this.nwCtx = nwCtx;
        this.reportJson = reportJson;
        this.reportParameters = reportParameters;
    }

    public void process() {
        // Each band's list is fetched once; the same lists are used for the scan and later for
        // removal or duplication.
        List<Document> headerContent = NwReportUtils.getContentItems(this.reportJson, List.of("column", "header"));
        List<Document> footerContent = NwReportUtils.getContentItems(this.reportJson, List.of("column", "footer"));
        List<Document> detailContent = NwReportUtils.getContentItems(this.reportJson, List.of("detail"));
        List<Document> summaryContent = NwReportUtils.getContentItems(this.reportJson, List.of("summary"));
        List<Document> groups = this.reportJson.getDocumentList("groups");

        // One box gathers the extent across every band, so the column width covers the union of
        // all bucketed items.
        ColumnBox columnBox = new ColumnBox();
        setBucketReferenceAndColumnSize(columnBox, headerContent);
        setBucketReferenceAndColumnSize(columnBox, footerContent);
        setBucketReferenceAndColumnSize(columnBox, detailContent);

        if (groups != null) {
            for (Document group : groups) {
                setBucketReferenceAndColumnSize(columnBox, NwReportUtils.getContentItems(group, List.of("header")));
                setBucketReferenceAndColumnSize(columnBox, NwReportUtils.getContentItems(group, List.of("footer")));
            }
        }

        setBucketReferenceAndColumnSize(columnBox, summaryContent);

        // If no content item names a bucket, no changes are made.
        if (!columnBox.bucketReferenceSet) {
            return;
        }

        // A missing or empty parameter counts as no bucket selected.
        String bucketName = this.reportParameters.getString(columnBox.bucketDataItem);
        if (StringUtils.isEmpty(bucketName)) {
            // No bucket was selected so remove all bucket related ContentItems
            removeBucketContentItems(headerContent);
            removeBucketContentItems(footerContent);
            removeBucketContentItems(detailContent);

            if (groups != null) {
                for (Document group : groups) {
                    removeBucketContentItems(NwReportUtils.getContentItems(group, List.of("header")));
                    removeBucketContentItems(NwReportUtils.getContentItems(group, List.of("footer")));
                }
            }

            removeBucketContentItems(summaryContent);
            return;
        }

        BucketDefinition bucketDefinition;
        try {
            // A load failure is traced and rethrown as a runtime reporting error that carries the
            // bucket name.
            bucketDefinition = BucketDefinition.loadAsUser(BucketDefinition.class, this.nwCtx, null, bucketName);
        } catch (NwException ex) {
            NwServerLogger.trace(() -> String.format("Error loading bucket definition [%s]", bucketName), ex);
            throw new NwReportingRuntimeException(ReportingErrorCode.ERROR_LOADING_BUCKETING_DEFINITION, bucketName);
        }
        // Columns are seeded from the report parameters before the column count, the comparator
        // fields and the labels below are read.
        bucketDefinition.seedBucketColumns(this.nwCtx, this.reportParameters);

        int bucketColumns = bucketDefinition.getColumnCount();
        List<String> bucketComparatorFields = bucketDefinition.getComparatorFieldReferences();

        // Store the seeded bucket definition with the report json.
        this.reportJson.put("_rbBucketDefinition", bucketDefinition);

        // Bucket comparator fields are required to be queried for by a report
        this.reportJson.getDocumentList("fields")
            .addAll(bucketComparatorFields.stream().map(f -> new Document("name", f)).toList());

        // How much width will every bucket need.
        int columnWidth = columnBox.xMax - columnBox.xMin;

        // Widen the page when the buckets require more space than is available on the current page.
        int currentPageWidth = this.reportJson.getDocument("page").getInteger("width");
        // Margins default to 0, but "width" has no default, so the page must define it.
        int currentPageLeftMargin = this.reportJson.getDocument("page").getInteger("leftMargin", 0);
        int currentPageRightMargin = this.reportJson.getDocument("page").getInteger("rightMargin", 0);

        // For example, with a left margin of 20, xMin of 100, 4 columns of width 60 and a right
        // margin of 20, the required width is 20+100+240+20=380. A 300-wide page then becomes 380
        // wide with a column width of 340.
        int bucketPageRequiredWidth = currentPageLeftMargin + columnBox.xMin + (bucketColumns * columnWidth)
            + currentPageRightMargin;

        if (bucketPageRequiredWidth > currentPageWidth) {
            Document reportPage = this.reportJson.getDocument("page");
            reportPage.put("width", bucketPageRequiredWidth);
            int pageColumnWidth = bucketPageRequiredWidth - currentPageLeftMargin - currentPageRightMargin;
            reportPage.put("columnWidth", pageColumnWidth);
        }

        // Duplicate all ContentItems that exist within header, detail, footer and summary bands for every bucketed row
        int excelColOffset = (columnBox.excelColHigh - columnBox.excelColLow) + 1;
        duplicateBucketContentItems(bucketDefinition, headerContent, columnWidth, excelColOffset);
        duplicateBucketContentItems(bucketDefinition, detailContent, columnWidth, excelColOffset);
        duplicateBucketContentItems(bucketDefinition, footerContent, columnWidth, excelColOffset);

        if (groups != null) {
            for (Document group : groups) {
                duplicateBucketContentItems(bucketDefinition, NwReportUtils.getContentItems(group, List.of("header")), columnWidth, excelColOffset);
                duplicateBucketContentItems(bucketDefinition, NwReportUtils.getContentItems(group, List.of("footer")), columnWidth, excelColOffset);
            }
        }

        duplicateBucketContentItems(bucketDefinition, summaryContent, columnWidth, excelColOffset);
    }

    /**
     * The first bucket reference seen fixes the data item; any later item naming a different
     * bucket aborts the report.
     */
    private static void setBucketReferenceAndColumnSize(final ColumnBox columnBox,
                                                        final List<Document> contentItems) {
        for (Document content : contentItems) {
            if (!isInBucket(content)) {
                continue;
            }

            String bucketReference = getBucketReference(content);
            if (!columnBox.bucketReferenceSet) {
                columnBox.bucketDataItem = bucketReference;
                columnBox.bucketReferenceSet = true;
            }

            // Report builder only supports a single bucket for a report.  If more buckets are found during iteration,
            // this is considered a fatal error.
            if (!StringUtils.equals(columnBox.bucketDataItem, bucketReference)) {
                throw new NwReportingRuntimeException(ReportingErrorCode.ONLY_ONE_BUCKET_DEFINITION_SUPPORTED_PER_REPORT);
            }

            // Track the horizontal extent of the bucket content.
            int contentMinX = content.getInteger("x");
            int contentMaxX = contentMinX + content.getInteger("width");
            if (contentMinX < columnBox.xMin) {
                columnBox.xMin = contentMinX;
            }
            if (contentMaxX > columnBox.xMax) {
                columnBox.xMax = contentMaxX;
            }

            // Track the lowest and highest Excel column used by the bucket content.
            int column = content.getInteger("column", -1);
            if (column != -1) {
                // The first item with a column sets both bounds; later items only push the low
                // bound down or the high bound up.
                if (columnBox.excelColLow == -1 || columnBox.excelColHigh == -1) {
                    columnBox.excelColLow = column;
                    columnBox.excelColHigh = column;
                } else if (column < columnBox.excelColLow) {
                    columnBox.excelColLow = column;
                } else if (column > columnBox.excelColHigh) {
                    columnBox.excelColHigh = column;
                }
            }
        }
    }

    /**
     * Each bucketed item keeps its place as bucket column 0 and gains columnCount-1 copies for
     * columns 1 and up. With a count of 0 or 1, no copies are made. Copies are collected first and
     * appended after the loop, so the list is not changed while it is being iterated.
     */
    private static void duplicateBucketContentItems(final BucketDefinition bucketDefinition, final List<Document> contentItems,
                                             final int columnWidth, final int excelColumnOffset) {
        int columnCount = bucketDefinition.getColumnCount();
        List<Document> contentItemsToAdd = new ArrayList<>();

        for (Document content : contentItems) {
            if (!isInBucket(content)) {
                continue;
            }

            content.put("BucketColumnIndex", 0); // Zero-based index.

            boolean addBucketVisibility = false;
            String calculation = content.getString("calculation", "");
            // Both spellings of the bucket field value calculation are accepted.
            if (content.getString("type", "").equals("field") && (calculation.equals("bucket-fieldValue") || calculation.equals("bucketfieldValue")))  {
                addBucketVisibility = true;
                content.put("addBucketFieldValueModifier", true);
                // Mark the visibility with the bucket column index
                ((Document) content.computeIfAbsent("visibility", v -> new Document()))
                                        .append("BucketColumnIndex", 0).append("addBucketVisibility", false);
            }
            boolean addBucketLabel = false;
            if (content.getString("type", "").equals("label") && calculation.equals("bucketLabel")) {
                addBucketLabel = true;
                // The label comes from seeded column 0, so a bucket label needs at least one
                // seeded column.
                content.put("BucketLabel",  bucketDefinition.getSeededBucketColumns().get(0).getLabel());
                content.put("isBucketLabel", true);
            }

            for (int i = 1; i < columnCount; i++) {
                // The JSON round trip makes a deep copy, so a copy's nested visibility document is
                // not shared with the original. The copy starts with the original's index-0
                // markings, which are overwritten below.
                Document duplicateDocument = Document.parse(content.toJson());
                duplicateDocument.put("BucketColumnIndex", i);
                // The visibility index copied from the original is replaced with this copy's
                // column index.
                if (addBucketVisibility) {
                    ((Document) duplicateDocument.computeIfAbsent("visibility", v -> new Document()))
                        .append("BucketColumnIndex", i).append("addBucketVisibility", false);
                    duplicateDocument.put("addBucketFieldValueModifier", true);
                }
                if (addBucketLabel) {
                    duplicateDocument.put("BucketLabel",  bucketDefinition.getSeededBucketColumns().get(i).getLabel());
                    duplicateDocument.put("isBucketLabel", true);
                }

                // Move duplicated Document to the right according to bucket column definition settings.
                int x = duplicateDocument.getInteger("x");
                // For example, x=100 with a column width of 60 gives copy 2 an x of 220.
                duplicateDocument.put("x", x + (columnWidth * i));

                // Shift the Excel column of the duplicated Document as well.
                int excelColumn = duplicateDocument.getInteger("column", -1);
                if (excelColumn != -1) {
                    duplicateDocument.put("column", excelColumn + (excelColumnOffset * i));
                }

                contentItemsToAdd.add(duplicateDocument);
            }
        }

        // Copies go after all the original items of the list.
        contentItems.addAll(contentItemsToAdd);
    }

    private static boolean isInBucket(final Document contentItem) {
        // A missing or empty "bucket" value means the item is not bucketed.
        return StringUtils.isNotEmpty(getBucketReference(contentItem));
    }

    private static String getBucketReference(final Document contentItem) {
        return contentItem.getString("bucket");
    }

    private static void removeBucketContentItems(final List<Document> contentItems) {
        contentItems.removeIf(BucketPreProcessor::isInBucket);
    }


    /**
     * The starting values are markers: xMin at Integer.MAX_VALUE and xMax at -1, so the first item
     * sets both, and -1 Excel bounds mean no column seen yet.
     */
    private static class ColumnBox {

        int xMin;
        int xMax;
        int excelColLow;
        int excelColHigh;
        String bucketDataItem;
        boolean bucketReferenceSet;

        public ColumnBox() {
            xMin = Integer.MAX_VALUE;
            xMax = -1;
            excelColLow = -1;
            excelColHigh = -1;
            bucketDataItem = null;
            bucketReferenceSet = false;
        }
    }
}
