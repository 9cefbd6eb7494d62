package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "TableTransfer")
public class TableTransferSub {

    public static final String PERSISTED_TABLE_NAME   = "TableTransfer";

    public static final String TABLE_SCHEMA         = "TableSchema";
    public static final String INCLUDE_LOGIC_BLOCKS      = "IncludeLogicBlocks";
    public static final String INCLUDE_DATA_ITEMS      = "IncludeDataItems";
    public static final String CHECK_FOR_CHANGES      = "CheckForChanges";
    public static final String INCLUDE_AUTO      = "IncludeAuto";
    public static final String MIGRATE_REF      = "MigrateRef";
    public static final String INCLUDE_APP_LINKS      = "IncludeAppLinks";

    @NwDataField(key=TABLE_SCHEMA, type= NwDataFieldType.TEXT)
    private String tableSchema;
    @NwDataField(key=INCLUDE_LOGIC_BLOCKS, type= NwDataFieldType.TRUEFALSE)
    private Boolean includeLogicBlocks = false;
    @NwDataField(key=INCLUDE_DATA_ITEMS, type= NwDataFieldType.TRUEFALSE)
    private Boolean includeDataItems = false;
    @NwDataField(key=CHECK_FOR_CHANGES, type= NwDataFieldType.TRUEFALSE)
    private Boolean checkForChanges = false;
    @NwDataField(key=INCLUDE_AUTO, type= NwDataFieldType.TRUEFALSE)
    private Boolean includeAuto = false;
    @NwDataField(key=MIGRATE_REF, type= NwDataFieldType.TRUEFALSE)
    private Boolean migrateRef = false;
    @NwDataField(key=INCLUDE_APP_LINKS, type= NwDataFieldType.TRUEFALSE)
    private Boolean includeAppLinks = false;

    public String getTableSchema() {
        return tableSchema;
    }

    /**
     * Returns this so calls chain, e.g. new
     * TableTransferSub().setTableSchema(s).setIncludeAuto(true) yields one object with both values
     * set.
     */
    public TableTransferSub setTableSchema(String value) {
        this.tableSchema = value;
        return this;
    }
    public Boolean getIncludeLogicBlocks() {
        return includeLogicBlocks;
    }

    public TableTransferSub setIncludeLogicBlocks(Boolean value) {
        this.includeLogicBlocks = value;
        return this;
    }
    public Boolean getIncludeDataItems() {
        return includeDataItems;
    }

    public TableTransferSub setIncludeDataItems(Boolean value) {
        this.includeDataItems = value;
        return this;
    }
    public Boolean getCheckForChanges() {
        return checkForChanges;
    }

    public TableTransferSub setCheckForChanges(Boolean value) {
        this.checkForChanges = value;
        return this;
    }
    public Boolean getIncludeAuto() {
        return includeAuto;
    }

    public TableTransferSub setIncludeAuto(Boolean value) {
        this.includeAuto = value;
        return this;
    }
    public Boolean getMigrateRef() {
        return migrateRef;
    }

    public TableTransferSub setMigrateRef(Boolean value) {
        this.migrateRef = value;
        return this;
    }
    public Boolean getIncludeAppLinks() {
        return includeAppLinks;
    }

    public TableTransferSub setIncludeAppLinks(Boolean value) {
        this.includeAppLinks = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static TableTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(TableTransferSub.class, doc);
    }

    /**
     * Uses the class literal and no instance state, so every instance returns the same result.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(TableTransferSub.class);
    }

}
