package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An action that writes fields of doc sources.
 */
public interface WritesFieldsToDSNs {

    /**
     * @return the fields written, by doc source name
     */
    @NonNull Map<String, Set<String>> getFieldsWritten();

    /**
     * The fields written by all the actions that write any, by doc source name.
     */
    static @NonNull Map<String, Set<String>> getFieldsUsedFromCollection(@NonNull Collection<? extends LBActionContractBase> actions) {
        // The sets are LinkedHashSets, so field names keep the order they were first written in,
        // and a name written by several actions is kept once.
        final Map<String, Set<String>> fields = new HashMap<>();
        // Actions that do not implement this interface are skipped. An empty collection, or one
        // with no writers, gives an empty map.
        LBInterfaceUtils.filterToInterfaceImplementors(WritesFieldsToDSNs.class, actions)
                .forEach(action -> action.getFieldsWritten()
                        .forEach((dsn, names) -> fields.computeIfAbsent(dsn, k -> new LinkedHashSet<>()).addAll(names)));
        return fields;
    }

    /**
     * The target fields of the action's insert inputs, written to its own doc source.
     */
    static @NonNull Map<String, Set<String>> getInsertInputFields(@NonNull LBActionContractBase action) {
        // StringUtils.isEmpty covers both null and "". An action with no doc source writes nowhere
        // and yields an empty, immutable map.
        if (StringUtils.isEmpty(action.getDocSourceName())) {
            return Map.of();
        }
        final Set<String> names = new LinkedHashSet<>();
        // Inputs without a target field are dropped. A field assigned twice is listed once, at its
        // first position.
        action.getLogicInsertInputs().stream().map(LogicInsertInputs::getFieldName).filter(Objects::nonNull).forEach(names::add);
        // Map.of gives an immutable map, so callers must copy it before adding to it.
        return Map.of(action.getDocSourceName(), names);
    }
}
