/*
 * Fetch logic shared by the live and Nate fetch operations. execute adjusts the fetch
 * specification, runs the query through the base class with the for-update flag, and wraps the
 * open fetch in a streaming result set. That result set turns each row into a NateRecord: it
 * resolves the disposition, unobscures deleted rows, chooses the base version, strips internal
 * fields, and copies the fetch's UI hints into the context once. setForUpdate only affects an
 * execute called after it.
 */
package net.sysaza.dataaccess.nate;

import java.util.List;
import java.util.NoSuchElementException;

import net.sysaza.dataaccess.NwFetch;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Nate implementation of Fetch BLC
 */
abstract class FetchOperationBase extends QueryOperationBase implements FetchOperation {

    /**
     * Passed to executeFetch, so a fetch is not for-update unless setForUpdate(true) ran first.
     */
    private boolean forUpdate = false;

    FetchOperationBase(@NonNull final NwContext ctx, @NonNull final FetchSpecification fetchSpec) {
        super(ctx, fetchSpec);
    }

    @Override
    public ResultSet execute(boolean includeDeleted) throws NwException {
        boolean stripLastModified = false;
        final List<String> fields = getFetchSpecification().getFields();
        final List<String> groupByFields = getFetchSpecification().getGroupBy();

        final NwContext ctx = getNwContext();

        // Example: fields [Name] with no groupBy adds nwLastModifiedDate, nwBaseVersion and
        // nwNateDisposition and sets stripLastModified. Fields [Name, nwLastModifiedDate] get the
        // same additions, but stripLastModified stays false. A null or empty field list, or any
        // groupBy, leaves the specification untouched.
        if ((fields != null) && !fields.isEmpty() &&
                ((groupByFields == null) || groupByFields.isEmpty())) {

            if (!fields.contains("nwLastModifiedDate")) {
                stripLastModified = true;
            }
            getFetchSpecification().addFields(
                List.of(
                    "nwLastModifiedDate",
                    "nwBaseVersion",
                    "nwNateDisposition"
                )
            );
        }
        // A container in template mode turns every fetch under it into a template fetch. The
        // isTemplateFetch check skips setting a flag that is already on.
        if (getNwContext().hasNateContainer()
            && NateService.getService().getContainer(ctx).isTemplateMode()
            && !getFetchSpecification().isTemplateFetch()) {
            getFetchSpecification().setIsTemplateFetch();
        }
        // stripLastModified travels with the result set because nwLastModifiedDate must stay
        // present until each row's base version has been read.
        return new StreamingResultSetImpl(ctx, getTable(), super.executeFetch(forUpdate), stripLastModified);
    }

    /**
     * Set the FetchOperation into 'for-update mode'.
     * @param flag
     */
    @Override
    public void setForUpdate( final boolean flag ) {
        this.forUpdate = flag;
    }

    /**
     * Lazy result set over an open NwFetch. Rows are read one at a time, and close must be called
     * to release the fetch.
     */
    private static class StreamingResultSetImpl implements ResultSet {
        private final NwFetch nwFetch;
        private final String table;
        private final NwContext ctx;
        /**
         * Ensures the whole fetch's UI hints are added to the context only once, on the first
         * record returned.
         */
        private boolean uiHintsSet = false;
        private final boolean stripLastModified;
        private final boolean hasContainer;

        StreamingResultSetImpl( final NwContext ctx,
                                final String table,
                                final NwFetch fetch,
                                final boolean stripLastModified) {
            this.ctx = ctx;
            this.table = table;
            this.nwFetch = fetch;
            this.stripLastModified = stripLastModified;
            this.hasContainer = ctx.hasNateContainer();
        }

        @Override
        public void close() throws NwException {
            // Callers must close the result set even when they stop iterating early.
            nwFetch.close();
        }

        @Override
        public boolean hasNext() {
            return nwFetch.getNextRow();
        }

