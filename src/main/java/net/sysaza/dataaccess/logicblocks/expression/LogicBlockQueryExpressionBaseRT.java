package net.sysaza.dataaccess.logicblocks.expression;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base class for Query Expressions in context of other query blocks
 * 
 *
 */
public abstract class LogicBlockQueryExpressionBaseRT implements LogicBlockQueryExpressionRT
{
	/**
	 * Set once in the constructor, so an expression is bound to a single table for its lifetime.
	 */
	private final String tableName;

	@Override
	public @NonNull String getTableName()
	{
		return tableName;
	}

	protected LogicBlockQueryExpressionBaseRT(@NonNull String tableName)
	{
		this.tableName = tableName;
	}

}
