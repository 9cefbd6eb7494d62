package net.sysaza.migration.translations;

import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataCopyResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Copies matching rows in one data copy statement from source to target, which is picked when both
 * contexts are in the same database.
 */
public class CopyTranslationSelect extends CopyTranslationMethod
{
	CopyTranslationSelect(NwContext fromCtx, String fromTenant, NwContext toCtx, String toTenant, NwDbTableTypeEntry entry)
	{
		super(fromCtx, fromTenant, toCtx, toTenant, entry);
	}

	@Override
	long copy(NwDbConnection toConn, Document filter, String sourceId, String newId) throws NwException
	{
		final NwDbDataCopyStatementLowLevelBuilder copyBuilder = new NwDbDataCopyStatementLowLevelBuilder(toCtx, fromCtx, entry, entry);

		// give each copied record a new nwId
		copyBuilder.setNewNwId(true);

		/*
			Only set a new tenant stripe when the source and target tenants differ;
			for the same tenancy it is left null.
		 */
		if (StringUtils.equals(fromTenant, toTenant))
		{
			// Passing null keeps the stripe already on each copied row.
			copyBuilder.setNewTenantStripe(null);
		}
		else
		{
			copyBuilder.setNewTenantStripe(toTenant);
		}
		copyBuilder.setSkipTenancy(true);
		copyBuilder.setSkipNateProcessing(true);
		copyBuilder.setStreamMode(true);
		copyBuilder.setFieldTypeMap(GlobalizationUtils.TENANT_TRANSLATION_FTM);
		// The filter holds the source tenant stripe, because tenancy handling is skipped.
		copyBuilder.setFilterCriteria(filter);

		// If there are any difference in the base table's nwid, then set it explicitly so the correct record id is pointed
		if (!StringUtils.equals(sourceId, newId))
		{
			copyBuilder.setNewValues(new Document()
				.append("TranslationBaseTableNwId", newId));
		}

		final NwDbDataCopyResult result = copyBuilder.build().execute(toConn);
		return result.getNumberOfRecordsInserted();
	}
}
