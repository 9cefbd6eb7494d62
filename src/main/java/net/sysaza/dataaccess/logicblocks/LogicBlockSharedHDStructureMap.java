package net.sysaza.dataaccess.logicblocks;

import net.sysaza.utilities.exceptions.NwException;

/**
 * This class implements a shared map of HD structures.
 */
public class LogicBlockSharedHDStructureMap extends LogicBlockHDStructureMap {
    /**
     * It is used for adding HD Structure in collection.
     * 
     * @param uniqueId The id.
     * @param hdStructure The HD structure.
     */
    @Override
    public void addHdStructure(final String uniqueId, final LogicBlockHDStructure hdStructure) {
        // The caller's key is used as given, so it may differ from the structure's own unique id;
        // a repeated key replaces the earlier entry.
        hdStructures.put(uniqueId, hdStructure);
    }
    
    /**
     * This function adds an HD structure to the map, keyed by its unique id.
     * 
     * @param hdStructure the HD structure.
     * 
     * @throws NwException if the HD structure is null.
     */
    public void addHdStructure(final LogicBlockHDStructure hdStructure)
            throws NwException {
        // A null structure has no id to key on, so it is reported instead of being stored.
        if (hdStructure == null) {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NONEXISTENT_HD_STRUCTURE);
        } else {
            // Keyed by the structure's own id, so adding another structure with the same id
            // replaces the earlier one.
            hdStructures.put(hdStructure.getUniqueId(), hdStructure);
        }
    }
    
    /**
     * This method returns a LogicBlockHDStructure object for the defined
     * uniqueId parameter. 
     * 
     * @param uniqueId The key to search.
     */
    @Override
    public LogicBlockHDStructure getHdStructure(final String uniqueId) {
        return hdStructures.get(uniqueId);
    }
    
    /**
     * It returns true or false based on whether or not the collection has
     * the key.
     * 
     * @param uniqueId Check if it contain this one.
     */
    @Override
    public boolean containsHdStructure(final String uniqueId) {
        return hdStructures.containsKey(uniqueId);
    }
}
