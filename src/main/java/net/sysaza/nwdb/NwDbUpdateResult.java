package net.sysaza.nwdb;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface which captures the generic results of updating a database definition table for BDC.
 */
public interface NwDbUpdateResult {
	/**
	 * Provides the number of records which were updated as a result of a statement update.
	 *
	 * @return The number of records updated.
	 */
	int getNumberOfRecordsUpdated();

	/**
	 * Provides the NW_LAST_MODIFY_DT for the updated record. This differs from NW_LAST_MOD_DATE because NW_LAST_MOD_DATE
	 * is formatted specifically for the user which initiated the update (one user might live in a different time zone from
	 * another, etc).
	 *
	 * @return The transaction last modification date for the updated record.
	 */
	@NonNull String getNwLastModifiedDate();
}
