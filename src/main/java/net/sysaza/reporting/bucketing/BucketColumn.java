/*
 * Defines what a report bucket column must answer for each record: whether the record falls in the
 * bucket, whether it counts toward a running total, which value to sum, and its label. A shared
 * helper builds a label by loading a merge-text template named in the bucket document and
 * interpolating every field of that document into it.
 */
package net.sysaza.reporting.bucketing;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.textinterpolation.MergeText;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled
public interface BucketColumn {

    String BUCKET_LABEL_MERGE_TEXT_TEMPLATE_KEY = "BucketLabelMergeTextTemplate";

    boolean isRecordInBucket(Object ... recordValues);

    boolean isRunningTotalRecordInBucket(Object ... recordValues);

    Object getRecordSummationValue(Object ... recordValues);

    String getLabel();

    static String evaluateMergeTextLabel(NwContext nwCtx, Document bucketDoc) {

        final String mergeTextTemplate = bucketDoc.getString(BUCKET_LABEL_MERGE_TEXT_TEMPLATE_KEY);

        // A null or empty template name gives an empty label, and no template is loaded.
        if (StringUtils.isEmpty(mergeTextTemplate)) {
            return "";
        }

        final MergeText mergeText;

        try {
            mergeText = MergeText.loadViaName(nwCtx, mergeTextTemplate);
        }
        catch (final NwException ex) {
            throw new NwReportingRuntimeException(
                ex, ReportingErrorCode.ERROR_LOADING_MERGE_TEXT_TEMPLATE, mergeTextTemplate
            );
        }

        final Map<String, Object> inputs = new HashMap<>();

        // Each document field becomes a string input through String.valueOf, so a null field value
        // arrives as the text "null".
        bucketDoc.forEach((k, v) -> inputs.put(k, String.valueOf(v)));

        return mergeText.getTextInterpolation().interpolate(inputs);
    }
}
