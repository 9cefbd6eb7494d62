package net.sysaza.dataaccess.archiving;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Base interface for ArchiveConfig implementations which provides functionality regarding 
 * creating archive tables and archiving.
 * 
 */
public interface ArchiveConfig {
    
    /**
     * Marks the records of this config for archiving.
     * 
     * @throws NwException  if error
     */
    public void markForArchiving() throws NwException;
    
    /**
     * Archives the records of this config.
     * 
     * @param groupArchiveResults  the results of the whole archive group
     * @throws NwException  if error
     */
    public void archive(GroupArchiveResults groupArchiveResults) throws NwException;
    
    /**
     * Creates the archive table if it does not exist yet.
     * 
     * @throws NwException  if error
     */
    public void createTableIfNeeded() throws NwException;

    /**
     *
     * @return table name
     */
    public String getTable();
    
    /**
     * 
     * @return  the archive results
     */
    public TableArchiveResults getArchiveResults();
}
