package net.sysaza.migration.metadata.zoneupdate;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "TenantUpdateList")
public class TenantUpdateListSub {

    public static final String TABLE_NAME   = "TenantUpdateList";

    public static final String TO_ZONE         = "ToZone";
    /**
     * The key keeps the upper-case "ID" spelling, matching the field tenantID and its accessors.
     */
    public static final String TENANT_ID         = "TenantID";
    public static final String GENERATE_WHEN_DONE         = "GenerateWhenDone";
    public static final String CREATE_TABLES_TENANT         = "CreateTablesTenant";
    public static final String PROCESS_ALL_TABLES         = "ProcessAllTables";
    public static final String AUTO_MERGE_CUSTOMIZATIONS         = "AutoMergeCustomizations";

    @NwDataField(key=TO_ZONE, type= NwDataFieldType.TEXT)
    private String toZone;
    @NwDataField(key=TENANT_ID, type= NwDataFieldType.TEXT)
    private String tenantID;
    @NwDataField(key=GENERATE_WHEN_DONE, type= NwDataFieldType.TRUEFALSE)
    private Boolean generateWhenDone = false;
    @NwDataField(key=CREATE_TABLES_TENANT, type= NwDataFieldType.TRUEFALSE)
    private Boolean createTablesTenant = false;
    @NwDataField(key=PROCESS_ALL_TABLES, type= NwDataFieldType.TRUEFALSE)
    private Boolean processAllTables = false;
    @NwDataField(key=AUTO_MERGE_CUSTOMIZATIONS, type= NwDataFieldType.TRUEFALSE)
    private Boolean autoMergeCustomizations = false;

    public String getToZone() {
        return toZone;
    }

    public TenantUpdateListSub setToZone(String value) {
        this.toZone = value;
        return this;
    }
    public String getTenantID() {
        return tenantID;
    }

    /**
     * Stores the ID unchecked and returns this for chaining.
     */
    public TenantUpdateListSub setTenantID(String value) {
        this.tenantID = value;
        return this;
    }
    public Boolean getGenerateWhenDone() {
        return generateWhenDone;
    }

    public TenantUpdateListSub setGenerateWhenDone(Boolean value) {
        this.generateWhenDone = value;
        return this;
    }
    public Boolean getCreateTablesTenant() {
        return createTablesTenant;
    }

    public TenantUpdateListSub setCreateTablesTenant(Boolean value) {
        this.createTablesTenant = value;
        return this;
    }
    public Boolean getProcessAllTables() {
        return processAllTables;
    }

    public TenantUpdateListSub setProcessAllTables(Boolean value) {
        this.processAllTables = value;
        return this;
    }
    public Boolean getAutoMergeCustomizations() {
        return autoMergeCustomizations;
    }

    public TenantUpdateListSub setAutoMergeCustomizations(Boolean value) {
        this.autoMergeCustomizations = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static TenantUpdateListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(TenantUpdateListSub.class, doc);
    }

    /**
     * Uses TenantUpdateListSub.class only, so every entry reports the same table.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(TenantUpdateListSub.class);
    }

}
