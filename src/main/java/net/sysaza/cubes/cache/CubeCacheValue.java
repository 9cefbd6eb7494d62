/*
 * Wraps one Cube in a holder whose package-visible field is final and fixed at construction.
 */
package net.sysaza.cubes.cache;

import net.sysaza.cubes.model.Cube;

/**
 * Cube Cache Value Wrapper.
 */
public class CubeCacheValue {

    final Cube cube;

    public CubeCacheValue(Cube cube) {
        this.cube = cube;
    }

    public Cube getCube() { return this.cube; }
}
