package net.sysaza.dataaccess.logicblocks;

import java.util.List;

import net.sysaza.calendaring.model.ExcludedDateEventCriteria;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A named set of date event criteria built by a logic block; a date search excludes the dates
 * that have an event matching any of them.
 */
public class LogicBlockDateEventCriteria {

    private final List<ExcludedDateEventCriteria> excludedDateEventCriteria;

    public LogicBlockDateEventCriteria(@NonNull List<ExcludedDateEventCriteria> excludedDateEventCriteria) {
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null
        // element; later changes to the caller's list do not show here.
        this.excludedDateEventCriteria = List.copyOf(excludedDateEventCriteria);
    }

    public @NonNull List<ExcludedDateEventCriteria> getExcludedDateEventCriteria() {
        return excludedDateEventCriteria;
    }
}
