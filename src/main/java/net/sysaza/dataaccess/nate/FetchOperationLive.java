package net.sysaza.dataaccess.nate;

import java.util.NoSuchElementException;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Nate implementation of Fetch BLC
 */
class FetchOperationLive extends FetchOperationBase {

    FetchOperationLive(@NonNull final NwContext ctx,
                       @NonNull final FetchSpecification fetchSpec) {
        super(ctx, fetchSpec);
    }

    @Override
    public ResultSet execute() throws NwException {
        return execute(false);
    }

    /**
     * A live fetch rejects disposition filters and returns nothing for logic block tables. Fetches
     * nested inside it are forced live as well.
     */
    @Override
    public ResultSet execute(boolean includeDeleted) throws NwException {
        //--------------------------------------------------------------------------
        // This class allows no disposition filters in the specification.
        //--------------------------------------------------------------------------
        final Set<NateDisposition> dispositions = getFetchSpecification().getDispositions();
        // An empty set is allowed; only a non-empty set is an error.
        if (dispositions != null && !dispositions.isEmpty()) { // "LIVE" fetches don't allow these
            throw new NwSysNateException(NwSysNateException.ErrorCode.DISPOSITIONS_IN_LIVE_FETCH);
        }

        //--------------------------------------------------------------------------
        // Logic block tables yield no records here; return an empty result set.
        //--------------------------------------------------------------------------
        final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(getNwContext(), getTable());
        if (NateUtils.isLogicBlockTable(getNwContext(), tableBdm)) {
            return new EmptyStreamingResultSetImpl();
        }

        // The finally block restores the force-live flag to its earlier value, even when the
        // fetch throws, so an enclosing live fetch stays forced live.
        final boolean wasForceLiveFetch = NateQuerySupportImpl.isForceLiveFetch(getNwContext());
        try {
            // Insert a signal into the NwContext to tell future fetches that they too should
            // be live - in the flow of this level one fetch, recursively called fetches should
            // be live too.
            NateQuerySupportImpl.setForceLiveFetch(getNwContext(), true);
            return super.execute(includeDeleted);
        } finally {
            // Remove the signal we inserted above unless an enclosing live fetch set it.
            NateQuerySupportImpl.setForceLiveFetch(getNwContext(), wasForceLiveFetch);
        }
    }

    /**
     * Stands in for a live fetch on a logic block table. It has no rows, a count of 0, and its
     * close does nothing.
     */
    private static class EmptyStreamingResultSetImpl implements ResultSet {
        @Override
        public void close() throws NwException {
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public NateRecord next() {
            throw new NoSuchElementException();
        }

        @Override
        public long getTotalRecordCount() {
            return 0;
        }

        @Override
        public boolean getExceededMaxRecordCount() {
            return false;
        }
    }
}
