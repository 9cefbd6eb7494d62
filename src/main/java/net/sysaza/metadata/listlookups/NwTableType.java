package net.sysaza.metadata.listlookups;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueFrom;
import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The TableSchemaType list lookup. Persisted types have a database table of their own; sub tables
 * live inside their parent record, and header/detail, join, view and component schemas are built
 * over other tables. toString gives the stored value.
 */
public enum NwTableType {
    /**
     * Arguments: stored value, whether the type has its own database table, whether an application
     * may be built over it.
     */
    Main("Main", true, true),
    Sub("Sub", false, true),
    Header("Header", true, true),
    Detail("Detail", true, true),
    /**
     * The stored value holds a slash, so it cannot be derived from the constant name.
     */
    HeaderDetail("Header/Detail", false, true),
    Settings("Settings", true, true),
    LogicBlock("LogicBlock", true, false),
    Join("Join", false, true),
    Component("Component", false, false),
    View("View", false, true);

    /**
     * Static fields are set after the constants are built, so values() is complete here. Two
     * constants with the same stored value would make toUnmodifiableMap throw while the class
     * loads.
     */
    private static final Map<String, NwTableType> BY_VALUE =
        Stream.of(values()).collect(Collectors.toUnmodifiableMap(NwTableType::getValue, t -> t));
    private static final Set<NwTableType> PERSISTED =
        Stream.of(values()).filter(NwTableType::isPersisted).collect(Collectors.toCollection(() -> EnumSet.noneOf(NwTableType.class)));

    private final String value;
    private final boolean persisted;
    private final boolean validForApplicationUse;

    NwTableType(String value, boolean persisted, boolean validForApplicationUse) {
        this.value = value;
        this.persisted = persisted;
        this.validForApplicationUse = validForApplicationUse;
    }

    @NwDataEnumValueFrom
    public @NonNull String getValue() {
        return value;
    }

    /**
     * @return the type whose stored value is the given one, or null for a null or unknown value.
     */
    @NwDataEnumValueOf
    public static @Nullable NwTableType getEnum(@Nullable String value) {
        // The null check comes first because the unmodifiable map rejects a null key.
        return value == null ? null : BY_VALUE.get(value);
    }

    /**
     * @return the types that have a database table of their own, in declaration order.
     */
    public static @NonNull Set<NwTableType> getPersistedTypes() {
        // The caller gets a copy, so changing the returned set leaves PERSISTED as it is.
        return EnumSet.copyOf(PERSISTED);
    }

    public boolean isPersisted() {
        return persisted;
    }

    /**
     * @return whether an application may be built over a table of this type.
     */
    public boolean isValidForApplicationUse() {
        return validForApplicationUse;
    }

    @Override
    public String toString() {
        return value;
    }
}
