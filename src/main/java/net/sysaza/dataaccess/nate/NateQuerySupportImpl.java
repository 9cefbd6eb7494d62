/*
 * Picks the NATE id that the data layer uses for fetch, insert, update and delete, based on the
 * backing container's state and on context flags. Normally it is the container's own id. Insert,
 * update and delete switch to the live id while a container commit is in progress, and fetch
 * switches to it when the force-live flag is set on the context. An insert override, when set,
 * takes precedence over both. Fetch exclusions come from a context property when one is set,
 * otherwise from the container's include flags. StubQuerySupport gives fixed live-only answers.
 */
package net.sysaza.dataaccess.nate;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.ContainerFilterInfo;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implementation of the services handled by NATE containers.
 */
public class NateQuerySupportImpl extends NateQuerySupport {

    /**
     * The default excludes only DELETED, which is the set the derivation yields when deleted
     * records are excluded and inserted ones are included.
     */
    private final static Set<String> DEFAULT_FETCH_EXCLUDE_DISPOSITIONS =
        Set.of(NateDisposition.DELETED.toString());
    /**
     * Both keys store values on the NwContext, so they affect every support object sharing that
     * context, not just this instance.
     */
    private final static String EXCLUDE_DISPOSITION_SET_KEY = "_excludeDispositions";
    private static final String FORCE_LIVE_FETCH_KEY = "_forceLiveFetch";

    /**
     * NATE container this object has been created from.
     */
    private final NateContainerImpl nateContainer;

    /**
     * Null means no override, so the insert id follows the commit state.
     */
    private String overrideInsertNateId = null;

    /**
     * Create NATE query support for the given container.
     *
     * @param container Nate container to support
     */
    NateQuerySupportImpl(NateContainerImpl container) {
        if (container == null) {
            throw new IllegalArgumentException("NATE container can not be null");
        }
        this.nateContainer = container;
    }

    @Override
    public String getFetchNateId(NwContext ctx) {
        // The force-live flag affects fetch only, not the insert, update or delete ids.
        if (isForceLiveFetch(ctx)) {
            return NateRecordType.LIVE_NATE_ID;
        }
        return nateContainer.getNwId();
    }

    @Override
    public String getInsertNateId(NwContext ctx) {
        // A non-null override wins even while a commit is in progress.
        if (overrideInsertNateId == null) {
            if (nateContainer.isCommitOperationInProgress()) {
                return NateRecordType.LIVE_NATE_ID;
            }
            return nateContainer.getNwId();
        }
        return overrideInsertNateId;
    }

    @Override
    public String getUpdateNateId(NwContext ctx) {
        if (nateContainer.isCommitOperationInProgress()) {
            return NateRecordType.LIVE_NATE_ID;
        }
        return nateContainer.getNwId();
    }

    @Override
    public String getDeleteNateId(NwContext ctx) {
        if (nateContainer.isCommitOperationInProgress()) {
            return NateRecordType.LIVE_NATE_ID;
        }
        return nateContainer.getNwId();
    }

    @Override
    public @NonNull Set<String> getPendingUpdatesAndDeletes(NwContext nwCtx, String table) throws NwException {
        return nateContainer.getPendingUpdatesAndDeletes(nwCtx, table);
    }

    @Override
    public @NonNull Set<String> getPendingRowIds(NwContext nwCtx, String table) throws NwException {
        return nateContainer.getPendingRowIds(nwCtx, table);
    }

    @Override
    public Deque<ContainerFilterInfo> getNateContainerFilterInfo(NwContext nwCtx, String table)
            throws NwException {
        // A new empty HashSet is passed on every call.
        return nateContainer.getNateContainerFilterInfo(
            nwCtx, new HashSet<>(), table);
    }

    @Override
    public @NonNull Set<String> getPreviousPendingRowIds(String table) throws NwException {
        return nateContainer.getPreviousPendingRowIds(table);
    }

    @Override
    public boolean includeDeleted() {
        return nateContainer.isIncludeDeletedRecordsInFetch();
    }

    @Override
    public void setIncludeDeleted(boolean flag) {
        nateContainer.setIncludeDeletedRecordsInFetch(flag);
    }

    @Override
    public boolean includeInserted() {
        return nateContainer.isIncludeInsertedRecordsInFetch();
    }

    void setOverrideInsertNateId(String id) {
        overrideInsertNateId = id;
    }

    @Override
    public @NonNull Set<String> getFetchExcludeDispositions(NwContext ctx) {
        // A set stored on the context is returned as is and takes precedence over the container's
        // include flags.
        Set<String> result = ctx.getProperty(Set.class, EXCLUDE_DISPOSITION_SET_KEY);
        if (result == null) {
            result = DEFAULT_FETCH_EXCLUDE_DISPOSITIONS;
            // Examples: with deleted excluded and inserted included, the result is the default
            // {DELETED}. With both included, it is an empty set. With both excluded, it is
            // {DELETED, INSERTED}. With deleted included and inserted excluded, it is {INSERTED}.
            if (includeDeleted() || !includeInserted()) {
                result = new HashSet<>();
                if (!includeDeleted()) {
                    result.add(NateDisposition.DELETED.toString());
                }
                if (!includeInserted()) {
                    result.add(NateDisposition.INSERTED.toString());
                }
            }
        }
        // The default is built with Set.of, so it is immutable and callers cannot add to it.
        return result;
    }

