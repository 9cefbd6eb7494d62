/*
 * Retrains the intrusion-detection models of every enabled tenant one zone at a time and reports,
 * per tenant, which zones ended with all needed models active. For each zone, execute opens a
 * security-skipping context and pushes the tenant's SVM settings into a generic engine and a
 * user-specific engine. trainModels then trains the generic models on the zone's login history and
 * rebuilds the user-specific models for existing users only. trainModel lowers earliestDate to the
 * oldest instance any model still uses, and updatePurgeConfig stores a purge query for login
 * records older than that. errorMessages and earliestDate are fields that are not reset inside
 * execute, so they accumulate across all tenants and zones of one run.
 */
package net.sysaza.ml.intrusiondetection;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.ml.MLEngine;
import net.sysaza.ml.models.Model;
import net.sysaza.ml.models.OneClassSVMModel;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class IntrusionDetectionTrainModelLogicBlock extends LogicBlockBase {

    NwContext nwCtx;
    List<FormattedErrorMessage> errorMessages = new ArrayList<>();
    /**
     * Set when the object is created and only ever moved earlier by trainModel; for example, if a
     * model's oldest instance is older than this value, it becomes the new cutoff, so records
     * backing that model are not selected for purging.
     */
    Timestamp earliestDate = Timestamp.from(Instant.now());

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException {
        this.nwCtx = getNwContext();

        List<IntrusionDetectionTenantSettings> enabledTenantSettings =
                IntrusionDetectionUtils.getEnabledTenantSettings(nwCtx);

        List<Document> tenantResults = new ArrayList<>();

        for (IntrusionDetectionTenantSettings tenantSettings : enabledTenantSettings) {
            String tenantStripe = tenantSettings.getTenantStripe();
            List<String> enabledEnvironments = tenantSettings.getEnabledEnvironments();
            List<String> successfulZones = new ArrayList<>();
            List<String> failedZones = new ArrayList<>();

            Document filterCriteria = new Document();

            // Exclude some users if configured
            List<String> usersToSkip = tenantSettings.getUsersToSkip();
            // The $nin clause is added only when there are users to skip, because an empty list
            // would add a clause that excludes nothing.
            if (!usersToSkip.isEmpty()) {
                filterCriteria.append("MLIDUser", new Document("$nin", usersToSkip));
            }

            for (String zone : enabledEnvironments) {
                // put overwrites the environment value on each pass, so one filter document serves
                // every zone and keeps the MLIDUser exclusion.
                filterCriteria.put("LoginHistory$Environment", zone);

                // A fresh context per zone, bound to the tenant and zone with all security
                // skipped; try-with-resources closes it before the next zone.
                try (NwContext userCtx = new NwUserContextBuilder(
                        NwSystemContext.getSysCtx().getUser())
                        .setTenant(tenantStripe)
                        .setZone(zone)
                        .setIsWorkflowAutoHandler(false)
                        .setNateId(null)
                        .setSkipAllSecurity(true)
                        .build()) {

                    MLEngine genericEngine = new MLEngine(userCtx, IntrusionDetectionUtils.GENERIC_MODELS);
                    MLEngine userSpecificEngine = new MLEngine(userCtx, IntrusionDetectionUtils.USER_SPECIFIC_MODELS);

                    applyModelSettings(tenantSettings, genericEngine, IntrusionDetectionUtils.GENERIC_MODELS);
                    applyModelSettings(tenantSettings, userSpecificEngine, IntrusionDetectionUtils.USER_SPECIFIC_MODELS);

                    // Uses the outer context, not the zone context, and is given the skip list and
                    // newUserThreshold; an empty result means no user-specific training for this
                    // zone.
                    List<String> existingUsers =
                            IntrusionDetectionUtils.getExistingUsersList(nwCtx,
                                    usersToSkip,
                                    tenantSettings.getNewUserThreshold());

                    trainModels(userCtx, genericEngine, userSpecificEngine, filterCriteria, existingUsers);

                    // A zone succeeds when every generic model is ACTIVE and either there are no
                    // existing users or every user-specific model is ACTIVE. For example, with all
                    // generic models active and existingUsers empty, the zone succeeds even if the
                    // user-specific engine has no active models.
                    if (genericEngine.getModelsWithStatus(Model.Status.ACTIVE).size()
                            == IntrusionDetectionUtils.GENERIC_MODELS.size() &&
                            (existingUsers.isEmpty() ||
                                    userSpecificEngine.getModelsWithStatus(Model.Status.ACTIVE).size() ==
                                            IntrusionDetectionUtils.USER_SPECIFIC_MODELS.size())) {
                        successfulZones.add(zone);
                    } else {
                        failedZones.add(zone);
                    }
                } catch (NwException ex) {
                    IntrusionDetectionUtils.addErrorMessage(nwCtx, errorMessages,
                            new IntrusionDetectionException(
                                    IntrusionDetectionException.IntrusionDetectionErrorCode.UNABLE_TO_RUN_IID,
                                    zone,
                                    tenantStripe,
                                    ex.getTranslatedMessage(nwCtx.getLocale())));

                    failedZones.add(zone);
                }
            }
            // purge login history records. Needs to be done regardless of models can be trained or not
            updatePurgeConfig();

            Document tenantDoc = new Document("TenantName", tenantStripe)
                    .append("SuccessfulZones", successfulZones)
                    .append("FailedZones", failedZones);

            tenantResults.add(tenantDoc);
        }

        // "TenantResults" holds the list of tenant documents.
        Document resultsDoc = new Document("TenantResults", tenantResults);

        // The output record lists one document per tenant with TenantName, SuccessfulZones and
        // FailedZones, alongside every error collected during the run.
        return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(resultsDoc)
                .setErrorMessages(errorMessages)
                .build();
    }

    /**
     * Changes every named model first and only then persists them with updateModelRecords, so the
     * stored model records carry the tenant settings before training starts.
     */
    private static void applyModelSettings(IntrusionDetectionTenantSettings settings,
                                           MLEngine mlEngine,
                                           List<String> models) throws NwException {
        for (String modelName : models) {
            applySettingsToModel(mlEngine, modelName, settings);
        }

        mlEngine.updateModelRecords();
    }

    private static void applySettingsToModel(MLEngine mlEngine,
                                             String modelName,
                                             IntrusionDetectionTenantSettings settings) {
        // Every model in the given list must be a OneClassSVMModel, or the cast throws
        // ClassCastException; the settings values are passed as they are, even when null.
        Model model = mlEngine.getModel(modelName);
        ((OneClassSVMModel) model).setSensitivity(settings.getSensitivity());
        ((OneClassSVMModel) model).setKernelType(settings.getKernelType());
        ((OneClassSVMModel) model).setShouldNormalize(settings.shouldNormalize());
        ((OneClassSVMModel) model).setNuValue(settings.getNuValue());
    }

    private void trainModels(NwContext userCtx,
                             MLEngine genericEngine,
                             MLEngine userSpecificEngine,
                             Document filterCriteria,
                             List<String> existingUsers) {
        // Generic models are trained with shouldRebuild false, which uses mlEngine.trainModel;
        // user-specific models are rebuilt with buildModel.
        for (String modelName : IntrusionDetectionUtils.GENERIC_MODELS) {
            trainModel(userCtx, genericEngine, modelName,false, filterCriteria);
        }

        if (!existingUsers.isEmpty()) {
            // copy so the shared filter of the following zones keeps its user exclusion
            Document userFilterCriteria = new Document(filterCriteria)
                    .append("MLIDUser", new Document("$in", existingUsers));
            // train user specific models
            for (String modelName : IntrusionDetectionUtils.USER_SPECIFIC_MODELS) {
                // In the copy, append replaces any $nin on MLIDUser with the $in list; the skip
                // list has already been passed to the lookup that produced existingUsers.
                trainModel(userCtx, userSpecificEngine, modelName,true, userFilterCriteria);
            }
        }
    }

    /**
     * Patches the PurgeConfiguration row whose TableSchema is MLIDLoginIntrusionDetection on an
     * uncached cloud-admin connection. The query selects login dates before earliestDate whose
     * risk level is not HIGH, so high-risk records are never selected, whatever their age.
     */
    private void updatePurgeConfig() throws NwException {
        // purge login history records. Needs to be done regardless of models can be trained or not
        Document purgeQuery = new Document()
                .append("MLIDLoginDate", new Document("$lt", NwDateUtils.toISODateTime(earliestDate)))
                .append("MLIDRiskLevel", new Document("$ne",
                        IntrusionDetectionUtils.RiskLevel.HIGH.name()));

        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDADMIN)) {
            new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                    "PurgeConfiguration",
                    new Document("PurgeQuery", purgeQuery))
                    .setFilterCriteria(new Document("TableSchema",
                            "MLIDLoginIntrusionDetection"))
                    .setPatchMode(true)
                    .build()
                    .execute(conn);

            // The update is committed explicitly before the connection closes.
            conn.commit();
        }
    }

    private void trainModel(NwContext userCtx,
                            MLEngine mlEngine,
                            String modelName,
                            boolean shouldRebuild,
                            Document filterCriteria) {
        try {
            // Outliers are removed before training, so they are not part of the data the model is
            // trained on.
            IntrusionDetectionUtils.removeOutliers(userCtx, mlEngine, modelName);

            if (shouldRebuild) {
                // A shallow copy is passed, so top-level changes made by the engine cannot leak
                // into the filter reused for later models and zones.
                mlEngine.buildModel(modelName, new Document(filterCriteria));
            } else {
                mlEngine.trainModel(modelName, new Document(filterCriteria));
            }

            // A model with no oldest date leaves the purge cutoff unchanged.
            Timestamp modelOldestDate = mlEngine.getModel(modelName).getOldestInstCreatedDate();
            if (modelOldestDate != null && modelOldestDate.before(earliestDate)) {
                earliestDate = modelOldestDate;
            }
        } catch (NwException ex) {
            IntrusionDetectionUtils.addErrorMessage(nwCtx, errorMessages,
                    new IntrusionDetectionException(
                            IntrusionDetectionException.IntrusionDetectionErrorCode.TRAIN_MODEL_ERROR,
                            modelName,
                            userCtx.getZone(),
                            userCtx.getTenant(),
                            ex.getTranslatedMessage(userCtx.getLocale())));
        }
    }
}
