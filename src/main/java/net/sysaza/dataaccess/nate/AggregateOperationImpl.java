/*
 * Runs a fetch specification through the base query operation and hands the open fetch to a result
 * set that reads it as documents. The result set delegates every call to that single fetch. Its
 * next reads whatever row the fetch currently holds without moving it, so each next relies on a
 * preceding hasNext.
 */
package net.sysaza.dataaccess.nate;

import java.util.NoSuchElementException;

import net.sysaza.dataaccess.NwFetch;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Aggregate operation that runs the fetch specification and exposes its result as a result set.
 */
class AggregateOperationImpl extends QueryOperationBase implements AggregateOperation {

    AggregateOperationImpl(NwContext ctx, @NonNull FetchSpecification fetchSpec) {
        super(ctx, fetchSpec);
    }

    @Override
    public AggregateResultSet execute() throws NwException {
        // The fetch stays open inside the returned result set, and the caller releases it through
        // close.
        return new AggregateResultSetImpl(super.executeFetch(false));
    }

    /**
     * Wraps an NwFetch object and exposes its rows as an iterator of documents.
     */
    private static class AggregateResultSetImpl implements AggregateResultSet {

        private final NwFetch nwFetch;

        private AggregateResultSetImpl(NwFetch fetch) {
            nwFetch = fetch;
        }

        @Override
        public long getTotalRecordCount() throws NwException {
            return nwFetch.getResultSize();
        }

        @Override
        public void close() throws NwException {
            nwFetch.close();
        }

        @Override
        public boolean hasNext() {
            return nwFetch.getNextRow();
        }

        @Override
        public Document next() {
            try {
                return nwFetch.getDocumentRowData();
            } catch (NwException ex) {
                NwServerLogger.error("Error processing fetch result",ex);
                // A failure reading the row is logged and rethrown as NoSuchElementException, the
                // unchecked type Iterator.next permits, keeping only the message text.
                throw new NoSuchElementException(ex.getMessage());
            }
        }

    }

}
