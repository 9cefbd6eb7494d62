/*
 * Copies translation rows one at a time. It streams matching source rows over a connection opened
 * from fromCtx and strips each row's nwId. When the ids or tenants differ, it points the row at
 * newId and at the target tenant stripe. Each row is then inserted through the caller's toConn.
 * Every insert result is passed to any registered callbacks and added to the returned total.
 */
package net.sysaza.migration.translations;

import java.util.List;
import java.util.function.Consumer;

import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class CopyTranslationForEach extends CopyTranslationMethod
{
	/**
	 * Stays null until setInsertCallbacks is called; a null list means no callbacks are run.
	 */
	private List<Consumer<NwDbInsertResult>> insertCallbacks;

	CopyTranslationForEach(NwContext fromCtx, String fromTenant, NwContext toCtx, String toTenant, NwDbTableTypeEntry entry)
	{
		super(fromCtx, fromTenant, toCtx, toTenant, entry);
	}

	public CopyTranslationForEach setInsertCallbacks(List<Consumer<NwDbInsertResult>> insertCallbacks)
	{
		this.insertCallbacks = insertCallbacks;
		return this;
	}

	@Override
	long copy(NwDbConnection toConn, Document filter, String sourceId, String newId) throws NwException
	{
		long inserted = 0;

		// The source connection and result set are closed together when the loop ends. Tenancy and
		// nate processing are skipped, so only the filter's own tenant and nate conditions
		// restrict the rows.
		try (NwDbConnection fromConn = NwDbConnection.getConnection(fromCtx, entry.getTableType());
			 NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(fromCtx, entry)
				 .setFilterCriteria(filter)
				 .setFieldTypeMap(GlobalizationUtils.TENANT_TRANSLATION_FTM)
				 .setSkipTenancy(true)
				 .setSkipNateProcessing(true)
				 .setStreamMode(true)
				 .build()
				 .execute(fromConn))

		{
			while (result.hasNext())
			{
				final Document next = result.next();
				// Removed so the source row's id is not carried into the target insert.
				next.remove("nwId");

				// if the source and target ids are the same, then the insert can use the unchanged value
				if (!StringUtils.equals(sourceId, newId))
				{
					// The row document is changed in place before it is handed to the insert
					// builder.
					next.put("TranslationBaseTableNwId", newId);
				}

				final NwDbInsertStatementLowLevelBuilder insertBuilder = new NwDbInsertStatementLowLevelBuilder(toCtx, entry, next);

				// if the source and target are on the same tenancy, its not necessary to re-define the tenancy
				if (!StringUtils.equals(fromTenant, toTenant))
				{
					insertBuilder.setTenantStripe(toTenant);
				}

				NwDbInsertResult insertResult = insertBuilder.build().execute(toConn);

				if (insertCallbacks != null)
				{
					// Callbacks run in list order for every inserted row, before that row is
					// counted.
					insertCallbacks.forEach(c -> c.accept(insertResult));
				}
				// For example, three source rows that each insert one record give a result of 3.
				inserted += insertResult.getNumberOfRecordsInserted();
			}
		}
		return inserted;
	}
}
