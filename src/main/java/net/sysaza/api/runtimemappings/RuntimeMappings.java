package net.sysaza.api.runtimemappings;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How to fill a target record from source records: the source tables in the order they are used
 * (earlier ones win; a table appears once per source record), and for each the fields to copy.
 */
public record RuntimeMappings(List<String> sourceTablePriorities, Map<String, Set<String>> sourceTableToFieldMappings) {
}
