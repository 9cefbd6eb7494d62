package net.sysaza.nwdb.nwdbimpl;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.dataaccess.nate.GlobalizationUtils;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The NwDbFieldBuilder class assists in translating a field definition string into a NwDbField.
 */
public class NwDbFieldBuilder {

	private static final int MAX_COMPOSITE_FIELD_LEVEL = 5;
	private static final String META_DATA_TRANSLATION_VALUE_CHAM = "TranslationValueChameleonDependent";
	private static final String DATA_ITEM_VALUE = "dataItemValue";
	private static final String LOOKUP_DESCRIPTION = "LookupDescription";
	private static final String LOOKUP_NAME = "LookupName";
	private static final String OBJECT_SOURCE = "ObjectSource";
	private static final String TRANSLATION_LANG = "TranslationLanguage";
	private static final String LOOKUP_VALUE = "LookupValue";
	private static final String TRANSLATION_IDENTIFIER = "TranslationIdentifier";
	private static final String LOOKUP_KEYS = "LookupKeys";
	private static final String TRANSLATIONS = "Translations";
	private static final int MAX_NESTED_TABLE_LOOKUP_DEPTH = 2;

	private NwContext nwCtx;
	private Map<String, NwDataFieldType> nwFieldTypeMap;

	/**
	 * Creates a NwDbFieldBuilder with the given context.
	 * 
	 * @param inNwCtx context used to build fields
	 * @param inNwFieldTypeMap map of NwDataFieldType
	 */
	public NwDbFieldBuilder(NwContext inNwCtx, Map<String, NwDataFieldType> inNwFieldTypeMap) throws NwException {

		// Construction fails only when both the context and the field type map are null; either
		// one alone is enough. Without a map, field types are resolved through the BDM, which
		// needs the context. Without a context, only paths that read the map can run, and the
		// methods that check nwCtx first throw.
		if (inNwCtx == null && inNwFieldTypeMap == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.CONTEXT_TYPE_MAP_NULL);
		}

