package net.sysaza.customization.transforms.translationtransform;

import java.util.Map;
import java.util.function.Function;

import net.sysaza.customization.utils.CustomizationDBUtils;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Determines which records from a table need to be transformed based on the search criteria provided in passIfTransformCandidate(...)
 */
class TransformCandidateStreamer {
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
            "nwTenantStripe", NwDataFieldType.TEXT,
            "nwNateId", NwDataFieldType.ID,
            "IsCustomization", NwDataFieldType.TRUEFALSE
    );

    /**
     * Only live customization records on the caller's own tenant stripe are selected, since
     * tenancy handling is skipped in the query.
     */
    static final Function<String, Document> FILTER = tenant -> new Document()
            .append("nwTenantStripe", tenant)
            .append("IsCustomization", true)
            .append("nwNateId", NateRecordType.LIVE_NATE_ID);

    private final NwContext nwCtx;

    TransformCandidateStreamer(@NonNull NwContext nwCtx) {
        this.nwCtx = nwCtx;
    }

    /**
     * Retrieves transform candidates, and forwards matches to the callback
     *
     * @param tcx      context from which to derive calculations
     * @param callback function accepting 2 arguments : Base Document (possibly null) and Custom Document
     * @throws NwException Database error
     */
    void streamTransformCandidates(@NonNull TransformContext tcx, @NonNull TransformCandidateCallback callback) throws NwException {
        // Both the connection and the streamed result set are closed when streaming ends,
        // including on exceptions.
        try (
                NwDbConnection conn = NwDbConnection.getConnection(nwCtx, tcx.getEntry().getTableType());
                NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, tcx.getEntry())
                        .setStreamMode(true)
                        .setSkipTenancy(true)
                        .setSkipNateProcessing(true)
                        .setFieldTypeMap(FIELD_TYPE_MAP)
                        .setFilterCriteria(FILTER.apply(nwCtx.getTenant()))
                        .build()
                        .execute(conn)
        ) {
            while (result.hasNext()) {
                passIfTransformCandidate(tcx, result.next(), callback);
            }
        }
    }

    /**
     * Tests if the record is a viable transform candidate. Passes the candidate to the TransformCandidateCallback if acceptable
     *
     * @param tcx            the context from which to derive calculations
     * @param customRecord   record to test
     * @param callback       target of invocation
     * @throws NwException database error
     */
    void passIfTransformCandidate(@NonNull TransformContext tcx, @NonNull Document customRecord, @NonNull TransformCandidateCallback callback) throws NwException {
        // The callback runs once for each qualifying field, so a record with two candidate fields
        // is passed twice.
        for (String field : tcx.getFields()) {
            Object translationObject = customRecord.get(field);
            if (isCandidateForTransform(translationObject)) {
                // The base may be null when there is no base record; the callback must accept
                // that.
                Document base = CustomizationDBUtils.fetchBase(nwCtx, tcx.getTableName(), customRecord);
                callback.accept(base, customRecord);
            }
        }
    }

    /**
     * If the field is null, empty, or a document, it is considered as an acceptable candidate.
     *
     * @param fieldObject value of the translatable field
     * @return true if the candidate is acceptable
     */
    private static boolean isCandidateForTransform(@Nullable Object fieldObject) {
        // Null, empty strings and documents qualify; a non-empty string does not.
        return (fieldObject == null) || ((fieldObject instanceof String) && StringUtils.isEmpty((String) fieldObject)) || (fieldObject instanceof Document);
    }

    @FunctionalInterface
    interface TransformCandidateCallback {
        void accept(@Nullable Document baseRecord, @NonNull Document customRecord) throws NwException;
    }
}
