package net.sysaza.logicblocks.components;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Names a component by what identifies it, so that equal component definitions share one
 * component instance (see ComponentFactory).
 */
public final class ComponentNameFactory {

    private ComponentNameFactory() {
    }

    /**
     * Joins the parts with '|', a missing part as empty, e.g. "Field|Value|Amount|Number|Orders"; a
     * nested input's name is appended in brackets.
     */
    public static @NonNull String buildComponentName(@Nullable String valueType, @Nullable String valueSubType,
            @Nullable String value, @Nullable String dataType, @Nullable String docSourceName,
            @Nullable String nestedInputName) {
        // A '|' inside a part becomes "\|". Null and an empty part both give an empty slot, so
        // they name the same component.
        String name = Arrays.asList(valueType, valueSubType, value, dataType, docSourceName).stream()
            .map(part -> part == null ? "" : part.replace("|", "\\|")).collect(Collectors.joining("|"));
        // The nested name is not escaped, e.g. "Field|Value|Amount|Number|Orders[Line]".
        return nestedInputName == null ? name : name + "[" + nestedInputName + "]";
    }
}
