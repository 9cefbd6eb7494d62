package net.sysaza.dataaccess.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sysaza.api.runtimemappings.RuntimeMappings;
import net.sysaza.api.runtimemappings.RuntimeMappingsService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.DbUtilities;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.telemetry.session.CCEFieldMapperTelemetrySession;
import net.sysaza.utilities.telemetry.session.TelemetrySession;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Custom component extensions have field mappings that should be applied to the source data.
 *
 */
public class CCEFieldMapper {

    private CCEFieldMapper() {

    }

    /**
     * Per-field outcome recorded for the telemetry summary.
     */
    private enum Decision { SKIPPED_ALREADY_EXISTS, SKIPPED_VALUE_EMPTY, MAPPED }

    /**
     * Performs mapping on the target doc based on the source documents and their tables
     *
     * @param nwCtx
     * @param sourceTablesAndDocuments
     * @param targetDoc
     * @param targetTable
     */
    public static void mapCCEFields(@NonNull final NwContext nwCtx,
            @NonNull final Iterable<CCEMapping> sourceTablesAndDocuments,
            @NonNull final Document targetDoc,
            @NonNull final String targetTable) {

        //we need a session ID for logging
        final UUID sessionID = UUID.randomUUID();

        //the map below is for logging purposes; the list collects the source tables
        final Map<String, Map<String, Decision>> allMappingDecisions = new HashMap<>();
        // Tables are added once per document, so a table with several documents appears here
        // several times.
        final List<String> sourceTables = new ArrayList<>();

        //These maps are used to support multiple documents for a single table. Each source doc will be consumed to apply the mapInfo.
        final Map<String, List<Document>> sourceTableToDocMap = new HashMap<>();

        //seperate out the source doc and source table
        sourceTablesAndDocuments.forEach(mapping -> {
            sourceTables.add(mapping.getTable());
            // Documents for one table keep their input order; each later pass over that table
            // takes the next one.
            if (sourceTableToDocMap.containsKey(mapping.getTable())) {
                List<Document> records = sourceTableToDocMap.get(mapping.getTable());
                records.add(mapping.getDoc());
                sourceTableToDocMap.put(mapping.getTable(), records);
            } else {
                // Wrapped in ArrayList because List.of is immutable and documents are later
                // removed from the front.
                sourceTableToDocMap.put(mapping.getTable(), new ArrayList<>(List.of(mapping.getDoc())));
            }
        });

        // The service decides which source tables take part and in what order; earlier tables win
        // because filled target fields are never overwritten.
        final RuntimeMappings mappings = RuntimeMappingsService.getService().getFieldMappings(nwCtx, sourceTables, targetTable);

        // If a table repeats in the priority list, each occurrence takes the next unused document,
        // and its decisions replace the earlier ones in the summary map.
        for (String sourceTable : mappings.sourceTablePriorities()) {

            final Set<String> fieldsToMap = mappings.sourceTableToFieldMappings().get(sourceTable);
            final Map<String, Decision> sourceTableMappingDecisions = new HashMap<>();

            //consume the source doc
            List<Document> sourceRecords = sourceTableToDocMap.get(sourceTable);
            // This assumes every prioritised table has an entry in the map; a table with no
            // supplied document would throw NullPointerException here.
            if (!sourceRecords.isEmpty()) {
                for (String field : fieldsToMap) {
                    mapCCEField(field, sourceTable, sourceTableToDocMap.get(sourceTable).get(0), targetTable, targetDoc,
                            sourceTableMappingDecisions, sessionID);

                }

                //remove the consumed doc
                sourceRecords.remove(0);
                sourceTableToDocMap.put(sourceTable, sourceRecords);
            }
            allMappingDecisions.put(sourceTable, sourceTableMappingDecisions);
        }

        // The telemetry activity name differs from the class name; keep it as is if anything reads
        // these records by name.
        TelemetrySession.recordActivity(nwCtx, CCEFieldMapperTelemetrySession.class, "CDAFieldMapper",
                buildLogMessage(targetTable, allMappingDecisions));
    }

    private static void mapCCEField(final String field, final String sourceTable, final Document sourceDoc,
            final String targetTable, final Document targetDoc, final Map<String, Decision> mappingDecisions,
            final UUID session) {

        final Object sourceValue = sourceDoc.get(field);
        final Object targetValue = targetDoc.get(field);

        //do not map field if target doc already has a value in this field
        if (!DbUtilities.isObjectEmpty(targetValue)) {
            NwServerLogger.debug(() -> String.format("CCEFieldMapper %1$s: The target doc already has the field %2$s with value" +
                            " %3$s. Mapping skipped from table %4$s to table %5$s.",
                    session, field, targetValue, sourceTable, targetTable));
            mappingDecisions.put(field, Decision.SKIPPED_ALREADY_EXISTS);
            return;
        }
        // Empty source values are skipped, so they never clear or overwrite anything.
        if (DbUtilities.isObjectEmpty(sourceValue)) {
            NwServerLogger.debug(() -> String.format("CCEFieldMapper %1$s: Field %2$s is empty. Mapping skipped from table %3$s to " +
                            "table %4$s.",
                    session, field, sourceTable, targetTable));
            mappingDecisions.put(field, Decision.SKIPPED_VALUE_EMPTY);
            return;
        }

        //map field
        NwServerLogger.debug(() -> String.format("CCEFieldMapper %1$s: Mapping field %2$s from table %3$s to table %4$s",
                session, field, sourceTable, targetTable));
        mappingDecisions.put(field, Decision.MAPPED);
        targetDoc.put(field, sourceValue);
    }

    private static String buildLogMessage(final String targetTable,
            final Map<String, Map<String, Decision>> allMappingDecisions) {
        //build an information message
        final StringBuilder sb = new StringBuilder(allMappingDecisions.keySet().toString());
        sb.append(" -> ").append(targetTable).append("\n")
                .append("==============================").append("\n");

        for (Map.Entry<String, Map<String, Decision>> tableDecision : allMappingDecisions.entrySet()) {
            sb.append(tableDecision.getKey()).append(" -> ").append(targetTable).append("\n");

            for (Map.Entry<String, Decision> fieldDecisions : tableDecision.getValue().entrySet()) {
                sb.append(fieldDecisions.getKey())
                        .append(" | ")
                        .append(fieldDecisions.getValue().toString())
                        .append("\n");
            }

            sb.append("==============================").append("\n");
        }

        return sb.toString();
    }

    /**
     * Use the {@link CCEFieldMapper#mapCCEFields(NwContext, Iterable, Document, String)} version
     * This takes a list rather than an Iterable and the order of the arguments is different
     *
     * @param nwCtx
     * @param targetDoc
     * @param targetTable
     * @param sourceTablesAndDocuments
     */
    @Deprecated
    public static void mapCCEFields(@NonNull final NwContext nwCtx,
            @NonNull final Document targetDoc,
            @NonNull final String targetTable,
            @NonNull final List<CCEMapping> sourceTablesAndDocuments) {
        // Forwards to the Iterable overload; behaviour is identical.
        mapCCEFields(nwCtx, sourceTablesAndDocuments, targetDoc, targetTable);
    }

}
