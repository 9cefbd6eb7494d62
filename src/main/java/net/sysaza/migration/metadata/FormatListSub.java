/*
 * Carries one format key value for the FormatList table and turns it into a BSON Document and back
 * through NwDataUtils. The setter returns this, so it can be chained right after construction.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Repeats the literal held in PERSISTED_TABLE_NAME instead of referencing it, so an edit to one
 * does not carry to the other.
 */
@NwDataEnabled(table = "FormatList")
public class FormatListSub {
    public static final String PERSISTED_TABLE_NAME = "FormatList";
    public static final String FORMAT_KEY_VALUE = "FormatKeyValue";

    @NwDataField(key = FormatListSub.FORMAT_KEY_VALUE, type = NwDataFieldType.TEXT)
    private String formatKeyValue;

    public String getFormatKeyValue() {
        return formatKeyValue;
    }

    public FormatListSub setFormatKeyValue(String value) {
        this.formatKeyValue = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static FormatListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(FormatListSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(FormatListSub.class);
    }
}
