/*
 * Reports three null-handling switches that all read the same SORTING_NULLS_EMPTY property,
 * defaulting to true, and logs each result at verbose level.
 */
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

public class SortNullOptionHandler {

    public boolean isSortNullFirstEnabled(){
        // No copy of the value is kept in this class; each call asks ConfigProperties again.
        boolean isEnabled = ConfigProperties.getProperty(Boolean.class, "SORTING_NULLS_EMPTY", true);
        NwServerLogger.verbose(() -> "SNE opt in: is sort null first enabled = " + isEnabled);
        return isEnabled;
    }

    public boolean isIndexNullFirstEnabled(){
        // Reads the same property as the other two methods, so the three switches cannot be set
        // independently.
        boolean isEnabled = ConfigProperties.getProperty(Boolean.class, "SORTING_NULLS_EMPTY", true);
        NwServerLogger.verbose(() -> "SNE opt in: is index null first enabled = " + isEnabled);
        return isEnabled;
    }

    public boolean isCompareIncludesNullEnabled(){
        boolean isEnabled = ConfigProperties.getProperty(Boolean.class, "SORTING_NULLS_EMPTY", true);
        NwServerLogger.verbose(() -> "SNE opt in: is compare null enabled = " + isEnabled);
        return isEnabled;
    }
}
