package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Maps this class to the DataGeneratorSubtableDetailConfigs table via the reflective utilities.
 */
@NwDataEnabled(table = DataGenSubDetailConfigsTransferSub.PERSISTED_TABLE_NAME)
public class DataGenSubDetailConfigsTransferSub {

	/**
	 * MongoDB Persisted table name.
	 */
	public static final String PERSISTED_TABLE_NAME = "DataGeneratorSubtableDetailConfigs";

	/**
	 * This is the stored key for the config name. The Java field is named with Key, but it holds
	 * the name value.
	 */
	public static final String DATA_GEN_SUB_DETAIL_CONFIGS_KEY = "DataGenSubtableDetailConfigName";

	// DataGenSubtableDetailConfigs field.
	@NwDataField(key = DATA_GEN_SUB_DETAIL_CONFIGS_KEY, type = NwDataFieldType.TEXT)
	private String dataGenSubDetailConfigsKey;

	/**
	 * DataGenSubtableDetailConfigs getter.
	 * 
	 * @return DataGenSubtableDetailConfigs
	 */
	public String getDataGenSubDetailConfigsKey() {
		return dataGenSubDetailConfigsKey;
	}

	/**
	 * DataGenSubtableDetailConfigs setter.
	 * 
	 * @param value
	 * @return DataGenSubDetailConfigsTransferSub
	 */
	public DataGenSubDetailConfigsTransferSub setDataGenSubDetailConfigsKey(final String value) {
		// Stores the value unchecked, so null is accepted, and returns this for chaining.
		this.dataGenSubDetailConfigsKey = value;
		return this;
	}

	/**
	 * Converts to document.
	 */
	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	/**
	 * Converts from bson document to DataGenSubDetailConfigsTransferSub.
	 * 
	 * @param document
	 * @return
	 */
	public static DataGenSubDetailConfigsTransferSub fromDoc(Document document) throws NwException {
		// A missing key leaves the field null.
		return NwDataUtils.documentToObject(DataGenSubDetailConfigsTransferSub.class, document);
	}

	/**
	 * Returns the persistence table name.
	 */
	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(DataGenSubDetailConfigsTransferSub.class);
	}
}
