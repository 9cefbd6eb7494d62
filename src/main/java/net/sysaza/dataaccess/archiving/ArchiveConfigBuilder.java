package net.sysaza.dataaccess.archiving;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.archiving.nwdataenabled.ArchiveConfigRecord;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Creates an {@link ArchiveConfig} based on the detail data.
 * 
 */
public class ArchiveConfigBuilder {

    /**
     * Static factory only; not meant to be instantiated.
     */
    private ArchiveConfigBuilder() {
        // empty 
    }

    /**
     * Creates an {@link ArchiveConfig} based on the detail data.
     * 
     * @param nwCtx   the context to be used
     * @param detail  detail data.
     * @param suffix  the suffixed addition to use when creating the table
     * @return  archive config for the detail record.
     * @throws NwException if error
     */
    public static ArchiveConfig build(
            NwContext nwCtx, 
            ArchiveConfigRecord detail,
            String suffix)
            throws NwException {
        // The table's metadata decides the archive strategy; header/detail is checked before table
        // type, so a header/detail table never reaches the Main branch.
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, detail.getTable());
        if (bdm.getHeaderDetail()) {
            return HDArchiveConfig.build(nwCtx, bdm, detail, suffix);
        } else if (bdm.getTableType() == NwTableType.Main) {
            return StandardArchiveConfig.build(nwCtx, bdm, detail, suffix);
        }
        // Any table that is neither header/detail nor Main is rejected rather than archived.
        throw new NwSysArchiveException(NwSysArchiveException.ErrorCode.UNSUPPORTED_TABLE_TYPE,
                bdm.getTableType().toString());
    }
}
