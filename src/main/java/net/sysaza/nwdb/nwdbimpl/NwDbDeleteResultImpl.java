/*
 * Carries the number of records a delete removed; the count is fixed when the result is created
 * and can only be read afterwards.
 */
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.nwdb.NwDbDeleteResult;

public class NwDbDeleteResultImpl implements NwDbDeleteResult {
	private final int numberOfRecordsDeleted;

	// protected since only created internally
    protected NwDbDeleteResultImpl(int numberOfRecordsDeleted)
	{
		this.numberOfRecordsDeleted = numberOfRecordsDeleted;
	}
    
	@Override
	public int getNumberOfRecordsDeleted() 
	{
		return numberOfRecordsDeleted;
	}
}
