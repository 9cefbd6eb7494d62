/*
 * Records one cube that a cube event targets: its name and whether it has been processed or
 * skipped. Both flags start false, and this class can only set them to true. CubeEvent indexes
 * these entries by name and reads isProcessed when working out its status.
 */
package net.sysaza.cubes.model;

import java.io.Serializable;
import java.util.Objects;

import net.sysaza.cubes.cache.CubeCacheManager;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CubeEventTargetedCube implements Serializable {
    @NwDataField(key="Cube", type=NwDataFieldType.TEXT, required=true)
    private String cubeName;

    @NwDataField(key="CubeEventCubeIsProcessed", type=NwDataFieldType.TRUEFALSE)
    private boolean processed = false;

    @NwDataField(key="CubeEventCubeIsSkipped", type=NwDataFieldType.TRUEFALSE)
    private boolean skipped = false;

    // This is needed for deserialization.
    public CubeEventTargetedCube() {
    }

    /**
     * Rejects an empty name, so every entry built this way can serve as a key in the event's name
     * map.
     */
    public CubeEventTargetedCube(@NonNull final String cubeName) {
        NwDebugUtils.requireNonEmpty(cubeName, "A Cube name must be provided.");
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void markAsProcessed() {
        this.processed = true;
    }

    public void markAsSkipped() {
        this.skipped = true;
    }

    /**
     * Looks up the stored name in the cube cache on every call; nothing is held here.
     */
    public Cube loadAndGetCube(@NonNull final NwContext nwCtx) {
        return CubeCacheManager.getCube(nwCtx, this.cubeName);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || o.getClass() != this.getClass()) {
            return false;
        } else {
            CubeEventTargetedCube that = (CubeEventTargetedCube) o;
            // The name and both flags must match, while hashCode uses only the name, so entries
            // that differ only in their flags still get the same hash.
            return this.cubeName.equals(that.cubeName)
                    && this.processed == that.processed
                    && this.skipped == that.skipped;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.cubeName);
    }
}
