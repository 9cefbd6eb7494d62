package net.sysaza.dataaccess.logicblocks.versioning;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Removes generation rows for a zone across all tenants, since tenancy filtering is skipped.
 */
public class LogicBlockDeleteZoneGenerations implements SystemLibraryMethod {

    private static final Map<String, NwDataFieldType> deleteZoneGenerationsFieldTypes =
            Map.of("Zone", NwDataFieldType.TEXT);

    /**
     * Removes the logic blocks generations table records that reference the zone.
     * The field is simply: Zone.
     * The criteria is: Zone EQUALS {zone of the given zone document}
     */
    public static Document deleteZoneGenerations(@NonNull NwContext nwCtx, @NonNull Document zoneDocument) throws NwException {

        Objects.requireNonNull(zoneDocument, "Expected the zone document to not be null when deleting logic block generations");
        // If the zone document has no Zone value, the filter is built with a null Zone.
        Document filterDoc = new Document();
        // the zone
        filterDoc.put("Zone", zoneDocument.getString("Zone"));

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE, nwCtx.getZoneData())) {
            // construct the delete statement that informs it to ignore nate and tenancy
            // and make sure filter criteria is in place.
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, Map.entry("LogicBlocksGenerations", BdmType.TENANTCORE))
                    .setSkipNateProcessing(true)
                    .setSkipTenancy(true)
                    .setFilterCriteriaAndFieldTypeMap(filterDoc, deleteZoneGenerationsFieldTypes)
                    .build()
                    .execute(conn);
            // Unlike the version delete, this commits explicitly before the connection closes.
            conn.commit();
        }
        // return the provided document
        return zoneDocument;
    }

    @Override
    public Collection<MethodType> getTypes() {
        return Collections.singletonList(MethodType.LOGIC_BLOCK_DELETE_ZONE_GENERATIONS);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        return deleteZoneGenerations(nwCtx, inDoc);
    }
}
