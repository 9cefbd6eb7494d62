package net.sysaza.systemactionvalidation.application;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.applications.api.ApplicationConstants;
import net.sysaza.applications.api.appservice.ApplicationService;
import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.applications.api.metadata.applications.ExtensionApplicationDefinition;
import net.sysaza.cubes.model.CubeAppValidationProcessor;
import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableApplication;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.applications.ApplicationsSchemaLoader;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.generationhandler.NwSysGenerationException;
import net.sysaza.metadata.TableDefinition;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.ListViewDisplayOption;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysApplicationValidation;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class when called validates the application records based on application type.
 */
public class ApplicationValidation implements SystemLibraryMethod
{
	/**
	 * Key for the Default Available list view fields
	 */
	public static final String DEFAULT_AVAILABLE = "DefaultAvailable";

	/**
	 * Key for the Available (Hidden) list view fields
	 */
	public static final String AVAILABLE_HIDDEN = "AvailableHidden";

	/**
	 * Maximum number of Available(Hidden) fields per application
	 */
	public static final int AVAILABLE_HIDDEN_LIMIT = 60;

	/**
	 * Key for the Expansion list view fields
	 */
	public static final String EXPANSION = "Expansion";

	/**
	 * Maximum number of Expansion fields per application
	 */
	public static final int EXPANSION_LIMIT = 30;

	/**
	 * Field name for defining an application as an extension
	 */
	public static final String IS_EXTENSION = "IsExtensionV3";

	/**
	 * Field name of the specialization base application.
	 */
	public static final String SPECIALIZATION_BASE_TABLE_KEY = "BaseApplication";

	private static final String RELATIONSHIP_FIELDS_DATA_ITEM_GROUP = "RelationshipExpansionDefaultFields";

	private static final ObjectDefinition HANDLER = CustomizableApplication.getInstance();

	private static final Set<String> SUPPORTED_EXT_APP_TYPES = Set.of(
			ApplicationType.STANDARD.getValue(),
			ApplicationType.ADVANCED_LIST.getValue());

	private static final String APPLICATION_NAME_KEY = "ApplicationName";
	private static final String IS_LOCALIZATION_KEY = "IsLocalization";
	private static final String IS_LAYOUT = "IsLayoutApp";
	private static final String APP_TYPE = "ApplicationType";

	@Override
	public Collection<MethodType> getTypes()
	{
		List<MethodType> result = new ArrayList<>(1);
		result.add(MethodType.APPLICATION_VALIDATION);
		return result;
	}

	@Override
	public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException
	{
		List<Document> rows = DataUtils.getDocList(inDoc, "Rows", new ArrayList<>());
		List<Document> fields = DataUtils.getDocList(inDoc, "FieldSelection", new ArrayList<>());

		// Row and field placement checks run only when CustomizationUtils.isOwned is true for the
		// record. The later checks run for every non-cube application.
		if (CustomizationUtils.isOwned(nwCtx, inDoc))
		{
			validateRows(rows);
			validateFields(fields);
		}

		// Cube applications return right after the ownership checks. None of the list view, page,
		// header row, extension, layout, localization or table checks below apply to them.
		if (ApplicationType.getEnum(inDoc.getString(APP_TYPE)) == ApplicationType.CUBE)
		{
			return CubeAppValidationProcessor.processCubeApp(nwCtx, inDoc);
		}
		else
		{
			List<Document> listFields = DataUtils.getDocList(inDoc, "ListFieldSelection", new ArrayList<>());
			String table = inDoc.getString("TableSchema");
			boolean isExtension = inDoc.getBoolean(IS_EXTENSION, false);

			// Validate List Fields
			validateListView(nwCtx, listFields, table, isExtension);

			// Validate Pages and Data Rows
			List<Document> pages = DataUtils.getDocList(inDoc, "Pages", new ArrayList<>());
			// This runs before the duplicate checks on Rows and Pages, so a page that uses an
			// undefined row is reported before any duplicate is.
			validatePagesAndRows(pages, rows);

			// Relationship (tree) table fields
			validateRelationshipApp(nwCtx, listFields, fields, table);

			validateFieldsForAppType(inDoc);

			// Validate duplicate rows and pages
			CustomizationUtils.validateDuplicateRecords(HANDLER, "Rows", rows);
			CustomizationUtils.validateDuplicateRecords(HANDLER, "Pages", pages);

			// Validate Header Row values
			String headerRowFrom = inDoc.getString("HeaderRow", "");
			String headerRowTo = inDoc.getString("HeaderRowTo", headerRowFrom);
			validateHeaderRows(headerRowFrom, headerRowTo, rows);

			// validateExtensionApp is only called when isExtension is true, so the flag it passes
			// on is always true there.
			if (isExtension)
			{
				validateExtensionApp(nwCtx, inDoc, isExtension);
			}

			if (inDoc.getBoolean(IS_LAYOUT, false))
			{
				validateLayoutApp(nwCtx, inDoc);
			}

			if (inDoc.getBoolean(IS_LOCALIZATION_KEY, false))
			{
				validateLocalizationApp(nwCtx, inDoc);
			}

			// Extension tables can only be used by extension apps that have a base application.
			validateAppTable(nwCtx, inDoc, isExtension);

			// A card style application gets its list fields rebuilt from CardLayoutFieldSelection.
			// This happens after the list view checks above, so those checks ran on the list
			// fields as submitted, not on the rebuilt ones.
			if (inDoc.getString("ApplicationStyle") != null
					&& StringUtils.equals(inDoc.getString("ApplicationStyle"), ApplicationStyle.CARD.getValue()))
			{
				return listViewDisplayOnCardAppStyle(inDoc);
			}
			else
			{
				return inDoc;
			}
		}
	}

