/*
 * Deletes lookup-description translation rows from the translation table in the tenant core
 * database. Both methods build a BSON filter document and pair it with a map that gives the data
 * type of each filter field. They hand both to a delete-statement builder, which runs on a
 * connection that try-with-resources closes. The list-wide purge matches on the list name, and the
 * per-key purge also matches the translation identifier.
 */
package net.sysaza.globalization;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class LookupTranslationPurge
{
	/**
	 * Field types for the two fields of the list-wide filter; its keys match that filter's field
	 * names one for one.
	 */
	private static final Map<String, NwDataFieldType> OBJECT_SOURCE_FIELD_TYPE_MAP =
			Map.of("ObjectSource", NwDataFieldType.TEXT,
					"TranslationItemTypeChameleon", NwDataFieldType.TEXT);

	/**
	 * Same as above plus TranslationIdentifier, covering the three fields of the per-key filter.
	 */
	private static final Map<String, NwDataFieldType> OBJECT_SOURCE_TRANS_ID_FIELD_TYPE_MAP =
			Map.of("ObjectSource", NwDataFieldType.TEXT,
					"TranslationIdentifier", NwDataFieldType.TEXT,
					"TranslationItemTypeChameleon", NwDataFieldType.TEXT);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private LookupTranslationPurge()
	{

	}

	public static void listLookupPurge(NwContext nwCtx, String listLookupName) throws NwException
	{

		// Build the filter to select all lookup translations of listLookupName
		var filterCriteria = new Document("ObjectSource", listLookupName)
				.append("TranslationItemTypeChameleon", GlobalizationUtils.TranslationType.LOOKUP_DESCRIPTION.getValue());

		// Set up the database connection
		try (var connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE))
		{
			new NwDbDeleteStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY)
					.setFilterCriteriaAndFieldTypeMap(filterCriteria, OBJECT_SOURCE_FIELD_TYPE_MAP)
					.build()
					.execute(connection);

		}
	}

	/**
	 * Narrower than listLookupPurge: only rows whose TranslationIdentifier equals lookupValue
	 * within the named list are deleted.
	 */
	public static void lookupKeysPurge(NwContext nwCtx, String listLookupName, String lookupValue)
			throws NwException
	{

		// Build the filter to select the lookup translations of lookupValue in listLookupName
		var filterCriteria = new Document("ObjectSource", listLookupName)
				.append("TranslationIdentifier", lookupValue)
				.append("TranslationItemTypeChameleon", GlobalizationUtils.TranslationType.LOOKUP_DESCRIPTION.getValue());

		try (var connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE))
		{
			new NwDbDeleteStatementLowLevelBuilder(nwCtx, TranslationDefinition.TRANSLATION_TABLE_ENTRY)
					.setFilterCriteriaAndFieldTypeMap(filterCriteria, OBJECT_SOURCE_TRANS_ID_FIELD_TYPE_MAP)
					.build()
					.execute(connection);

		}
	}
}
