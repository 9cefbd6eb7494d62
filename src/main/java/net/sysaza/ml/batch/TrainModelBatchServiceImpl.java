/*
 * Queues and runs a batch job that builds or trains a list of model definitions.
 * queueTrainModelBatchJob stores the names and the build flag in the job details under
 * ModelDefNames and BuildMode. run reads them back, creates one MLEngine for all the names, and
 * then handles the names in order.
 */
package net.sysaza.ml.batch;

import java.util.List;

import net.sysaza.batch.BatchJobServiceBase;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.ml.MLEngine;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Builds (from scratch) or trains the models of model definitions (MLEngine) as a batch job.
 */
public class TrainModelBatchServiceImpl extends BatchJobServiceBase implements TrainModelBatchService {

    private static final String NAMES = "ModelDefNames";
    private static final String BUILD = "BuildMode";

    /**
     * @param modelDefNames the model definitions to build or train; when null or empty, modelDefName.
     */
    @Override
    public @NonNull String queueTrainModelBatchJob(@NonNull NwContext nwCtx, String modelDefName, boolean buildMode,
            List<String> modelDefNames, JCJobSubmissionParams jobSubmissionParams) throws NwException {
        // A null or empty list falls back to the single name: modelDefName "A" with a null list
        // gives ["A"], and the job name "Train model: A" when buildMode is false.
        final List<String> names = modelDefNames == null || modelDefNames.isEmpty() ? List.of(modelDefName) : modelDefNames;
        return queueJob(nwCtx, (buildMode ? "Build model: " : "Train model: ") + String.join(", ", names),
                new Document(NAMES, names).append(BUILD, buildMode), null, jobSubmissionParams);
    }

    @Override
    protected void run(@NonNull NwContext nwCtx, @NonNull Document details) throws NwException {
        final List<String> names = details.getList(NAMES, String.class);
        final MLEngine engine = new MLEngine(nwCtx, names);
        for (String name : names) {
            // Checked before each name, so a stop request takes effect between models, not during
            // one.
            stopIfRequested();
            updateProgress((details.getBoolean(BUILD, false) ? "Building " : "Training ") + name);
            if (details.getBoolean(BUILD, false)) {
                engine.buildModel(name);
            } else {
                engine.trainModel(name);
            }
        }
    }
}