	/**
	 * A getter for the name of the relationship fields data item group.
	 *
	 * @return RELATIONSHIP_FIELDS_DATA_ITEM_GROUP, the name of the relationship fields group
	 */
	public static String getRelationshipFieldsDataItemGroup()
	{
		return RELATIONSHIP_FIELDS_DATA_ITEM_GROUP;
	}

	/**
	 * <p>Validate the row values on the application definition.</p>
	 *
	 * @param records        List of Row elements in the application {@code Document}.
	 * @throws NwException if a row is missing or is not within A-ZZ.
	 */
	private static void validateRows(List<Document> records) throws NwException
	{
		// The count is 1-based, so an error names the row's position as a user would count it.
		int rowCount = 1;

		for (Document row : records)
		{
			if (StringUtils.isEmpty(row.getString("Row", "")))
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.ROW_MISSING_KEY, Integer.toString(rowCount));
			}

			// The key is known to be non-empty here, so only the A to ZZ range check can fail.
			ApplicationRow appRow = new ApplicationRow(row.getString("Row"));

			if (!appRow.isEmpty() && !appRow.isBaseRow())
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_ROW_SELECTION, appRow.getRow(), "Rows", "A-ZZ");
			}

			rowCount++;
		}
	}

	/**
	 * Validates the field level details
	 *
	 * @param fields         List of Field Selection Elements
	 * @throws NwException in case of invalid row/placement parameters
	 */
	private static void validateFields(List<Document> fields) throws NwException
	{
		for (Document field : fields)
		{
			ApplicationRow appRow = new ApplicationRow(field.getString("Row"));
			String placement = field.getString("CustomRowPlacement");

			if (!appRow.isEmpty() && !appRow.isBaseRow())
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_ROW_SELECTION, appRow.getRow(), "Field Selection", "A-ZZ");
			}

			if (!StringUtils.isEmpty(placement))
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_PLACEMENT);
			}
		}
	}

	/**
	 * Validates the fields on the application definitions based on application type
	 *
	 * @param appRecord with the field details
	 * @throws NwException if there are any invalid configurations
	 */
	public static void validateFieldsForAppType(Document appRecord) throws NwException
	{
		ApplicationType appType = ApplicationType.getEnum(appRecord.getString("ApplicationType"));

		if (appRecord.getBoolean("AllowDataImport", false))
		{
			if (appType != ApplicationType.HEADER_DETAIL)
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.DATA_IMPORT_NOT_SUPPORTED);
			}
		}
	}

	/**
	 * Validates the Pages and corresponding Data row integrity
	 *
	 * @param pages          List of {@code Document}s for the Pages associated with the application.
	 * @param rows           List of {@code Document}s for the Rows associated with the application.
	 * @throws NwSysGenerationException if there are rows used that aren't defined anywhere.
	 */
	private static void validatePagesAndRows(List<Document> pages, List<Document> rows) throws NwSysGenerationException
	{
		GenerationUtilities.validateAppPagesAndRowsAndBuildGenMaps(pages, rows, null, null);
	}

	/**
	 * Validate the List Fields and Column Calculation
	 *
	 * @param nwCtx          the current NwContext
	 * @param listFields     List of fields for the List View of the application
	 * @param table          Table schema corresponding to the application
	 * @param isExtension    boolean flag on whether the application is an extension
	 * @throws NwException if there are invalid configurations in either the number of fields or the calculations
	 */
	private static void validateListView(NwContext nwCtx, List<Document> listFields, String table, boolean isExtension) throws NwException
	{
		// Number of fields on List Fields Collection
		validateNumListFields(listFields, isExtension);

		// Footer calculations within List View
		validateColumnCalculations(nwCtx, listFields, table);
	}

	/**
	 * Validate the relationship field configurations for the application when its table is a tree table
	 *
	 * @param nwCtx              the current NwContext
	 * @param listFields         List of fields in the List View of the application
	 * @param detailFields       List of fields in the {@code FieldSelection} collection of the application
	 * @param table              String name of the {@code TableSchema} of the application
	 * @throws NwException if the relationship fields data item group is empty for a tree table.
	 */
	private static void validateRelationshipApp(NwContext nwCtx, List<Document> listFields, List<Document> detailFields, String table) throws NwException
	{
		// The data item group is expanded before the table is checked. That means the lookup
		// happens even for tables that are not tree tables, where its result is not used.
		Set<String> relationshipDefaultFields = DataItemUtilities.expandDataItemGroup(nwCtx,
						RELATIONSHIP_FIELDS_DATA_ITEM_GROUP);
		BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
		if (bdm.isTreeTable())
		{
			// An empty group would let every relationship field stay visible on a tree table, so
			// the validation fails instead of passing silently.
			if (Collections.isEmpty(relationshipDefaultFields))
			{
				NwServerLogger.error(() -> String.format("The data item group %s has been modified and no longer has any fields."
		            + "  Relationship expansion / flattening depends on this.  Fix immediately.", RELATIONSHIP_FIELDS_DATA_ITEM_GROUP));
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.RELATIONSHIP_DATA_ITEM_GROUP_ERROR);
			}
			// List view fields are modified in place rather than rejected. See
			// validateRelationshipListView.
			validateRelationshipListView(listFields, relationshipDefaultFields);

			validateRelationshipDetailView(detailFields, relationshipDefaultFields);
		}
	}

	/**
	 * Validate the Number of Fields on List View
	 *
	 * @param listFields     List of fields in the List View of the application
	 * @param isExtension    boolean flag on whether the application is an extension
	 * @throws NwSysApplicationValidation if there are too many fields in the list view by type.
	 */
	static void validateNumListFields(List<Document> listFields, boolean isExtension) throws NwSysApplicationValidation
	{
		// The limit is 25 for extensions and 40 otherwise. The hidden and expansion limits are the
		// same for both.
		int defaultAvailLimit = getDefaultAvailLimit(isExtension);
		Map<String, List<Document>> listViewFieldsMap = new HashMap<>();
		listViewFieldsMap.put(DEFAULT_AVAILABLE, new ArrayList<>());
		listViewFieldsMap.put(AVAILABLE_HIDDEN, new ArrayList<>());
		listViewFieldsMap.put(EXPANSION, new ArrayList<>());

		// A null list skips every limit check. Display options outside the five listed ones are
		// not counted toward any limit.
		if (listFields != null)
		{
			for (Document entry : listFields)
			{
				String displayOption = entry.getString("ListViewDisplayOption");

				if (StringUtils.equalsAny(displayOption, ListViewDisplayOption.PRIMARY.getValue(),
						ListViewDisplayOption.PRIMARY_TREE.getValue(), ListViewDisplayOption.AVAILABLE.getValue()))
				{
					listViewFieldsMap.get(DEFAULT_AVAILABLE).add(entry);
				}
				else if (StringUtils.equals(displayOption, ListViewDisplayOption.AVAILABLE_HIDDEN.getValue()))
				{
					listViewFieldsMap.get(AVAILABLE_HIDDEN).add(entry);
				}
				else if (StringUtils.equals(displayOption, ListViewDisplayOption.EXPANSION.getValue()))
				{
					listViewFieldsMap.get(EXPANSION).add(entry);
				}
			}

			// Check if limits are exceeding for List View
			if (listViewFieldsMap.get(DEFAULT_AVAILABLE).size() > defaultAvailLimit)
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.DEFAULT_AVAIL_LIMIT_EXCEEDED, Integer.toString(defaultAvailLimit));
			}
			if (listViewFieldsMap.get(AVAILABLE_HIDDEN).size() > AVAILABLE_HIDDEN_LIMIT)
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.AVAIL_HIDDEN_LIMIT_EXCEEDED, Integer.toString(AVAILABLE_HIDDEN_LIMIT));
			}
			if (listViewFieldsMap.get(EXPANSION).size() > EXPANSION_LIMIT)
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.EXPANSION_LIMIT_EXCEEDED, Integer.toString(EXPANSION_LIMIT));
			}
		}
	}

	public static int getDefaultAvailLimit(boolean isExtension)
	{
		return isExtension ? 25 : 40;
	}

	/**
	 * Validates the List View Column Calculations
	 *
	 * @param nwCtx          the current NwContext
	 * @param listFields     List of list field elements on the application definition
	 * @param table          Table Schema of the current application
	 * @throws NwException if there is an invalid subtotal.
	 */
	private static void validateColumnCalculations(NwContext nwCtx, List<Document> listFields, String table) throws NwException
	{
		boolean subtotalUsed = false;
		String fieldName = null;

		// Only the first field that uses "subtotal" is recorded, and its name is the one reported
		// in any error.
		for (Document listField : listFields)
		{
			List<String> columnCalculation = NwDocumentUtils.safeTypeList(listField.get("ColumnCalculation"), String.class);

			// Check if Subtotal is defined for any field
			if (columnCalculation.contains("subtotal"))
			{
				subtotalUsed = true;
				fieldName = listField.getString("Field", "");
				break;
			}
		}

		if (subtotalUsed)
		{
			BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

			// Logic for Header
			if (bdm.getTableType() == NwTableType.Header)
			{
				BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, bdm.getDetailSchema());

				// Parent and Primary Field of the detail table are mandatory for Header table
				if (StringUtils.isAnyEmpty(detailBdm.getParentField(), detailBdm.getPrimaryField()))
				{
					throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.SUBTOTAL_NOT_SUPPORTED, fieldName);
				}

			}
			// Logic for Detail
			else if (bdm.getTableType() == NwTableType.Detail)
			{
				// Parent and Primary Field is needed for Detail table
				if (StringUtils.isAnyEmpty(bdm.getParentField(), bdm.getPrimaryField()))
				{
					throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.SUBTOTAL_NOT_SUPPORTED, fieldName);
				}

			}
			// Throw exception for any other Table type
			else
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.SUBTOTAL_NOT_SUPPORTED, fieldName);
			}
		}
	}

	/**
	 * Hide relationship fields for List View
	 *
	 * @param listFields                List of fields for the List View Section
	 * @param relationshipDefaultFields data item group of relationship default fields which should
	 *                                 remain hidden/available in the List View for relationship type
	 *                                 tables
	 */
	private static void validateRelationshipListView(List<Document> listFields, Set<String> relationshipDefaultFields)
	{
		for (Document listViewField : listFields)
		{
			String fieldName = listViewField.getString("Field");
			String displayStatus = listViewField.getString("ListViewDisplayOption");

			// Relationship fields stay visible only as "Available" or "AvailableHidden". Any other
			// option, including a primary one, is changed to "Hidden". This happens after
			// validateNumListFields has already counted the fields.
			if (relationshipDefaultFields.contains(fieldName)
					&& !StringUtils.equalsAny(displayStatus, "Available", "AvailableHidden"))
			{
				listViewField.put("ListViewDisplayOption", "Hidden");
			}
		}
	}

	/**
	 * Hide relationship fields for Detail View
	 *
	 * @param detailFields              List of fields for the Detail View Section
	 * @param relationshipDefaultFields data item group of relationship default fields which should
	 *                                 remain hidden in the Detail View for relationship type
	 *                                 tables
	 */
	private static void validateRelationshipDetailView(List<Document> detailFields, Set<String> relationshipDefaultFields)
	{
		for (Document detailViewField : detailFields)
		{
			String fieldName = detailViewField.getString("Field");

			// A relationship field is moved to row Z, column A and hidden, whatever row was
			// configured for it.
			if (relationshipDefaultFields.contains(fieldName))
			{
				detailViewField.put("Layout", "Hidden");
				detailViewField.put("Row", "Z");
				detailViewField.put("Column", "A");
			}
		}
	}

	/**
	 * Validates if the Header Rows defined are valid
	 *
	 * @param headerRowFrom field value to start retrieving the records
	 * @param headerRowTo   field value till which record are needed
	 * @param rows          list of all row fields
	 * @throws NwSysApplicationValidation if the rows specified for headers are invalid.
	 */
	private static void validateHeaderRows(String headerRowFrom, String headerRowTo, List<Document> rows) throws NwSysApplicationValidation
	{
		// With no starting header row there is nothing to check, and any HeaderRowTo value is
		// ignored.
		if (StringUtils.isEmpty(headerRowFrom))
		{
			return;
		}

		// Header rows are limited to one character, so a two-letter row such as "AA", although
		// valid in Rows, can never be a header row. Each bound must also name an existing row.
		// When HeaderRowTo is absent, it defaults to HeaderRowFrom, so a single header row is
		// checked against itself.
		if (StringUtils.length(headerRowFrom) > 1 || StringUtils.length(headerRowTo) > 1
				|| rows.stream().noneMatch(row -> StringUtils.equalsIgnoreCase(row.getString("Row"), headerRowFrom))
				|| rows.stream().noneMatch(row -> StringUtils.equalsIgnoreCase(row.getString("Row"), headerRowTo)))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_HEADER_ROWS, headerRowFrom, headerRowTo);
		}

		// Both values are single characters at this point, so comparing the chars orders them
		// alphabetically. For example "C" to "B" is rejected, while "B" to "B" passes. The check
		// is case sensitive even though row matching above ignores case, so "b" to "C" fails
		// because 'b' (98) is greater than 'C' (67).
		if (headerRowFrom.charAt(0) > headerRowTo.charAt(0))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_HEADER_ROW_INDEX, headerRowFrom,
					headerRowTo);

		}
	}

	/**
	 * Extension tables may only be used by extension applications that have a base application.
	 *
	 * @param nwCtx            current NwContext
	 * @param appRecord        Application Document to be validated for table
	 * @param isExtensionApp   boolean flag to check if the application is an Extension
	 * @throws NwException if there is an invalid table setting.
	 */
	private static void validateAppTable(NwContext nwCtx, Document appRecord, boolean isExtensionApp) throws NwException
	{
		String tableName = appRecord.getString("TableSchema");
		TableDefinition appTable = TableDefinition.loadViaName(nwCtx, tableName);
		String baseApp = appRecord.getString(SPECIALIZATION_BASE_TABLE_KEY);

		// A table that is not an extension table passes here, whatever the application flags say.
		if (appTable.isExtensionV3() && (!isExtensionApp || StringUtils.isEmpty(baseApp)))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.EXT_TABLE_USED_FOR_NON_EXT_APP, tableName);
		}
	}

	/**
	 * Validate Extension Application
	 *
	 * @param nwCtx          the current NwContext
	 * @param appRecord      Application Document to be validated
	 * @param isExtension    boolean flag on whether the application is an extension
	 * @throws NwException if there is an issue with the extension definition.
	 */
	private static void validateExtensionApp(@NonNull NwContext nwCtx, @NonNull Document appRecord, boolean isExtension) throws NwException
	{
		// Validate the table is an Extension table
		validateExtAppTable(nwCtx, appRecord, isExtension);

		// Extension Application is a clone/specialization of an existing application.
		// Check if the Base Application is properly configured
		String baseApplication = appRecord.getString(SPECIALIZATION_BASE_TABLE_KEY);

		// The base application must be named before it is fetched. An unknown name fails in
		// fetchSpecializationBaseApplication with UNABLE_TO_READ_APP.
		if (StringUtils.isEmpty(baseApplication))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.EXT_APP_MISSING_BASE_APP);
		}

		// supported app-types (standard-app-type and List app-type)
		String appType = appRecord.getString(APP_TYPE);
		if (!SUPPORTED_EXT_APP_TYPES.contains(appType))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.UNSUPPORTED_EXT_APP_TYPE, appType);
		}

		// Fetch Base Application
		Document baseAppRecord = fetchSpecializationBaseApplication(nwCtx, baseApplication, appRecord.getString("Lifecycle"));

		// Application Style must be the same as the base application
		String baseAppStyle = baseAppRecord.getString("ApplicationStyle");
		String extAppStyle = appRecord.getString("ApplicationStyle");

		// The comparison is null-safe: if neither application has a style, they count as equal.
		if (!StringUtils.equals(baseAppStyle, extAppStyle))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_EXT_APP_STYLE, baseAppStyle);
		}

		// Should have a minimum definition
		List<Document> pagesSubtable = appRecord.getDocumentList("Pages");

		if (Collections.isEmpty(pagesSubtable))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.NO_PAGES_CONFIGURED);
		}

		// Unsupported actions must not be defined
		checkValidExtAppActions(appRecord);

	}

	/**
	 * Validate if any Un-Supported Actions are Configured
	 *
	 * @param appRecord {@code Document} representing the application
	 * @throws NwSysApplicationValidation if there are any unsupported actions definition.
	 */
	static void checkValidExtAppActions(@NonNull Document appRecord) throws NwSysApplicationValidation
	{
		// Any non-empty list stored under one of the unsupported action keys fails, and the first
		// one found is named in the error.
		for (String actionType : ExtensionApplicationDefinition.getUnsupportedActions())
		{
			if (CollectionUtils.isNotEmpty(appRecord.getDocumentList(actionType)))
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.UNSUPPORTED_ACTION_DEFINED, actionType);
			}
		}
	}

	/**
	 * The following rules always need to apply to localization apps:
	 *
	 * <ul>
	 *   <li>Extension applications can't be localization apps.</li>
	 *   <li>Localization apps can't be based on a table that's localizable.</li>
	 *   <li>Localization apps must be based on another app as their specialization base app.</li>
	 *   <li>Localization apps can only be done for localizable base apps.</li>
	 * </ul>
	 *
	 * @param nwCtx     the current NwContext
	 * @param appRecord is the request from the client
	 * @throws NwSysApplicationValidation if there are invalid configuration definitions for the Application and Specialization.
	 * @throws NwException if there is an invalid definition.
	 */
	public static void validateLocalizationApp(NwContext nwCtx, Document appRecord) throws NwException
	{
		String appName = appRecord.getString(APPLICATION_NAME_KEY);
		boolean isLocalization = appRecord.getBoolean(IS_LOCALIZATION_KEY, false);
		boolean isExtension = appRecord.getBoolean(IS_EXTENSION, false);

		// This is checked again because the method is public and may be called without the flag.
		// When the flag is false, the call does nothing.
		if (isLocalization)
		{
			if (isExtension)
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LOCALIZATION_APP_IS_EXTENSION, appName);
			}

			String tableSchema = appRecord.getString("TableSchema");
			BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableSchema);

			// The localization application's own table must not be localizable, while its base
			// application's table must be.
			if (bdm.isLocalizableTable())
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LOCALIZATION_APP_IS_LOCALIZABLE, appName);
			}

			String baseApp = appRecord.getString(SPECIALIZATION_BASE_TABLE_KEY);
			if (StringUtils.isEmpty(baseApp))
			{
				throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LOCALIZATION_APP_MISSING_BASE_APP, appName);
			}
			else
			{
				Document baseAppRecord = fetchSpecializationBaseApplication(nwCtx, baseApp,
						appRecord.getString("Lifecycle"));
				String baseAppTable = baseAppRecord.getString("TableSchema");
				bdm = BdmProcessor.createBdmProcessor(nwCtx, baseAppTable);
				if (!bdm.isLocalizableTable())
				{
					throw new NwSysApplicationValidation(
							NwSysApplicationValidation.ErrorCode.LOCALIZATION_APP_BASE_APP_ISNT_LOCALIZABLE, appName, baseApp);
				}
			}
		}
	}

	/**
	 * Validate Table Schema of the Extension Application
	 *
	 * @param nwCtx          the current Nwcontext
	 * @param appRecord      Application Document to be validated
	 * @param isExtension    boolean flag on whether the application is an extension
	 * @throws NwException if there is an invalid table configuration for an extension app.
	 */
	private static void validateExtAppTable(NwContext nwCtx, Document appRecord, boolean isExtension) throws NwException
	{
		// Extension Applications must use an Extension Table
		String extTableName = appRecord.getString("TableSchema");
		TableDefinition extTableDef = TableDefinition.loadViaName(nwCtx, extTableName);

		if (isExtension && !extTableDef.isExtensionV3())
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.APP_TABLE_NOT_EXT_TABLE);
		}
	}

	/**
	 * Card Layout List View: builds the list fields from the card layout fields
	 *
	 * @param inDoc the application {@code Document}
	 * @return the application {@code Document} with its list fields replaced
	 */
	private static Document listViewDisplayOnCardAppStyle(Document inDoc)
	{
		List<Document> cardViewDocs = inDoc.getDocumentList("CardLayoutFieldSelection");
		List<Document> lstFieldSelection = ApplicationsSchemaLoader.buildListViewFromCardView(cardViewDocs);
		inDoc.put(ApplicationsSchemaLoader.getListFields(), lstFieldSelection);
		return inDoc;
	}

	/**
	 * Fetch Specialization Base Application
	 *
	 * @param nwCtx          the current NwContext
	 * @param baseApp        {@code String} identifying a base application
	 * @param lifeCycle      {@code String} of the lifecycle to read from
	 * @return a {@code Document} of the base app.
	 * @throws NwException if the specialization base application cannot be read.
	 */
	static Document fetchSpecializationBaseApplication(NwContext nwCtx, String baseApp, String lifeCycle) throws NwException
	{
		// The query is closed even when the missing-record exception is thrown. Only the first
		// matching document is returned.
		try (MetadataQuery query = new MetadataQuery())
		{
			query.loadSingleData(nwCtx, lifeCycle, NwDataUtils.getPersistenceTable(ApplicationDefinition.class),
							NwDataUtils.getPersistenceUniqueKey(ApplicationDefinition.class), baseApp, ApplicationDefinition.getTableType(),
							ApplicationDefinition.getFieldTypeMap());
			if (!query.hasNext())
			{
				throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.UNABLE_TO_READ_APP, baseApp);
			}
			return query.getNextDocument();
		}
	}

	/**
	 * Validates Layout App.
	 *
	 * @param nwCtx the current NwContext
	 * @param layoutAppRecord the {@code Document} of the layout application
	 *
	 * @throws NwException if there are invalid base app or invalid type for the layout app
	 * @throws NwSysApplicationValidation if there are invalid configuration definitions for the Layout applications
	 */
	public static void validateLayoutApp(@NonNull NwContext nwCtx,
										 @NonNull Document layoutAppRecord) throws NwException
	{
		// The base application is fetched first, so a missing or unknown ParentApplication is
		// reported before any field checks run. The opt-in check comes last.
		Document baseAppRecord = fetchAndValidateBaseApp(nwCtx, layoutAppRecord);
		validateLayoutAppEmptyFields(layoutAppRecord);
		validateLayoutIsNotExtension(layoutAppRecord);
		validateLayoutAppType(layoutAppRecord, baseAppRecord);
		validateBaseAppIsNotLayout(baseAppRecord);
		validateUserAllowedToUpdateLayout(nwCtx);
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @return base appRecord.
	 *
	 * @throws NwException if parent application is empty or cannot be found
	 */
	private static @NonNull Document fetchAndValidateBaseApp(@NonNull NwContext nwCtx,
															 @NonNull Document layoutAppRecord) throws NwException
	{
		String baseAppName = layoutAppRecord.getString("ParentApplication");
		if (StringUtils.isEmpty(baseAppName))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.BASE_APP_EMPTY);
		}

		// This uses ParentApplication, unlike the extension and localization checks, which use
		// BaseApplication.
		Document baseAppRecord = ApplicationService.getInstance()
						.fetchUnProcessedApplication(nwCtx,
								layoutAppRecord.getString("ParentApplication"));

		if (baseAppRecord == null)
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.BASE_APP_NOT_FOUND, baseAppName);
		}
		return baseAppRecord;
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @param appRecord for layout application.
	 *
	 * @throws NwSysApplicationValidation if any fields are filled out within the layout application
	 */
	private static void validateLayoutAppEmptyFields(@NonNull Document appRecord) throws  NwSysApplicationValidation
	{
		checkIsObjectEmpty(appRecord, "AsyncOperations");
		checkIsObjectEmpty(appRecord, "HeaderlessDetail");
		checkIsObjectEmpty(appRecord, "SaveAsGroup");
		checkIsObjectEmpty(appRecord, "DescriptiveNateField");
		checkIsObjectEmpty(appRecord, "AllowDataImport");
		checkIsObjectEmpty(appRecord, "DragDropEnable");
		checkIsObjectEmpty(appRecord, "PopupSize");
		checkIsObjectEmpty(appRecord, "Selectors");
		checkIsObjectEmpty(appRecord, "FilterDependentLookups");
		checkIsObjectEmpty(appRecord, "AppVisualizations");
		checkIsObjectEmpty(appRecord, "SelectableListLookupOptions");
		checkIsObjectEmpty(appRecord, "CommonContextPublisherDataMapperObject");
		checkIsObjectEmpty(appRecord, "CommonContextSubscriberDataMapperObject");
		checkIsObjectEmpty(appRecord, "FieldActions");
		checkIsObjectEmpty(appRecord, "FormActions");
		checkIsObjectEmpty(appRecord, "RowActions");
		checkIsObjectEmpty(appRecord, "ControlActions");
		checkIsObjectEmpty(appRecord, "EventActions");
		checkIsObjectEmpty(appRecord, "AppLinks");
		checkIsObjectEmpty(appRecord, "DynamicAppLinks");
		checkIsObjectEmpty(appRecord, "SearchActions");
		checkIsObjectEmpty(appRecord, "CopyActions");
		checkIsObjectEmpty(appRecord, "PromptActions");
		checkIsObjectEmpty(appRecord, "RowDblClickEditOverride");
		checkIsObjectEmpty(appRecord, "CreateOverride");
		checkIsObjectEmpty(appRecord, "SaveAndContinue");
		checkIsObjectEmpty(appRecord, "SortChoice");
		checkIsObjectEmpty(appRecord, "SortSubtable");
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @param appRecord {@code Document} of the application
	 *
	 * @throws NwSysApplicationValidation if the layout app is defined as an extension
	 */
	private static void validateLayoutIsNotExtension(@NonNull Document appRecord) throws  NwSysApplicationValidation
	{
		if (appRecord.getBoolean("IsExtensionV3", false))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LAYOUT_IS_EXTENSION);
		}
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @param appRecord for layout application.
	 * @param baseAppRecord for base application.
	 *
	 * @throws NwSysApplicationValidation if the type for the layout application does not match the type of the base
	 * application or if the layout app has an invalid type
	 */
	private static void validateLayoutAppType(@NonNull Document appRecord,
											  @NonNull Document baseAppRecord) throws  NwSysApplicationValidation
	{
		if (!StringUtils.equals(appRecord.getString(APP_TYPE),
				baseAppRecord.getString(APP_TYPE)))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.BASE_TYPE_DOES_NOT_MATCH_LAYOUT_TYPE);
		}

		// The type must both match the base application's type and be one of the allowed layout
		// types. Because the types match, the base type is effectively checked too.
		if (!ApplicationConstants.VALID_APP_TYPES_FOR_LAYOUT_APP.contains(appRecord.getString(APP_TYPE)))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.INVALID_APP_TYPE,
					appRecord.getString(APP_TYPE));
		}
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @param baseAppRecord for base application.
	 *
	 * @throws NwSysApplicationValidation if the base application is another layout app.
	 */
	private static void validateBaseAppIsNotLayout(@NonNull Document baseAppRecord) throws  NwSysApplicationValidation
	{
		if (baseAppRecord.getBoolean(IS_LAYOUT, false))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.BASE_APP_IS_LAYOUT_APP);
		}
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @param nwCtx {@code NwContext}
	 *
	 * @throws NwSysApplicationValidation if the tenant is not CLA-enabled.
	 */
	private static void validateUserAllowedToUpdateLayout(@NonNull NwContext nwCtx) throws  NwSysApplicationValidation
	{
		if (!OptInUtility.isFeatureEnabled(nwCtx, "CLA"))
		{
			throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LAYOUT_CREATE_NOT_ALLOWED);
		}
	}

	/**
	 * Helper function for validateLayoutApp.
	 *
	 * @param appRecord The {@code Document} of the application used to validate fields
	 *
	 * @param field The {@code String} field whose value is checked
	 *
	 * @throws NwSysApplicationValidation if the field is filled
	 */
	private static void checkIsObjectEmpty(@NonNull Document appRecord, @NonNull String field) throws NwSysApplicationValidation
	{
		Object objectToCheck = appRecord.get(field);

		// A missing key passes, and so does a false Boolean, an empty String or an empty List; any
		// other value type is rejected with IllegalArgumentException rather than a validation
		// error, so adding a non-scalar field to the list in validateLayoutAppEmptyFields needs a
		// matching branch here.
		if (objectToCheck != null)
		{
			if (objectToCheck instanceof Boolean)
			{
				boolean objectBoolean = (boolean)objectToCheck;
				if (objectBoolean)
				{
					throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LAYOUT_APP_HAS_INVALID_FIELDS, field, field);
				}
			}
			else if (objectToCheck instanceof String)
			{
				String objectString = (String)objectToCheck;

				if (!StringUtils.isEmpty(objectString))
				{
					throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LAYOUT_APP_HAS_INVALID_FIELDS, field, field);
				}
			}
			else if (objectToCheck instanceof List)
			{
				List objectList = (List) objectToCheck;

				if (!CollectionUtils.isEmpty(objectList))
				{
					throw new NwSysApplicationValidation(NwSysApplicationValidation.ErrorCode.LAYOUT_APP_HAS_INVALID_FIELDS, field, field);
				}
			}
			else
			{
				throw new IllegalArgumentException("object is not of type string, list, or boolean");
			}
		}
	}
}
