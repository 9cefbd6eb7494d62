/*
 * Loads model definitions and their models by name into two maps keyed by the definition name,
 * then routes scoring, building, training and persistence through them. run either fetches a
 * record by id or takes one directly, scores it, and when the model asks for it writes the
 * prediction back as the class attribute and updates the model. Building and training both call
 * Model.train, differing only in a boolean flag, and then refresh the definition's attributes from
 * the model's instances. Every lookup assumes the name was loaded; an unknown name gives null
 * entries and a NullPointerException on first use.
 */
package net.sysaza.ml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.ml.meta.DataSourceDefinition;
import net.sysaza.ml.meta.JoinDefinition;
import net.sysaza.ml.meta.ModelDefinition;
import net.sysaza.ml.models.Model;
import net.sysaza.ml.system.MLException;
import net.sysaza.ml.utils.ModelUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

import weka.core.Instances;

public class MLEngine {

    private final NwContext nwCtx;
    /**
     * Kept in step with modelMap: the constructors and reloadModel always put the same name into
     * both maps.
     */
    private final Map<String, ModelDefinition> modelDefMap = new HashMap<>();
    private final Map<String, Model> modelMap = new HashMap<>();

    /**
     * Load failures propagate as the original NwException, unlike the collection constructor
     * below.
     */
    public MLEngine(@NonNull final NwContext nwCtx,
                    @NonNull final String modelDefName) throws NwException {
        this.nwCtx = nwCtx;
        final var modelDef = ModelDefinition.load(nwCtx, modelDefName);
        modelDefMap.put(modelDefName, modelDef);
        modelMap.put(modelDefName, Model.from(nwCtx, modelDef));
    }

    /**
     * Stops at the first name that fails to load and reports it as an MLException carrying that
     * name. A duplicate name reloads and overwrites the earlier entry, and an empty collection
     * leaves both maps empty.
     */
    public MLEngine(@NonNull final NwContext nwCtx,
                    @NonNull final Collection<String> modelDefNames) throws MLException {
        this.nwCtx = nwCtx;
        for (final var modelDefName : modelDefNames) {
            try {
                final var modelDef = ModelDefinition.load(nwCtx, modelDefName);
                modelDefMap.put(modelDefName, modelDef);
                modelMap.put(modelDefName, Model.from(nwCtx, modelDef));
            } catch (NwException ex) {
                throw new MLException(MLException.MLErrorCode.MODEL_DEF_LOAD_ERROR, modelDefName);
            }
        }
    }

    public String run(final String recordId,
                      final String modelDefName) throws NwException {
        //Fetch input record
        final Document inputRecord = fetchRecord(recordId, modelDefName);
        // The record comes from an inner join over the definition's data sources, so it may carry
        // joined fields as well as primary-table fields.
        return run(inputRecord, modelDefName);
    }

    public String run(final Document inputRecord,
                      final String modelDefName) throws NwException {
        // Both lookups return null for a name that was never loaded.
        final var modelDef = modelDefMap.get(modelDefName);
        final var model = modelMap.get(modelDefName);
        //Apply model to record
        final String output = model.runModel(inputRecord);
        //Check whether the model should be updated with this result
        if (model.shouldUpdate()) {
            //Store the output as the class attribute value of the record
            inputRecord.append(modelDef.getClassAttribute().getField(), output);
            // The caller's record has just been changed in place to hold the model's own output
            // under the class attribute field, and the update learns from that labelled record.
            model.updateModel(nwCtx, inputRecord);
        }
        return output;
    }

    public void buildModel(final String modelDefName)
            throws NwException {
        buildModel(modelDefName, new Document());
    }

    public void buildModel(final String modelDefName, final Document filterCriteria)
            throws NwException {
        final var modelDef = modelDefMap.get(modelDefName);
        final var model = modelMap.get(modelDefName);
        // The true flag is the only difference from trainModel, which passes false; afterwards the
        // definition's attributes are synced from the model's instances.
        model.train(nwCtx, modelDef.getPrimaryTable(), modelDef.getDataSources(), modelDef.getJoinDefs(), true, filterCriteria);
        modelDef.updateAttributes(model.getInstances());
    }

    public void trainModel(final String modelDefName)
            throws NwException {
        trainModel(modelDefName, new Document());
    }

