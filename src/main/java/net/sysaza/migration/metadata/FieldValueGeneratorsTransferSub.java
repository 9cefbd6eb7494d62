/*
 * Carries one field value generator key for the FieldValueGenerators table and turns it into a
 * BSON Document and back through NwDataUtils. The setter returns this, and getTable looks the
 * table up from the class rather than the instance.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "FieldValueGenerators")
public class FieldValueGeneratorsTransferSub {
    public static final String PERSISTED_TABLE_NAME = "FieldValueGenerators";
    /**
     * The Document key is "FieldValueGenName", not the Java field name, so code that reads the
     * Document by key needs this string rather than the field name.
     */
    public static final String FIELD_VALUE_GENERATORS_KEY = "FieldValueGenName";

    @NwDataField(key = FieldValueGeneratorsTransferSub.FIELD_VALUE_GENERATORS_KEY, type = NwDataFieldType.TEXT)
    private String fieldValueGeneratorsKey;

    public String getFieldValueGeneratorsKey() {
        return this.fieldValueGeneratorsKey;
    }

    public FieldValueGeneratorsTransferSub setFieldValueGeneratorsKey(String value) {
        this.fieldValueGeneratorsKey = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static FieldValueGeneratorsTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(FieldValueGeneratorsTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(FieldValueGeneratorsTransferSub.class);
    }
}
