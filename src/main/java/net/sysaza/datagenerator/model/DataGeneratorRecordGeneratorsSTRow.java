/*
 * Represents one row of a data generator's record-generators subtable: the name of a record
 * generator, how many times to repeat it, and whether to delete table data. Each value maps from
 * the record through the keys declared below.
 */
package net.sysaza.datagenerator.model;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class DataGeneratorRecordGeneratorsSTRow implements Serializable {

	public static final String DATA_GEN_RECORD_GEN_REPEAT_COUNT_KEY = "DataGenRecordGenRepeatCount";
	public static final String DATA_GEN_RECORD_GENERATOR_KEY = "DataGenRecordGenerator";
	public static final String DATA_GEN_RECORD_GEN_DELETE_KEY = "DataGenRecordGenDeleteTableData";

	/**
	 * Boxed Long with ATTEMPT_CONVERSION, so a stored value of another type is converted where
	 * possible. DataGenerator.validate unboxes it for its comparisons and sums.
	 */
	@NwDataField(key = DATA_GEN_RECORD_GEN_REPEAT_COUNT_KEY, type = NwDataFieldType.NUMBER, required = true, mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
	private Long repeatCount;

	@NwDataField(key = DATA_GEN_RECORD_GENERATOR_KEY, type = NwDataFieldType.TEXT, required = true)
	private String recordGeneratorName;

	/**
	 * If the mapping leaves this unset, it stays false, Java's default for a boolean field.
	 */
	@NwDataField(key = DATA_GEN_RECORD_GEN_DELETE_KEY, type = NwDataFieldType.TRUEFALSE)
	private boolean deleteTableData;

	public Long getRepeatCount() {
		return repeatCount;
	}

	public String getRecordGeneratorName() {
		return recordGeneratorName;
	}

	public boolean shouldDeleteTableData() {
		return deleteTableData;
	}
}
