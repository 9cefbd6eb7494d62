/*
 * Record type for one row of the AutoNumberV2Transfer table, holding one automatic number name,
 * with a fluent setter and conversion to and from BSON Documents through NwDataUtils.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "AutoNumberV2Transfer")
public class AutoNumberV2TransferSub {

    public static final String PERSISTED_TABLE_NAME = "AutoNumberV2Transfer";
    public static final String AUTOMATIC_NUMBER_NAME = "AutomaticNumberName";

    @NwDataField(key = AUTOMATIC_NUMBER_NAME, type = NwDataFieldType.TEXT)
    private String automaticNumberName;
    public String getAutomaticNumberName() {
        return this.automaticNumberName;
    }
    public AutoNumberV2TransferSub setAutomaticNumberName(String value) {
        this.automaticNumberName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static AutoNumberV2TransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(AutoNumberV2TransferSub.class, doc);
    }

    /**
     * Taken from the class annotation, so independent of any field value.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(AutoNumberV2TransferSub.class);
    }
}
