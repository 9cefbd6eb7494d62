/*
 * Rewrites page number, page count and "page x of y" content items to fit a report's pagination
 * type. The constructor reads "page.pagination", defaulting to master. Group pagination marks the
 * first group to reset pagination, and falls back to report pagination when the report has no
 * groups. With master or ignore, accept tags items to be evaluated as Master. Otherwise it points
 * them at local variables evaluated Now, at Report end, or per first outer group. A combined "page
 * x of y" item is copied into separate number and count items, which go into the
 * PreprocessorContext's pagination map.
 */
package net.sysaza.reporting.jrxml;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.sysaza.reporting.types.ReportPaginationType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PaginationProcessor implements Consumer<Document> {
    private static final String EVAL_TIME_MASTER = "Master"; //$NON-NLS-1$
    private static final String EVAL_TIME_REPORT = "Report"; //$NON-NLS-1$
    private static final String EVAL_TIME_GROUP = "Group"; //$NON-NLS-1$
    private static final String EVAL_TIME_NOW = "Now"; //$NON-NLS-1$
    /**
     * Shared with later processing; split page items are added to its pagination content map.
     */
    private final PreprocessorContext context;
    private final ReportPaginationType paginationType;
    /**
     * Only set under group pagination; otherwise null.
     */
    private final String firstOuterGroupName;

    PaginationProcessor(PreprocessorContext context, Document reportJson) {
        this.context = context;
        Document pageInfo = reportJson.getDocument("page");
        // valueOf throws IllegalArgumentException when the stored name does not match a
        // ReportPaginationType constant exactly.
        ReportPaginationType definedPaginationType = ReportPaginationType
            .valueOf(pageInfo.getString("pagination",//$NON-NLS-1$
                ReportPaginationType.master.toString()));
        String definedFirstOuterGroupName = null;
        if (definedPaginationType.equals(ReportPaginationType.group)) {
            List<Document> groups = reportJson.getDocumentList(
                "groups"); //$NON-NLS-1$
            if (CollectionUtils.isNotEmpty(groups)) {
                Document firstOuterGroup = groups.get(0);
                definedFirstOuterGroupName = firstOuterGroup.getString("name");//$NON-NLS-1$ //$NON-NLS-2$
                // Writes straight into the caller's report JSON so the first group resets
                // pagination.
                firstOuterGroup.put("resetPagination", true);//$NON-NLS-1$
            } else {
                // Group pagination with no groups falls back to whole-report pagination.
                definedPaginationType = ReportPaginationType.report;
            }
        }
        paginationType = definedPaginationType;
        firstOuterGroupName = definedFirstOuterGroupName;
    }

    @SuppressWarnings("MultiBranchedSwitchStatement")
    @Override
    public void accept(@NonNull Document content) {
        String ref = content.getString("reference"); //$NON-NLS-1$
        // Switching on a null String throws, so every item passed in must carry a "reference";
        // other references are left unchanged.
        switch(ref) {
            case "nwsvpagenumber":
                processPageNumber(content); break;//$NON-NLS-1$
            case "nwsvpagecount":
                processPageCount(content); break;//$NON-NLS-1$
            case "nwsvpagenumberofcount":
                processPageNumberOfCount(content); break;//$NON-NLS-1$
        }
    }

    private void processPageNumber(Document content) {
        //If the form contains a master page
        //set use the item on the master form
        // and if the pagination type is ignore
        //as well

        if (paginationType != ReportPaginationType.master
            && paginationType != ReportPaginationType.ignore) {
            content.put("reference", "nwsvpagenumberLocal");//$NON-NLS-1$ //$NON-NLS-2$
            content.put("evaluationTime", EVAL_TIME_NOW); //$NON-NLS-1$
        } else {
            content.put("evaluationTime", EVAL_TIME_MASTER); //$NON-NLS-1$
        }
    }

    private void processPageCount(Document content) {
        if (paginationType != ReportPaginationType.master
            && paginationType != ReportPaginationType.ignore) {
            // Report pagination counts once at report end; group pagination counts per first outer
            // group and names it in evaluationGroup.
            if (paginationType == ReportPaginationType.report) {
                content.put("reference", "nwsvpagecountLocal");//$NON-NLS-1$ //$NON-NLS-2$
                content.put("evaluationTime", EVAL_TIME_REPORT); //$NON-NLS-1$
            } else {
                content.put("reference", "nwsvpagecountLocal");//$NON-NLS-1$ //$NON-NLS-2$
                content.put("evaluationTime", EVAL_TIME_GROUP); //$NON-NLS-1$
                content.put("evaluationGroup", firstOuterGroupName); //$NON-NLS-1$
            }
        } else {
            content.put("evaluationTime", EVAL_TIME_MASTER); //$NON-NLS-1$
        }
    }

    private void processPageNumberOfCount(Document content) {
        if (paginationType != ReportPaginationType.master
            && paginationType != ReportPaginationType.ignore) {
            String contentItemId = content.getString("contentItemId");//$NON-NLS-1$
            if (StringUtils.isEmpty(contentItemId)) {
                // A random id keeps the Number and Count keys unique when the item has none.
                contentItemId = UUID.randomUUID().toString();
            }

            //Marks the item to be split into separate number and count items
            content.put("reference", "nwsvpageSplit");//$NON-NLS-1$ //$NON-NLS-2$

            // Parsing the JSON twice yields two independent copies, so editing one copy leaves the
            // other and the original unchanged.
            String contentString = content.toJson();

            Document pageNumber = Document.parse(contentString);

            processPageNumber(pageNumber);
            // Replaces the nwsvpagenumberLocal reference set by processPageNumber, while the
            // evaluation time it set remains.
            pageNumber.put("reference", "nwsvpagenumberofcountLocal");//$NON-NLS-1$ //$NON-NLS-2$
            pageNumber.computeIfAbsent("style", k -> new Document());//$NON-NLS-1$
            pageNumber.getDocument("style").putIfAbsent("textAlignment",
                "Right");//$NON-NLS-1$ //$NON-NLS-2$
            // "width" and "x" must be present as integers, since they are unboxed to int.
            int originalWidth = pageNumber.getInteger("width");//$NON-NLS-1$
            // The number gets 80% and the count 20% of the width, both truncated. Width 100 gives
            // 80 and 20, with the count at x + 80; width 99 gives 79 and 19.
            int numberWidth = (int) (0.8 * originalWidth);
            pageNumber.put("width", numberWidth);//$NON-NLS-1$

            Document pageCount = Document.parse(contentString);

            processPageCount(pageCount);
            pageCount.computeIfAbsent("style", k -> new Document());//$NON-NLS-1$
            pageCount.getDocument("style").putIfAbsent("textAlignment",
                "Left");//$NON-NLS-1$ //$NON-NLS-2$
            int xPos = pageCount.getInteger("x"); //$NON-NLS-1$
            // The count starts where the number part ends.
            pageCount.put("x", xPos + numberWidth);//$NON-NLS-1$
            int countWidth = (int) (0.2 * originalWidth);
            pageCount.put("width", countWidth); //$NON-NLS-1$

            String pageNumberKey = contentItemId + "Number";//$NON-NLS-1$
            String pageCountKey = contentItemId + "Count"; //$NON-NLS-1$

            // The original item keeps only the keys of its two parts, and the parts themselves are
            // stored in the context under the same keys.
            content.put("contentRefPageNumber", pageNumberKey);//$NON-NLS-1$
            content.put("contentRefPageCount", pageCountKey); //$NON-NLS-1$

            context.getPaginationContentItems().put(pageNumberKey,
                pageNumber);
            context.getPaginationContentItems().put(pageCountKey,
                pageCount);
        } else {
            content.put("evaluationTime", EVAL_TIME_MASTER); //$NON-NLS-1$
        }
    }
}
