package net.sysaza.dataaccess.referentialintegrity;

import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrity;
import net.sysaza.metadata.tables.referentialintegrity.ReferentialIntegrityStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Utility methods responsible for activating, deactivating referential integrity records
 * 
 */
public class RefIntegrityActions {
    private RefIntegrityActions() {
    }

    /**
     * Only the id is taken from the argument; the status written back comes from a fresh database
     * read, so stale fields in the caller's copy are thrown away.
     */
    public static ReferentialIntegrity activate(NwContext nwCtx, ReferentialIntegrity ref) throws NwException {
        // Get id from referential integrity record
        String nwId = ref.getNwId();
        
        // Fetch updated version of record from database
        ref = RefIntegrityDbUtils.fetchRef(nwCtx, nwId);
        // A record deleted since the caller loaded it ends here instead of being recreated by the
        // update.
        if (ref == null) {
            throw new RefIntegrityException(RefIntegrityException.ErrorCode.CANNOT_FIND_REFERENTIAL_RECORD);
        }
        
        // If record is INELIGIBLE, error
        if (ref.getStatus() == ReferentialIntegrityStatus.INELIGIBLE) {
            throw new RefIntegrityException(RefIntegrityException.ErrorCode.INELIGIBLE_RECORD);
        }
        
        // Otherwise, update status to ENFORCED and update in database
        ref.setStatus(ReferentialIntegrityStatus.ENFORCED);
        // The caller's object is not changed; use the returned record to see the new status.
        RefIntegrityDbUtils.updateRef(nwCtx, nwId, ref);
        
        // Return the updated record
        return ref;
    }

    
    /**
     * Mirrors activate, including the INELIGIBLE check, but sets the status to OFF.
     */
    public static ReferentialIntegrity inactivate(NwContext nwCtx, ReferentialIntegrity ref) throws NwException {
        // Get id from referential integrity record
        String nwId = ref.getNwId();
        
        // Fetch updated version of record from database
        ref = RefIntegrityDbUtils.fetchRef(nwCtx, nwId);
        if (ref == null) {
            throw new RefIntegrityException(RefIntegrityException.ErrorCode.CANNOT_FIND_REFERENTIAL_RECORD);
        }
        
        // If record is INELIGIBLE, error
        if (ref.getStatus() == ReferentialIntegrityStatus.INELIGIBLE) {
            throw new RefIntegrityException(RefIntegrityException.ErrorCode.INELIGIBLE_RECORD);
        }
        
        // Otherwise, update status to OFF and update in database
        ref.setStatus(ReferentialIntegrityStatus.OFF);
        RefIntegrityDbUtils.updateRef(nwCtx, nwId, ref);
        
        // Return the updated record
        return ref;
    }
}
