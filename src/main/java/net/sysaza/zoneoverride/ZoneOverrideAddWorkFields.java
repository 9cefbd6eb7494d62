/*
 * Adds a zone override work field to a record from one of three supported tables. The table is
 * worked out from which name field the record contains. The record's name under that field is used
 * to look up an override config detail id, and that id is stored in ZoneOverrideConfigDetailNwId.
 * The record is changed in place and returned as the method's output.
 */
package net.sysaza.zoneoverride;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ZoneOverrideAddWorkFields implements SystemLibraryMethod {

    static final String EXPORT_NAME_FIELD = "ExportName";
    static final String IMPORT_NAME_FIELD = "DataImportName";
    static final String WORK_FIELD_NAME = "ZoneOverrideConfigDetailNwId";
    private static final Map<String, String> TABLE_TO_NAME = Map.of(
            "EndpointConfig", "EndpointName",
            "DataExportDefinition", EXPORT_NAME_FIELD,
            "DataImportTemplates", IMPORT_NAME_FIELD
    );

    /**
     * Reverse of TABLE_TO_NAME. toUnmodifiableMap throws if two tables share a name field, so
     * every name field added to TABLE_TO_NAME must be distinct.
     */
    private static final Map<String, String> NAME_TO_TABLE = TABLE_TO_NAME.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(
                    Map.Entry::getValue,
                    Map.Entry::getKey
            ));

    /**
     * Returns the table for the first name field found in the document, or null when none is
     * present. The iteration order of the keys is not fixed, so a record holding two name fields
     * has no defined winner.
     */
    static String getTableForRecord(Document doc) {
        return NAME_TO_TABLE.keySet().stream()
                .filter(doc::containsKey)
                .findFirst()
                .map(NAME_TO_TABLE::get)
                .orElse(null);
    }

    static String getNameFromRecord(String table, Document doc) {
        // A table without a name field fails here with a NullPointerException carrying the table
        // in its message. This happens instead of reading a null field name.
        String nameField = Objects.requireNonNull(TABLE_TO_NAME.get(table), "Unsupported table: " + table);
        return doc.getString(nameField);
    }

    @Override
    public final Collection<MethodType> getTypes() {
        return List.of(MethodType.ZONE_OVERRIDE_ADD_WORK_FIELDS);
    }

    @Override
    public final Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        process(nwCtx, inDoc);
        return inDoc;
    }

    final void process(NwContext nwCtx, Document record) {
        String table = getTableForRecord(record);
        if (StringUtils.isNotEmpty(table)) {
            String name = getNameFromRecord(table, record);
            if (StringUtils.isNotEmpty(name)) {
                // putIfAbsent keeps any id that is already on the record. Nothing is added when
                // the table, the name or the looked-up id is missing.
                getOverrideConfigDetailNwId(nwCtx, table, name)
                        .ifPresent(nwId -> record.putIfAbsent(WORK_FIELD_NAME, nwId));
            }
        }
    }

    /**
     * Overridable lookup. By default it delegates to the zone override service singleton.
     */
    protected Optional<String> getOverrideConfigDetailNwId(
            NwContext nwCtx,
            String table,
            String name
    ) {
        return ZoneOverrideServiceImpl.getInstance().getConfigDetailNwId(nwCtx, table, name);
    }
}
