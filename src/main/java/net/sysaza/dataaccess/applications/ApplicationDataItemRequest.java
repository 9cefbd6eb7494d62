package net.sysaza.dataaccess.applications;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ExtensionApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ListViewField;
import net.sysaza.applications.api.metadata.applications.NwSysAppDefinitionException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException.ErrorCode;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.schemavalidate.FieldQualifier;
import net.sysaza.dataaccess.schemavalidate.FieldQualifierUtils;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A utility class for handling Application specific DataItemRequests
 */
public class ApplicationDataItemRequest
{
	private NwContext nwCtx;
	private String appName;
	
	private final ApplicationDefinition appRecord;
	private boolean isJoin;
	private String primaryJoinTable;
	private List<Document> joinTables;
	
	
	private static final String FIELD = "Field";
	
	
	//getters
	public static String getField() { return FIELD; }
	
	
	
	/**
	 * This ASSUMES that the access to the object this is being done on has been processed and user can access it
	 * it will adjust for Join/TLU reasonably
	 * @param nwCtxIn
	 * @param appNameIn
	 * @throws NwException 
	 */
	public ApplicationDataItemRequest(NwContext nwCtxIn, String appNameIn) throws NwException
	{
		nwCtx = nwCtxIn;
		appName = appNameIn;
		appRecord = getAppRecord();
		
		// Join detection reads the table of the resolved record, which may be the header app's
		// table.
		getTableInfo(appRecord.getTable());
	}
	
	
	/**
	 * This ASSUMES that the access to the object this is being done on has been processed and user can access it.
	 * It will adjust for Join/TLU reasonably
	 * @param nwCtxIn
	 * @param appDocIn
	 * @throws NwException 
	 */
	public ApplicationDataItemRequest(NwContext nwCtxIn, Document appDocIn) throws NwException
	{
		nwCtx = nwCtxIn;
		if (appDocIn == null)
		{
			// A null document and a document that fails to convert raise the same error code.
			throw new NwSysDataAccessException(ErrorCode.NULL_APP_DOC);
		}
		appRecord = NwDataUtils.documentToObject(ApplicationDefinition.class, appDocIn);
		if (appRecord == null)
		{
			throw new NwSysDataAccessException(ErrorCode.NULL_APP_DOC); 
		}
		
		getTableInfo(appRecord.getTable());
	}
	
	
	/**
	 * This will return a list of all of the dataItems the current user can use (using the best synonym for their context) of this application
	 * There will be no guarantee as to the order of these items.
	 * It includes the dataitem name, Label, ShortLabel, and HelpText, along with the dataItemType
	 * @param includeEntireSynonym
	 * @param includeTLU
	 * @return
	 * @throws NwException 
	 */
	public List<Document> getApplicationFieldList(final boolean includeEntireSynonym,
			final boolean includeTLU) throws NwException
	{
		List<Document> listOfDataItemInfo = new ArrayList<Document>();
		List<ListViewField> fieldList = appRecord.getListViewFields();
		if (fieldList == null || fieldList.isEmpty())
		{
			return listOfDataItemInfo; // Empty list
		}
		
		List<String> slimmedFieldList = new ArrayList<String>();
		for(ListViewField listField : fieldList)
		{
			String field = listField.getField();
			if (StringUtils.isEmpty(field))
			{
				continue;
			}
			
			// In a join app, fields from any table but the primary join table are keyed as
			// "Table$Field" (e.g. table "Orders", field "Qty" gives "Orders$Qty"); primary-table
			// fields keep their bare name.
			if (isJoin && !StringUtils.equalsIgnoreCase(listField.getTable(), primaryJoinTable))
			{
				field = listField.getTable() + "$" + listField.getField();
			}
			slimmedFieldList.add(field);
		}
		
		// System fields are appended after the app fields, except those in
		// SYSTEM_FIELDS_NOT_RETURNED; duplicates are later collapsed by the set.
		addSystemFields(slimmedFieldList); //adds system fields to the slimmed field list
		
		return prepareDataItemListResponse(slimmedFieldList, includeEntireSynonym, includeTLU);
	}
	
	
	private void getTableInfo(final String tableName) throws NwSysDataAccessException
	{
		Document tableDoc = TableSchemaUtils.readTable(nwCtx, tableName);
		
		// Only join-typed tables set the join fields; for other tables they stay null and isJoin
		// stays false.
		if (StringUtils.equalsIgnoreCase(tableDoc.getString("TableSchemaType"), NwTableType.Join.name()))
		{
			primaryJoinTable = tableDoc.getString("PrimaryJoinSchema");
			joinTables = tableDoc.getDocumentList("JoinTables");
		}
		
		// Both the primary join schema and a non-empty join table list are required; a join-typed
		// table missing either is treated as a plain table, so fields are never prefixed.
		if (StringUtils.isNotEmpty(primaryJoinTable) && !CollectionUtils.isEmpty(joinTables))
		{
			isJoin = true;
		}
	}
	
	
	
