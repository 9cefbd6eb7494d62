package net.sysaza.nwdb.nwdbimpl;

/**
 * One entry of the ORDER BY clause of a query statement.
 */
public interface NwDbSortParameter {

    /**
     * @return the aggregate the entry sorts on, or null for a plain field
     */
    NwDbConstants.AggregateOperation getAggregateOperation();

    /**
     * @return the SQL text of the entry, including its direction
     */
    StringBuilder toPostgresStringBuilder();
}
