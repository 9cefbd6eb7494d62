/*
 * Public read-only view of a localization definition, plus static entry points that all forward to
 * LocalizationDefinitionImpl. Callers load a definition by name through the per-tenant cache, turn
 * a raw document into an object, clear the cache, or read the table name, type and field-type map.
 * Static interface methods are not inherited by implementing classes, so these must be called as
 * LocalizationDefinition.x.
 */
package net.sysaza.specializations;

import java.util.Collection;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface LocalizationDefinition {

    String getName();

    String getActivationEmail();

    Collection<String> getLocalizationFamilies();

    Collection<String> getMenuPages();

    String getCountryCode();

    /**
     * Empties only the localization definition cache; the dependent specialization caches are
     * cleared by LocalizationDefinitionCacheMethod.clearAll, not here.
     */
    static void clearCache() {
        LocalizationDefinitionImpl.clearAll();
    }

    String getTenant();

    static LocalizationDefinition documentToObject(@NonNull Document localizationDoc) throws NwSysDataUtilsException {
        return LocalizationDefinitionImpl.documentToObject(localizationDoc);
    }

    /**
     * Same lookup as loadViaName; it returns null when the cache loader fails, so callers must
     * handle a missing result.
     */
    static @Nullable
    LocalizationDefinition getLocalization(@NonNull NwContext ctx, @NonNull String name) {
        return LocalizationDefinitionImpl.loadViaName(ctx, name);
    }

    static String getTableName() {
        return LocalizationDefinitionImpl.getTableName();
    }

    static BdmType getTableType() {
        return LocalizationDefinitionImpl.getTableType();
    }

    static Map.Entry<String, BdmType> getTableEntry() {
        return LocalizationDefinitionImpl.getTableEntry();
    }

    static Map<String, NwDataFieldType> getFieldTypeMap() {
        return LocalizationDefinitionImpl.getFieldTypeMap();
    }

    static @Nullable
    LocalizationDefinition loadViaName(@NonNull NwContext ctx, @NonNull String name) {
        return LocalizationDefinitionImpl.loadViaName(ctx, name);
    }
}
