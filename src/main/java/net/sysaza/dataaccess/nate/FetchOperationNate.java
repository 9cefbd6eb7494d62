package net.sysaza.dataaccess.nate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Nate implementation of Fetch BLC
 */
class FetchOperationNate extends FetchOperationBase {

    /**
     * The names of every NateDisposition value, built once. A fetch's exclude set is made from
     * this by removing the requested dispositions.
     */
    private static final Set<String> ALL_DISPOSITIONS;
    static {
        Set<String> temp = new HashSet<>();
        for( NateDisposition d : NateDisposition.values() ) {
            temp.add(d.toString());
        }
        ALL_DISPOSITIONS = Collections.unmodifiableSet(temp);
    }

    FetchOperationNate(@NonNull final NwContext ctx,
                       @NonNull final FetchSpecification fetchSpec) {
        super(ctx, fetchSpec);
    }

    @Override
    public ResultSet execute() throws NwException {
        return execute(false);
    }

    /**
     * Sets include-deleted and the exclude dispositions on the container for the length of this
     * fetch, then restores the earlier values in finally.
     */
    @Override
    public ResultSet execute(boolean includeDeleted) throws NwException {

        //--------------------------------------------------------------------------
        // This class allows include-deleted ONLY if the query is looking for a
        // specific record by ID, or for the details of a header. With any other
        // query type, an "include-deleted is true" is an error.
        //--------------------------------------------------------------------------
        final Document filterDoc = getFilter();
        // Include-deleted is only allowed for an identity query or a single-header detail query.
        if( includeDeleted && !isIdentityQuery(filterDoc) && !isDetailQuery(filterDoc)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.INCLUDEDELETED_NOT_SUPPORTED);
        }

        //--------------------------------------------------------------------------
        // Handle the cases where include-disposition or include-deleted got turned on.
        // While LIVE fetches don't allow dispositions, non-LIVE one might.
        //--------------------------------------------------------------------------
        final Set<NateDisposition> includeSet = super.getFetchSpecification().getDispositions();
        // Include-deleted cannot be combined with a non-empty disposition filter.
        if( includeDeleted && (includeSet != null && !includeSet.isEmpty())) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.BAD_DISPOSITION_MIX);
        }

        Set<String> originalExcludeSet = null;
        final NwContext ctx = getNwContext();
        final NateContainerImpl container = (NateContainerImpl) NateService.getService().getContainer(ctx);

        // A non-null but empty include set still installs an exclude set. That set holds every
        // disposition.
        if (includeSet != null) {

            final Set<String> excludeSet = new HashSet<>(ALL_DISPOSITIONS);
            includeSet.forEach( d->
                excludeSet.remove(d.toString())
            );

            // Keeps the container's current exclude set so the finally block can put it back.
            originalExcludeSet = container.getQuerySupport().peekFetchExcludeDispositions(ctx);
            container.getQuerySupport().setFetchExcludeDispositions(ctx, excludeSet);
        }
        final boolean originalIncludeDeleted = container.isIncludeDeletedRecordsInFetch();

        try {
            container.setIncludeDeletedRecordsInFetch(includeDeleted);
            return super.execute(includeDeleted);
        } finally {
            container.setIncludeDeletedRecordsInFetch(originalIncludeDeleted);

            if (includeSet != null) {
                container.getQuerySupport().setFetchExcludeDispositions(ctx, originalExcludeSet);
            }
        }
    }

    /**
     * Takes a null filter, or any filter that is not exactly one String nwHeaderId, as not a
     * detail query.
     */
    private static boolean isDetailQuery( final Document filterDoc ) {
        // A deleted header may fetch its details: a filter with nwHeaderId as its single key.
        return filterDoc != null && filterDoc.size() == 1 &&
                filterDoc.containsKey("nwHeaderId") &&
                filterDoc.get("nwHeaderId") instanceof String;
    }
}
