/*
 * Describes one configured record generator: the target table and its type, an optional pre-insert
 * logic block, rows that bind fields to field value generators, and rows that bind subtables or
 * detail tables to nested configs. validate checks this configuration against the table's
 * metadata, and recursivelyValidate walks the nested generators and configs with name-based loop
 * detection. generateNateRecord builds a Document field by field and adds generated subtable rows
 * and detail records. It then wraps the result in a NateRecord and can run the logic block and
 * insert it. Generators and configs are resolved once per row and reused on later calls.
 */
package net.sysaza.datagenerator.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.utilities.WorkflowLogicBlockUtilities;
import net.sysaza.datagenerator.DataGenValidationContext;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.exceptions.DataGeneratorException.ErrorCode;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled
public class RecordGenerator {
	public static final String RG_NAME_KEY = "RecordGenName";
	public static final String RG_TABLE_NAME_KEY = "RecordGenTableName";
	public static final String RG_TABLE_TYPE_KEY = "RecordGenTableType";
	public static final String RG_PRE_INSERT_LB_KEY = "RecordGenPreInsertLB";
	public static final String RG_SPECIFICATION_KEY = "Specification";
	public static final String RG_FIELD_VALUE_GENERATORS_KEY = "RecordGeneratorFieldValueGenerators";
	public static final String RG_DATA_GEN_SUBTABLE_DETAIL_CONFIGS_KEY = "RecordGenDataGenSubtableDetailConfigs";

	/**
	 * generateRecordDocument throws only when the depth is greater than this value, so depth 10 is
	 * still generated and depth 11 fails.
	 */
	private static final int RG_MAX_RECURSION_DEPTH = 10;

