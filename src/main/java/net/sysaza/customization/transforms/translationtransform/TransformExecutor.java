package net.sysaza.customization.transforms.translationtransform;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class accepts the TranslationTransform and executes it on the specified table
 */
class TransformExecutor {

    private final TransformResults results;
    private final NwContext nwCtx;
    private WarningCallback warningCallback;

    TransformExecutor(NwContext nwCtx, TransformResults results) {
        this.nwCtx = nwCtx;
        this.results = results;
    }

    @FunctionalInterface
    interface WarningCallback {
        /**
         * Receives the table name, the record's key value and the exception for one record that
         * failed.
         */
        void accept(@NonNull String table, @NonNull String recordName, @NonNull NwException exception);
    }

    public TransformExecutor setWarningCallback(@NonNull WarningCallback warningCallback) {
        this.warningCallback = warningCallback;
        return this;
    }

    /**
     * Locates and modifies documents that might need translation transforms, and translates them.
     *
     * @param tcx the context from which to derive calculations
     * @throws NwException if streaming the candidates fails
     */
    void execute(@NonNull TransformContext tcx) throws NwException {
        TransformCandidateStreamer streamer = new TransformCandidateStreamer(nwCtx);
        TransformUpdater update = new TransformUpdater(nwCtx, tcx.getEntry());
        // Each updated record adds a result line with its nwId; other messages go straight into
        // the results.
        TranslationTransformer transformer = new TranslationTransformer(document -> update.updateNate(document, updated ->
                results.addResult("Record updated: " + updated.getNwId())), results::addResult);

        try {
            streamer.streamTransformCandidates(tcx, (baseRecord, customRecord) -> {
                // The current object is set before transforming so that the results and exceptions
                // belong to this record.
                String currentObjectName = customRecord.getString(tcx.getKey());
                results.setCurrentObject(tcx.getTableName(), currentObjectName);
                try {
                    transformer.transformCustomTranslation(tcx, baseRecord, customRecord);
                } catch (NwException ex) {
                    results.addException(ex);
                    if (warningCallback != null) {
                        warningCallback.accept(tcx.getTableName(), currentObjectName, ex);
                    }
                }
            });
        } catch (NwException ex) {
            // A streaming failure is recorded against the table and then rethrown, which ends
            // the run for this table.
            results.setCurrentObject(tcx.getTableName(), "");
            results.addException(ex);
            throw ex;
        }
    }
}
