/*
 * Describes each table the translation transform visits: its database entry, the field that names
 * a record, an application name and the translatable fields to check. The three constants are the
 * only contexts shown, and TABLES_TO_TRANSFORM fixes their run order as pages, cards, then menus.
 * Instances are immutable, and their fields are only read through package-private getters.
 */
package net.sysaza.customization.transforms.translationtransform;

import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Describes a table whose translatable fields are transformed: its entry, key field, application and fields.
 */
class TransformContext {

    static final TransformContext DASHBOARD_PAGES = new TransformContext(
            new NwDbTableTypeEntry("DashboardPages", BdmType.COREADMIN),
            "DashboardPageName",
            "DashboardPages",
            Set.of("DashboardPageDisplayName"));

    static final TransformContext DASHBOARD_CARDS = new TransformContext(
            new NwDbTableTypeEntry("Card", BdmType.COREADMIN),
            "CardName",
            "CardBuilder",
            Set.of("DCTitle"));

    static final TransformContext MENUS = new TransformContext(
            new NwDbTableTypeEntry("Menus", BdmType.COREADMIN),
            "MenuUniqueKey",
            "Menus",
            Set.of("MenuTitle2"));

    static final List<TransformContext> TABLES_TO_TRANSFORM = List.of(
            DASHBOARD_PAGES,
            DASHBOARD_CARDS,
            MENUS);

    private final NwDbTableTypeEntry entry;
    /**
     * The value of this field in each custom record labels results and warnings for that record.
     */
    private final String key;
    private final String application;
    /**
     * Each field is tested on every candidate record; a record is forwarded once per field that
     * qualifies.
     */
    private final Set<String> fields;

    TransformContext(@NonNull NwDbTableTypeEntry entry, @NonNull String key, @NonNull String application, @NonNull Set<String> fields) {
        this.entry = entry;
        this.key = key;
        this.application = application;
        this.fields = fields;
    }

    @NonNull String getTableName() {
        return entry.getTableName();
    }

    @NonNull String getKey() {
        return key;
    }

    @NonNull String getApplication() {
        return application;
    }

    @NonNull NwDbTableTypeEntry getEntry() {
        return entry;
    }

    @NonNull Set<String> getFields() {
        return fields;
    }
}
