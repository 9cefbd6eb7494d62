package net.sysaza.businessevents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.metadata.framework.MetadataObjectBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The definition of a business event: its name and the entries its payload may carry.
 */
@NwDataEnabled(table = "BusinessEventDefinitions", uniqueKey = "BusinessEventName")
public class BusinessEventDefinition extends MetadataObjectBase {

    @NwDataField(key = "BusinessEventName", type = NwDataFieldType.TEXT, required = true)
    private String name;

    /**
     * The list starts empty, so a definition without entries gives an empty map, an empty list and
     * a null first name.
     */
    @NwDataField(key = "BusinessEventPayloadEntries", type = NwDataFieldType.SUBTABLE)
    private List<PayloadEntryDefinition> payloadEntries = new ArrayList<>();

    @Override
    public @NonNull String getName() {
        return name;
    }

    /**
     * @return the payload entries by name, in their order.
     */
    public @NonNull Map<String, PayloadEntryDefinition> getPayloadEntriesKeyed() {
        // A LinkedHashMap keeps the list order. When two entries share a name, the later entry
        // replaces the earlier one but keeps the earlier one's position.
        Map<String, PayloadEntryDefinition> keyed = new LinkedHashMap<>();
        payloadEntries.forEach(entry -> keyed.put(entry.getName(), entry));
        return keyed;
    }

    /**
     * @return the name of the first payload entry, or null if there is none.
     */
    public @Nullable String getFirstPayloadEntryName() {
        // "First" follows the order of the entries list.
        return payloadEntries.isEmpty() ? null : payloadEntries.get(0).getName();
    }

    /**
     * @return the payload entries that carry records of the table.
     */
    public @NonNull List<PayloadEntryDefinition> getPayloadEntriesForTable(@Nullable String table) {
        // StringUtils.equals is null-safe, so a null table matches the entries that have no table.
        // Any number of entries may match.
        return payloadEntries.stream().filter(entry -> StringUtils.equals(entry.getTable(), table)).collect(Collectors.toList());
    }
}
