/*
 * Runs the stats collection job over HTTP, then reads cloud.tablestatistics directly to check the
 * rows it added: they cover the listed schemas, belong to a single run, and include the
 * tableschemas table.
 */
package net.sysaza.nwdb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Stats collection (system library table_daily_stats_collector): the sizes of the largest tables of
 * each schema that the lookup StatsCollectorDbSchemaList lists are stored as TableStatistics rows of
 * one run.
 */
class StatsCollectorJobTest {

    @Test
    void storesTheTableSizesOfTheListedSchemas() throws Exception {
        TestServer.start();
        // Takes the latest run stamp already stored, so the queries below count only rows added by
        // this run.
        final String before = TestData.sql("SELECT coalesce(max(nwData->>'TableStatsDateTime'), '') FROM cloud.tablestatistics");
        TestServer.post("syslib/table_daily_stats_collector", new Document());
        // Folds the new rows into one string: the distinct schemas, the number of distinct run
        // stamps, and whether every row is of type normal with a total size at least its index
        // size.
        assertEquals("cloud,cloudauth,core,tenant:1:true", TestData.sql("SELECT string_agg(DISTINCT nwData->>'TableStatsSchema', ',')"
                + " || ':' || count(DISTINCT nwData->>'TableStatsDateTime') || ':' || bool_and(nwData->>'TableStatisticsSchemaType' = 'normal'"
                + " AND (nwData->>'TableStatsTotalSize')::numeric >= (nwData->>'TableStatsIndexSize')::numeric)"
                + " FROM cloud.tablestatistics WHERE nwData->>'TableStatsDateTime' > ?", before));
        // The core table tableschemas must be among the tables measured in this run.
        assertEquals("t", TestData.sql("SELECT count(*) > 0 FROM cloud.tablestatistics WHERE nwData->>'TableStatsTable' = 'tableschemas'"
                + " AND nwData->>'TableStatsDateTime' > ?", before));
    }
}
