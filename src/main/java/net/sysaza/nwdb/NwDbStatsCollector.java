package net.sysaza.nwdb;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwdb.jdbc.NwDbJDBCStatsCollector;

/**
 * Retrieves query value statistics for specific values for one or more table fields (a field list and a filter
 * specifies the query values.
 */
public interface NwDbStatsCollector extends SystemLibraryMethod {
	/**
	 * Will return the default NwDbStatsCollector instance.
	 * @return An NwDbStatsCollector instance.
	 */
	default NwDbStatsCollector getDefaultStatsCollector(){
		// Returns a new JDBC collector on every call; nothing is cached or shared between calls.
		return new NwDbJDBCStatsCollector();
	}
}
