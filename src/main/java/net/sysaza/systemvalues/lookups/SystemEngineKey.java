/*
 * Lists the engines a value belongs to; ALL marks engine-independent values.
 */
package net.sysaza.systemvalues.lookups;

public enum SystemEngineKey {

	ALL,
	REPORTING,
	CUBES,
	CALENDARING,
	BATCH,
	COMPOSER,
	APPROVALS,
}