    @Override
    public @Nullable SecurityProfile getRecordSecurityProfile(
            NwContext ctx, String tableName, String nwId) throws NwException {
        // This uses the container found on the context rather than nateContainer. It throws
        // CONTAINER_NOT_AVAILABLE when the context has none.
        if (ctx.hasNateContainer()) {
            NateContainerImpl container = NateContainerImpl.getContainer(ctx);
            return container.getRecordSecurityProfile(tableName, nwId);
        }
        throw new NwSysNateException(NwSysNateException.ErrorCode.CONTAINER_NOT_AVAILABLE);
    }

    /**
     * Return the set of disposition values to exclude from fetch stored in the context.
     *
     * @param ctx Current processing context
     * @return Set of disposition values to exclude or {@code null} if none is set
     */
    @Nullable Set<String> peekFetchExcludeDispositions(NwContext ctx) {
        // Unlike getFetchExcludeDispositions, this returns null when no set is stored instead of
        // deriving one.
        return ctx.getProperty(Set.class, EXCLUDE_DISPOSITION_SET_KEY);
    }

    /**
     * Set list of dispositions to exclude from fetch.
     *
     * @param ctx Current processing context
     * @param excludeSet Set of disposition values to exclude or {@code null} if none
     */
    void setFetchExcludeDispositions(NwContext ctx, Set<String> excludeSet) {
        // Passing null removes the property, so getFetchExcludeDispositions falls back to deriving
        // the set from the include flags.
        if (excludeSet != null) {
            ctx.setProperty(EXCLUDE_DISPOSITION_SET_KEY, excludeSet);
        } else {
            ctx.removeProperty(EXCLUDE_DISPOSITION_SET_KEY);
        }
    }

    static boolean isForceLiveFetch(NwContext ctx) {
        // A missing property reads as FALSE.
        return ctx.getProperty(Boolean.class, FORCE_LIVE_FETCH_KEY, Boolean.FALSE);
    }

    static void setForceLiveFetch(NwContext ctx, boolean flag) {
        // False removes the property rather than storing FALSE, which isForceLiveFetch also reads
        // as false.
        if (flag) {
            ctx.setProperty(FORCE_LIVE_FETCH_KEY, Boolean.TRUE);
        } else {
            ctx.removeProperty(FORCE_LIVE_FETCH_KEY);
        }
    }

    /**
     * Answers used when no container backs the query support: every id is live, the pending sets
     * and the filter deque are empty, and setIncludeDeleted does nothing.
     */
    public static class StubQuerySupport extends NateQuerySupport {

        @Override
        public String getFetchNateId(NwContext ctx) {
            return NateRecordType.LIVE_NATE_ID;
        }

        @Override
        public String getInsertNateId(NwContext ctx) {
            return NateRecordType.LIVE_NATE_ID;
        }

        @Override
        public String getUpdateNateId(NwContext ctx) {
            return NateRecordType.LIVE_NATE_ID;
        }

        @Override
        public String getDeleteNateId(NwContext ctx) {
            return NateRecordType.LIVE_NATE_ID;
        }

        @Override
        public @NonNull Set<String> getPendingUpdatesAndDeletes(NwContext nwCtx, String table) {
            return Collections.emptySet();
        }

        @Override
        public @NonNull Set<String> getPendingRowIds(NwContext nwCtx, String table) {
            return Collections.emptySet();
        }

        @Override
        public Deque<ContainerFilterInfo> getNateContainerFilterInfo(NwContext nwCtx, String table)
                throws NwException {
            return new ArrayDeque<>();
        }

        @Override
        public @NonNull Set<String> getPreviousPendingRowIds(String table) {
            return Collections.emptySet();
        }

        @Override
        public boolean includeDeleted() {
            // These fixed flags match the case where deleted records are excluded and inserted
            // ones are included.
            return false;
        }

        @Override
        public void setIncludeDeleted(boolean flag) {
            // NOP
        }

        @Override
        public boolean includeInserted() {
            return true;
        }

        @Override
        public @NonNull Set<String> getFetchExcludeDispositions(NwContext ctx) {
            // The DELETED exclusion applies only when the context has a NATE container; otherwise
            // nothing is excluded.
            if (ctx.hasNateContainer()) {
                return DEFAULT_FETCH_EXCLUDE_DISPOSITIONS;
            } else {
                return Collections.emptySet();
            }
        }

        @Override
        public @NonNull SecurityProfile getRecordSecurityProfile(
                NwContext ctx, String tableName, String nwId) {
            // The stub has no container to read record security from, so any call throws.
            throw new UnsupportedOperationException();
        }
    }
}
