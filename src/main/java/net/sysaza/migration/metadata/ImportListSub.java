/*
 * Carries one data import name for the ImportList table and turns it into a BSON Document and back
 * through NwDataUtils, with a chaining setter, a static fromDoc factory and a getTable lookup by
 * class.
 */
package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "ImportList")
public class ImportListSub {
    public static final String PERSISTED_TABLE_NAME = "ImportList";
    public static final String DATA_IMPORT_NAME = "DataImportName";

    /**
     * Held under the Document key "DataImportName" from DATA_IMPORT_NAME; the field starts null,
     * and the setter stores any value, null included, without checks.
     */
    @NwDataField(key = ImportListSub.DATA_IMPORT_NAME, type = NwDataFieldType.TEXT)
    private String dataImportName;

    public String getDataImportName() {
        return dataImportName;
    }

    public ImportListSub setDataImportName(String value) {
        this.dataImportName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static ImportListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ImportListSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(ImportListSub.class);
    }
}
