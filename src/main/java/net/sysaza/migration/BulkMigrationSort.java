/*
 * Orders table names so that core metadata tables come first in a bulk migration.
 */
package net.sysaza.migration;

import java.util.Comparator;
import java.util.Map;

/**
 * A comparator for sorting metadata in a specific order.
 *
 */
public class BulkMigrationSort implements Comparator<String> {

    private static final Map<String, Integer> WEIGHTS = Map.of(
            "TableSchemas", 1000,
            "DataItems", 900,
            "Lookups", 800,
            "Applications", 700,
            "LogicBlocks", 600);

    @Override
    public int compare(String t1, String t2) {
        final Integer weight1 = WEIGHTS.getOrDefault(t1, 0);
        final Integer weight2 = WEIGHTS.getOrDefault(t2, 0);

        // The arguments are reversed, so higher weights sort first: TableSchemas (1000) before
        // Lookups (800). Unlisted names weigh 0, go last and compare equal.
        return weight2.compareTo(weight1);
    }
}
