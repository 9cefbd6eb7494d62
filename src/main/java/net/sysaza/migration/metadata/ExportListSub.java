package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "ExportList")
public class ExportListSub {
    public static final String PERSISTED_TABLE_NAME = "ExportList";

    public static final String EXPORT_NAME = "ExportName";

    /**
     * Stored under the key "ExportName" taken from EXPORT_NAME, so renaming the Java field leaves
     * the Document key unchanged, while editing the constant changes it.
     */
    @NwDataField(key = ExportListSub.EXPORT_NAME, type = NwDataFieldType.TEXT)
    private String exportName;

    public String getExportName() {
        return exportName;
    }

    public ExportListSub setExportName(String value) {
        this.exportName = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static ExportListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ExportListSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(ExportListSub.class);
    }
}
