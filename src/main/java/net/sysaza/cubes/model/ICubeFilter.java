package net.sysaza.cubes.model;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;

/**
 * An interface to represent a cube filter
 */
public interface ICubeFilter {
    /**
     * Get a key of the data source the filter is applied.
     *
     * @return - the key of the data source or null if not applicable
     */
    String getDataSourceKey();

    /**
     * Get filter field
     *
     * @return - filter field
     */
    String getField();

    /**
     * Get filter value
     *
     * @return - filter value
     */
    NwChameleonObject getValue();
}
