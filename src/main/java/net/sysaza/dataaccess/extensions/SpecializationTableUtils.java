package net.sysaza.dataaccess.extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.autofields.AutomaticNumberPattern;
import net.sysaza.dataaccess.autofields.exceptions.NwSysAutomaticNumberingException;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public final class SpecializationTableUtils {

    static final String EXTENSION_BASE_TABLE = "ExtensionBaseTable";
    static final String IS_EXTENSION = "IsExtension";
    public static final String IS_EXTENSION_V3 = "IsExtensionV3";
    static final String COUNTRY_KEY = "Country";
    static final String DIRECTORY_TABLE_KEY = "Directory";

    private SpecializationTableUtils() {
    }

    /**
     * Gets the set of system fields that sit on every table. These need to be excluded at many processing layers as the
     * actual definitions of these fields is not stored for each table
     *
     * @param ctx Nextworld Context
     * @return Collection of system fields that should not be processed at a schema layer
     * @throws NwException Throws exception on complication retrieving data definitions
     */
    public static Set<DataDictBuilder> getSystemFields(final NwContext ctx) throws NwException {
        // System fields come from the definitions of the "znwSystemInfo" table rather than from
        // each table.
        final BdmProcessor sysInfoBdm = BdmProcessor.createBdmProcessor(ctx, "znwSystemInfo");
        final Set<DataDictBuilder> sysInfoItems = new HashSet<>(sysInfoBdm.getDataList());
        return Collections.unmodifiableSet(sysInfoItems);
    }

    /**
     * Gets the names of the system fields that sit on every table. These need to be excluded at many processing layers
     * as the actual definitions of these fields is not stored for each table
     *
     * @param ctx Nextworld Context
     * @return Names of the system fields that should not be processed at a schema layer
     * @throws NwException Throws exception on complication retrieving data definitions
     */
    public static Set<String> getSystemFieldNames(final NwContext ctx) throws NwException {
        final Set<String> names = new HashSet<>();
        // Only the names are kept, so two definitions with the same name collapse into one entry.
        getSystemFields(ctx).forEach(item -> names.add(item.getName()));
        return names;
    }

    /**
     * Gets the extension tables related to the passed base table in a Nextworld context.
     *
     * @param baseTableName base table for which to find extension tables
     * @param nwCtx         Nextworld context
     * @return extension tables against the passed baseTableName
     */
    public static List<String> getBaseTablesExtensions(final String baseTableName, final NwContext nwCtx) {
        // Copied into a new list so callers can change it without touching the set returned by the
        // cache.
        return new ArrayList<>(TableExtensionCacheHandler.getExtensions(nwCtx, baseTableName));
    }

    /**
     * Determines if the two passed table names are within the same base table and extension hierarchy.
     *
     * @param nwCtx            current nwcontext to provide zone data and nwDB connections
     * @param currentTableName base table name to test
     * @param otherName        other table name to test
     * @return true if otherName is the same table as currentTableName or both share an extension table
     */
    public static boolean isInExtensionHierarchy(final NwContext nwCtx, final String currentTableName, final String otherName) {
        // The equality check ignores case and needs no loading, so a table always counts as part
        // of its own hierarchy.
        if (currentTableName.equalsIgnoreCase(otherName)) {
            return true;
        }
        try {
            final BdmProcessor currentTableBdm = considerHDTables(nwCtx, currentTableName);
            final BdmProcessor otherTableBdm = considerHDTables(nwCtx, otherName);
            // Related only if both share at least one extension table. Two tables with no
            // extensions are not related.
            return CollectionUtils.containsAny(currentTableBdm.getExtensionTables(), otherTableBdm.getExtensionTables());
        } catch (final NwException ex) {
            NwServerLogger.trace(() -> String.format("Encountered an error while attempting to load extensions to test"
                    + " if %s and %s are related in an extension hierarchy. See error for more information. %s",
                    currentTableName, otherName, ex.toString()));
            // A load failure is reported as "not related" rather than thrown, and is logged only
            // at trace level.
            return false;
        }
    }

    /**
     * Determines if the passed extension table is an extension of the passed base table
     *
     * @param nwCtx                   Nextworld Context
     * @param currentTableName        base table name
     * @param potentialExtensionName  potential extension table name
     * @return true if passed potential extension is an extension of the passed base table name
     */
    public static boolean isExtensionOfCurrentTable(final NwContext nwCtx, final String currentTableName, final String potentialExtensionName) {
        if (currentTableName.equalsIgnoreCase(potentialExtensionName)) {
            return true;
        }
        try {
            final BdmProcessor currentTblBdm = considerHDTables(nwCtx, currentTableName);
            // Unlike the equality check above, this membership test is case-sensitive.
            return currentTblBdm.getExtensionTables().contains(potentialExtensionName);
        } catch (final NwException ex) {
            NwServerLogger.trace(() -> String.format("Encountered an error while attempting to load extensions to test"
                    + " if %s is an extension of %s. See error for more information. %s", potentialExtensionName, currentTableName, ex.toString()));
            return false;
        }
    }

    /**
     * If the passed table is combined with a header/detail relationship, then retrieve the master table, else the same is returned.
     */
    private static BdmProcessor considerHDTables(final NwContext nwCtx, final String currentTblName) throws NwException {
        final BdmProcessor currentTblBdm = BdmProcessor.createBdmProcessor(nwCtx, currentTblName);
        // A detail table is resolved to its header schema, because extensions are read from the
        // header.
        if (currentTblBdm.getHeaderDetail()) {
            return BdmProcessor.createBdmProcessor(nwCtx, currentTblBdm.getHeaderSchema());
        }
        return currentTblBdm;
    }

    /**
     * Determines if the two passed table names are within the same base table and extension hierarchy.
     *
     * @param nwCtx            current nwcontext to provide zone data and nwDB connections
     * @param currentTableName base table name to test
     * @param otherName        other table name to test
     * @return true if otherName is the same table as currentTableName or both share an extension table
     */
    public static boolean isInSpecializationHierarchy(final NwContext nwCtx, final String currentTableName, final String otherName) {
        // Currently identical to the extension hierarchy check.
        return isInExtensionHierarchy(nwCtx, currentTableName, otherName);
    }

    /**
     * Determines if the passed localization table is a localization of the passed base table. Always returns false.
     *
     * @param nwCtx                       Nextworld Context
     * @param currentTableName            Base table name
     * @param potentialLocalizationName   potential localization table name
     * @return false
     */
    public static boolean isLocalizationOfCurrentTable(final NwContext nwCtx, final String currentTableName, final String potentialLocalizationName) {
        // Always false, whatever the arguments.
        return false;
    }

    /**
     * Iterates through the passed extension tables and returns the first automatic number pattern found for the
     * passed data item.
     *
     * @param nwCtx           Nextworld Context
     * @param dataItemName    the data item name to search for in the automatic number definitions
     * @param extensionTables the tables which may have automatic numbers defined
     * @return if found, the automatic number pattern, else null
     * @throws NwException exceptions thrown
     */
    public static AutomaticNumberPattern checkForExtensionTableAutoNumbers(final NwContext nwCtx, final String dataItemName,
                                                                           final Iterable<String> extensionTables) throws NwException {
        for (final String extension : extensionTables) {
            try {
                // The first table whose pattern loads wins, so the iteration order of
                // extensionTables decides the result. Only the numbering exception is caught;
                // other NwExceptions propagate.
                return AutomaticNumberPattern.load(nwCtx, extension, dataItemName);
            } catch (final NwSysAutomaticNumberingException ex) {
                NwServerLogger.trace(() -> String.format("Auto number %s not found on extension table %s", dataItemName, extension));
            }
        }
        // Reached when the list is empty or no table defines the item.
        return null;
    }

    /**
     * Derives the country code that should be used for solution definitions. This is done based on the data of the
     * directory record that is referred to in the tables CountryCode lookup.
     *
     * @param nwCtx    Nextworld Context
     * @param tableBdm Table Bdm object, this is used in cases where the country code lookup is based directly off a
     *                 table field
     * @param record   Database record, this is used in cases where the country code lookup is based directly off a table
     *                 field
     * @return Country code of the first referenced directory record that has one, else null.
     * @throws NwException Throws exception on complication retrieving data definitions
     */
    public static String deriveCountryCode(final NwContext nwCtx, final BdmProcessor tableBdm, final Document record) throws NwException {
        final List<Document> countryCodeList = tableBdm.getCountryCodeList();
        for (final Document lookup : countryCodeList) {
            // Skips lookups that name no field, or whose field is empty on this record.
            if (StringUtils.isEmpty(lookup.getString("Field")) || StringUtils.isEmpty(record.getString(lookup.getString("Field")))) {
                continue;
            }
            final String dirRecId = record.getString(lookup.getString("Field"), "");
            // The result set is closed on every path, including the continue statements.
            try (ResultSet results = NateService.getService().createIdentityFetchOperation(nwCtx, DIRECTORY_TABLE_KEY, dirRecId, List.of(COUNTRY_KEY))
                    .execute()) {
                // A directory id with no record moves on to the next lookup instead of failing.
                if (!results.hasNext()) {
                    continue;
                }
                final NateRecord directoryRec = results.next();
                final String countryCode = directoryRec.getDataDocument().getString(COUNTRY_KEY, "");
                if (StringUtils.isEmpty(countryCode)) {
                    continue;
                }
                return countryCode;
            }
        }
        // Null when no lookup yields a non-empty country code.
        return null;
    }
}
