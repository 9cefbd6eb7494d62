package net.sysaza.cubes.model;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Names a dimension of a Cube, e.g. one to roll up or to filter on empty in a fetch.
 */
public final class CubeDimensionField {

    /**
     * Both names are fixed at construction. With no equals override, two instances naming the same
     * dimension are not equal.
     */
    private final String cubeName;
    private final String dimensionName;

    public CubeDimensionField(@NonNull String cubeName, @NonNull String dimensionName) {
        this.cubeName = cubeName;
        this.dimensionName = dimensionName;
    }

    public @NonNull String getCubeName() {
        return cubeName;
    }

    /**
     * @return the alias field of the dimension.
     */
    public @NonNull String getDimensionName() {
        return dimensionName;
    }
}
