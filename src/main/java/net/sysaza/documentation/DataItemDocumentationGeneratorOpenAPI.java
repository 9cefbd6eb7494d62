package net.sysaza.documentation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.schemavalidate.BaseTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.schemavalidate.DoubleNumberTypeHandler;
import net.sysaza.dataaccess.schemavalidate.StringTypeHandler;
import net.sysaza.dataaccess.schemavalidate.WholeNumberTypeHandler;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generates Swagger data item documentation tags for integration purposes.
 * Description: this will generate HTML for all the main data item characteristics (lookups, tooltip) and then pass to Swagger what data related metadata it can corrrelate to the data type
 * 
 */
public class DataItemDocumentationGeneratorOpenAPI {

	/**
	 * Names of the system fields of sub tables, skipped in nested output unless
	 * includeSubtableSystemFields is set. Filled once by the static initializer and only read
	 * afterwards.
	 */
	protected static final Set<String> subtableSystemFields = new HashSet<>();
	protected static final Set<String> systemFields = new HashSet<>();
	/**
	 * Table schema names of Nextbot component tables in the base lifecycle. A data item whose type
	 * is in this set is documented as an object and expanded from that table.
	 */
	private static final Set<String> compositeTypes = new HashSet<>();
	private final String family;
	private final String module;
	private final String application;
	private boolean isMultipleLookup = false;
	/**
	 * Set only after all three sets have loaded. A failed load leaves it false, so the next
	 * constructor call retries the queries.
	 */
	private static boolean initialized = false;

	static {
		onClassCreation();
	}

