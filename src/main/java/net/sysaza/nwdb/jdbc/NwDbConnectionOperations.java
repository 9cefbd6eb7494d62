package net.sysaza.nwdb.jdbc;

/**
 * The operations of Queries.
 */
public enum NwDbConnectionOperations {

	/**
	 * Indicates that the Transaction is of type Update.
	 * <p>
	 * The Values are
	 * <ul>
	 * <li>UPDATE</li>
	 * <li>DELETE</li>
	 * <li>INSERT</li>
	 * <li>SELECTFORUPDATE</li>
	 * </ul>
	 */
	UPDATE, DELETE, INSERT, SELECTFORUPDATE,
	/**
	 * Indicates that this Transaction is of type DDL (Data Definition Language)
	 * <ul>
	 * <li>DDL</li>
	 * </ul>
	 */
	DDL
}
