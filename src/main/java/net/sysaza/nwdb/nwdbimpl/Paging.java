/*
 * Holds an immutable limit and offset for paged queries.
 */
package net.sysaza.nwdb.nwdbimpl;

/**
 * Limit and offset of a paged query.
 */
public class Paging {

    /**
     * The first record only.
     */
    public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

    /**
     * Final, so the shared LIMIT_ONE_OFFSET_ZERO instance cannot be changed by any caller.
     */
    private final int limit;
    private final int offset;

    /**
     * Both values are stored as given, with no range check.
     */
    public Paging(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "Paging[limit=" + limit + ", offset=" + offset + "]";
    }
}
