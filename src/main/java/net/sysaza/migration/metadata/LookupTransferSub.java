/*
 * Carries one lookup name for the LookupTransfer table and turns it into a BSON Document and back
 * through NwDataUtils. The setter returns this, and getTable resolves the table from the class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "LookupTransfer")
public class LookupTransferSub {
    public static final String PERSISTED_TABLE_NAME = "LookupTransfer";

    public static final String LOOKUP_NAME = "LookupName";

    /**
     * Stored under the key "LookupName"; the field starts null, and the setter stores any value,
     * null included, without checks.
     */
    @NwDataField(key = LookupTransferSub.LOOKUP_NAME, type = NwDataFieldType.TEXT)
    private String lookupName;

    public String getLookupName() {
        return lookupName;
    }

    public LookupTransferSub setLookupName(String value) {
        this.lookupName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static LookupTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(LookupTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(LookupTransferSub.class);
    }
}
