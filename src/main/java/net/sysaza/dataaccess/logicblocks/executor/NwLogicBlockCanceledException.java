/*
 * NwException subtype that only passes its message to the parent constructor and adds no state.
 */
package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.utilities.exceptions.NwException;

public class NwLogicBlockCanceledException extends NwException
{
	private static final long serialVersionUID = 4899350650207342529L;

	public NwLogicBlockCanceledException(String msg)
	{
		super(msg);
	}

}