    public void trainModel(final String modelDefName, final Document filterCriteria)
            throws NwException {
        final var modelDef = modelDefMap.get(modelDefName);
        final var model = modelMap.get(modelDefName);
        model.train(nwCtx, modelDef.getPrimaryTable(), modelDef.getDataSources(), modelDef.getJoinDefs(), false, filterCriteria);
        modelDef.updateAttributes(model.getInstances());
    }

    private Document fetchRecord(final String recordId,
                                 final String modelDefName) throws NwException {
        // Fetch the record.
        final var modelDef = modelDefMap.get(modelDefName);
        // The fetch uses the same tables and grouped join definitions as training, so the record
        // has the shape the model expects.
        final var dataSourceTables = DataSourceDefinition.getDataSourceTables(modelDef.getDataSources());
        final var primaryTable = modelDef.getPrimaryTable();
        final BdmProcessor primaryBdm = BdmProcessor.createBdmProcessor(nwCtx, primaryTable);
        final var joinDefs = JoinDefinition.groupJoinDefs(modelDef.getJoinDefs());

        // The connection type follows the primary table's BDM. Because the join is INNER, a record
        // with no matching rows in a joined table is not found.
        try(final var conn = NwDbConnection.getConnection(nwCtx, primaryBdm.getBdmType());
            final var results = new NwDbQueryStatementHighLevelJoinBuilder(nwCtx, dataSourceTables, primaryTable,
                    joinDefs, NwDbConstants.JoinType.INNER)
                .setFilterCriteria(new Document("nwId", recordId))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(conn)) {
            // An empty result, whether from an unknown id or a failed join, is reported as
            // FETCH_RECORD_ERROR naming the primary table and the id.
            if (!results.hasNext()) {
                throw new MLException(MLException.MLErrorCode.FETCH_RECORD_ERROR, primaryTable, recordId);
            }

            // Paging limits the result to one row, so this is the only match.
            return results.next();
        }
    }

    public ModelDefinition getModelDef(final String modelDefName) {
        return modelDefMap.get(modelDefName);
    }

    public Model getModel(final String modelName) {
        return modelMap.get(modelName);
    }

    protected void setClassAttribute(final String newClassAttribute,
                                     final String modelDefName)
            throws NwException {
        final var modelDef = modelDefMap.get(modelDefName);
        final var model = modelMap.get(modelDefName);
        // The definition changes first because loadAttributes reads the new class attribute from
        // it. The status change then marks the existing model for a fresh train.
        modelDef.setClassAttribute(newClassAttribute);
        model.loadAttributes(modelDef);
        //Ensure a fresh build/train of model with new config
        model.updateStatus(nwCtx, Model.Status.NEEDS_TRAINING);
    }

    /**
     * Replaces both entries for the name, and adds them if the name was not loaded yet.
     */
    public void reloadModel(final String modelDefName) throws NwException {
        final var modelDef = ModelDefinition.load(nwCtx, modelDefName);
        modelDefMap.put(modelDefName, ModelDefinition.load(nwCtx, modelDefName));
        modelMap.put(modelDefName, Model.from(nwCtx, modelDef));
    }

    public String getClassAttribute(final String modelDefName) {
        return modelDefMap.get(modelDefName).getClassAttribute().getField();
    }

    public void removeInstance(final String recordId,
                               final String modelDefName) {
        final var model = modelMap.get(modelDefName);
        final var insts = model.getInstances();
        // Removes the matching instance only from the in-memory Instances; nothing is written to
        // the database here.
        insts.remove(ModelUtils.getInstanceIndex(insts, recordId));
    }

    public void updateModelRecords()
            throws NwException {
        // Each model is patched by its id, and one commit follows all the updates. If any update
        // throws, commit is never reached.
        try(final var conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            for (final var model : modelMap.values()) {
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, conn.getDbDataBase(), Model.MODEL_TABLE_ENTRY,
                        NwDataUtils.objectToDocument(model))
                        .setNwIdFilterCriteria(model.getId())
                        .setSkipNateProcessing(true)
                        .setPatchMode(true)
                        .build().execute(conn);
            }
            conn.commit();
        }
    }

    /**
     * Matches on the enum by identity and collects definition names; the order follows HashMap
     * iteration and is unspecified, and the list is empty when nothing matches.
     */
    public List<String> getModelsWithStatus(final Model.Status status) {
        final var models = new ArrayList<String>();
        for (var model : modelMap.values()) {
            if (model.getStatus() == status) {
                models.add(model.getModelDefName());
            }
        }
        return models;
    }
}
