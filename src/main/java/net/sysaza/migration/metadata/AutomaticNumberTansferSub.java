/*
 * Record type for one row of the AutomaticNumberTansfer table, holding one auto number type, with
 * a fluent setter and conversion to and from BSON Documents through NwDataUtils.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "AutomaticNumberTansfer")
public class AutomaticNumberTansferSub {

    public static final String PERSISTED_TABLE_NAME = "AutomaticNumberTansfer";
    public static final String AUTO_NUMBER_TYPE = "AutoNumberType";

    @NwDataField(key = AUTO_NUMBER_TYPE, type = NwDataFieldType.TEXT)
    private String autoNumberType;
    public String getAutoNumberType() {
        return this.autoNumberType;
    }
    public AutomaticNumberTansferSub setAutoNumberType(String value) {
        this.autoNumberType = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static AutomaticNumberTansferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(AutomaticNumberTansferSub.class, doc);
    }

    /**
     * Read from the class annotation, so every instance returns the same value.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(AutomaticNumberTansferSub.class);
    }
}
