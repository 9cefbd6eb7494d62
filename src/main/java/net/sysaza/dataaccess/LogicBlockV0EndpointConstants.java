/*
 * Holds six string keys, all prefixed nw, as public constants; the private constructor keeps the
 * class from being instantiated.
 */
package net.sysaza.dataaccess;

public final class LogicBlockV0EndpointConstants {
    public static final String ARCHETYPE_KEY = "nwLogicBlockArchetype";
    public static final String VERSION_KEY = "nwBaseVersion";
    public static final String FILTER_KEY = "nwFilter";
    public static final String SORT_KEY = "nwSort";
    public static final String DRIVER_DOC_KEY = "nwDriverDoc";
    public static final String CURRENT_ROW_KEY = "nwDetailId";

    private LogicBlockV0EndpointConstants() {
    }
}
