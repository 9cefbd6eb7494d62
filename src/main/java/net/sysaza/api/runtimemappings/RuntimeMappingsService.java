package net.sysaza.api.runtimemappings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Works out at run time which fields of source tables fill a target table: the data items the
 * target has too (system fields, named nw..., excepted).
 */
public final class RuntimeMappingsService {

    private static final RuntimeMappingsService SERVICE = new RuntimeMappingsService();

    private RuntimeMappingsService() {
    }

    public static @NonNull RuntimeMappingsService getService() {
        return SERVICE;
    }

    /**
     * @param sourceTables the tables of the source records, one entry per record, in priority order
     * @return the tables that share fields with the target, in the same order, with those fields
     * @throws NwRuntimeException when a table's schema cannot be read
     */
    public @NonNull RuntimeMappings getFieldMappings(@NonNull NwContext nwCtx, @NonNull List<String> sourceTables,
            @NonNull String targetTable) {
        try {
            // The target schema is read once, before the loop, and every source table is compared
            // against it.
            final Set<String> targetFields = BdmProcessor.createBdmProcessor(nwCtx, targetTable).getDictItems().keySet();
            final List<String> priorities = new ArrayList<>();
            final Map<String, Set<String>> fields = new HashMap<>();
            for (String sourceTable : sourceTables) {
                // A copy, because retainAll and removeIf on the key set itself would remove
                // entries from the map that getDictItems returns.
                final Set<String> shared = new HashSet<>(BdmProcessor.createBdmProcessor(nwCtx, sourceTable).getDictItems().keySet());
                shared.retainAll(targetFields);
                // System fields start with "nw" and are never copied, even when both tables have
                // them.
                shared.removeIf(field -> field.startsWith("nw"));
                // Tables that share no field are dropped, so the priorities can be shorter than
                // sourceTables. A table listed twice appears twice in the priorities but has only
                // one map entry.
                if (!shared.isEmpty()) {
                    priorities.add(sourceTable);
                    fields.put(sourceTable, shared);
                }
            }
            return new RuntimeMappings(priorities, fields);
        } catch (NwException ex) {
            // Wrapped so that callers need not declare the checked exception.
            throw new NwRuntimeException(ex);
        }
    }
}
