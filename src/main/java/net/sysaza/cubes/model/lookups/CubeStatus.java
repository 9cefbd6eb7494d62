package net.sysaza.cubes.model.lookups;

import java.util.ArrayList;
import java.util.List;

/**
 * Only INIT and READY count as active, so NEW, DESTROYING and CORRUPT cubes are excluded from
 * active lookups.
 */
public enum CubeStatus {
    NEW(false),
    INIT(true),
    READY(true),
    DESTROYING(false),
    CORRUPT(false);

    boolean isActive;

    CubeStatus(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Lazily built cache guarded by the synchronized getter; the returned list is mutable, so
     * changing it alters every later result.
     */
    static List<CubeStatus> enabledStatuses;

    /**
     * Keeps declaration order, so the result is [INIT, READY].
     */
    public static synchronized List<CubeStatus> getActiveStatuses() {
        if (enabledStatuses != null) {
            return enabledStatuses;
        }
        enabledStatuses = new ArrayList<>();
        for (CubeStatus status : CubeStatus.values()) {
            if (status.isActive) {
                enabledStatuses.add(status);
            }
        }
        return enabledStatuses;
    }
}