	/**
	 * Loads the system field sets and composite types once and returns whether loading has
	 * succeeded. A database failure is logged, not thrown, so class loading never fails. On a
	 * retry the sets may already hold entries from the failed attempt, which is harmless because
	 * they are sets.
	 */
	private static boolean onClassCreation() {
		if (!initialized) {
			try {
				// Sub table system fields
				BdmProcessor systemFieldsSubBdmProcessor = BdmProcessor.createBdmProcessor(NwSystemContext.getSysCtx(),
						"znwSubTableInfo");
				for (DataDictBuilder systemDataItem : systemFieldsSubBdmProcessor.getDataList()) {
					subtableSystemFields.add(systemDataItem.getName());
				}

				// Main table system fields
				BdmProcessor systemFieldsMainBdmProcessor = BdmProcessor.createBdmProcessor(NwSystemContext.getSysCtx(),
						"znwSystemInfo");
				for (DataDictBuilder systemDataItem : systemFieldsMainBdmProcessor.getDataList()) {
					systemFields.add(systemDataItem.getName());
				}

				// Composite types
				Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<>(
						"TableSchemas", BdmType.TENANTCORE);
				final Map<String, NwDataFieldType> FIELD_MAP = Map.of("TableSchemaType", NwDataFieldType.TEXT,
						"SystemGroup", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT);

				NwContext sysCtx = NwSystemContext.getSysCtx();
				final Document filter = new Document("TableSchemaType", NwTableType.Component.toString())
						.append("SystemGroup", "Nextbot")
						.append("Lifecycle", sysCtx.getZoneData().getBaseLife());
				NwDbQueryStatementLowLevelBuilder tableQueryBuilder = new NwDbQueryStatementLowLevelBuilder(sysCtx, tableEntry)
						.setFieldTypeMap(FIELD_MAP)
						.setFilterCriteria(filter)
						.setStreamMode(true);
				// Both the connection and the streamed result set are closed when the loop ends,
				// even if reading a row throws.
				try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.TENANTCORE);
						NwDbQueryResultSet query = tableQueryBuilder.build().execute(conn);) {
					while (query.hasNext()) {
						compositeTypes.add((query.next()).getString("TableSchema"));
					}
				}

				// let's make sure we initialized!
				initialized = true;
			} catch (NwException ex) {
				NwServerLogger.fatal("Failed to initialize static fields for Open API documentation generation due to Database exception", ex);
			}
		}
		return initialized;
	}

	public DataItemDocumentationGeneratorOpenAPI(@Nullable String family, @Nullable String module, @Nullable String application) throws NwException {
		// Retries the static load if it failed earlier. Without a successful load no instance can
		// be created, because the filters below would work on empty sets.
		if (!onClassCreation()) {
			throw new NwSysDocGenException(NwSysDocGenException.ErrorCode.INTERNAL_SERVER_ERROR);
		}
		this.family = family;
		this.module = module;
		this.application = application;
	}

	/**
	 * The responsibility of generating data item documentation
	 * The process is 4 steps:<br>
	 * 1. Get the common data between all types and then return that now generated common doc<br>
	 * 2. Get descriptions and other relevent details.<br>
	 * 3. Generate any needed sub objects (groups and subtables)<br>
	 * 4. Finally pass it back
	 * 
	 * @param nwCtx The {@link NwContext} to generate the document
	 * @param dataItemInfo - The info for the data item
	 * @param readOnly - Marks the documented data items as read-only
	 * @param writeOnly - Marks the documented data items as write-only
	 * @param includeSubtableSystemFields - Whether system fields of nested tables are included in the documentation
	 * @return Document of the dataItemInfo
	 * @throws NwException exception
	 */
	public Document generateDataItemDocumentation(
			@NonNull NwContext nwCtx,
			@NonNull DataDictBuilder dataItemInfo,
			boolean readOnly,
			boolean writeOnly,
			boolean includeSubtableSystemFields) throws NwException {
		// The readOnly/writeOnly check comes after this, so a null item fails first with a
		// NullPointerException rather than a doc-gen error.
		Objects.requireNonNull(dataItemInfo, "Data Item is null");

		// OpenAPI does not let a property be both read-only and write-only, so the combination is
		// rejected before anything is built.
		if (readOnly && writeOnly) {
			throw new NwSysDocGenException(NwSysDocGenException.ErrorCode.DATA_ITEM_BOTH_READ_ONLY_AND_WRITE_ONLY);
		}

		// Generate doc entry with all other properties based off of data type
		Document dataItemAttributesDoc = new Document();
		String yamlDataItemType = translateNextworldTypeToYamlType(dataItemInfo);
		// Type, format and bounds must be in place before the description step. The
		// multiple-lookup branch there copies "type" and "format" into "items".
		putCommonDataItemInfoIntoDoc(dataItemAttributesDoc, dataItemInfo, yamlDataItemType, readOnly, writeOnly);

		// Put Descriptions and lookups if needed.
		buildDataItemDescriptionAndPutInDoc(nwCtx, dataItemInfo, dataItemAttributesDoc, yamlDataItemType);

		// Now go deeper if needed
		Document compositeAndSubtableDataItemProperties = new Document();

		// Check if it's a composite type.
		String dataItemType = dataItemInfo.getType();
		boolean isCompositeType = compositeTypes.contains(dataItemType);

		// isMultipleLookup was just set by buildDataItemDescriptionAndPutInDoc for this item. A
		// multiple lookup already turned the type into "array" and must not be expanded as a sub
		// table. The recursive calls below reset this field, so it has to be read here, before
		// recursing.
		if (StringUtils.equalsAnyIgnoreCase(yamlDataItemType, "object", "array") && !isMultipleLookup) {
			String nestedTableName;
			// A composite item is expanded from the table named by its type. A sub table item is
			// expanded from the table named by the item itself.
			if (isCompositeType) {
				nestedTableName = dataItemType;
			} else {
				nestedTableName = dataItemInfo.getName();
			}
			BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, nestedTableName);
			NwTableType bdmType = bdmProcessor.getTableType();
			List<DataDictBuilder> dataItemList = bdmProcessor.getDataList();

			for (DataDictBuilder nestedDataItemInfo : dataItemList) {
				String nestedDataItemName = nestedDataItemInfo.getName();

				// Nested items are skipped when they are system fields of a sub table, system
				// fields of a main table, or "nwId" of a composite, unless
				// includeSubtableSystemFields overrides all three rules.
				if (includeSubtableSystemFields
						|| !((bdmType.equals(NwTableType.Sub) && subtableSystemFields.contains(nestedDataItemName))
								|| (bdmType.equals(NwTableType.Main) && systemFields.contains(nestedDataItemName))
								|| (isCompositeType && StringUtils.equals(nestedDataItemName, "nwId")))) {
					// Recurses with the same flags, so nested properties inherit readOnly and
					// writeOnly. This instance's isMultipleLookup field is overwritten by each
					// nested call.
					Document nestedDataItemAttributesDoc = generateDataItemDocumentation(nwCtx, nestedDataItemInfo, readOnly, writeOnly, includeSubtableSystemFields);
					compositeAndSubtableDataItemProperties.put(nestedDataItemName, nestedDataItemAttributesDoc);
				}
			}

			// When no nested field survives, no "items" or "properties" key is written at all.
			if (!compositeAndSubtableDataItemProperties.isEmpty()) {
				if (StringUtils.equalsIgnoreCase(yamlDataItemType, "array")) {
					Document subtableObjectDoc = new Document("type", "object");
					subtableObjectDoc.put("properties", compositeAndSubtableDataItemProperties);
					dataItemAttributesDoc.put("items", subtableObjectDoc);
				} else if (StringUtils.equalsIgnoreCase(yamlDataItemType, "object")) {
					dataItemAttributesDoc.put("properties", compositeAndSubtableDataItemProperties);
				}
			}
		}

		// This will be the documentation for the table currently
		return dataItemAttributesDoc;
	}

	private static String translateNextworldTypeToYamlType(DataDictBuilder dataItemInfo) throws NwException {
		String nextworldDataType = dataItemInfo.getType();

		// Composite types are checked before the field type lookup, so they never reach the switch
		// default that throws.
		if (compositeTypes.contains(nextworldDataType)) {
			return "object";
		}

		switch (NwDbConstants.getNwFieldTypeFromNwFieldTypeString(nextworldDataType, false)) {
			case NUMBER: {
				// Have to check if whole number or not for type definition
				BaseTypeHandler typeHandler = dataItemInfo.getValidator();
				// Only the validator class decides between "integer" and "number". The format step
				// instead uses precision, so an item can be typed "integer" yet formatted
				// "double".
				if (typeHandler instanceof WholeNumberTypeHandler) {
					return "integer";
				}
				return "number";
			}
			/*
			 * Returns a string value for all of these types in Nextworld:
			 * Text, Email, Schema Lookup, Datetime, Phone, Date,BINARY
			 * Text area, text editor, Color, Time, Calendar
			 */
			case TEXT:
			case ID:
			case LINK:
			case EMAIL:
			case SCHEMA_LOOKUP:
			case DATETIME:
			case PHONE:
			case DATE:
			case TEXTAREA:
			case TEXTEDITOR:
			case COLOR:
			case TIME:
			case LABEL:
			case BINARY:
			case CALENDAR:
			case OBJECT:
				return "string";
			case TRUEFALSE:
				return "boolean";
			case SUBTABLE:
				return "array";
			default:
				// Any field type not listed stops documentation of the whole tree, naming the type
				// and the item.
				throw new NwSysDocGenException(NwSysDocGenException.ErrorCode.UNSUPPORTED_DATA_ITEM_TYPE, nextworldDataType, dataItemInfo.getName());
		}
	}

	/**
	 * This function takes the data item's type and converts it to the format string to put in documentation
	 * 
	 * @param dataItemInfo  - The info for the data item
	 * @return format of the dataItemType
	 * @throws NwException exception
	 */
	private static String getDataItemTypeFormat(DataDictBuilder dataItemInfo) throws NwException {
		String nextworldDataType = dataItemInfo.getType();

		switch (NwDbConstants.getNwFieldTypeFromNwFieldTypeString(nextworldDataType, false)) {
			case NUMBER:
				// A precision of 0 means whole values and maps to "int64". Any other value,
				// including -1 for unset, maps to "double".
				if (dataItemInfo.getDataPrecision() == 0) {
					return "int64";
				}
				return "double";
			case TEXT:
				// To distinguish this from TEXTAREA
				return "regular-text";
			case ID:
			case SCHEMA_LOOKUP:
				return "uuid";
			case LINK:
				return "uri";
			case EMAIL:
				return "email";
			case DATETIME:
				return "date-time";
			case PHONE:
				return "phone-number";
			case DATE:
				return "date";
			case TEXTAREA:
				return "text-area";
			case TEXTEDITOR:
				return "text-editor";
			case COLOR:
				return "color";
			case TIME:
				return "time";
			case LABEL:
				return "label";
			case BINARY:
				return "byte";
			case CALENDAR:
				return "calendar";
			case OBJECT:
				return "json";
			// Types without a format (booleans, subtables)
			default:
				return null;
		}
	}

	/**
	 * The casts assume the validator class matches the type: "integer" only arises from a
	 * WholeNumberTypeHandler, but "number" is cast to DoubleNumberTypeHandler without a check.
	 */
	private static void putNumberPropertiesIntoDataItemDoc(DataDictBuilder dataItemInfo, Document dataItemAttributesDoc, String yamlDataItemType) {
		if (StringUtils.equals(yamlDataItemType, "integer")) {
			BaseTypeHandler intHandler = dataItemInfo.getValidator();

			// Min of Number
			if (((WholeNumberTypeHandler) intHandler).isHasMin()) {
				long minValue = ((WholeNumberTypeHandler) intHandler).getMinAsPrimitive();
				dataItemAttributesDoc.put("minimum", minValue);
				boolean exclusiveMinimum = ((WholeNumberTypeHandler) intHandler).isMinExclusive();
				dataItemAttributesDoc.put("exclusiveMinimum", exclusiveMinimum);
			}

			// Max of Number
			if (((WholeNumberTypeHandler) intHandler).isHasMax()) {
				long maxValue = ((WholeNumberTypeHandler) intHandler).getMaxAsPrimitive();
				dataItemAttributesDoc.put("maximum", maxValue);
				boolean exclusiveMaximum = ((WholeNumberTypeHandler) intHandler).isMaxExclusive();
				dataItemAttributesDoc.put("exclusiveMaximum", exclusiveMaximum);
			}

			// Whole numbers are always a multiple of 1
			dataItemAttributesDoc.put("multipleOf", 1);
		} else if (StringUtils.equals(yamlDataItemType, "number")) {
			BaseTypeHandler doubeHandler = dataItemInfo.getValidator();

			// Min of Number
			if (((DoubleNumberTypeHandler) doubeHandler).isHasMin()) {
				double minValue = ((DoubleNumberTypeHandler) doubeHandler).getMinAsPrimitive();
				dataItemAttributesDoc.put("minimum", minValue);
				boolean exclusiveMinimum = ((DoubleNumberTypeHandler) doubeHandler).isMinExclusive();
				dataItemAttributesDoc.put("exclusiveMinimum", exclusiveMinimum);
			}

			// Max of Number
			if (((DoubleNumberTypeHandler) doubeHandler).isHasMax()) {
				double maxValue = ((DoubleNumberTypeHandler) doubeHandler).getMaxAsPrimitive();
				dataItemAttributesDoc.put("maximum", maxValue);
				boolean exclusiveMaximum = ((DoubleNumberTypeHandler) doubeHandler).isMaxExclusive();
				dataItemAttributesDoc.put("exclusiveMaximum", exclusiveMaximum);
			}

			/*
			 * Multiple of Number: derived from the precision (10^-precision);
			 * left out when no precision is set (-1)
			 */
			int precision = dataItemInfo.getDataPrecision();
			if (precision != -1) {
				// For example, precision 2 gives 1 / 10^2 = 0.01, and precision 0 gives 1.0.
				Double multipleOf = 1.0 / Math.pow(10.0, precision);
				dataItemAttributesDoc.put("multipleOf", multipleOf);
			}
		}
	}

	private static void putStringPropertiesIntoDataItemDoc(String yamlDataItemType,
			DataDictBuilder dataItemInfo,
			Document dataItemAttributesDoc) {

		if (yamlDataItemType.equalsIgnoreCase("string")) {
			BaseTypeHandler stringTypeHandler = dataItemInfo.getValidator();

			// Strings with no StringTypeHandler, such as some dates or ids, get no length bounds.
			if (stringTypeHandler instanceof StringTypeHandler) {

				// minLength of String
				if (((StringTypeHandler) stringTypeHandler).isHasMaxSize()) {
					int minLength = ((StringTypeHandler) stringTypeHandler).getMinSize();
					dataItemAttributesDoc.put("minLength", minLength);
				}

				// maxLength of String
				if (((StringTypeHandler) stringTypeHandler).isHasMaxSize()) {
					int maxLength = ((StringTypeHandler) stringTypeHandler).getMaxSize();
					dataItemAttributesDoc.put("maxLength", maxLength);
				}
			}
		}
	}

	/**
	 * This will take the info from the {@link DataDictBuilder} and put it into the {@link Document} datatype and throw an exception if the data item is unknown type
	 *
	 * @param dataItemAttributesDoc - The {@link Document} that represents the data item
	 * @param dataItemInfo - The data item info from the data Dictionary for a data item
	 * @param yamlDataItemType - The yaml string of the data item
	 * @param readOnly - If the data item is read-only
	 * @param writeOnly - If the data item is write-only
	 * @throws NwException exception
	 */
	private static void putCommonDataItemInfoIntoDoc(
			Document dataItemAttributesDoc,
			DataDictBuilder dataItemInfo,
			String yamlDataItemType, boolean readOnly, boolean writeOnly)
			throws NwException {

		// Data type of data Item
		dataItemAttributesDoc.put("type", yamlDataItemType);

		// Format type of data Item
		String format = getDataItemTypeFormat(dataItemInfo);

		/*
		 * Next number data items are always documented as read-only;
		 * writeOnly is only written when the item isn't read-only
		 */
		if (readOnly || dataItemInfo.isNextNumber()) {
			dataItemAttributesDoc.put("readOnly", true);
		} else if (writeOnly) {
			dataItemAttributesDoc.put("writeOnly", true);
		}

		// A null format, as for boolean or subtable, leaves the key out. The multiple-lookup code
		// then reads "format" as null.
		if (!StringUtils.isEmpty(format)) {
			dataItemAttributesDoc.put("format", format);
		}

		// String Properties
		putStringPropertiesIntoDataItemDoc(yamlDataItemType, dataItemInfo, dataItemAttributesDoc);

		// Number properties
		putNumberPropertiesIntoDataItemDoc(dataItemInfo, dataItemAttributesDoc, yamlDataItemType);

		// Add defaultValue of Data Item if there is one
		Object defaultValue = dataItemInfo.getDataItemDefaultVal();
		if (defaultValue != null) {
			dataItemAttributesDoc.put("default", defaultValue);
		}
	}

	/**
	 * Instance method, because it needs family, module and application for the synonym lookup. It
	 * also resets and sets isMultipleLookup for the current item.
	 */
	private void buildDataItemDescriptionAndPutInDoc(
			NwContext nwCtx,
			DataDictBuilder dataItemInfo,
			Document dataItemAttributesDoc,
			String yamlDataItemType) throws NwException {
		// First the lookup
		String dataItemDescription = "";

		String tableLookupRef = dataItemInfo.getBdmReference();
		String dataType = dataItemInfo.getType();

		if (StringUtils.isNotEmpty(tableLookupRef)) {
			dataItemDescription += "<p>Table lookup on " + tableLookupRef + " table.</p>";
		} else if (dataType.equalsIgnoreCase("calendar")) {
			dataItemDescription += "<p>Table lookup on CalendarDefinitions table.</p>";
		}

		String tableLookupRelatedField = dataItemInfo.getBdmField();

		if (StringUtils.isNotEmpty(tableLookupRelatedField)) {
			dataItemDescription += "<p>Related field: " + tableLookupRelatedField + "</p>";
		} else if (dataType.equalsIgnoreCase("calendar")) {
			dataItemDescription += "<p>Related field: CalendarDefinitionName</p>";
		}

		// Now for description
		DataItemTranslation translatedSynonym = DataItemUtilities.getBestSynonymTranslation(nwCtx,
				dataItemInfo.getName(),
				family,
				module,
				application);

		// Labels and help text are escaped Java-style, not HTML-escaped, while the surrounding
		// markup is literal HTML.
		dataItemDescription = dataItemDescription
				+ "<p>"
				+ StringEscapeUtils.escapeJava(translatedSynonym.getLongLabelTranslation())
				+ "</p>";

		dataItemDescription = dataItemDescription + StringEscapeUtils.escapeJava(translatedSynonym.getHelpText());

		// Reset for every item so a previous item's multiple lookup does not carry over.
		isMultipleLookup = false;

		/*
		 * check if it has lookup -- if not move on and don't fail
		 * Put "enum": lookupKeys in here as the array of values this can be
		 * If the getMultipleLookup is true
		 * DO NOT put type as given and instead it should be an array and then be put as "type" in the items array as something like
		 * 
		 * items: {
		 * type: (and the format as the old one was!),
		 * enum: [message]
		 * 
		 * }
		 * 
		 * Otherwise it uses the default of whatever YAML type it should be put as via the dataItemAttributesDoc parameter
		 * so it needs to be implicitly carried over to this function.
		 */
		if (dataItemInfo.getHasLookup()) {
			String lookup = dataItemInfo.getLookup();
			Set<String> lookupKeys = LookupProcessor.getLookupKeys(nwCtx,
					lookup);

			// Lookups without keys get a placeholder entry
			List<String> lookupKeysList = new ArrayList<>();
			lookupKeysList.addAll(lookupKeys);

			// "enum" must not be empty, so a lookup with no keys gets a single placeholder value.
			// The placeholder is never added to lookupKeys itself.
			if (lookupKeysList.isEmpty()) {
				lookupKeysList.add("Doc Gen - Undefined");
			}

			if (dataItemInfo.getMultipleLookup()) {
				// The item type and format move into "items", and the property itself becomes a
				// unique-valued array of those enum values.
				dataItemAttributesDoc.put("items",
						new Document("type", dataItemAttributesDoc.getString("type"))
								.append("format", dataItemAttributesDoc.getString("format"))
								.append("uniqueItems", true)
								.append("enum", lookupKeysList));
				dataItemAttributesDoc.put("type", "array");
				dataItemAttributesDoc.remove("format");
				isMultipleLookup = true;
			} else {
				dataItemAttributesDoc.put("enum", lookupKeysList);
			}

			// Add lookup Key and Description to Document
			dataItemDescription += "<p>Lookup Keys: Value - Description:</p>"
					+ "<select>";

			// Loops over the original keys, not the padded list, so a keyless lookup yields an
			// empty select.
			for (String lookupKey : lookupKeys) {
				if (!StringUtils.equals(lookupKey, "Doc Gen - Undefined")) {
					Document lookupData = LookupProcessor.getLookup(nwCtx, lookup, lookupKey);
					dataItemDescription += "<option>"
							+ lookupData.getString("LookupValue")
							+ " - "
							+ lookupData.getString("LookupDescription")
							+ "</option>";
				}
			}

			dataItemDescription += "</select>";
		}

		// Because the synonym paragraph is always appended, the description is non-empty in
		// practice. An empty one stays empty only for plain arrays that are not multiple lookups.
		if (StringUtils.isEmpty(dataItemDescription)) {
			if (!StringUtils.equalsIgnoreCase(yamlDataItemType, "array") || isMultipleLookup) {
				// If the type defaulted to array don't place description
				dataItemDescription = "No description";
			}
		}
		/*
		 * Merged what we have from description including translation AND how we handle multiple lookups
		 * 
		 * We have 2 scenarios:
		 * The type defaulted to array and they didn't mark multiple lookups --> NO DESCRIPTION
		 * OTHERWISE
		 * have a description
		 * --> this could be a "No Description" entry OR something filled out with actual info
		 */

		dataItemAttributesDoc.put(
				"description",
				dataItemDescription);
	}

	/**
	 * Returns the live shared set rather than a copy. Any change by a caller affects every
	 * generator.
	 */
	public static Set<String> getMainSystemFields() {
		return systemFields;
	}
}
