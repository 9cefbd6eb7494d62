package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "ApplicationTransfer")
public class ApplicationTransferSub {

    public static final String PERSISTED_TABLE_NAME = "ApplicationTransfer";
    /**
     * These key constants are the same strings used in the field annotations below, so code
     * reading a Document can use them, e.g. doc.getBoolean(INCLUDE_TABLES).
     */
    public static final String APPLICATION_NAME = "ApplicationName";
    public static final String INCLUDE_TABLES = "IncludeTables";
    public static final String INCLUDE_LOGIC_BLOCKS = "IncludeLogicBlocks";
    public static final String INCLUDE_DATA_ITEMS = "IncludeDataItems";
    public static final String CHECK_FOR_CHANGES = "CheckForChanges";
    public static final String INCLUDE_APP_SETTINGS = "IncludeAppSettings";
    public static final String INCLUDE_APP_LINKS = "IncludeAppLinks";
    public static final String INCLUDE_AUTO = "IncludeAuto";
    public static final String MIGRATE_REF = "MigrateRef";

    @NwDataField(key = APPLICATION_NAME, type = NwDataFieldType.TEXT)
    private String applicationName;
    public String getApplicationName() {
        return this.applicationName;
    }
    public ApplicationTransferSub setApplicationName(String value) {
        this.applicationName = value;
        return this;
    }

    /**
     * Boxed Boolean defaulting to false. A setter can still store null, and then
     * getIncludeTables() returns null, so an unboxing test such as if (sub.getIncludeTables())
     * throws NullPointerException. The same holds for each flag below.
     */
    @NwDataField(key = INCLUDE_TABLES, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeTables = false;
    public Boolean getIncludeTables() {
        return this.includeTables;
    }
    /**
     * Returns this, e.g. new ApplicationTransferSub().setApplicationName(n).setIncludeTables(true)
     * yields one chained instance.
     */
    public ApplicationTransferSub setIncludeTables(Boolean value) {
        this.includeTables = value;
        return this;
    }

    @NwDataField(key = INCLUDE_LOGIC_BLOCKS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeLogicBlocks = false;
    public Boolean getIncludeLogicBlocks() {
        return this.includeLogicBlocks;
    }
    public ApplicationTransferSub setIncludeLogicBlocks(Boolean value) {
        this.includeLogicBlocks = value;
        return this;
    }

    @NwDataField(key = INCLUDE_DATA_ITEMS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeDataItems = false;
    public Boolean getIncludeDataItems() {
        return this.includeDataItems;
    }
    public ApplicationTransferSub setIncludeDataItems(Boolean value) {
        this.includeDataItems = value;
        return this;
    }

    /**
     * TRUEFALSE like the include flags, and likewise false on a new instance.
     */
    @NwDataField(key = CHECK_FOR_CHANGES, type = NwDataFieldType.TRUEFALSE)
    private Boolean checkForChanges = false;
    public Boolean getCheckForChanges() {
        return this.checkForChanges;
    }
    public ApplicationTransferSub setCheckForChanges(Boolean value) {
        this.checkForChanges = value;
        return this;
    }

    @NwDataField(key = INCLUDE_APP_SETTINGS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeAppSettings = false;
    public Boolean getIncludeAppSettings() {
        return this.includeAppSettings;
    }
    public ApplicationTransferSub setIncludeAppSettings(Boolean value) {
        this.includeAppSettings = value;
        return this;
    }

    @NwDataField(key = INCLUDE_APP_LINKS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeAppLinks = false;
    public Boolean getIncludeAppLinks() {
        return this.includeAppLinks;
    }
    public ApplicationTransferSub setIncludeAppLinks(Boolean value) {
        this.includeAppLinks = value;
        return this;
    }

    @NwDataField(key = INCLUDE_AUTO, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeAuto = false;
    public Boolean getIncludeAuto() {
        return this.includeAuto;
    }
    public ApplicationTransferSub setIncludeAuto(Boolean value) {
        this.includeAuto = value;
        return this;
    }

    /**
     * The last of the eight flags, also false unless set.
     */
    @NwDataField(key = MIGRATE_REF, type = NwDataFieldType.TRUEFALSE)
    private Boolean migrateRef = false;
    public Boolean getMigrateRef() {
        return this.migrateRef;
    }
    public ApplicationTransferSub setMigrateRef(Boolean value) {
        this.migrateRef = value;
        return this;
    }

    /**
     * Delegates to NwDataUtils.objectToDocument with this instance; the Document's layout is
     * decided there.
     */
    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static ApplicationTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(ApplicationTransferSub.class, doc);
    }

    /**
     * Same result for every instance, since it is read from the class rather than from field
     * values.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(ApplicationTransferSub.class);
    }
}