	/**
	 * This processes a list of DataItems and returns their info documents with the best synonym data
	 * @param dataItems
	 * @param includeEntireSynonym
	 * @param includeTLU
	 * @return
	 * @throws NwException 
	 */
	private List<Document> prepareDataItemListResponse(@Nullable final List<String> dataItems, final boolean includeEntireSynonym, 
			final boolean includeTLU) throws NwException
	{
		List<Document> dataItemInfoResponse = new ArrayList<Document>();
		if (dataItems == null || dataItems.isEmpty())
		{
			return dataItemInfoResponse;
		}
		
		Map<FieldQualifier, String> fieldMap = new FieldQualifierUtils().buildFieldMapToFindBestSynonyms(nwCtx, dataItems, includeTLU);
		
		return getDataItemInfoList(fieldMap, includeEntireSynonym);
	}
	
	
	
	private List<Document> getDataItemInfoList(Map<FieldQualifier, String> fieldMap, boolean includeEntireSynonym) throws NwException
	{
		Set<Document> retListOfItems = new HashSet<Document>(); //set helps prevent duplicates
		// Both constructors set appRecord to a non-null value or throw, so this check always
		// passes.
		if(appRecord != null)
		{
			retListOfItems = buildDataItemInfoList(fieldMap);
			addBestSynonymData(nwCtx, retListOfItems, appRecord, fieldMap, includeEntireSynonym);
		}
		// A set is used so items that build to identical documents appear once; the returned list
		// therefore has no defined order.
		return new ArrayList<Document>(retListOfItems);
	}
	
	
	private Set<Document> buildDataItemInfoList(@NonNull Map<FieldQualifier, String> fieldMap) throws NwSysDataAccessException
	{
		Set<Document> retListOfItems = new HashSet<Document>();
		// Because of the Set we can just keep adding
		for(Entry<FieldQualifier, String> field : fieldMap.entrySet())
		{
			// Skip data items that don't exist
			Document dataItemRecord = DataItemUtilities.readDataItemIfExists(nwCtx, field.getKey().dataItem(), nwCtx.getLifecycle());
			// Data items missing in the current lifecycle are dropped, so the response can be
			// shorter than the requested field list.
			if (dataItemRecord == null)
			{
				continue;
			}
			// The composite field name is later parsed back by buildQualifierFromCompositeField to
			// look up the synonym, so both must use the same format.
			Document retItemDoc = new Document(FIELD, field.getKey().buildCompositeFieldName(false));
			retItemDoc.put("DataItemType", dataItemRecord.getString("DataItemType"));
			retListOfItems.add(retItemDoc);
		}
		
		return retListOfItems;
	}
	
	
	//updates with short label and such
	private static Set<Document> addBestSynonymData(NwContext nwCtx, Set<Document> retListOfItems, ApplicationDefinition appRecord, Map<FieldQualifier, String> fieldMap,
			boolean includeEntireSynonym) throws NwException
	{
		Triple<String, String, String> famModApp = Triple.of(appRecord.getFamily(), appRecord.getModule(), appRecord.getName());
		Map<FieldQualifier, DataItemTranslation> bestSynonym =
				DataItemUtilities.getBestSynonymTranslations(nwCtx, fieldMap, famModApp.getLeft(), famModApp.getMiddle(), famModApp.getRight());
		for(Document retItem : retListOfItems)
		{
			String dataItemName = retItem.getString(FIELD);
			if (dataItemName == null)
			{
				continue;
			}
			// Items whose qualifier has no best-synonym entry take the else branch below.
			DataItemTranslation synTranslation = bestSynonym.get(FieldQualifierUtils.buildQualifierFromCompositeField(dataItemName));
			if (synTranslation != null)
			{
				retItem.put("ShortLabel", synTranslation.getShortLabelTranslation());
				if(includeEntireSynonym)
				{
					retItem.put("Label", synTranslation.getLongLabelTranslation());
					//Check into having Html or pure text
					retItem.put("HelpText", synTranslation.getHelpText());
				}
			}
			else
			{
				// Without a translation the field name itself is used as the label; help text is
				// blank rather than absent when the entire synonym is requested.
				retItem.put("ShortLabel", dataItemName);
				if(includeEntireSynonym)
				{
					retItem.put("Label", dataItemName);
					retItem.put("HelpText", "");
				}
				else
				{
					NwServerLogger.trace(() -> "No synonym translation found. Skipping data item: " + dataItemName);
				}
			}
		}
		return retListOfItems;
	}

	
	private @NonNull ApplicationDefinition getAppRecord() throws NwException
	{
		// Check Lifecycle chain for app definition
		ApplicationDefinition app = fetchAppRecord(appName, this.nwCtx.getLifecycle());
		if (app == null)
		{
			throw new NwSysDataAccessException(ErrorCode.APP_NOT_FOUND_IN_LIFECYCLE_CHAIN, appName, this.nwCtx.getZoneData().getBaseLife(), this.nwCtx.getLifecycle());
		}

		if (StringUtils.isEmpty(app.getTable())) { throw new NwSysDataAccessException(ErrorCode.TABLE_EMPTY, appName); }

		// If it's a header app, look at that app instead
		BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, app.getTable());

