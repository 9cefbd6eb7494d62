package net.sysaza.globalization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Copies the tenant's supported languages into the driver record as TranslationReloadLanguages.
 */
public class PopulateLanguagesSystemCall implements SystemLibraryMethod
{

	/**
	 * Only Zone is typed for the tenant config query.
	 */
	private static final Map<String, NwDataFieldType> tenantConfigFieldTypes = Map.of("Zone", NwDataFieldType.TEXT);

	private static final String NWID = "nwId";

	@Override
	public Collection<MethodType> getTypes()
	{
		// Registers this handler for POPULATE_LANGUAGES only.
		List<MethodType> result = new ArrayList<>(1);
		result.add(MethodType.POPULATE_LANGUAGES);
		return result;
	}

	/**
	 * Method to execute the process to get the populate language.
	 *
	 * @param type  the method type
	 * @param nwCtx nwContext
	 * @param inDoc document input
	 * @return Document
	 * @throws NwException - the exception
	 */
	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException
	{
		// get the single row from tenantconfig table(get tenantConfig Table Details)
		try (MetadataQuery query = new MetadataQuery())
		{
			// utilizing metadataquery --loadSingleData to get the tenant table
			final var queryMap = new Document();
			// An empty query Document means no filter, so the single tenant config row is loaded.
			query.loadSingleData(nwCtx, nwCtx.getLifecycle(),
					CloudTenants.getTenantLocalizationTableName(),
					queryMap, null, CloudTenants.getTenantLocalizationTableType(), null, tenantConfigFieldTypes);
			// check whether a tenant config record was found
			if (query.hasNext())
			{
				// we take the first and the only record from the Tenant config table
				final var tenantConfigRecord = query.getNextDocument();

				// Only used when the tenant config row exists; otherwise inDoc is returned without
				// TranslationReloadLanguages.
				final var reloadLanguages = tenantConfigRecord.getDocumentList("SupportedLanguages");
				// remove nwIds from the list object
				reloadLanguages.forEach(item -> item.remove(NWID));
				// populate driver record with reloadlanguage array in TenantconfigTable
				inDoc.put("TranslationReloadLanguages", reloadLanguages);
			}
		}
		// inDoc is modified in place and returned as the same object.
		return inDoc;
	}
}
