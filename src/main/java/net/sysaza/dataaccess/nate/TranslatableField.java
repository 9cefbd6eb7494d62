/*
 * Abstract holder for one translatable field's translation state: the base table, record id and
 * field it belongs to, the value, and the source language. Annotated fields are bound to named
 * data keys for the NwDataEnabled mapping, while unannotated ones such as the translation ids,
 * operation and data item type have no key. The full constructor checks the arguments against the
 * operation before storing them. The two build methods then turn the stored values into mutation
 * documents of the same shape, and subclasses can override the protected hooks.
 */
package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled abstract class TranslatableField {
	private String oldTranslationId;
	private @NwDataField(
			key = "TranslationBaseTable",
			type = NwDataFieldType.TEXT
			) String translationBaseTable;
	private @NwDataField(
			key = "TranslationBaseTableNwId",
			type = NwDataFieldType.ID
			) String translationBaseTableNwId;
	private @NwDataField(
			key = "TranslationBaseTableField",
			type = NwDataFieldType.TEXT
			) String translationBaseTableField;
	private @NwDataField(
			key = "TranslationValue",
			type = NwDataFieldType.TEXT
			) String translationValue;
	private @NwDataField(
			key = "TranslationSourceValue",
			type = NwDataFieldType.TEXT
			) String translationSourceValue;
	private @NwDataField(
			key = "TranslationSourceLanguage",
			type = NwDataFieldType.TEXT
			) String translationSourceLanguage;
	private @NwDataField(
			key = "TranslationLanguage",
			type = NwDataFieldType.TEXT
			) String translationLanguage;
	private @NwDataField(
			key = "TranslationDirty",
			type = NwDataFieldType.TRUEFALSE
			) boolean translationDirty;
	private @NwDataField(
			key = "TranslationValueCham",
			type = NwDataFieldType.OBJECT
			) String translationValueCham;
	private @NwDataField(
			key = "TranslationSourceValueCham",
			type = NwDataFieldType.OBJECT
			) String translationSourceValueCham;

	private DataItemType dataItemType;
	private String newTranslationId;
	private String sourceTranslationId;
	protected String version;
	private GlobalizationUtils.GlobalizationOperation operation;
	
	public TranslatableField() {
	}
	
	/**
	 * A null operation is rejected in every case. NO_CHANGE skips all other checks and stores the
	 * arguments as given.
	 */
	public TranslatableField(String oldTranslationId, String newTranslationId, String sourceTranslationId,
			String translationBaseTable, String translationBaseTableNwId, String translationBaseTableField,
			String translationValue, String translationSourceLanguage, GlobalizationUtils.GlobalizationOperation operation, String version, DataItemType dataItemType) throws NwSysBusinessDataGlobalizationException {

		Objects.requireNonNull(operation, "operation is null in TranslatableField");

		if (operation != GlobalizationUtils.GlobalizationOperation.NO_CHANGE) {
			// Only INSERT and ASSIGNED_INSERT may arrive without an old translation id.
			if (StringUtils.isEmpty(oldTranslationId) && operation != GlobalizationUtils.GlobalizationOperation.INSERT
					&& operation != GlobalizationUtils.GlobalizationOperation.ASSIGNED_INSERT)
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.OLD_TRANSLATION_ID_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			// Together with the next check, the new id and the value must be both empty or both
			// set. For example, value "x" with an empty new id fails here, and two empty strings
			// pass both checks.
			if (StringUtils.isEmpty(newTranslationId) && !StringUtils.isEmpty(translationValue))
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.NEW_TRANSLATION_ID_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			if (StringUtils.isEmpty(translationValue) && !StringUtils.isEmpty(newTranslationId))
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.VALUE_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			if (StringUtils.isEmpty(translationBaseTable)) 
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.TABLE_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			if (StringUtils.isEmpty(translationBaseTableNwId))
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.TABLE_NWID_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			if (StringUtils.isEmpty(translationBaseTableField))
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.TABLE_FIELD_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			if (StringUtils.isEmpty(translationSourceLanguage))
				throw new NwSysBusinessDataGlobalizationException(
						NwSysBusinessDataGlobalizationException.ErrorCode.SOURCE_LANG_EMPTY_IN_TRANSLATABLE_FIELD_CONSTRUCTOR);

			// Unlike the checks above, a null data item type raises a NullPointerException rather
			// than the globalization exception.
			Objects.requireNonNull(dataItemType, "dataItemType is null in TranslatableField constructor!");
		}
		
		this.oldTranslationId = oldTranslationId;
		this.newTranslationId = newTranslationId;
		this.sourceTranslationId = sourceTranslationId;
		this.translationBaseTable = translationBaseTable;
		this.translationBaseTableNwId = translationBaseTableNwId;
		this.translationBaseTableField = translationBaseTableField;
		this.translationValue = translationValue;
		this.translationSourceLanguage = translationSourceLanguage;
		this.operation = operation;
		this.dataItemType = dataItemType;
		this.version = version;
	} 
	
	public String getOldTranslationId() {
		return oldTranslationId;
	}

	public String getNewTranslationId() {
		return newTranslationId;
	}

	public String getSourceTranslationId() {
		return sourceTranslationId;
	}

	public String getTranslationBaseTable() {
		return translationBaseTable;
	}

	public String getTranslationBaseTableNwId() {
		return translationBaseTableNwId;
	}

	public String getTranslationBaseTableField() {
		return translationBaseTableField;
	}

	public String getTranslationValue() {
		return translationValue;
	}

	public String getTranslationSourceLanguage() {
		return translationSourceLanguage;
	}

	public GlobalizationUtils.GlobalizationOperation getOperation() {
		return operation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public DataItemType getDataItemType() {
		return dataItemType;
	}

	/**
	 * TranslationId takes the new translation id, and TranslationLanguage takes the source
	 * language rather than the translationLanguage field. The dirty and changed flags are always
	 * false.
	 */
	public Document buildPreMutateDataDoc() {
		Document result = new Document();
		result.put("TranslationValue", this.translationValue);
		result.put("TranslationDirty", false);
		result.put("TranslationId", this.newTranslationId);
		result.put("TranslationLanguage", this.translationSourceLanguage);
		result.put("version", this.version);
		result.put("Changed", false);
		
		return result;
	}

	/**
	 * Empty hook, so calling it on this class has no effect.
	 */
	protected void setDisposition(NateDisposition disposition) {
	}
	
	/**
	 * Builds the same document as buildPreMutateDataDoc. The validateParameters flag is not read
	 * in this implementation.
	 */
	protected Document buildPostMutateDataDoc(boolean validateParameters) throws NwSysBusinessDataGlobalizationException {
		Document result = new Document();
		result.put("TranslationValue", this.translationValue);
		result.put("TranslationDirty", false);
		result.put("TranslationId", this.newTranslationId);
		result.put("TranslationLanguage", this.translationSourceLanguage);
		result.put("version", this.version);
		result.put("Changed", false);
		
		return result;
	}
}
