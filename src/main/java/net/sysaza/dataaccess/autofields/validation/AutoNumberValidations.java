/*
 * Validates an automatic-number definition record before it is stored, and guards the creation and
 * deletion of generated values. The static validateAutoNumbers builds an instance from the record
 * and runs validate, which calls six checks in a fixed order. Each check throws
 * NwSysAutomaticNumberingException at the first rule broken. The checks share lazily loaded state,
 * cached in fields after the first successful load: the BdmProcessor for the named table, that
 * table's dictionary entry for the data item, and the TableSchemas row. DependentFields holds up
 * to two category field/value pairs, used both to compare against stored definitions and to build
 * a lookup filter in setQueryDoc.
 */
package net.sysaza.dataaccess.autofields.validation;

import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.autofields.AutomaticNumberDefinition;
import net.sysaza.dataaccess.autofields.AutomaticNumberStatus;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AutoNumberValidations {
	private static final NwDbTableTypeEntry AUTO_NUMBER_DEF_TABLE_ENTRY = AutomaticNumberDefinition.getTableEntry();
	private static final NwDbTableTypeEntry TABLE_SCHEMA_TABLE_ENTRY = new NwDbTableTypeEntry("TableSchemas", BdmType.TENANTCORE);
	private static final Map<String, NwDataFieldType> AUTO_NUMBER_FIELD_TYPE_MAP = AutomaticNumberDefinition.getFieldTypeMap();
	/**
	 * Key of the filter subdocument that setQueryDoc puts in place of an absent dependent field or
	 * value.
	 */
	private static final String EMPTY = "$empty";

	private final NwContext nwCtx;
	private final Document record;
	private final String nwId;
	private final String tableName;
	private final String dataItemName;
	/**
	 * These three caches are filled on first use by getBdm, getDataItemDict and loadTable, which
	 * is why they are not final.
	 */
	private BdmProcessor bdm;
	private Document tableDoc;
	private DataDictBuilder dataItemDict;
	private final DependentFields depFields;

	/**
	 * DependentFields is a snapshot taken here, so later edits to the record are not seen by
	 * depFields, while verifyValuesHaveFields reads the record directly; Document.getString casts,
	 * so a non-string value under these keys throws ClassCastException.
	 */
	public AutoNumberValidations(NwContext nwCtx, Document record) {
		this.nwCtx = nwCtx;
		this.record = record;
		nwId = record.getString("nwId");
		tableName = record.getString("TableSchema");
		dataItemName = record.getString("DataItem");
		depFields = new DependentFields(record);
	}

	/**
	 * Returns the same record unchanged, so the call can sit in a pipeline of record handlers.
	 */
	public static Document validateAutoNumbers(NwContext nwCtx, Document record) throws NwException {
		new AutoNumberValidations(nwCtx, record).validate();
		return record;
	}

	/**
	 * Always throws; the Document return type is never produced.
	 */
	public static Document valueInsertPrevent() throws NwException {
		throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.CANNOT_CREATE_NEW_AUTO_VALUE);
	}

	/**
	 * Deletion passes only when the status maps to NOT_USED; any other result of
	 * AutomaticNumberStatus.of is rejected.
	 */
	public static Document valueDeletionVerification(Document record) throws NwException {
		if (AutomaticNumberStatus.of(record.getString("AutomaticNumberStatus")) != AutomaticNumberStatus.NOT_USED) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.CANNOT_DELETE_LINKED_AUTO_VALUE);
		}
		return record;
	}

	/**
	 * Order matters: missing names are rejected before any lookup, the data item dictionary loaded
	 * by the first check is reused by verifyDataItemIsAutoNumber, and the TableSchemas read runs
	 * last.
	 */
	private void validate() throws NwException {
		verifyTableContainsDataItem();
		verifyNoIdenticalDefsOrMismatchingDependentFields();
		verifyDataItemIsAutoNumber();
		verifyTableContainsDepFields();
		verifyValuesHaveFields();
		validateDepFieldsUniqueIndex();
	}

	public void verifyTableContainsDataItem() throws NwException {
		if (StringUtils.isEmpty(tableName)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_TABLE);
		}
		if (StringUtils.isEmpty(dataItemName)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DATA_ITEM);
		}
		getDataItemDict();
	}

	/**
	 * All definitions for one table and data item must use the same dependent field names and
	 * differ only in values. Example: a stored definition with Region/North lets a new
	 * Region/South through, rejects Region/North as a duplicate, and rejects Dept/North as a field
	 * mismatch.
	 */
	public void verifyNoIdenticalDefsOrMismatchingDependentFields() throws NwException {
		Document tableDataItemFilters = new Document().append("TableSchema", tableName).append("DataItem", dataItemName);
		try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
			NwDbQueryResultSet query = new NwDbQueryStatementLowLevelBuilder(nwCtx, AUTO_NUMBER_DEF_TABLE_ENTRY).setFilterCriteria(tableDataItemFilters)
					.setFieldTypeMap(AUTO_NUMBER_FIELD_TYPE_MAP).setStreamMode(true).build().execute(connect)) {
			while (query.hasNext()) {
				Document found = query.next();
				// A row with the record's own nwId is the definition being updated, so comparing
				// it would always report a duplicate.
				if (StringUtils.equals(found.getString("nwId"), nwId)) {
					// we are updating a definition
					continue;
				}
				DependentFields valueToAssertOn = new DependentFields(found);
				if (depFields.equals(valueToAssertOn)) {
					throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.DUPLICATE_DEFINITION);
				}
				if (!StringUtils.equals(depFields.getDepFieldOne(), valueToAssertOn.getDepFieldOne())) {
					throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEPENDENT_FIELD, tableName, dataItemName);
				}
				if (!StringUtils.equals(depFields.getDepFieldTwo(), valueToAssertOn.getDepFieldTwo())) {
					throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEPENDENT_FIELD, tableName, dataItemName);
				}
			}
		}
	}

	/**
	 * Checks that each named dependent field is a dictionary item of the table; when neither name
	 * is set there is nothing to check.
	 */
	public void verifyTableContainsDepFields() throws NwException {
		if (depFields.hasNoDepField()) {
			return;
		}
		Map<String, DataDictBuilder> dataItems = getBdm().getDictItems();
		if (depFields.hasDepFieldOne() && !dataItems.containsKey(depFields.getDepFieldOne())) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEP_FIELD_IN_TABLE, depFields.getDepFieldOne());
		}
		if (depFields.hasDepFieldTwo() && !dataItems.containsKey(depFields.getDepFieldTwo())) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEP_FIELD_IN_TABLE, depFields.getDepFieldTwo());
		}
	}

	/**
	 * The dictionary entry comes from the cache filled by verifyTableContainsDataItem, so no
	 * second lookup happens inside validate.
	 */
	public void verifyDataItemIsAutoNumber() throws NwException {
		if (!getDataItemDict().isNextNumber()) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DATA_ITEM_WITH_IS_NEXT_NUMBER);
		}
	}

	/**
	 * A value without its field is rejected, but a field without a value is allowed; an
	 * empty-string value counts as absent here, unlike in hasDepValueOne.
	 */
	public void verifyValuesHaveFields() throws NwException {
		if (StringUtils.isNotEmpty(record.getString("CategoryValue")) && StringUtils.isEmpty(record.getString("CategoryField"))) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEP_FIELDS_FOR_DEP_VALUES);
		}
		if (StringUtils.isNotEmpty(record.getString("CategoryValue2")) && StringUtils.isEmpty(record.getString("CategoryField2"))) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DEP_FIELDS_FOR_DEP_VALUES);
		}
	}

	/**
	 * Applies only when the table has a unique index that includes the auto-number data item and
	 * at least one dependent field is set; then each set dependent field must also be in that
	 * index. Example: an index on InvoiceNo and Region accepts dependent field Region but rejects
	 * Dept.
	 */
	public void validateDepFieldsUniqueIndex() throws NwException {
		AutoNumberTableDetails table = new AutoNumberTableDetails(loadTable());
		AutoNumberTableDetails.IndexDetails uniqueIndex = table.getUniqueIndex();
		if (uniqueIndex == null || depFields.hasNoDepField() || uniqueIndex.doesNotContainField(dataItemName)) {
			return;
		}
		String depFieldOne = depFields.getDepFieldOne();
		if (depFields.hasDepFieldOne() && uniqueIndex.doesNotContainField(depFieldOne)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.DEP_FIELD_UNIQUE_INDEX_VIOLATION, depFieldOne, uniqueIndex.getIndexId(), dataItemName);
		}
		String depFieldTwo = depFields.getDepFieldTwo();
		if (depFields.hasDepFieldTwo() && uniqueIndex.doesNotContainField(depFieldTwo)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.DEP_FIELD_UNIQUE_INDEX_VIOLATION, depFieldTwo, uniqueIndex.getIndexId(), dataItemName);
		}
	}

	/**
	 * Builds a filter for the definition matching this record's table, data item and dependent
	 * pairs. Absent field names (null or empty) and null values become the EMPTY subdocument,
	 * while an empty-string value is kept as is. Example: Region with value "" and no second field
	 * gives CategoryValue "" and CategoryField2 set to the EMPTY subdocument.
	 */
	public static Document setQueryDoc(Document record) {
		Document queryDoc = new Document().append("TableSchema", record.getString("TableSchema")).append("DataItem", record.getString("DataItem"));
		DependentFields depFields = new DependentFields(record);
		Document emptyFilter = new Document(EMPTY, "");
		queryDoc.put("CategoryField", depFields.hasDepFieldOne() ? depFields.getDepFieldOne() : emptyFilter);
		queryDoc.put("CategoryField2", depFields.hasDepFieldTwo() ? depFields.getDepFieldTwo() : emptyFilter);
		queryDoc.put("CategoryValue", depFields.hasDepValueOne() ? depFields.getDepValueOne() : emptyFilter);
		queryDoc.put("CategoryValue2", depFields.hasDepValueTwo() ? depFields.getDepValueTwo() : emptyFilter);
		return queryDoc;
	}

	/* INTERNAL */
	private BdmProcessor getBdm() throws NwException {
		// The public check methods can be called on their own, so the table name is checked again
		// here rather than relying on validate's first step.
		if (StringUtils.isEmpty(tableName)) {
			throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_TABLE);
		}
		if (bdm == null) {
			bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
		}
		return bdm;
	}

	/* INTERNAL */
	private DataDictBuilder getDataItemDict() throws NwException {
		if (dataItemDict == null) {
			DataDictBuilder dict = getBdm().getDataItem(dataItemName);
			// A null entry means the table has no data item of that name.
			if (dict == null) {
				throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_DATA_ITEM_IN_TABLE, dataItemName);
			}
			dataItemDict = dict;
		}
		return dataItemDict;
	}

	/**
	 * Streams TableSchemas rows whose TableSchema equals tableName and keeps only the first; no
	 * row means the table is missing.
	 */
	Document loadTable() throws NwException {
		if (tableDoc == null) {
			try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
				NwDbQueryResultSet tableResult = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_SCHEMA_TABLE_ENTRY).setStreamMode(true)
						.setFilterCriteria(new Document("TableSchema", tableName))
						.setFieldTypeMap(AUTO_NUMBER_FIELD_TYPE_MAP).build().execute(connect)) {
				if (!tableResult.hasNext()) {
					throw new NwSysAutomaticNumberingException(NwSysAutomaticNumberingException.ErrorCode.PATTERN_ERROR_MISSING_TABLE);
				}
				tableDoc = tableResult.next();
			}
		}
		return tableDoc;
	}

	/**
	 * Values are declared as Object but always filled from getString, so the String casts in
	 * equals hold.
	 */
	public static final class DependentFields {
		private final String depFieldOne;
		private final Object depValueOne;
		private final String depFieldTwo;
		private final Object depValueTwo;

		private DependentFields(Document record) {
			depFieldOne = record.getString("CategoryField");
			depValueOne = record.getString("CategoryValue");
			depFieldTwo = record.getString("CategoryField2");
			depValueTwo = record.getString("CategoryValue2");
		}

		@Override
		public boolean equals(Object dependentFields) {
			if (dependentFields == this) {
				return true;
			}
			if (!(dependentFields instanceof DependentFields equalCheckFields)) {
				return false;
			}
			return StringUtils.equals(depFieldOne, equalCheckFields.getDepFieldOne())
					&& StringUtils.equals(depFieldTwo, equalCheckFields.getDepFieldTwo())
					&& StringUtils.equals((String) depValueOne, (String) equalCheckFields.getDepValueOne())
					&& StringUtils.equals((String) depValueTwo, (String) equalCheckFields.getDepValueTwo());
		}

		@Override
		public int hashCode() {
			// Hashes the joined four strings, with null joined as "null", so equal objects share a
			// hash; unequal ones can collide, such as field names "ab"+"c" and "a"+"bc" with the
			// same values.
			return Objects.hashCode(depFieldOne + depFieldTwo + depValueOne + depValueTwo);
		}

		public boolean hasDepFieldOne() {
			return StringUtils.isNotEmpty(getDepFieldOne());
		}

		public String getDepFieldOne() {
			return depFieldOne;
		}

		public Object getDepValueOne() {
			return depValueOne;
		}

		public boolean hasDepValueOne() {
			// an empty value still counts as set
			return depValueOne != null;
		}

		public String getDepFieldTwo() {
			return depFieldTwo;
		}

		public boolean hasDepFieldTwo() {
			return StringUtils.isNotEmpty(getDepFieldTwo());
		}

		public Object getDepValueTwo() {
			return depValueTwo;
		}

		public boolean hasDepValueTwo() {
			// an empty value still counts as set
			return depValueTwo != null;
		}

		/**
		 * True when both field names are null or empty, whatever the values hold.
		 */
		public boolean hasNoDepField() {
			return !this.hasDepFieldOne() && !this.hasDepFieldTwo();
		}

	}

	/**
	 * Returns the snapshot taken when the instance was built, not a fresh read of the record.
	 */
	public DependentFields getDepFields() {
		return depFields;
	}
}
