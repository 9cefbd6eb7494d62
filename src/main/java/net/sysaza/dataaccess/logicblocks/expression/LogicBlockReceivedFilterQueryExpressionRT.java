package net.sysaza.dataaccess.logicblocks.expression;

import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * LB Query Expression that is based on a filter received as parameter
 *
 */
public class LogicBlockReceivedFilterQueryExpressionRT extends LogicBlockQueryExpressionBaseRT
{
	private Document receivedFilter;
	private boolean matchAllOnEmpty;

	public LogicBlockReceivedFilterQueryExpressionRT(
			@NonNull String tableName, @Nullable Document nwFilter, boolean matchAllOnEmpty)
	{
		super(tableName);
		
		this.receivedFilter = nwFilter;
		this.matchAllOnEmpty = matchAllOnEmpty;
	}

	/**
	 * Validates that the {@link #getTableName()} is in the specialization hierarchy of the queryFilterTable.
	 * See {@link SpecializationTableUtils#isInSpecializationHierarchy(net.sysaza.nwcontext.NwContext, String, String)}
	 * 
	 * @param context NW Context of execution of the logic block
	 * @param queryFilterTable table to be validated
	 * @throws NwSysLBRunTimeException
	 */
	@LogicBlocks
	public void validateTable(@NonNull NwContext context, @NonNull String queryFilterTable) throws NwSysLBRunTimeException {
		// The check uses this expression's table against the table named by the received filter,
		// so a filter built for an unrelated table is rejected before it reaches a query.
		if (!SpecializationTableUtils.isInSpecializationHierarchy(context, this.getTableName(), queryFilterTable)) {
			throw new NwSysLBRunTimeException(
					NwSysLBRunTimeException.ErrorCode.RECEIVED_FILTER_TABLE_MISMATCH,
					this.getTableName(), queryFilterTable);	
		}
	}


	/**
	 * Empty filters are replaced by a default filter depending on
	 * the value of matchAllOnEmpty. If matchAllOnEmpty is set then the empty
	 * filter matches everything, otherwise it matches nothing.
	 */
	@Override
	public @NonNull Document getFilter()
	{
		// A null filter and an empty document are treated the same.
		if (null == this.receivedFilter || this.receivedFilter.isEmpty()) {
			if (this.matchAllOnEmpty) {
				// matches all
				Document notEmptyDoc = new Document()
						.append("$notempty", null);
				// The default replaces the stored filter, so later calls return this cached
				// document and matchAllOnEmpty is no longer consulted.
				this.receivedFilter = new Document()
						.append("nwId", notEmptyDoc);
			} else {
				// nothing is matched.
				Document emptyDoc = new Document()
						.append("$empty", null);
				// Every record has an nwId, so requiring it to be empty matches nothing.
				this.receivedFilter = new Document()
						.append("nwId", emptyDoc);
			}
		}
		return this.receivedFilter;
	}

	@Override
	public boolean applyFilter()
	{
		return true;
	}

}
