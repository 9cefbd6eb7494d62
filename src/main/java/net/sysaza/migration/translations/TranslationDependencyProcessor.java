/*
 * Finds the translation entries in a source database that depend on a migrated row and hands a
 * query document for each one to a caller-supplied consumer. Subclasses are discovered through
 * ServiceLoader when the class initializes and are keyed by the table each one reports. Callers
 * look one up by table name and call process. That method builds the subclass's filter, adds the
 * source tenant to it, streams the matching translation entries and turns each record into a query
 * through the translation entry's OM object.
 */
package net.sysaza.migration.translations;

import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.utilities.OMMap;
import net.sysaza.dataaccess.utilities.OMObject;
import net.sysaza.globalization.TranslationDefinition;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class allows inducting additional processors for handling dependency on
 * other tables.
 */
@SuppressWarnings({"PMD.ShortClassName", "PMD.OnlyOneReturn", "rawtypes", "unchecked"})
public abstract class TranslationDependencyProcessor {

    // Collectors.toUnmodifiableMap throws on a duplicate key and on a null key or value, so two
    // providers for the same table, or a getTable that returns null, make class initialization
    // fail.
    private static final Map<String, TranslationDependencyProcessor> PROCESSORS = ServiceLoader.load(
            TranslationDependencyProcessor.class)
            .stream()
            .map(ServiceLoader.Provider::get)
            .peek(processor ->
                    NwServerLogger.info(() -> "Registering " + TranslationDependencyProcessor.class.getName()
                            + " implementation " + processor.getClass().getName()
                            + " for table " + processor.getTable()))
            .collect(Collectors.toUnmodifiableMap(TranslationDependencyProcessor::getTable, processor -> processor));

    // Returns null when no provider reported this table, so callers must check before calling
    // process.
    public static @Nullable TranslationDependencyProcessor getRegisteredProcessor(@NonNull final String table) {
        return PROCESSORS.get(table);
    }

    abstract @NonNull String getTable();

    // The returned document is changed by process, which adds the tenant stripe to it, so
    // implementations should return a new document on each call.
    abstract @NonNull Document getFilterCriteria(@NonNull final NwContext nwFromCtx,
            @NonNull final Document sourceRow,
            @NonNull final Document manifestEntry);

    public final void process(@NonNull final NwContext nwFromCtx,
            @NonNull final Document sourceRow,
            @NonNull final Document manifestEntry,
            @NonNull final Consumer<Document> omQueryConsumer) throws NwException {
        final var filterCriteria = Objects.requireNonNull(getFilterCriteria(nwFromCtx, sourceRow, manifestEntry),
                getClass() + ".getFilterCriteria() must not return null");
        // To run this query against the source database
        filterCriteria.put("nwTenantStripe", nwFromCtx.getTenant());

        // Tenancy handling is skipped here because the filter already carries the source tenant
        // stripe; stream mode lets the loop below read records one at a time.
        final var statement = new NwDbQueryStatementLowLevelBuilder(nwFromCtx,
                TranslationDefinition.TRANSLATION_TABLE_ENTRY)
                .setSkipTenancy(true)
                .setSkipNateProcessing(true)
                .setStreamMode(true)
                .setFilterCriteria(filterCriteria)
                .setFieldTypeMap(TranslationDefinition.getFieldTypeMap())
                .build();

        int count = 0;
        final var omObject = OMMap.getOMObject(TranslationDefinition.TRANSLATION_TABLE_ENTRY.getKey());
        // Both resources are closed in reverse order when the loop ends, even when the consumer
        // throws, and that exception then propagates to the caller.
        try (final var fromConn = NwDbConnection.getConnection(nwFromCtx,
                TranslationDefinition.TRANSLATION_TABLE_ENTRY.getValue());
             final var resultSet = statement.execute(fromConn)) {

            while (resultSet.hasNext()) {
                final var record = resultSet.next();
                final var locator = omObject.buildQuery(record);
                omQueryConsumer.accept(locator);
                count++;
            }
        }

        // The lambda below can capture only an effectively final local, so the running counter is
        // copied here.
        final int processed = count;
        NwServerLogger.debug(() -> this.getClass().getName() + " processed " + processed +
                " dependent translations using filter: " + filterCriteria.toJson());
    }

    // Returns the sourceTranslationId only when sourceType is exactly "translatableText", and an
    // empty string if that id is absent. A missing sourceType defaults to empty, fails the
    // comparison and yields null.
    static @Nullable String getTranslationIdsFromDataMapper(final @NonNull Document dataMapperObject) {
        if (StringUtils.equals(dataMapperObject.getString("sourceType", StringUtils.EMPTY),
                "translatableText")) {
            return dataMapperObject.getString("sourceTranslationId", StringUtils.EMPTY);
        }
        return null;
    }
}
