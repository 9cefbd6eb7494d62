/*
 * Adapts a LogicBlockComplexFilter to the runtime query-expression contract: the table name is
 * kept by the base class, while the filter and complex-expression text are read from whichever
 * filter is currently held. Its filter is always reported as applicable, so callers never skip it.
 */
package net.sysaza.dataaccess.logicblocks.expression;

import net.sysaza.dataaccess.logicblocks.fetch.LogicBlockComplexFilter;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * LB runtime expression based on a {@link LogicBlockComplexFilter}
 *
 */
public class LogicBlockDynamicQueryExpressionRT extends LogicBlockQueryExpressionBaseRT
{
	private final String dynamicExpressionName;

	/**
	 * Not final, so setDynamicExpression can replace it; getFilter and getComplexExpression read
	 * it at call time and reflect the latest value.
	 */
	private LogicBlockComplexFilter dynamicExpression;

	// number of the original function of this logic block
	private int originalFunctionNumber;

	@LogicBlocks
	public void setOriginalFunctionNumber(int originalFunctionNumber)
	{
		this.originalFunctionNumber = originalFunctionNumber;
	}

	public int getOriginalFunctionNumber()
	{
		return originalFunctionNumber;
	}

	public LogicBlockDynamicQueryExpressionRT(
		@NonNull String dynamicExpressionName, @NonNull String dynamicExpressionTableName, @NonNull LogicBlockComplexFilter dynamicExpression,
		int originalFunctionNumber)
	{
		// The table name is stored by the base class and returned by getTableName.
		super(dynamicExpressionTableName);

		this.dynamicExpressionName = dynamicExpressionName;
		this.dynamicExpression = dynamicExpression;
		this.originalFunctionNumber = originalFunctionNumber;
	}

	/**
	 * ALWAYS RETURNS {@code true}
	 */
	@Override
	public boolean applyFilter()
	{
		// The result does not depend on the wrapped filter.
		return true;
	}

	// -------------------------------------------------------- Getters/Setters ---------------------------------------------------------
	public @NonNull String getDynamicExpressionName()
	{
		return dynamicExpressionName;
	}

	public @NonNull LogicBlockComplexFilter getDynamicExpression()
	{
		return dynamicExpression;
	}

	public @NonNull String getComplexExpression()
	{
		return dynamicExpression.getComplexExpression();
	}

	@LogicBlocks
	public void setDynamicExpression(@NonNull LogicBlockComplexFilter dynamicExpression)
	{
		this.dynamicExpression = dynamicExpression;
	}

	@Override
	public @NonNull Document getFilter() throws NwException
	{
		// Any NwException raised by the wrapped filter propagates to the caller unchanged.
		return dynamicExpression.getFilter();
	}

}