		nwCtx = inNwCtx;
		nwFieldTypeMap = inNwFieldTypeMap;
	}

	/**
	 * Gets the context used to build fields.
	 * 
	 * @return the context used to build fields
	 */
	public NwContext getNwCtx() {

		return nwCtx;
	}

	/**
	 * Validates a table lookup field string of the form tableLookupField_relatedField. The related field (without any
	 * sub field) must be the primary or secondary lookup field of the table referenced by the table lookup field,
	 * otherwise a NwSysQueryException is thrown.
	 * 
	 * @param field the field string that will be validated for table lookup.
	 * @param dbTable the table that the field string will be validated against
	 */
	protected void validateTableLookupRelatedField(String field, NwDbTable dbTable) throws NwException {

		if (nwCtx == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.CONTEXT_NULL_IN_VALIDATE_TL);
		}

		Objects.requireNonNull(dbTable, "Error : dbTable is null in validateTableLookupRelatedField!");

		if (StringUtils.isEmpty(field)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_EMTPY_IN_VALID_TL);
		}

		// contains a relationship to an object.
		final String[] tableLookupAndRelatedField = getTableLookupFieldAndRelatedField(field);
		final String tableLookupDataItem = tableLookupAndRelatedField[0];
		String relatedField = tableLookupAndRelatedField[1];

		// contains a composite field relationship.
		if (StringUtils.contains(relatedField, ':')) {

			// Only the part before ':' is checked. The sub field is ignored when the related field
			// is validated as a lookup field.
			final String[] relatedFieldAndSubField = getRelatedFieldSubField(relatedField);
			relatedField = relatedFieldAndSubField[0];
		}

		// get ddItem for field
		final DataDictBuilder tableLookupDDItem = getDataDictBuilder(tableLookupDataItem, dbTable.getTableName());

		// check schemaLookup
		final BdmProcessor tableLookupTableBdm = getTableLookupTableBdm(tableLookupDDItem);

		// related field is neither primary nor secondary lookup field.
		if (!StringUtils.equalsAny(relatedField, tableLookupTableBdm.getLookupField(),
			tableLookupTableBdm.getSecondaryLookupField())) {

			throw new NwSysQueryException(
				NwSysQueryException.ErrorCode.TABLELOOKUP_RELATED_FIELDS_MUST_BE_PRIM_SEC_LOOKUP_FIELDS,
				tableLookupDataItem, relatedField, tableLookupTableBdm.getLookupField(),
				tableLookupTableBdm.getSecondaryLookupField());
		}
	}

	protected NwDbField buildListLookupField(NwDbQueryStatementImpl resultQueryStatement, NwDbTable dbTable,
		String field) throws NwException {

		if (nwCtx == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.CONTEXT_NULL_IN_BUILD_LL);
		}

		Objects.requireNonNull(dbTable, "Error : dbTable is null in buildListLookupField!");

		if (StringUtils.isEmpty(field)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_EMPTY_IN_BUILD_LL);
		}

		// get ddItem for field
		final BdmProcessor bdmForValidating = BdmProcessor.createBdmProcessor(nwCtx, dbTable.getTableName());
		final DataDictBuilder ddItemListLookup = bdmForValidating.getDictItems().get(field);

		if (ddItemListLookup == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, field,
				dbTable.getTableName());
		}

		// Find the main lookup
		final Document doc = LookupProcessor.getMainLookup(nwCtx, ddItemListLookup.getLookup());
		// The lookup is resolved to its description only when the main lookup has DisplayDesc set.
		// Otherwise the raw stored value is returned with the table's own field type.
		if (doc != null && doc.getBoolean("DisplayDesc", false)) {

			final String lookupJoinRightTable = getLookupJoinRightTable();
			final BdmProcessor lookupJoinRightTableBdm = BdmProcessor.createBdmProcessor(nwCtx,
				lookupJoinRightTable);

			final String lookupJoinRightTableSchema = SchemaFinder.getSchema(nwCtx,
				lookupJoinRightTableBdm.getBdmType());

			final String lookupJoinRightField = getLookupJoinRightField();

			// check for existing join left table, left field, right table, right field. if exists, grab its right
			// table.
			NwDbTable rightDbTable = resultQueryStatement.getRightTableIfJoinExists(dbTable.getTableName(),
				dbTable.getSchema(), field, lookupJoinRightTable, lookupJoinRightTableSchema, lookupJoinRightField);

			// if it does not exit, create one
			if (rightDbTable == null) {

				// create new NwDbJoinFilter for right table, join fields, join operator
				final NwDbJoinFilter joinFilter = createNwDbJoinFilter(resultQueryStatement, dbTable,
					lookupJoinRightTable,
					field, lookupJoinRightField,
					StringUtils.equals(doc.getString("nwTenantStripe"), nwCtx.getTenant()));

				// The right table is taken from the join operation so that the user filter and the
				// returned field use the alias that was just allocated.
				rightDbTable = ((NwDbJoinOperation)joinFilter.getJoinFilter()).getRightDbField().getTable();

				// add user filter operation for table filter
				joinFilter.setUserFilter(getLookupJoinUserFilter(rightDbTable, ddItemListLookup));
				resultQueryStatement.addNwDbJoinFilter(joinFilter);
			}

			// return a NwDbField to access the description
			return getLookupJoinSortField(rightDbTable);
		}

		return new NwDbField(dbTable, field, getNwFieldTypeFromBdmProcessor(bdmForValidating, field), null);
	}

	private String getLookupJoinRightTable() {

		// Multi-language tenants read lookup descriptions from Translations, matched on
		// TranslationIdentifier and filtered by object source and language. Other tenants use
		// LookupKeys, matched on LookupValue and filtered by lookup name.
		if (nwCtx.getTenantData().isMultiLanguageTenant()) {
			return TRANSLATIONS;
		}

		return LOOKUP_KEYS;
	}

	private String getLookupJoinRightField() {

		if (nwCtx.getTenantData().isMultiLanguageTenant()) {
			return TRANSLATION_IDENTIFIER;
		}

		return LOOKUP_VALUE;
	}

	private NwDbOperation getLookupJoinUserFilter(NwDbTable rightDbTable, DataDictBuilder ddItemListLookup)
		throws NwException {

		if (nwCtx.getTenantData().isMultiLanguageTenant()) {
			final NwDbFilterField objectSourceFilterField = new NwDbFilterField(rightDbTable, OBJECT_SOURCE,
				NwDataFieldType.TEXT, null);

			final NwDbFilterField languageFilterField = new NwDbFilterField(rightDbTable, TRANSLATION_LANG,
				NwDataFieldType.TEXT, null);

			return new NwDbLogicalOperation(NwDbConstants.LogicalOperator.AND,
				Arrays.asList(new NwDbConstantLeafOperation(objectSourceFilterField,
					NwDbConstants.ComparisonOperator.EQUAL,
					new NwDbLiteral(ddItemListLookup.getLookup())),
					new NwDbConstantLeafOperation(languageFilterField, NwDbConstants.ComparisonOperator.EQUAL,
						new NwDbLiteral(nwCtx.getLanguageTag()))));
		}

		final NwDbFilterField lookupNameFilterField = new NwDbFilterField(rightDbTable, LOOKUP_NAME, NwDataFieldType.TEXT,
			null);

		return new NwDbConstantLeafOperation(lookupNameFilterField, NwDbConstants.ComparisonOperator.EQUAL,
			new NwDbLiteral(ddItemListLookup.getLookup()));
	}

	private NwDbField getLookupJoinSortField(NwDbTable rightDbTable) throws NwException {

		if (nwCtx.getTenantData().isMultiLanguageTenant()) {
			// For multi-language tenants, the description is the dataItemValue component inside
			// the chameleon translation object, not a flat column.
			return new NwDbField(rightDbTable, DATA_ITEM_VALUE, NwDataFieldType.TEXT,
				new NwDbField(rightDbTable, META_DATA_TRANSLATION_VALUE_CHAM, NwDataFieldType.OBJECT, null));
		}

		return new NwDbField(rightDbTable, LOOKUP_DESCRIPTION, NwDataFieldType.TEXT, null);
	}

	/**
	 * This method builds a component NwDbField to be used to Project on the result of a filtered query. Either a field
	 * map or BDM will be used to validate the composite components.
	 * 
	 * @param dbTable The table with the composite field to be selected.
	 * @param field Actual composite field.
	 * @param fullField Names given to the composite field columns.
	 * 
	 * @return The NwDbField that can be used in a filtered query to select the given composite field.
	 */
	protected NwDbField buildComponentField(NwDbTable dbTable, String field, String fullField) throws NwException {

		Objects.requireNonNull(dbTable, "Error : dbTable is null in buildComponentField!");

		if (StringUtils.isEmpty(fullField)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_EMPTY_IN_BUILD_COMP);
		}

		if (StringUtils.isEmpty(field)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FULL_FIELD_EMPTY_IN_BUILD_COMP);
		}

		// A non-null field type map takes priority over the BDM. It is keyed by fullField, not by
		// field. So the same component is found under its column name in the map but under its
		// dotted path in the BDM.
		if (nwFieldTypeMap != null) {
			return buildComponentFieldWithFieldTypeMap(dbTable, field, fullField);
		}

		return buildComponentFieldWithBdm(dbTable, field);
	}

	private NwDbField buildComponentFieldWithFieldTypeMap(NwDbTable dbTable, String field, String fullField)
		throws NwException {

		final NwDataFieldType nwFieldType = nwFieldTypeMap.get(fullField);
		if (nwFieldType == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_IN_FIELD_TYPE_MAP,
				fullField);
		}

		// construct a NwDbField with given field
		if (StringUtils.contains(field, ':')) {
			// Example: "Address:Geo:Lat" splits into ["Address","Geo","Lat"]. It becomes Lat, with
			// parent Geo (OBJECT), with parent Address (OBJECT). Only the leaf gets the type from
			// the map; every ancestor is typed OBJECT.
			final String[] parts = field.split(":");

			// String.split drops trailing empty strings. So "Address:" yields one part and is
			// rejected here. ":Lat" still yields two parts, with an empty first part, and this
			// branch does not reject it.
			if (parts.length < 2) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
			}

			final NwDbField parentField = new NwDbField(dbTable, parts[0], NwDataFieldType.OBJECT, null);
			// Recursion starts at index 2 because parts[0] is the parent already built and
			// parts[1] is passed as the first child.
			return buildComponentFieldWithFieldTypeMapHelper(dbTable, parentField, parts[1], nwFieldType, parts, 2);
		}

		throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
	}

	private static NwDbField buildComponentFieldWithFieldTypeMapHelper(final NwDbTable dbTable,
		final NwDbField parentField, final String childField, final NwDataFieldType nwFieldType, final String[] parts,
		int count) throws NwException {

		// count is the index of the next part to consume. With the limit of 5, at most six
		// colon-separated parts are accepted. A seventh part makes count reach 6, and the call
		// throws.
		if (count > MAX_COMPOSITE_FIELD_LEVEL) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.TOO_MANY_COMPOSITE_FIELD_LEVELS);
		}

		// Once every part is consumed, the pending child is the leaf. Only the leaf carries the
		// resolved type; its ancestors were built as OBJECT.
		if (count >= parts.length) {
			return new NwDbField(dbTable, childField, nwFieldType, parentField);
		}

		final String newChildField = parts[count];
		count++;

		return buildComponentFieldWithFieldTypeMapHelper(dbTable,
			new NwDbField(dbTable, childField, NwDataFieldType.OBJECT, parentField), newChildField,
			nwFieldType, parts, count);
	}

	private NwDbField buildComponentFieldWithBdm(NwDbTable dbTable, String field) throws NwException {

		// contains a ':', should have a string on left and a string on right
		if (StringUtils.contains(field, ':')) {

			final String[] parts = field.split(":");

			// Unlike the field type map path, an empty parent name is rejected here. The parent
			// must be looked up as a real data item on the table.
			if (parts.length < 2 || parts[0].isEmpty()) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
			}

			final String parentField = parts[0];

			// for the left table bdm, get the bdm reference for the left field.
			final BdmProcessor bdmForValidating = BdmProcessor.createBdmProcessor(nwCtx, dbTable.getTableName());
			Objects.requireNonNull(bdmForValidating.getDictItems(),
				"dictItems is null in bdm in buildComponentField!");

			final DataDictBuilder ddItemParentField = bdmForValidating.getDictItems().get(parentField);
			if (ddItemParentField == null) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, parentField,
					dbTable.getTableName());
			}

			// The object schema of each level names the BDM used to validate the next level down.
			// The walk therefore follows the schema chain, not the physical table, and dbTable
			// stays the same for every generated field.
			final String componentTable = ddItemParentField.getObjectSchema();

			final NwDbField parentNwDbField = new NwDbField(dbTable, parentField, NwDataFieldType.OBJECT, null);
			return buildComponentFieldWithBdmHelper(dbTable, componentTable, parentNwDbField, parts[1], parts, 2);
		}

		throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
	}

	private NwDbField buildComponentFieldWithBdmHelper(final NwDbTable dbTable, final String componentTable,
		final NwDbField parentField, final String childField, final String[] parts, int count) throws NwException {

		// This uses the same depth rule as the field type map helper: count indexes the next part,
		// so at most six parts are allowed.
		if (count > MAX_COMPOSITE_FIELD_LEVEL) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.TOO_MANY_COMPOSITE_FIELD_LEVELS);
		}

		if (count >= parts.length) {

			// The leaf type comes from the component schema, not the outer table. That lookup also
			// falls back to work fields, while the intermediate levels below must be real dict
			// items.
			final BdmProcessor bdmForValidating = BdmProcessor.createBdmProcessor(nwCtx, componentTable);
			final NwDataFieldType nwFieldType = getNwFieldTypeFromBdmProcessor(bdmForValidating, childField);

			return new NwDbField(dbTable, childField, nwFieldType, parentField);
		}

		final BdmProcessor bdmForValidating = BdmProcessor.createBdmProcessor(nwCtx, componentTable);
		Objects.requireNonNull(bdmForValidating.getDictItems(), "dictItems is null in bdm in buildComponentField!");

		// get DD item for left field
		final DataDictBuilder ddItemComponentField = bdmForValidating.getDictItems().get(childField);

		if (ddItemComponentField == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, childField,
				componentTable);
		}

		final String newChildField = parts[count];
		count++;

		// The next level is validated against the object schema of this child. An intermediate
		// field with no object schema passes a null or empty name to createBdmProcessor.
		return buildComponentFieldWithBdmHelper(dbTable, ddItemComponentField.getObjectSchema(),
			new NwDbField(dbTable, childField, NwDataFieldType.OBJECT, parentField), newChildField, parts, count);
	}

	/**
	 * This method builds a NwDbField that can be used to Project on the result of a filtered query. A field map or
	 * BDM will be used to validate the fieldString and find the NwFieldType of the field
	 * 
	 * @param dbTable The table with the field to be selected.
	 * @param fieldString Field to be selected.
	 * @param fullField Name given to the field.
	 * 
	 * @return The NwDbField that can be used to Project the given field on the result of a filtered query.
	 */
	protected NwDbField buildSimpleSelectField(NwDbTable dbTable, String fieldString, String fullField)
		throws NwException {

		Objects.requireNonNull(dbTable, "Error : dbTable is null in buildSimpleField!");

		if (StringUtils.isEmpty(fieldString)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_STRING_EMPTY_IN_BUILD_SIMPLE_SEL_FIELD);
		}

		if (StringUtils.isEmpty(fullField)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FULL_FIELD_EMPTY_IN_BUILD_SIMPLE_SEL_FIELD);
		}

		final NwDataFieldType nwFieldType = getFieldTypeForSimpleField(dbTable, fieldString, fullField);

		return new NwDbField(dbTable, fieldString, nwFieldType, null);
	}

	/**
	 * This method builds a NwDbField that can be used to Project on the result of a filtered query. A field map or
	 * BDM will be used to validate the fieldString and find the NwFieldType of the field
	 * 
	 * @param resultFilteredStatement the result statement that will use the NwDbFields (if it is not already
	 *            referenced),
	 * @param dbTable The table with the field to be selected.
	 * @param fieldString Field to be selected.
	 * @param fullField Name given to the field.
	 * 
	 * @return The NwDbField that can be used to Project the given field on the result of a filtered query.
	 */
	protected NwDbField buildSimpleField(NwDbFilteredStatement resultFilteredStatement, NwDbTable dbTable,
		String fieldString, String fullField)
		throws NwException {

		Objects.requireNonNull(dbTable, "Error : dbTable is null in buildSimpleField!");

		if (StringUtils.isEmpty(fieldString)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_STRING_EMPTY_IN_BUILD_SIMPLE_FIELD);
		}

		if (StringUtils.isEmpty(fullField)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FULL_FIELD_EMPTY_IN_BUILD_SIMPLE_FIELD);
		}

		final NwDataFieldType nwFieldType = getFieldTypeForSimpleField(dbTable, fieldString, fullField);

		// Translatable types cannot be read from the base column. They are read through a join to
		// the translation table, and only a query statement can carry that join. Any other
		// filtered statement throws.
		if (nwFieldType.isTranslatableType()) {
			if (!(resultFilteredStatement instanceof NwDbQueryStatementImpl)) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.TRANS_TEXT_FILTER_ON_NON_FETCH);
			}

			return createTranslationDbField((NwDbQueryStatementImpl)resultFilteredStatement, nwFieldType, dbTable,
				fieldString);
		}
		return new NwDbField(dbTable, fieldString, nwFieldType, null);
	}

	private NwDataFieldType getFieldTypeForSimpleField(NwDbTable dbTable, String fieldString, String fullField)
		throws NwException {

		NwDataFieldType nwFieldType;

		if (nwFieldTypeMap != null) {
			nwFieldType = nwFieldTypeMap.get(fullField);

			if (nwFieldType == null) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_IN_FIELD_TYPE_MAP,
					fullField);
			}
		} else {
			final BdmProcessor bdmForValidating = BdmProcessor.createBdmProcessor(nwCtx, dbTable.getTableName());
			nwFieldType = getNwFieldTypeFromBdmProcessor(bdmForValidating, fieldString);
		}
		return nwFieldType;
	}

	@SuppressWarnings("unchecked")
	private static NwDataFieldType getNwFieldTypeFromBdmProcessor(final BdmProcessor bdmForValidating,
		final String field)
		throws NwException {

		// get dictItems
		Objects.requireNonNull(bdmForValidating.getDictItems(), "dictItems is null in buildNwDbField!");

		// get DD item for left field
		DataDictBuilder ddItem = bdmForValidating.getDictItems().get(field);

		// Work fields are checked only when the name is not a regular dict item, so a dict item
		// shadows a work field of the same name.
		if (ddItem == null) {
			ddItem = bdmForValidating.getWorkfieldDictItems().get(field);

			if (ddItem == null) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, field,
					bdmForValidating.getbdmName());
			}
		}

		// get field string
		return NwDbConstants.getNwFieldTypeFromNwFieldTypeString(ddItem.getType(), ddItem.getMultipleLookup());
	}

	private static String[] getTableLookupFieldAndRelatedField(final String field) throws NwException {

		if (StringUtils.contains(field, '_')) {
			// The field must have exactly one '_' separating the table lookup data item from the
			// related field. Example: "Customer_Name" passes; "A_B_C" and "A_" (split drops the
			// trailing empty part) are rejected. Nested lookups are parsed by buildTableLookup
			// instead.
			final String[] result = field.split("_");

			// doesn't have single related field
			if (result.length != 2) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
			}

			return result;
		}

		throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
	}

	private static String[] getRelatedFieldSubField(final String field) throws NwException {

		// Exactly one ':' is allowed. "Addr:City" passes, while "Addr:City:Zip" and "Addr:" are
		// rejected.
		final String[] result = field.split(":");

		if (result.length != 2) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private DataDictBuilder getDataDictBuilder(final String field, final String table) throws NwException {

		// for the left table bdm, get the bdm reference for the left table.
		final BdmProcessor leftBdmForValidating = BdmProcessor.createBdmProcessor(nwCtx, table);

		// get dictItems
		Objects.requireNonNull(leftBdmForValidating.getDictItems(), "dictItems is null in buildTableLookupField!");

		final DataDictBuilder result = leftBdmForValidating.getDictItems().get(field);

		if (result == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.FIELD_DOES_NOT_EXIST_ON_TABLE, field,
				leftBdmForValidating.getbdmName());
		}

		return result;
	}

	private BdmProcessor getTableLookupTableBdm(final DataDictBuilder tableLookupDDItem) throws NwException {

		// Only data items typed "Schema Lookup" or "Text" may be used as table lookups. Both types
		// also need a BDM reference that names the joined table.
		if (!StringUtils.equalsAny(tableLookupDDItem.getType(), "Schema Lookup", "Text")) {

			throw new NwSysQueryException(NwSysQueryException.ErrorCode.SL_USED_ON_NON_TL_FIELD,
				tableLookupDDItem.getName());
		} else if (StringUtils.isEmpty(tableLookupDDItem.getBdmReference())) {

			throw new NwSysQueryException(NwSysQueryException.ErrorCode.NO_RELATED_SCHEMA_SPECIFIED,
				tableLookupDDItem.getName());
		}

		String rightTable = tableLookupDDItem.getBdmReference();

		return BdmProcessor.createBdmProcessor(nwCtx, rightTable);
	}

	/**
	 * A part of a parsed table lookup field string: either a (nested) table lookup or the final related field, which
	 * may carry a sub field noted by a ":".
	 */
	private interface TableLookupPart {
	}

	private static class TableLookup implements TableLookupPart {

		private String tableLookupField;
		private TableLookupPart relatedField; // Could be table lookup or related field

		public TableLookup(String tableLookupField, TableLookupPart relatedField) {
			this.tableLookupField = tableLookupField;
			this.relatedField = relatedField;
		}
	}

	private static class RelatedField implements TableLookupPart {

		private String fieldName;
		private String subFieldName;

		public RelatedField(String fieldName, String subFieldName) {
			this.fieldName = fieldName;
			this.subFieldName = subFieldName;
		}
	}

	/**
	 * This method builds a NwDbField to be used to Project on the result of a filtered query. For each table lookup
	 * given within the given field string, a corresponding JoinOperation will be added to the given
	 * NwDbQueryStatement. A field map or BDM will be used to validate the table lookup.
	 * 
	 * @param resultQueryStatement The select statement that will use the table lookup information, and can be used to
	 *            get existing join opterations.
	 * @param leftDbTable The table with the field to be selected.
	 * @param field Field to be selected; if it is an object get the embedded field needed to map "l1:l2...".
	 * 
	 * @return The NwDbField that can be used to Project the given table lookup on the result of a filtered query.
	 */
	protected NwDbField buildTableLookupField(NwDbQueryStatementImpl resultQueryStatement,
		NwDbTable leftDbTable,
		String field) throws NwException {

		if (nwCtx == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.CONTEXT_NULL_IN_VALIDATE_TL);
		}

		final TableLookupInfo tableLookupInfo = buildTableLookupInfo(resultQueryStatement, leftDbTable, field);

		// An OBJECT related field is projected as a component. Without a sub field, it defaults to
		// the lookup field of the component's schema.
		if (tableLookupInfo.nwFieldType == NwDataFieldType.OBJECT) {

			// Need an embedded field
			return buildComponentField(tableLookupInfo.rightBdmForValidating, tableLookupInfo.rightDbTable,
				tableLookupInfo.relatedField, tableLookupInfo.relatedSubField);

		}

		return buildSimpleField(resultQueryStatement, tableLookupInfo.rightDbTable, tableLookupInfo.relatedField,
			tableLookupInfo.relatedField);
	}

	/**
	 * The string is parsed from the right. The last '_' part is the related field, with an
	 * optional ":sub". Every earlier part is a table lookup applied in order from left to right.
	 */
	private static TableLookup buildTableLookup(String field) throws NwException {

		if (StringUtils.contains(field, '_')) {
			final String[] parts = field.split("_");

			// With a depth of 2, at most three '_' parts are allowed: two table lookups plus the
			// related field. Example: "A_B_C" is accepted, "A_B_C_D" throws.
			if (parts.length > (MAX_NESTED_TABLE_LOOKUP_DEPTH + 1)) {
				throw new NwSysQueryException(
					NwSysQueryException.ErrorCode.MAX_NESTED_TABLE_LOOKUP_DEPTH_REACH);
			}

			String relatedField = parts[parts.length - 1];
			String relatedFieldSubField = null;

			if (StringUtils.contains(relatedField, ':')) {

				final String[] relatedFieldAndSubField = getRelatedFieldSubField(relatedField);

				relatedField = relatedFieldAndSubField[0];
				relatedFieldSubField = relatedFieldAndSubField[1];
			}

			// Example: "A_B_C:x" produces TableLookup(A, TableLookup(B, RelatedField(C, x))). The
			// helper starts at index length-2 and wraps outward until index 0.
			return buildTableLookupHelper(new RelatedField(relatedField, relatedFieldSubField),
				parts, parts.length - 2);
		}

		throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_FIELD, field);
	}

	private static TableLookup buildTableLookupHelper(TableLookupPart result, String[] parts, int count) {

		// Index 0 is always the outermost lookup. It is returned even when parts has only two
		// entries, so the result is never a bare RelatedField.
		if (count == 0) {
			return new TableLookup(parts[count], result);
		}

		final String tableLookupField = parts[count];
		count--;

		return buildTableLookupHelper(new TableLookup(tableLookupField, result), parts, count);
	}

	private TableLookupInfo buildTableLookupInfo(NwDbQueryStatementImpl resultQueryStatement,
		NwDbTable leftDbTable,
		String field) throws NwException {

		final TableLookup tableLookupPart = buildTableLookup(field);

		return buildTableLookupInfoHelper(tableLookupPart, resultQueryStatement, leftDbTable, 0);
	}

	private TableLookupInfo buildTableLookupInfoHelper(TableLookup tableLookup,
		NwDbQueryStatementImpl resultQueryStatement,
		NwDbTable leftDbTable,
		int recursionCount) throws NwException {

		// This is a second depth guard that matches the parse limit. Two nested table lookups
		// reach recursionCount 1 at the innermost level, which is still allowed.
		if (recursionCount >= MAX_NESTED_TABLE_LOOKUP_DEPTH) {
			throw new NwSysQueryException(
				NwSysQueryException.ErrorCode.MAX_NESTED_TABLE_LOOKUP_DEPTH_REACH);
		}

		recursionCount++;

		// The innermost lookup resolves the related field's type and chooses the join. Outer
		// lookups only join and descend, using their right table as the next left table.
		if (tableLookup.relatedField instanceof RelatedField) {
			final DataDictBuilder tableLookupDDItem = getDataDictBuilder(tableLookup.tableLookupField,
				leftDbTable.getTableName());

			// A table lookup needs a related (BDM) field on the referenced table, because that
			// field is the right-hand side of the join.
			if (StringUtils.isEmpty(tableLookupDDItem.getBdmField())) {
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_TL_MISSING_REL_FIELD);
			}

			final BdmProcessor rightBdmForValidating = getTableLookupTableBdm(tableLookupDDItem);

			final NwDataFieldType nwFieldType = getNwFieldTypeFromBdmProcessor(rightBdmForValidating,
				((RelatedField)tableLookup.relatedField).fieldName);

			final NwDataFieldType nwTableLookupType = NwDbConstants.getNwFieldTypeFromNwFieldTypeString(
				tableLookupDDItem.getType(), tableLookupDDItem.getMultipleLookup());

			NwDbTable rightDbTable = null;
			if (nwFieldType.isTranslatableType()) {
				// A translatable related field reached through a Schema Lookup joins straight to
				// the translation table. The returned info switches to the translation table's BDM
				// and targets the dataItemValue component of TranslationValueCham. Its OBJECT type
				// makes the caller build a component field.
				if (nwTableLookupType == NwDataFieldType.SCHEMA_LOOKUP) {
					rightDbTable = buildTableLookupJoinToTranslationTable(resultQueryStatement, leftDbTable,
						tableLookup.tableLookupField, ((RelatedField)tableLookup.relatedField).fieldName,
						rightBdmForValidating);

					// Need to swap bdm for the translation table
					return new TableLookupInfo(rightDbTable,
						BdmProcessor.createBdmProcessor(nwCtx,
							GlobalizationUtils.getTranslationTableString(rightBdmForValidating)),
						NwDataFieldType.OBJECT, "TranslationValueCham", DATA_ITEM_VALUE);
				} else if (nwTableLookupType == NwDataFieldType.TEXT) {
					// A translatable field reached through a Text lookup joins the referenced
					// table normally. The returned type is still translatable, so buildSimpleField
					// adds the translation join later.
					rightDbTable = buildTableLookupJoinToTableLookupTable(resultQueryStatement, leftDbTable,
						rightBdmForValidating, tableLookupDDItem);

					final BdmProcessor rightTableBdm = BdmProcessor.createBdmProcessor(nwCtx,
						rightDbTable.getTableName());

					return new TableLookupInfo(rightDbTable, rightTableBdm, nwFieldType,
						((RelatedField)tableLookup.relatedField).fieldName, null);
				}
				throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_TABLE_LOOKUP_TYPE,
					nwTableLookupType.toString());
			}

			rightDbTable = buildTableLookupJoinToTableLookupTable(resultQueryStatement, leftDbTable,
				rightBdmForValidating, tableLookupDDItem);

			return new TableLookupInfo(rightDbTable, rightBdmForValidating, nwFieldType,
				((RelatedField)tableLookup.relatedField).fieldName,
				((RelatedField)tableLookup.relatedField).subFieldName);
		}

		final DataDictBuilder tableLookupDDItem = getDataDictBuilder(tableLookup.tableLookupField,
			leftDbTable.getTableName());

		if (StringUtils.isEmpty(tableLookupDDItem.getBdmField())) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_TL_MISSING_REL_FIELD);
		}

		final BdmProcessor rightBdmForValidating = getTableLookupTableBdm(tableLookupDDItem);

		final NwDbTable rightDbTable = buildTableLookupJoinToTableLookupTable(resultQueryStatement, leftDbTable,
			rightBdmForValidating,
			tableLookupDDItem);

		// At this point relatedField must be a nested TableLookup, because buildTableLookup only
		// puts a RelatedField at the innermost level.
		return buildTableLookupInfoHelper((TableLookup)tableLookup.relatedField, resultQueryStatement, rightDbTable,
			recursionCount);
	}

	private static class TableLookupInfo {

		NwDbTable rightDbTable;
		BdmProcessor rightBdmForValidating;
		NwDataFieldType nwFieldType;
		String relatedField;
		String relatedSubField;

		public TableLookupInfo(NwDbTable rightDbTable, BdmProcessor rightBdmForValidating,
			NwDataFieldType nwFieldType,
			String relatedField, String relatedSubField) {

			this.rightDbTable = rightDbTable;
			this.rightBdmForValidating = rightBdmForValidating;
			this.nwFieldType = nwFieldType;
			this.relatedField = relatedField;
			this.relatedSubField = relatedSubField;
		}
	}

	private NwDbTable buildTableLookupJoinToTranslationTable(NwDbQueryStatementImpl resultQueryStatement,
		NwDbTable leftDbTable,
		String tableLookupField, String relatedField, BdmProcessor bdm)
		throws NwException {

		final String rightSchema = SchemaFinder.getSchema(nwCtx, bdm.getBdmType());

		// check for existing join left table, left field, right table, right field. if exists, grab its right table.
		NwDbTable rightDbTable = resultQueryStatement.getRightTableIfJoinExists(leftDbTable.getTableName(),
			leftDbTable.getSchema(),
			tableLookupField,
			GlobalizationUtils.getTranslationTableString(bdm),
			rightSchema,
			"TranslationBaseTableNwId");

		// if it does not exit, create one
		if (rightDbTable == null) {

			// if not create new NwDbJoinFilter for right table, join fields, join operator
			rightDbTable = buildNewDbTable(resultQueryStatement, GlobalizationUtils.getTranslationTableType(bdm),
				GlobalizationUtils.getTranslationTableString(bdm));

			// Both join sides are typed as ID. The lookup value on the left is matched to
			// TranslationBaseTableNwId on the translation table.
			final NwDbField leftDbField = new NwDbFilterField(leftDbTable, tableLookupField, NwDataFieldType.ID, null);

			final NwDbField rightDbField = new NwDbFilterField(rightDbTable, "TranslationBaseTableNwId",
				NwDataFieldType.ID, null);

			final NwDbJoinFilter joinFilter = StatementParserUtils.buildNwDbJoinFilter(nwCtx, leftDbTable,
				rightDbTable,
				GlobalizationUtils.getTranslationTableType(bdm),
				StatementParserUtils.buildNwDbJoinOperation(leftDbField, rightDbField), false, false, false,
				resultQueryStatement.getNateRecordTypeId(), resultQueryStatement.getLiveRecordsOnly());

			// The filter pins each joined row to one base field and to the context language.
			// Without it, the join could match one row for every translated field and language.
			final NwDbOperation translationTableLookupFilter = buildTranslationTableLookupFilter(rightDbTable,
				relatedField);
			// add user filter operation for table filter
			joinFilter.setUserFilter(translationTableLookupFilter);
			resultQueryStatement.addNwDbJoinFilter(joinFilter);
		}

		// return the joined translation table
		return rightDbTable;
	}

	private NwDbTable buildTableLookupJoinToTableLookupTable(NwDbQueryStatementImpl resultQueryStatement,
		NwDbTable leftDbTable,
		BdmProcessor rightBdmForValidating,
		DataDictBuilder tableLookupDDItem) throws NwException {

		final String rightSchema = SchemaFinder.getSchema(nwCtx, rightBdmForValidating.getBdmType());

		// check for existing join left table, left field, right table, right field. if exists, grab its right table.
		NwDbTable rightDbTable = resultQueryStatement.getRightTableIfJoinExists(leftDbTable.getTableName(),
			leftDbTable.getSchema(),
			tableLookupDDItem.getName(),
			rightBdmForValidating.getbdmName(),
			rightSchema,
			tableLookupDDItem.getBdmField());

		// if it does not exit, create one
		if (rightDbTable == null) {

			// create new NwDbJoinFilter for right table, join fields, join operator
			final NwDbJoinFilter joinFilter = createNwDbJoinFilter(
				resultQueryStatement, leftDbTable, rightBdmForValidating.getbdmName(),
				tableLookupDDItem.getName(), tableLookupDDItem.getBdmField(), false);

			// The join is added before its right table is read back. The returned table is the one
			// built inside createNwDbJoinFilter, so later lookups reuse the same alias.
			resultQueryStatement.addNwDbJoinFilter(joinFilter);

			rightDbTable = ((NwDbJoinOperation)joinFilter.getJoinFilter()).getRightDbField().getTable();
		}

		// return the joined table for the next level table lookup
		return rightDbTable;
	}

	private NwDbOperation buildTranslationLanguageFilter(NwDbTable rightTable) throws NwException {

		final NwDbFilterField languageFilterField = new NwDbFilterField(rightTable, "TranslationLanguage",
			NwDataFieldType.TEXT, null);

		return new NwDbConstantLeafOperation(languageFilterField, NwDbConstants.ComparisonOperator.EQUAL,
			new NwDbLiteral(nwCtx.getLanguageTag()));
	}

	private NwDbOperation buildTranslationTableLookupFilter(NwDbTable rightTable, String relatedField)
		throws NwException {

		final NwDbFilterField baseTableFieldFilterField = new NwDbFilterField(rightTable,
			"TranslationBaseTableField", NwDataFieldType.TEXT, null);

		final NwDbFilterField languageFilterField = new NwDbFilterField(rightTable, "TranslationLanguage",
			NwDataFieldType.TEXT, null);

		final NwDbOperation baseTableFieldOp = new NwDbConstantLeafOperation(baseTableFieldFilterField,
			NwDbConstants.ComparisonOperator.EQUAL, new NwDbLiteral(relatedField));

		final NwDbOperation languageOp = new NwDbConstantLeafOperation(languageFilterField,
			NwDbConstants.ComparisonOperator.EQUAL, new NwDbLiteral(nwCtx.getLanguageTag()));

		return new NwDbLogicalOperation(NwDbConstants.LogicalOperator.AND,
			Arrays.asList(baseTableFieldOp, languageOp));
	}

	private NwDbField buildComponentField(BdmProcessor bdmForValidating, NwDbTable rightDbTable, String relatedField,
		String relatedSubField) throws NwException {

		if (StringUtils.isEmpty(relatedSubField)) {

			// Without a sub field, the component must have an object schema that defines a lookup
			// field. That lookup field becomes the projected sub field.
			final DataDictBuilder ddItem = bdmForValidating.getDictItems().get(relatedField);
			if (ddItem != null && !StringUtils.isEmpty(ddItem.getObjectSchema())) {

				final BdmProcessor bdmObject = BdmProcessor.createBdmProcessor(nwCtx, ddItem.getObjectSchema());

				if (!StringUtils.isEmpty(bdmObject.getLookupField())) {

					// The "$ex_" prefixed name is the key used for the field type map path of
					// buildComponentField. Example: relatedField "Addr" with lookup field "City"
					// builds "Addr:City" and "$ex_Addr:City".
					return buildComponentField(rightDbTable, relatedField + ":" + bdmObject.getLookupField(),
						"$ex_" + relatedField + ":" + bdmObject.getLookupField());
				}
				throw new NwSysQueryException(
					NwSysQueryException.ErrorCode.COMPONENT_TABLE_MISSING_LOOKUP_FIELD, bdmObject.getbdmName());
			}

			throw new NwSysQueryException(NwSysQueryException.ErrorCode.INVALID_COMPONENT_DATA_ITEM, relatedField);
		}

		return buildComponentField(rightDbTable, relatedField + ":" + relatedSubField,
			"$ex_" + relatedField + ":" + relatedSubField);
	}

	/**
	 * This method builds a NwDbField for a list lookup field reached through table lookups. For each table lookup
	 * given within the given field string, a corresponding JoinOperation will be added to the given NwDbQueryStatement.
	 * A field map or BDM will be used to validate the table lookup.
	 * 
	 * @param resultQueryStatement The select statement that will use the table lookup information, and can be used to
	 *            get existing join opterations.
	 * @param leftDbTable The table with the field to be selected.
	 * @param field Field to be selected.
	 * 
	 * @return The NwDbField that can be used to Project the given table lookup on the result of a filtered query.
	 */
	protected NwDbField buildTableLookupSLUField(NwDbQueryStatementImpl resultQueryStatement, NwDbTable leftDbTable,
		String field) throws NwException {

		final TableLookupInfo tableLookupInfo = buildTableLookupInfo(resultQueryStatement, leftDbTable, field);

		// These checks only log. Execution continues, so a null value found here still fails with
		// a NullPointerException on the lines that follow.
		if (tableLookupInfo.rightBdmForValidating == null) {
			NwServerLogger.error(() -> "tableLookupInfo.rightBdmForValidating is null");
		}

		if (tableLookupInfo.rightBdmForValidating.getDictItems() == null) {
			NwServerLogger.error(() -> "tableLookupInfo.rightBdmForValidating.getDictItems() is null");
		}

		if (tableLookupInfo.rightBdmForValidating.getDictItems()
			.get(tableLookupInfo.relatedField) == null) {
			NwServerLogger.error(
				() -> "tableLookupInfo.rightBdmForValidating.getDictItems().get(tableLookupInfo.relatedField) is null");
		}

		// The related field must carry a lookup, because it is resolved as a list lookup on the
		// joined table.
		if (!tableLookupInfo.rightBdmForValidating.getDictItems()
			.get(tableLookupInfo.relatedField)
			.getHasLookup()) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.SLU_WITH_NON_TL,
				tableLookupInfo.relatedField);
		}

		return buildListLookupField(resultQueryStatement, tableLookupInfo.rightDbTable, tableLookupInfo.relatedField);
	}

	private NwDbJoinFilter createNwDbJoinFilter(NwDbQueryStatementImpl resultQueryStatement,
		NwDbTable leftTable, String rightTable,
		String leftField, String rightField,
		boolean skipBaseHandling) throws NwException {

		if (nwCtx == null) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.CONTEXT_NULL_IN_CREATE_JOIN_FILTER);
		}

		Objects.requireNonNull(resultQueryStatement, "Error : resultQueryStatement is null in createNwDbJoinFilter!");
		Objects.requireNonNull(leftTable, "Error : leftTable is null in createNwDbJoinFilter!");

		if (StringUtils.isEmpty(rightTable)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.RIGHT_TABLE_EMPTY_IN_CREATE_JOIN_FILTER);
		}

		// build dbfields for join operation
		final NwDbField leftDbField = buildSimpleField(resultQueryStatement, leftTable, leftField, leftField);
		final BdmProcessor rightTableBdm = BdmProcessor.createBdmProcessor(nwCtx, rightTable);

		final NwDbTable rightDbTable = buildNewDbTable(resultQueryStatement, rightTableBdm.getBdmType(), rightTable);
		final NwDbField rightDbField = buildSimpleField(resultQueryStatement, rightDbTable, rightField, rightField);

		NateRecordType.NateRecordTypeId nateId = resultQueryStatement.getNateRecordTypeId();

		// If this is a template db query, joins use live records unless the right table is a tenant translation table
		if (resultQueryStatement.getNateRecordTypeId() == NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID
			&& !StringUtils.equalsAnyIgnoreCase(rightTable,
			"TenantTranslationTable", "TenantCoreTranslationTable")) {
			nateId = NateRecordType.NateRecordTypeId.LIVE_NATE_ID;
		}

		return StatementParserUtils.buildNwDbJoinFilter(nwCtx, leftTable, rightDbTable,
			rightTableBdm.getBdmType(), StatementParserUtils.buildNwDbJoinOperation(leftDbField, rightDbField),
			skipBaseHandling, false, false, nateId, resultQueryStatement.getLiveRecordsOnly());
	}

	private NwDbField createTranslationDbField(NwDbQueryStatementImpl resultQueryStatement,
		NwDataFieldType nwFieldType,
		NwDbTable leftTable, String leftField)
		throws NwException {

		final BdmProcessor leftBdm = BdmProcessor.createBdmProcessor(nwCtx, leftTable.getTableName());

		// check for existing join left table, left field, right table, right field. if exists, grab its right table.
		final String translatableTableSchema = SchemaFinder.getSchema(nwCtx,
			GlobalizationUtils.getTranslationTableType(leftBdm));

		// Translation joins are keyed on the left field and TranslationId, so repeated projections
		// of the same translatable field share one join.
		NwDbTable rightDbTable = resultQueryStatement.getRightTableIfJoinExists(leftTable.getTableName(),
			leftTable.getSchema(), leftField,
			GlobalizationUtils.getTranslationTableString(leftBdm), translatableTableSchema, "TranslationId");

		// if it does not exit, create one
		if (rightDbTable == null) {

			// if not create new NwDbJoinFilter for right table, join fields, join operator
			final NwDbField leftDbField = new NwDbFilterField(leftTable, leftField, NwDataFieldType.ID, null);

			rightDbTable = buildNewDbTable(resultQueryStatement, GlobalizationUtils.getTranslationTableType(leftBdm),
				GlobalizationUtils.getTranslationTableString(leftBdm));

			final NwDbField rightDbField = new NwDbFilterField(rightDbTable, "TranslationId", NwDataFieldType.ID,
				null);

			final NwDbJoinFilter joinFilter = StatementParserUtils.buildNwDbJoinFilter(nwCtx, leftTable, rightDbTable,
				GlobalizationUtils.getTranslationTableType(leftBdm),
				StatementParserUtils.buildNwDbJoinOperation(leftDbField, rightDbField), false, false, false,
				resultQueryStatement.getNateRecordTypeId(), resultQueryStatement.getLiveRecordsOnly());

			// Only the context language is joined. A missing translation therefore leaves the
			// projected value empty rather than multiplying rows.
			final NwDbOperation languageFilter = buildTranslationLanguageFilter(rightDbTable);
			// add user filter operation for table filter
			joinFilter.setUserFilter(languageFilter);
			resultQueryStatement.addNwDbJoinFilter(joinFilter);
		}

		// return a NwDbField to access the translated value
		return new NwDbField(rightDbTable, DATA_ITEM_VALUE, nwFieldType,
			new NwDbField(rightDbTable, "TranslationValueCham", NwDataFieldType.OBJECT, null));
	}

	private NwDbTable buildNewDbTable(NwDbQueryStatementImpl resultQueryStatement, BdmType rightTableBdmType,
		String rightTable) throws NwException {

		Objects.requireNonNull(resultQueryStatement, "Error : resultQueryStatement is null in buildNewDbTable!");
		Objects.requireNonNull(rightTableBdmType, "Error : rightTableBdmType is null in buildNewDbTable!");

		if (StringUtils.isEmpty(rightTable)) {
			throw new NwSysQueryException(NwSysQueryException.ErrorCode.RIGHT_TABLE_EMPTY_IN_BUILD_TABLE);
		}

		final String schema = SchemaFinder.getSchema(nwCtx, rightTableBdmType);

		// The alias is read before it is advanced. Advancing it gives every new table in the
		// statement its own single-character alias.
		final char alias = resultQueryStatement.getNextAlias();

		resultQueryStatement.iterateAlias();

		return new NwDbTable(rightTable, schema, Character.toString(alias));
	}

}
