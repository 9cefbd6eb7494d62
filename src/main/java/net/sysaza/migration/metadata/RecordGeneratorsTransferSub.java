package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = RecordGeneratorsTransferSub.PERSISTED_TABLE_NAME)
public class RecordGeneratorsTransferSub {

	public static final String PERSISTED_TABLE_NAME = "RecordGenerators";

	/**
	 * The Java field is named recordGeneratorsKey but is stored under RecordGenName. Documents
	 * must use that string, not the field name.
	 */
	public static final String RECORD_GENERATORS_KEY = "RecordGenName";

	@NwDataField(key = RECORD_GENERATORS_KEY, type = NwDataFieldType.TEXT)
	private String recordGeneratorsKey;

	public String getRecordGeneratorsKey() {
		return this.recordGeneratorsKey;
	}

	public RecordGeneratorsTransferSub setRecordGeneratorsKey(String value) {
		this.recordGeneratorsKey = value;
		return this;

	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static RecordGeneratorsTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(RecordGeneratorsTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(RecordGeneratorsTransferSub.class);

	}
}
