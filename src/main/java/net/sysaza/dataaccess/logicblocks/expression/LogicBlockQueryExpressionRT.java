package net.sysaza.dataaccess.logicblocks.expression;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Runtime portion of a query expression.
 * 
 *
 */
public interface LogicBlockQueryExpressionRT {

	/**
	 * Indicates if this expression produces a filter or it is empty (e.g.
	 * because of deactivated optional filters).
	 * @return {@code true} if the filter should be applied to the query.
	 */
	boolean applyFilter();

	/**
	 * @return the expression as a filter document ready to be applied to a
	 *         query on the back-end.
	 * @throws NwException 
	 */
	public abstract @NonNull Document getFilter() throws NwException;

	/**
	 * @return the name of the table against which this expression can be
	 *         executed.
	 */
	public abstract @NonNull String getTableName();
}
