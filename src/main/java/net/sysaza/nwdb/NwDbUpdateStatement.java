package net.sysaza.nwdb;

import java.util.List;

import net.sysaza.nwdb.nwdbimpl.NwDbFilteredStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Abstraction of a statement used to update one or more documents which match a filtering query.
 */

public interface NwDbUpdateStatement extends NwDbFilteredStatement {
	/**
	 * This creates the list of column names to remove during the next update.
	 *
	 * EG something like:
	 * [NWJS_CUSTOM_SUBFIELD_NULL,NWJS_CUSTOM_SUBFIELD_OF_NWJS_DATA_2_NULL]
	 *
	 * @param removeFields - The array of field names for the definition that need to be removed.
	 */
	void setRemoveFields(List<String> removeFields);

	/**
	 * The newly parsed nwDataDoc. This is used for sideloads where not all of the with mysql data is necessarily handled.
	 * @param nwDataDoc - a parsed and ready nwDataDoc for updating.
	 */
	void setNwDataDoc(Document nwDataDoc);

	/**
	 * Executes the update statement.
	 *
	 * @param connection The database connection information. It can contain information useful to the update such as the
	 *                   database & tenant.
	 * @return The results of the update operation.
	 * @throws NwException Throws an exception when an error in processing occurred.
	 */
	NwDbUpdateResult execute(NwDbConnection connection) throws NwException;
}
