/*
 * Describes one migration-list entry: a migration name plus two TRUEFALSE flags, DependsPrior and
 * DisablePages, both false until set. ZoneUpdateMain gathers these entries through
 * addMigrationList or setMigrationList. Conversion to and from a BSON Document and the table
 * lookup are delegated to NwDataUtils with this class.
 */
package net.sysaza.migration.metadata.zoneupdate;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = "MigrationList")
public class MigrationListSub {

    public static final String TABLE_NAME   = "MigrationList";

    public static final String MIGRATION_NAME         = "MigrationName";
    public static final String DEPENDS_PRIOR         = "DependsPrior";
    public static final String DISABLE_PAGES         = "DisablePages";

    @NwDataField(key=MIGRATION_NAME, type= NwDataFieldType.TEXT)
    private String migrationName;
    @NwDataField(key=DEPENDS_PRIOR, type= NwDataFieldType.TRUEFALSE)
    private Boolean dependsPrior = false;
    @NwDataField(key=DISABLE_PAGES, type= NwDataFieldType.TRUEFALSE)
    private Boolean disablePages = false;

    public String getMigrationName() {
        return migrationName;
    }

    /**
     * Returns this so an entry can be built in one chain, e.g. new
     * MigrationListSub().setMigrationName(n).setDisablePages(true).
     */
    public MigrationListSub setMigrationName(String value) {
        this.migrationName = value;
        return this;
    }
    public Boolean getDependsPrior() {
        return dependsPrior;
    }

    public MigrationListSub setDependsPrior(Boolean value) {
        this.dependsPrior = value;
        return this;
    }
    public Boolean getDisablePages() {
        return disablePages;
    }

    public MigrationListSub setDisablePages(Boolean value) {
        this.disablePages = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static MigrationListSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(MigrationListSub.class, doc);
    }

    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(MigrationListSub.class);
    }

}
