package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Maps this class to the DataGenerators table through the reflective data utilities.
 */
@NwDataEnabled(table = DataGeneratorsTransferSub.PERSISTED_TABLE_NAME)
public class DataGeneratorsTransferSub {

	/**
	 * MongoDB Persisted table name.
	 */
	public static final String PERSISTED_TABLE_NAME = "DataGenerators";

	/**
	 * This is the stored key for the generator name. Renaming it breaks reads of existing records.
	 */
	public static final String DATA_GENERATORS_KEY = "DataGenName";

	// DataGenerators field.
	@NwDataField(key = DATA_GENERATORS_KEY, type = NwDataFieldType.TEXT)
	private String dataGeneratorsKey;

	/**
	 * DataGenerators getter.
	 * 
	 * @return dataGenerators.
	 */
	public String getDataGeneratorsKey() {
		return this.dataGeneratorsKey;
	}

	/**
	 * DataGenerators setter.
	 * 
	 * @param value
	 * @return DataGeneratorsTransferSub
	 */
	public DataGeneratorsTransferSub setDataGeneratorsKey(final String value) {
		// Stores the value unchecked, so null is accepted, and returns this for chaining.
		this.dataGeneratorsKey = value;
		return this;
	}

	/**
	 * Converts to document.
	 */
	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	/**
	 * Converts from bson document to DataGeneratorsTransferSub.
	 * 
	 * @param document
	 * @return
	 */
	public static DataGeneratorsTransferSub fromDoc(Document document) throws NwException {
		// A missing DataGenName key leaves the field null on the returned object.
		return NwDataUtils.documentToObject(DataGeneratorsTransferSub.class, document);
	}

	/**
	 * Returns the persistence table name.
	 */
	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(DataGeneratorsTransferSub.class);
	}
}
