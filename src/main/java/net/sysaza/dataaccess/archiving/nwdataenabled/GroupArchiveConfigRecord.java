/*
 * Maps an archive group entry to document keys: the group name, a required nwId and a required
 * suffix, exposed through getters only.
 */
package net.sysaza.dataaccess.archiving.nwdataenabled;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class GroupArchiveConfigRecord {
    @NwDataField(key = "ArchiveGroup")
    private String archiveGroup;

    @NwDataField(key = "nwId", required = true)
    private String nwId;

    @NwDataField(key = "ArchiveSuffix", required = true)
    private String suffix;

    public GroupArchiveConfigRecord()
    {
        
    }
    
    public String getArchiveGroup() {
        return archiveGroup;
    }

    public String getNwId() {
        return nwId;
    }

    public String getSuffix() {
        return suffix;
    }

}
