/*
 * Holds one row binding a target field to a field value generator by name, and resolves that
 * generator lazily. The first call to getCachedFieldValueGenerator fetches it by name, and later
 * calls reuse that instance. Validation and every generated record therefore share it.
 */
package net.sysaza.datagenerator.model;

import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class RecordGeneratorFieldValueGeneratorsSTRow {
	public static final String RG_FIELD_KEY = "RecordGenField";
	public static final String RG_FIELD_VALUE_GENERATOR_KEY = "RecordGenFieldValueGenerator";

	@NwDataField(key = RG_FIELD_KEY, type = NwDataFieldType.TEXT, required = true)
	private String field;

	@NwDataField(key = RG_FIELD_VALUE_GENERATOR_KEY, type = NwDataFieldType.TEXT, required = true)
	private String fieldValueGeneratorName;

	private FieldValueGenerator cachedFieldValueGenerator;

	public String getField() {
		return field;
	}

	public String getFieldValueGeneratorName() {
		return fieldValueGeneratorName;
	}

	/**
	 * Once the cache is set, the context passed to later calls is not used. If the fetch throws,
	 * the cache stays null and the next call fetches again.
	 */
	public FieldValueGenerator getCachedFieldValueGenerator(NwContext nwCtx) throws DataGeneratorException {
		if (cachedFieldValueGenerator == null) {
			cachedFieldValueGenerator = DataGeneratorUtils.fetchFieldValueGeneratorByName(fieldValueGeneratorName, nwCtx);
		}
		return cachedFieldValueGenerator;
	}
}
