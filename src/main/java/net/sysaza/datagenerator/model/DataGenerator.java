/*
 * Holds a named data generator whose subtable rows each point to a record generator by name with a
 * repeat count. validate checks the rows themselves: per-row and total repeat limits, and that
 * each named generator can be fetched and targets a Main or Header table. recursivelyValidate runs
 * validate first and then deeply validates every referenced record generator. Each of those gets
 * its own fresh validation context.
 */
package net.sysaza.datagenerator.model;

import java.io.Serializable;
import java.util.List;

import net.sysaza.datagenerator.DataGenValidationContext;
import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class DataGenerator implements Serializable {

	public static final String DATA_GEN_NAME_KEY = "DataGenName";
	public static final String DATA_GEN_DESCRIPTION_KEY = "DataGenDescription";
	public static final String DATA_GEN_SPECIFICATION_KEY = "Specification";
	public static final String DATA_GEN_RECORD_GENERATORS_KEY = "DataGeneratorRecordGenerators";

	// Static Data Generation Limits
	public static final long MAX_DATA_GENERATOR_ROW_REPEAT_COUNT = 10000000L; // per row
	/**
	 * The total limit is ten times the row limit. Ten rows at 10,000,000 each sum to exactly
	 * 100,000,000, which still passes because the check is strictly greater-than.
	 */
	public static final long MAX_DATA_GENERATOR_REPEAT_COUNT = 100000000L; // total for all rows

	@NwDataField(key = DATA_GEN_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
	private String name;

	@NwDataField(key = DATA_GEN_DESCRIPTION_KEY, type = NwDataFieldType.TEXT)
	private String description;

	@NwDataField(key = DATA_GEN_SPECIFICATION_KEY, type = NwDataFieldType.TEXTEDITOR)
	private String specification;

	@NwDataField(key = DATA_GEN_RECORD_GENERATORS_KEY, type = NwDataFieldType.SUBTABLE)
	private List<DataGeneratorRecordGeneratorsSTRow> recordGenerators;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<DataGeneratorRecordGeneratorsSTRow> getRecordGenerators() {
		return recordGenerators;
	}

	/**
	 * Rows are checked in order and validation stops at the first failing row. The total is
	 * compared only after every row passes, so an empty list passes with a total of zero.
	 */
	public void validate(NwContext nwCtx) throws DataGeneratorException {

		long totalRepeatCount = 0L;
		for (DataGeneratorRecordGeneratorsSTRow row : recordGenerators) {
			if (row.getRepeatCount() > MAX_DATA_GENERATOR_ROW_REPEAT_COUNT) {
				throw new DataGeneratorException(
						DataGeneratorException.ErrorCode.VALIDATION_DG_ABOVE_MAX_ROW_REPEAT_COUNT,
						Long.toString(MAX_DATA_GENERATOR_ROW_REPEAT_COUNT));
			}
			// Example: rows of 60,000,000 and 50,000,000 each pass the row check but sum to
			// 110,000,000, which fails the final total check.
			totalRepeatCount = totalRepeatCount + row.getRepeatCount();

			// Validate Record Generator name exists by attempting fetch
			RecordGenerator rowRecordGenerator = DataGeneratorUtils
					.fetchRecordGeneratorByName(row.getRecordGeneratorName(), nwCtx);

			// Only Main and Header tables are supported at the top level
			if ((rowRecordGenerator.getTableType() != NwTableType.Main)
					&& (rowRecordGenerator.getTableType() != NwTableType.Header)) {
				// The message carries the generator name, its table name and the unsupported table
				// type.
				throw new DataGeneratorException(
						DataGeneratorException.ErrorCode.VALIDATION_DG_TABLE_TYPE_NOT_SUPPORTED_AT_TOP_LEVEL,
						rowRecordGenerator.getName(), rowRecordGenerator.getTableName(),
						rowRecordGenerator.getTableType().toString());
			}
		}
		if (totalRepeatCount > MAX_DATA_GENERATOR_REPEAT_COUNT) {
			throw new DataGeneratorException(
					DataGeneratorException.ErrorCode.VALIDATION_DG_ABOVE_MAX_REPEAT_COUNT,
					Long.toString(MAX_DATA_GENERATOR_REPEAT_COUNT), Long.toString(totalRepeatCount));
		}
	}

	/**
	 * Each row's generator is fetched again after validate already fetched it once. A new
	 * DataGenValidationContext per row means no validation state carries between top-level rows.
	 */
	public void recursivelyValidate(NwContext nwCtx) throws DataGeneratorException {

		validate(nwCtx);
		for (DataGeneratorRecordGeneratorsSTRow row : recordGenerators) {
			RecordGenerator rg = DataGeneratorUtils
					.fetchRecordGeneratorByName(row.getRecordGeneratorName(), nwCtx);
			rg.recursivelyValidate(nwCtx, new DataGenValidationContext());
		}
	}
}