	@NwDataField(key = RG_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
	private String name;

	@NwDataField(key = RG_TABLE_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
	private String tableName;

	@NwDataField(key = RG_TABLE_TYPE_KEY, type = NwDataFieldType.TEXT, required = true)
	private NwTableType tableType;

	/**
	 * Optional. When it is null or empty, validatePreInsertLogicBlock is skipped and
	 * insertNateRecord inserts without calling a logic block.
	 */
	@NwDataField(key = RG_PRE_INSERT_LB_KEY, type = NwDataFieldType.TEXT)
	private String preInsertLogicBlockName;

	@NwDataField(key = RG_SPECIFICATION_KEY, type = NwDataFieldType.TEXTEDITOR)
	private String specification;

	@NwDataField(key = RG_FIELD_VALUE_GENERATORS_KEY, type = NwDataFieldType.SUBTABLE)
	private List<RecordGeneratorFieldValueGeneratorsSTRow> fieldValueGenerators;

	@NwDataField(key = RG_DATA_GEN_SUBTABLE_DETAIL_CONFIGS_KEY, type = NwDataFieldType.SUBTABLE)
	private List<RecordGenDataGenSubtableDetailConfigsSTRow> subtableDetailConfigs;

	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	public NwTableType getTableType() {
		return tableType;
	}

	public String getPreInsertLogicBlockName() {
		return preInsertLogicBlockName;
	}

	public List<RecordGeneratorFieldValueGeneratorsSTRow> getFieldValueGenerators() {
		return fieldValueGenerators;
	}

	public List<RecordGenDataGenSubtableDetailConfigsSTRow> getSubtableDetailConfigs() {
		return subtableDetailConfigs;
	}

	/**
	 * Runs after deserialization. Absent subtables become empty lists, so the loops in validate,
	 * recursivelyValidate and generateNateRecord can iterate them without null checks.
	 */
	@NwDataPostDeserialization
	private void postDeserialize() {
		if (fieldValueGenerators == null) {
			fieldValueGenerators = new ArrayList<>();
		}

		if (subtableDetailConfigs == null) {
			subtableDetailConfigs = new ArrayList<>();
		}
	}

	/**
	 * This method validates the RecordGenerator and its subtable rows, to ensure it meets requirements to run without error.
	 *
	 * @param nwCtx
	 * @throws DataGeneratorException
	 */
	public void validate(NwContext nwCtx) throws DataGeneratorException {
		// Only Main, Header, Detail and Sub are accepted here. Later checks, such as the
		// Detail-under-Header rule and the logic block rule, rely on tableType being one of these
		// four.
		if (tableType != NwTableType.Main && tableType != NwTableType.Header && tableType != NwTableType.Detail && tableType != NwTableType.Sub) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_TABLE_TYPE_NOT_SUPPORTED, tableName, tableType.toString());
		}

		BdmProcessor rgTableBdm;
		try {
			rgTableBdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
		} catch (NwException e) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_TABLE_CREATION_FAILED, tableName);
		}

		// Checks run in a fixed order, and the first failure throws. The table must be a tenant
		// table, its metadata type must equal the configured tableType, and it must have no insert
		// block.
		if (rgTableBdm.getBdmType() != BdmType.TENANT) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_TABLE_TYPE_NOT_TENANT, tableName, rgTableBdm.getBdmType().toString());
		}

		if (rgTableBdm.getTableType() != tableType) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_TABLE_TYPE_MISMATCH, tableName, rgTableBdm.getTableType().toString(), tableType.toString());
		}

		if (rgTableBdm.getHasInsertBlock()) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_TABLE_HAS_INSERT_ACTION_BLOCK, tableName);
		}

		// Field rows are checked first, then the logic block if one is named, then the
		// subtable/detail rows.
		for (RecordGeneratorFieldValueGeneratorsSTRow row : fieldValueGenerators) {
			validateRecordGeneratorFieldValueGeneratorsSTRow(nwCtx, row, rgTableBdm);
		}

		if (StringUtils.isNotEmpty(preInsertLogicBlockName)) {
			validatePreInsertLogicBlock(nwCtx);
		}

		for (RecordGenDataGenSubtableDetailConfigsSTRow row : subtableDetailConfigs) {
			validateRecordGenDataGenSubtableDetailConfigsSTRow(nwCtx, row, rgTableBdm);
		}
	}

	private void validateRecordGeneratorFieldValueGeneratorsSTRow(NwContext nwCtx, RecordGeneratorFieldValueGeneratorsSTRow row, BdmProcessor rgTableBdm)
			throws DataGeneratorException {
		// Two conditions must hold. The row's field must exist on the table, and the resolved
		// generator must target that same field. For example, a row for "Amount" that names a
		// generator whose field is "Total" fails with a mismatch.
		if (!rgTableBdm.containsField(row.getField())) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_FIELD_NOT_ON_TABLE, row.getField(), tableName);
		}

		// This resolves and caches the generator on the row, so generation later reuses the same
		// instance.
		FieldValueGenerator fvg = row.getCachedFieldValueGenerator(nwCtx);
		if (!StringUtils.equals(row.getField(), fvg.getFieldName())) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_FIELD_FVG_MISMATCH, fvg.getName(), row.getField(), fvg.getFieldName());
		}
	}

	private void validateRecordGenDataGenSubtableDetailConfigsSTRow(NwContext nwCtx, RecordGenDataGenSubtableDetailConfigsSTRow row, BdmProcessor rgTableBdm)
			throws DataGeneratorException {
		// Validate the config exists, and has the right table/subtable
		String subtableDetailTableName = row.getTable();

		BdmProcessor rowBdm;
		try {
			rowBdm = BdmProcessor.createBdmProcessor(nwCtx, subtableDetailTableName);
		} catch (NwException e) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_TABLE_CREATION_FAILED, subtableDetailTableName);
		}

		// The rule depends on the referenced table's type. Sub and Main tables must appear as a
		// field on this generator's table. Detail tables need this generator to be a Header and
		// must be listed in the header's detail schemas. Any other type is rejected.
		NwTableType rowTableType = rowBdm.getTableType();
		if (rowTableType == NwTableType.Sub || rowTableType == NwTableType.Main) {
			if (!rgTableBdm.containsField(subtableDetailTableName)) {
				throw new DataGeneratorException(ErrorCode.VALIDATION_RG_SUBTABLE_NOT_ON_TABLE, subtableDetailTableName, tableName);
			}
		} else if (rowTableType == NwTableType.Detail) {
			if (tableType != NwTableType.Header) {
				throw new DataGeneratorException(ErrorCode.VALIDATION_RG_DETAIL_NO_HEADER, subtableDetailTableName, tableName);
			}
			if (!rgTableBdm.getDetailSchemaList().contains(subtableDetailTableName)) {
				throw new DataGeneratorException(ErrorCode.VALIDATION_RG_DETAIL_NOT_ON_HEADER, subtableDetailTableName, tableName);
			}
		} else {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_SUBTABLE_DETAIL_CONFIG_TABLE_TYPE_WRONG, subtableDetailTableName, rowTableType.toString());
		}

		String configName = row.getDataGenSubtableDetailConfigName();
		// The named config must itself be built for the table this row points at. Otherwise its
		// generated rows would belong to a different table.
		DataGeneratorSubtableDetailConfig config = row.getCachedSubtableDetailConfig(nwCtx);
		String configTableName = config.getTableName();
		if (!StringUtils.equals(configTableName, subtableDetailTableName)) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_SUBTABLE_DETAIL_CONFIG_TABLE_MISMATCH, configName, subtableDetailTableName, configTableName);
		}
	}

	/**
	 * Names are recorded in the shared context before validating, so a generator that is reached
	 * again through its own descendants throws a loop error. Each child is handed a new context
	 * built from the current one. This generator's own validate runs before any child is visited.
	 */
	public void recursivelyValidate(NwContext nwCtx, DataGenValidationContext validationCtx) throws DataGeneratorException {
		// Ensure we haven't already validated this
		if (validationCtx.getRecordGeneratorsAlreadyValidated().contains(name)) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_DG_RG_INFINITE_LOOP_DETECTED, name);
		}
		validationCtx.getRecordGeneratorsAlreadyValidated().add(name);
		// Validate this RecordGenerator
		this.validate(nwCtx);
		// Validate this RecordGenerator's Field Value Generators
		for (RecordGeneratorFieldValueGeneratorsSTRow row : fieldValueGenerators) {
			FieldValueGenerator fvg = row.getCachedFieldValueGenerator(nwCtx);
			fvg.recursivelyValidate(nwCtx, new DataGenValidationContext(validationCtx));
		}
		// Validate this RecordGenerator's Subtable Detail Configs
		for (RecordGenDataGenSubtableDetailConfigsSTRow row : subtableDetailConfigs) {
			DataGeneratorSubtableDetailConfig config = row.getCachedSubtableDetailConfig(nwCtx);
			config.recursivelyValidate(nwCtx, new DataGenValidationContext(validationCtx));
		}
	}

	private void validatePreInsertLogicBlock(NwContext nwCtx) throws DataGeneratorException {
		// Only Main and Header pass this check, given that validate has already limited tableType
		// to four values.
		if (tableType == NwTableType.Detail || tableType == NwTableType.Sub) {
			// Pre-insert logic blocks are only supported on Main and Header tables
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_LB_WRONG_TABLE_TYPE);
		}
		String lbTableName = null;
		boolean foundLogicBlockRecord = false;
		try (MetadataQuery nwquery = new MetadataQuery()) {
			// The logic block record is looked up by name in the context's lifecycle. Only the
			// first result is read, and its TableSchema must name this generator's table.
			nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "LogicBlocks", "LogicBlock", preInsertLogicBlockName, BdmType.TENANTCORE,
					Map.of("LogicBlock", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT));
			if (nwquery.hasNext()) {
				Document lbDoc = nwquery.getNextDocument();
				lbTableName = lbDoc.getString("TableSchema");
				foundLogicBlockRecord = true;
			}
		} catch (NwException e) {
			throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.VALIDATION_RG_LB_QUERY_FAILED, preInsertLogicBlockName);
		}
		// An empty result throws here, separately from a query that fails.
		if (!foundLogicBlockRecord) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_LB_QUERY_NO_RESULTS, preInsertLogicBlockName);
		}
		// A record without a TableSchema gives null, which fails this comparison against a set
		// tableName.
		if (!StringUtils.equals(lbTableName, tableName)) {
			throw new DataGeneratorException(ErrorCode.VALIDATION_RG_LB_TABLE_MISMATCH, tableName, lbTableName);
		}
	}

	/**
	 * Generates a Document for a record using the RecordGeneratorFieldValueGenerators field configured on the record generator.
	 *
	 * @param nwCtx
	 * @return The Document for the generated record
	 * @throws DataGeneratorException : When unable to generate a record
	 */
	Document generateRecordDocument(NwContext nwCtx, int recursionDepth, Document parentRecordBeingGenerated) throws DataGeneratorException {
		// The depth check happens before any value is generated, so a runaway chain stops without
		// doing partial work at the excess level.
		if (recursionDepth > RG_MAX_RECURSION_DEPTH) {
			throw new DataGeneratorException(ErrorCode.RG_MAX_RECURSION_DEPTH_HIT, Integer.toString(RG_MAX_RECURSION_DEPTH));
		}

		var generatedRecord = new Document();

		// Rows run in list order, and each generator receives the partly built document. A
		// generator can therefore see values put by earlier rows but not by later ones. If two
		// rows name the same field, the later value replaces the earlier one.
		for (RecordGeneratorFieldValueGeneratorsSTRow row : this.fieldValueGenerators) {
			FieldValueGenerator fieldValueGenerator = row.getCachedFieldValueGenerator(nwCtx);
			String field = row.getField();

			Object generatedValue = fieldValueGenerator.generateValue(generatedRecord, recursionDepth, parentRecordBeingGenerated, nwCtx);
			generatedRecord.put(field, generatedValue);
		}

		return generatedRecord;
	}

	/**
	 * Creates a NateRecord using a generated Document, and calls the insert. Included nested details and subtables.
	 *
	 * @param nwCtx : The calling context
	 * @param recursionDepth : The current depth of documents generated
	 * @return: The NateRecord for the generated record
	 * @throws DataGeneratorException : When unable to successfully generate the NateRecord and insert the Nate Document
	 */
	public NateRecord generateAndInsertPendingNateRecord(NwContext nwCtx, int recursionDepth) throws DataGeneratorException {
		// This is the entry point for a top-level record: an empty parent document, with insertion
		// enabled. Depth below 2 counts as top level, so a Sub or Detail generator called here is
		// rejected.
		return generateNateRecord(nwCtx, recursionDepth, new Document(), true);
	}

	/**
	 * Creates a NateRecord using a generated Document. Included nested details and subtables.
	 *
	 * @param nwCtx
	 * @param recursionDepth
	 * @param shouldInsertNateRecord : Whether to insert the newly generated Nate Record
	 * @return The NateRecord for the generated record
	 * @throws DataGeneratorException : When unable to generate the NateRecord, or when a Subtable or Detail record generator runs at the top level
	 */
	NateRecord generateNateRecord(NwContext nwCtx, int recursionDepth, Document parentRecordBeingGenerated, boolean shouldInsertNateRecord)
			throws DataGeneratorException {
		// For example, a Detail generator at depth 1 throws, and the same generator at depth 2
		// proceeds.
		if (recursionDepth < 2 && (tableType == NwTableType.Sub || tableType == NwTableType.Detail)) {
			// If this is the top level record being generated, then subtable and detail record generators should not run
			throw new DataGeneratorException(ErrorCode.RG_SUBTABLE_DETAIL_AT_TOP_LEVEL, tableName, tableType.toString());
		}

		// Generate the record document
		Document generatedRecordDoc = generateRecordDocument(nwCtx, recursionDepth, parentRecordBeingGenerated);

		// Configs are keyed by table name. Two configs on the same table leave only the list from
		// the later one.
		Map<String, List<NateRecord>> nateDetailRecordsByDetailTableName = new HashMap<>();
		Map<String, List<Document>> subtableRecordsBySubtableName = new HashMap<>();
		for (RecordGenDataGenSubtableDetailConfigsSTRow row : subtableDetailConfigs) {
			DataGeneratorSubtableDetailConfig subtableDetailConfig = row.getCachedSubtableDetailConfig(nwCtx);

			// Assign the associated type: Detail record to Nate Record list; Subtable record to doc
			if (subtableDetailConfig.getTableType() == NwTableType.Detail) {
				// Detail records are generated with this record's document as their parent. They
				// are marked INSERTED so they go in as new children of the header.
				List<NateRecord> nateDetails = subtableDetailConfig.generateNateDetailRecords(nwCtx, recursionDepth, generatedRecordDoc);
				for (NateRecord detail : nateDetails) {
					detail.setDisposition(NateDisposition.INSERTED);
				}
				nateDetailRecordsByDetailTableName.put(subtableDetailConfig.getTableName(), nateDetails);
			} else {
				// Subtable rows are plain Documents that become part of this record's data. They
				// are put onto the document after all field values, so they replace any field
				// value under the same key.
				List<Document> subtableRecords = subtableDetailConfig.generateSubtableRecords(nwCtx, recursionDepth, generatedRecordDoc);
				subtableRecordsBySubtableName.put(subtableDetailConfig.getTableName(), subtableRecords);
			}
		}

		// Add the subtable records to the document
		for (var entry : subtableRecordsBySubtableName.entrySet()) {
			generatedRecordDoc.put(entry.getKey(), entry.getValue());
		}

		NateRecord generatedNateRecord;
		// Only a Header record carries detail children. Validation rejects detail configs unless
		// tableType is Header, so for other types the detail map is expected to be empty.
		if (tableType == NwTableType.Header) {
			String headerDetailTableName;
			try {
				BdmProcessor headerBdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
				// The NateRecord's table is the header-detail table from metadata, not tableName
				// itself.
				headerDetailTableName = headerBdm.getHeaderDetailTable();
			} catch (NwException e) {
				throw new DataGeneratorException(e, ErrorCode.RG_HEADER_TABLE_CREATION_FAILED, tableName, name);
			}

			// Handling Header records
			NateRecord generatedNateHeaderRecord = new NateRecord.Builder().table(headerDetailTableName).dataDocument(generatedRecordDoc).build();

			for (var entry : nateDetailRecordsByDetailTableName.entrySet()) {
				generatedNateHeaderRecord.addChildren(entry.getKey(), entry.getValue());
			}

			// Nested generators pass false here. They return records that are not yet inserted, so
			// the parent can include them. Only the caller's choice causes an insert.
			if (shouldInsertNateRecord) {
				generatedNateHeaderRecord = insertNateRecord(generatedNateHeaderRecord, nwCtx);
			}

			return generatedNateHeaderRecord;
		} else {
			// Non-Header records
			generatedNateRecord = new NateRecord.Builder().table(tableName).dataDocument(generatedRecordDoc).build();

			if (shouldInsertNateRecord) {
				generatedNateRecord = insertNateRecord(generatedNateRecord, nwCtx);
			}

			return generatedNateRecord;
		}
	}

	/**
	 * Executes the preInsertLogicBlock, if configured, then inserts the Nate Record.
	 *
	 * @param generatedNateRecord
	 * @param nwCtx
	 * @return The inserted NateRecord
	 * @throws DataGeneratorException
	 */
	private NateRecord insertNateRecord(NateRecord generatedNateRecord, NwContext nwCtx) throws DataGeneratorException {
		// The logic block runs before the insert, on the record's data, and its changes are put back
		// on the record; a false result or an exception is turned into a DataGeneratorException
		// before anything is inserted.
		if (StringUtils.isNotEmpty(this.preInsertLogicBlockName)) {
			boolean lbSuccess;
			Document lbDriverDoc = generatedNateRecord.getDataDocument();

			try {
				lbSuccess = WorkflowLogicBlockUtilities.callLogicBlock(nwCtx, this.preInsertLogicBlockName, lbDriverDoc, this.tableName,
						true);
			} catch (NwException e) {
				throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.RG_LB_EXECUTION_THREW_ERROR, this.preInsertLogicBlockName, this.name,
						e.getErrorCode().getErrorMessage(nwCtx.getLocale(), e.getOriginalArgs()));
			}

			if (!lbSuccess) {
				throw new DataGeneratorException(DataGeneratorException.ErrorCode.RG_LB_EXECUTION_FAILED, this.preInsertLogicBlockName, this.name);
			}
			generatedNateRecord.setDataDocument(lbDriverDoc);
		}

		// The record returned by execute replaces the local one and is what callers receive. A
		// failure is logged and rethrown with the error message localized for the context's
		// locale.
		InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, generatedNateRecord);

		try {
			generatedNateRecord = insert.execute();
		} catch (NwException e) {
			NwServerLogger.error(String.format("Data Generator: Record Generator %s failed to insert record.", name), e);
			throw new DataGeneratorException(e, DataGeneratorException.ErrorCode.RG_INSERT_FAILED, name,
					e.getErrorCode().getErrorMessage(nwCtx.getLocale(), e.getOriginalArgs()));
		}

		return generatedNateRecord;
	}
}