		// For a header/detail table the returned definition is the header app, so its table, list
		// view fields and family/module/name drive everything that follows.
		if (bdm.getHeaderDetail())
		{
			String headerAppName = app.getHeaderApp();
			if (StringUtils.isEmpty(headerAppName)) { throw new NwSysDataAccessException(ErrorCode.HEADER_APP_EMPTY, appName); }

			String appLife = app.getLifecycle();
			if (StringUtils.isEmpty(appLife)) { throw new NwSysDataAccessException(ErrorCode.LIFECYCLE_EMPTY, appName); }

			// The header app is loaded in the lifecycle recorded on the detail app, not the
			// context lifecycle, so both must be set before this call.
			app = ApplicationService.getInstance().loadApplication(nwCtx, headerAppName, null, appLife);
			if (app == null)
			{
				throw new NwSysDataAccessException(ErrorCode.APP_NOT_FOUND_IN_LIFECYCLE_CHAIN, headerAppName, this.nwCtx.getZoneData().getBaseLife(), appLife);
			}
		}
		return app;
	}
	
	private @Nullable ApplicationDefinition fetchAppRecord(String name, String lifecycle) throws NwException
	{
		ApplicationDefinition applicationDefinition = null;
		try
		{
			applicationDefinition = ApplicationService.getInstance().loadApplication(nwCtx, name, null, lifecycle);
		}
		catch (NwSysAppDefinitionException ex)
		{
			// Only the extension-app loading error falls back to the base application; any other
			// definition error propagates. If no extension is found, null is returned and the
			// caller raises not-found.
			if (ex.getErrorCode() != NwSysAppDefinitionException.ErrorCode.INVALID_LOADING_OF_EXT_APP)
			{
				throw ex;
			}

			ExtensionApplicationDefinition extAppDef = ApplicationService.getInstance().fetchExtensionApplication(nwCtx, name, lifecycle);
			if (extAppDef != null)
			{
				applicationDefinition = ApplicationService.getInstance().loadApplication(nwCtx, extAppDef.getBaseApplication(), null, lifecycle);
			}
		}

		return applicationDefinition;
	}
	

	private void addSystemFields(List<String> listIn) throws NwException
	{
		BdmProcessor sysBdm = BdmProcessor.createBdmProcessor(nwCtx, "znwSystemInfo");
		Map<String, DataDictBuilder> sysFieldDoc = sysBdm.getDictItems();
		
		for(Entry<String, DataDictBuilder> field : sysFieldDoc.entrySet())
		{
			if(!NwDbConstants.SYSTEM_FIELDS_NOT_RETURNED.contains(field.getKey()))
			{
				listIn.add(field.getKey());
			}
		}
	}
}