        @Override
        public NateRecord next() {
            try {
                final List<InterfaceHints> uiHints = nwFetch.getRecordUIHints();
                boolean isRecordPending = false;
                Document dataDoc = nwFetch.getDocumentRowData();

                // A missing row ends iteration the Iterator way.
                if (dataDoc == null) {
                    throw new NoSuchElementException();
                }

                final String nwId = dataDoc.getString("nwId");

                // Records stay PRISTINE when there is no container, when the record is live, or
                // when the stored disposition is empty. Example: a non-live row with
                // nwNateDisposition "DELETED" gives DELETED with isRecordPending true.
                NateDisposition disposition = NateDisposition.PRISTINE;
                if (hasContainer) {
                    String nateIdValue = dataDoc.getString("nwNateId");
                    // Live records are always pristine; other records carry their own disposition.
                    if (!NateRecordType.LIVE_NATE_ID.equals(nateIdValue)) {
                        String dispositionValue = dataDoc.getString("nwNateDisposition");
                        if (!StringUtils.isEmpty(dispositionValue)) {
                            // An unknown name makes valueOf throw IllegalArgumentException, which
                            // the NwException handler below does not catch.
                            disposition = NateDisposition
                                .valueOf(dispositionValue);
                            isRecordPending = disposition != NateDisposition.PRISTINE;
                        }
                    }
                }

                // The document is obscured for deleted records. We need to reverse the process.
                if (disposition == NateDisposition.DELETED &&
                    CollectionUtils.isEmpty(nwFetch.getFetchSpec().getFields())) {
                    // Only full-document fetches are unobscured; a field-limited row is passed on
                    // as read. A deleted row without nwObscuredData is logged and rejected as
                    // malformed.
                    if (!dataDoc.containsKey("nwObscuredData")) {
                        NwServerLogger.error(String.format("Missing obscured data key, table=%s, nwId=%s", table, nwId));
                        throw new NwSysNateException(NwSysNateException.ErrorCode.MALFORMED_DELETION_DETECTED);
                    }
                    dataDoc = NateUtils.unobscureDataDocument(dataDoc);
                }

                // Pending records prefer nwBaseVersion and fall back to nwLastModifiedDate when it
                // is null or empty. Pristine records use nwLastModifiedDate.
                String baseVersion;
                if (isRecordPending) {
                    baseVersion = dataDoc.getString("nwBaseVersion");
                    if (StringUtils.isEmpty(baseVersion)) {
                        baseVersion = dataDoc.getString("nwLastModifiedDate");
                    }
                } else {
                    baseVersion = dataDoc.getString("nwLastModifiedDate");
                }

                if (stripLastModified) {
                    // This field was added by the base class because we need it for the
                    // base version field. The caller didn't actually ask for it, so remove it.
                    dataDoc.remove("nwLastModifiedDate");
                }

                // The internal id and pending-time fields are dropped. The resolved disposition is
                // written back, so a returned document carries nwNateDisposition even when the
                // stored row had none.
                dataDoc.remove("nwNateId");
                dataDoc.remove("nwNatePendingTime");

                dataDoc.put("nwNateDisposition", disposition.name());


                if( !uiHintsSet ) {
                    ctx.getUiHintsDoc().addAll(nwFetch.getUserInterfaceHints());
                    uiHintsSet = true;
                }

                // isDeleteOfPendingInsert defaults to false when the document has no
                // DeleteOfPendingInsert flag.
                return new NateRecord.Builder()
                    .nwId(nwId)
                    .table(table)
                    .dataDocument(dataDoc)
                    .disposition(disposition)
                    .baseVersion(baseVersion)
                    .uiHints(uiHints)
                    .isDeleteOfPendingInsert(dataDoc.getBoolean("DeleteOfPendingInsert", false))
                    .build();
            } catch (NwException ex) {
                // A failed row is logged and its messages are added to the context's error
                // document in the context locale. It is rethrown as NoSuchElementException because
                // Iterator.next cannot throw checked exceptions.
                String errMsg = String.format("Error processing fetch result from table %s: %s",
                    table, ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE));

                NwServerLogger.info(() -> errMsg, ex);
                ctx.getErrorDoc().addAll(NwException.checkException(ex).getMessageList(ctx.getLocale()));
                throw new NoSuchElementException(ex.getTranslatedMessage(ctx.getLocale()));
            }
        }

        @Override
        public long getTotalRecordCount() throws NwException {
            return nwFetch.getResultSize();
        }

        @Override
        public boolean getExceededMaxRecordCount() {
            // Reports the fetch's own flag for having hit its maximum record count.
            return nwFetch.getExceededMaxRecordCount();
        }
    }
}
