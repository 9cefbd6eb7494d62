/*
 * Common contract for filter nodes that render themselves as Postgres condition text.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;

import net.sysaza.utilities.exceptions.NwException;

public interface NwDbOperation {

    StringBuilder toPostgresStringBuilder(List<Object> values) throws NwException;
}
