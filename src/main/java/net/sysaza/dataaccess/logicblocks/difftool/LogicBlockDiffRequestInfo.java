/*
 * Holds the two required request fields, stored under the nwId and Version keys, and exposes them
 * only through getters, since this class never assigns them itself.
 */
package net.sysaza.dataaccess.logicblocks.difftool;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class LogicBlockDiffRequestInfo {

    @NwDataField(key = "nwId", required = true)
    private String nwId;

    @NwDataField(key = "Version", required = true)
    private String version;

    public @NonNull String getNwId() {
        return nwId;
    }

    public @NonNull String getVersion() {
        return version;
    }

}
