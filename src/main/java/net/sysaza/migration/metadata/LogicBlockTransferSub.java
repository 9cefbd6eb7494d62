package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "LogicBlockTransfer")
public class LogicBlockTransferSub {
    public static final String PERSISTED_TABLE_NAME = "LogicBlockTransfer";
    /**
     * These two key strings are the same text as the include keys in EndpointConfigTransferSub,
     * but each class is bound to its own table.
     */
    public static final String INCLUDE_TABLES = "IncludeTables";
    public static final String INCLUDE_DATA_ITEMS = "IncludeDataItems";
    public static final String CHECK_FOR_CHANGES = "CheckForChanges";
    public static final String LOAD_DEPENDENT = "LoadDependent";
    public static final String LOGIC_BLOCK_LOOKUP = "LogicBlockLookup";

    /**
     * The flags start false while logicBlockLookup starts null, so a fresh instance has every flag
     * off and no lookup value.
     */
    @NwDataField(key = LogicBlockTransferSub.INCLUDE_TABLES, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeTables = false;

    @NwDataField(key = LogicBlockTransferSub.INCLUDE_DATA_ITEMS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeDataItems = false;

    @NwDataField(key = LogicBlockTransferSub.CHECK_FOR_CHANGES, type = NwDataFieldType.TRUEFALSE)
    private Boolean checkForChanges = false;

    @NwDataField(key = LogicBlockTransferSub.LOAD_DEPENDENT, type = NwDataFieldType.TRUEFALSE)
    private Boolean loadDependent = false;

    @NwDataField(key = LogicBlockTransferSub.LOGIC_BLOCK_LOOKUP, type = NwDataFieldType.TEXT)
    private String logicBlockLookup;

    public Boolean getIncludeTables() {
        return includeTables;
    }

    public LogicBlockTransferSub setIncludeTables(Boolean value) {
        this.includeTables = value;
        return this;
    }

    public Boolean getIncludeDataItems() {
        return includeDataItems;
    }

    public LogicBlockTransferSub setIncludeDataItems(Boolean value) {
        this.includeDataItems = value;
        return this;
    }

    public Boolean getCheckForChanges() {
        return checkForChanges;
    }

    public LogicBlockTransferSub setCheckForChanges(Boolean value) {
        this.checkForChanges = value;
        return this;
    }

    public Boolean getLoadDependent() {
        return loadDependent;
    }

    public LogicBlockTransferSub setLoadDependent(Boolean value) {
        this.loadDependent = value;
        return this;
    }

    public String getLogicBlockLookup() {
        return logicBlockLookup;
    }

    /**
     * Returns this; for example, new
     * LogicBlockTransferSub().setLogicBlockLookup(value).setLoadDependent(true) leaves the other
     * three flags at false.
     */
    public LogicBlockTransferSub setLogicBlockLookup(String value) {
        this.logicBlockLookup = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    /**
     * Static, so an instance can be built straight from a stored Document; any NwException from
     * NwDataUtils.documentToObject goes to the caller.
     */
    public static LogicBlockTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(LogicBlockTransferSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(LogicBlockTransferSub.class);
    }
}
