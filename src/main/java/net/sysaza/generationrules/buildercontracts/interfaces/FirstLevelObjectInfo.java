package net.sysaza.generationrules.buildercontracts.interfaces;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A named object that actions of a logic block create and later actions refer to, such as a doc
 * source. Two infos are equal when type and name are.
 */
public final class FirstLevelObjectInfo {

    /**
     * Kinds of first level objects.
     */
    public enum FirstLevelObjectType {
        /** A doc source holding a record. */
        DSN,
        /** A temporary table. */
        TEMP_TABLE,
        /** A header detail structure. */
        HD,
        /** A doc source holding cube data. */
        CUBE
    }

    private final FirstLevelObjectType type;
    /**
     * May be null; equals and hashCode both handle it through Objects.
     */
    private final String name;

    public FirstLevelObjectInfo(@NonNull FirstLevelObjectType type, String name) {
        this.type = type;
        this.name = name;
    }

    public @NonNull FirstLevelObjectType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isCube() {
        return type == FirstLevelObjectType.CUBE;
    }

    @Override
    public boolean equals(Object o) {
        // Type and name must both match, so the same name as DSN and as CUBE gives two distinct
        // objects. Consistent with hashCode over the same two fields.
        return o instanceof FirstLevelObjectInfo other && type == other.type && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        // For example, DSN:Orders. A null name prints as null.
        return type + ":" + name;
    }
}
