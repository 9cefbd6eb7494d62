/*
 * Scores recent logins for each tenant with intrusion detection enabled, in each of that tenant's
 * enabled environments (zones). For every zone it loads a generic and a user-specific MLEngine,
 * rejects the zone unless every listed model is ACTIVE, and streams the last hour's LoginHistory
 * records. Each record is run through one engine's models, and the number of outliers becomes a
 * risk level, which is saved as an MLIDLoginIntrusionDetection record. The per-zone risk totals
 * are then added to that day's MLIDLoginRiskLevelCounts row. The counters, the user attribute, the
 * error list and the static thresholds are fields shared between methods, so the zones must be
 * processed one after another.
 */
package net.sysaza.ml.intrusiondetection;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.ml.MLEngine;
import net.sysaza.ml.intrusiondetection.IntrusionDetectionException.IntrusionDetectionErrorCode;
import net.sysaza.ml.intrusiondetection.IntrusionDetectionTenantSettings.RiskLevelNumOutliers;
import net.sysaza.ml.intrusiondetection.IntrusionDetectionUtils.RiskLevel;
import net.sysaza.ml.intrusiondetection.IntrusionDetectionUtils.UserType;
import net.sysaza.ml.models.Model;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

import weka.core.Attribute;

/**
 * Uses models to detect whether or not a login attempt is an intrusion by checking each login attempt
 * against models to see whether or not they are outliers. Depending on how many outliers a login attempt has,
 * the risk level is determined. Intrusion detection records are created for each login attempt.
 */
public class IntrusionDetectionLogicBlock extends LogicBlockBase
{
    /**
     * These thresholds are static and are overwritten by each tenant's settings in
     * setRiskLevelNumOutliers. A tenant with no setting for a user type uses these initial
     * values.
     */
    static int USER_SPECIFIC_MED_RISK_NUM_OUTLIERS = 2;
    static int USER_SPECIFIC_HIGH_RISK_NUM_OUTLIERS = 4;

    /**
     * These thresholds apply to every user that getUserType does not classify as EXISTING.
     */
    static int GENERIC_MED_RISK_NUM_OUTLIERS = 2;
    static int GENERIC_HIGH_RISK_NUM_OUTLIERS = 3;

    /**
     * Collects both zone failures and single-record failures from every tenant, and is returned
     * with the output.
     */
    List<FormattedErrorMessage> errorMessages = new ArrayList<>();

    /**
     * Set at the start of execute. Error messages are built with this context, while database work
     * uses each zone's own context.
     */
    NwContext nwCtx;
    /**
     * Refreshed for each zone in processLoginRecords before any record is scored.
     * processSingleLoginRecord reads it to decide the user type.
     */
    Attribute userAttribute;
    /**
     * Per-zone tallies. processLoginRecords resets them, incrementRiskCount raises them, and
     * updateRiskLevelCounts adds them to the daily row.
     */
    int lowRiskCount;
    int medRiskCount;
    int highRiskCount;

    @Override
    public @NonNull LogicBlockOutput execute(LogicBlockInput in) throws NwException
    {
        nwCtx = this.getNwContext();

        List<IntrusionDetectionTenantSettings> enabledTenantSettings = IntrusionDetectionUtils.getEnabledTenantSettings(nwCtx);
        List<Document> tenantResults = new ArrayList<>();

        for (IntrusionDetectionTenantSettings tenantSettings : enabledTenantSettings)
        {
            String tenantStripe = tenantSettings.getTenantStripe();
            List<String> enabledEnvironments = tenantSettings.getEnabledEnvironments();
            // Thresholds are reset and then set before this tenant's zones run, so one tenant's
            // values never carry over to the next.
            setRiskLevelNumOutliers(tenantSettings.getRiskLevelNumOutliers());
            List<String> successfulZones = new ArrayList<>();
            List<String> failedZones = new ArrayList<>();

            for (String zone : enabledEnvironments)
            {
                // Builds a system-user context for this tenant and zone with security checks
                // skipped. It is closed when the zone's try block ends.
                try (NwContext userCtx = new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser()).setTenant(tenantStripe)
                                .setZone(zone).setIsWorkflowAutoHandler(false).setNateId(null).setSkipAllSecurity(true).build())
                {
                    MLEngine genericEngine = IntrusionDetectionUtils.initializeMLEngine(userCtx, IntrusionDetectionUtils.GENERIC_MODELS);
                    MLEngine userSpecificEngine = IntrusionDetectionUtils.initializeMLEngine(userCtx,
                                    IntrusionDetectionUtils.USER_SPECIFIC_MODELS);
                    // Each engine must have exactly as many ACTIVE models as its name list. For
                    // example, if one generic model is not active, the sizes differ, the zone is
                    // rejected, and no records in it are read.
                    if (genericEngine.getModelsWithStatus(Model.Status.ACTIVE).size() != IntrusionDetectionUtils.GENERIC_MODELS.size()
                                    || userSpecificEngine.getModelsWithStatus(Model.Status.ACTIVE).size() != IntrusionDetectionUtils.USER_SPECIFIC_MODELS.size())
                    {
                        throw new IntrusionDetectionException(IntrusionDetectionErrorCode.PIPELINE_NEEDS_TRAINING, userCtx.getZone(),
                                        userCtx.getTenant());
                    }

                    // Limits the query to this zone, to the last hour, and to users outside the
                    // tenant's skip list.
                    Document filterCriteria = buildFilterCriteria(zone, tenantSettings.getUsersToSkip());
                    processLoginRecords(userCtx, genericEngine, userSpecificEngine, filterCriteria);
                    // Reached only when processLoginRecords returns normally. Errors on single
                    // records are logged but do not fail the zone.
                    successfulZones.add(zone);

                }
                catch (NwException ex)
                {
                    // Catches the missing-training error, a failed count update or a database
                    // error. The zone is logged as failed and the loop moves on to the next zone.
                    IntrusionDetectionUtils.addErrorMessage(nwCtx, errorMessages, ex);
                    failedZones.add(zone);
                }
            }

            // Gives one summary per tenant listing the zones that succeeded and the zones that
            // failed.
            Document tenantDoc = new Document("TenantName", tenantStripe).append("SuccessfulZones", successfulZones).append("FailedZones",
                            failedZones);

            tenantResults.add(tenantDoc);
        }

        // TenantResults holds the list of tenant documents.
        Document resultsDoc = new Document("TenantResults", tenantResults);

        return new LogicBlockOutputDefault.Builder().setOutputRecordData(resultsDoc).setErrorMessages(errorMessages).build();
    }

    /**
     * Starts from the default thresholds, then applies each setting. EXISTING settings go to the
     * user-specific pair and every other user type to the generic pair. If the list names a type
     * twice, the last entry wins; an empty list leaves the defaults.
     */
    private static void setRiskLevelNumOutliers(List<RiskLevelNumOutliers> riskLevelNumOutliers)
    {
        USER_SPECIFIC_MED_RISK_NUM_OUTLIERS = 2;
        USER_SPECIFIC_HIGH_RISK_NUM_OUTLIERS = 4;
        GENERIC_MED_RISK_NUM_OUTLIERS = 2;
        GENERIC_HIGH_RISK_NUM_OUTLIERS = 3;
        for (RiskLevelNumOutliers userTypeSettings : riskLevelNumOutliers)
        {
            if (userTypeSettings.getUserType() == UserType.EXISTING)
            {
                USER_SPECIFIC_MED_RISK_NUM_OUTLIERS = userTypeSettings.getMedRiskOutlierCount();
                USER_SPECIFIC_HIGH_RISK_NUM_OUTLIERS = userTypeSettings.getHighRiskOutlierCount();
            }
            else
            {
                GENERIC_MED_RISK_NUM_OUTLIERS = userTypeSettings.getMedRiskOutlierCount();
                GENERIC_HIGH_RISK_NUM_OUTLIERS = userTypeSettings.getHighRiskOutlierCount();
            }
        }
    }

    private void processLoginRecords(NwContext userCtx, MLEngine genericEngine, MLEngine userSpecificEngine, Document filterCriteria)
                    throws NwException
    {
        // An uncached connection built from the zone's data carries the streamed query, the
        // look-ups, the inserts and the count update. All of this is committed once at the end.
        try (NwDbConnection loginConn = NwDbConnection.getUncachedConnection(userCtx, BdmType.CLOUDAUTH, userCtx.getZoneData(), null);
                        NwDbQueryResultSet loginRecords = new NwDbQueryStatementHighLevelBuilder(userCtx, "LoginHistory")
                                        .setFilterCriteria(filterCriteria).setStreamMode(true).build().execute(loginConn))
        {
            lowRiskCount = 0;
            medRiskCount = 0;
            highRiskCount = 0;

            // The MLIDUser attribute of the user-specific IP address model is fetched once per
            // zone. getUserType uses it to classify each user.
            userAttribute = userSpecificEngine.getModel("MLIDIPAddressUserSpecific").getAttribute("MLIDUser");

            while (loginRecords.hasNext())
            {
                processSingleLoginRecord(userCtx, loginRecords.next(), loginConn, genericEngine, userSpecificEngine);
            }

            // Runs after the loop, so the daily totals include every record of this zone that was
            // scored successfully.
            updateRiskLevelCounts(userCtx, loginConn, userCtx.getZone());

            // Not reached if updateRiskLevelCounts throws, so that case leaves no commit.
            loginConn.commit();
        }
    }

    /**
     * An NwException on one record is turned into PROCESS_LOGIN_RECORD_ERROR with the record id,
     * zone, tenant and translated message. That record is neither saved nor counted, and the
     * stream continues.
     */
    private void processSingleLoginRecord(NwContext userCtx, Document loginRecord, NwDbConnection loginConn, MLEngine genericEngine,
                    MLEngine userSpecificEngine)
    {
        try
        {
            String loginRecordId = loginRecord.getString("nwId");
            String userId = IntrusionDetectionUtils.fetchUserId(userCtx, loginRecord.getString("UserName"), loginConn);

            Document intrusionDetectionRecord = new Document();
            intrusionDetectionRecord.append("MLIDUser", userId);
            intrusionDetectionRecord.append("MLIDLoginHistoryRecord", loginRecordId);
            IntrusionDetectionUtils.parseDate(userCtx, loginRecord.getString("nwCreatedDate"), intrusionDetectionRecord);

            // Users classified as EXISTING go through the user-specific models and thresholds;
            // everyone else goes through the generic ones.
            UserType userType = IntrusionDetectionUtils.getUserType(userId, userAttribute);
            RiskLevel riskLevel;
            if (userType == UserType.EXISTING)
            {
                int outlierCount = runPipeline(IntrusionDetectionUtils.USER_SPECIFIC_MODELS, userSpecificEngine, loginRecord,
                                intrusionDetectionRecord);
                // calculateRiskLevel compares the outlier count with the medium and high
                // thresholds that setRiskLevelNumOutliers chose for this tenant.
                riskLevel = IntrusionDetectionUtils.calculateRiskLevel(outlierCount, USER_SPECIFIC_MED_RISK_NUM_OUTLIERS,
                                USER_SPECIFIC_HIGH_RISK_NUM_OUTLIERS);
            }
            else
            {
                int outlierCount = runPipeline(IntrusionDetectionUtils.GENERIC_MODELS, genericEngine, loginRecord, intrusionDetectionRecord);
                riskLevel = IntrusionDetectionUtils.calculateRiskLevel(outlierCount, GENERIC_MED_RISK_NUM_OUTLIERS,
                                GENERIC_HIGH_RISK_NUM_OUTLIERS);
            }

            intrusionDetectionRecord.append("MLIDRiskLevel", riskLevel.name());
            intrusionDetectionRecord.append("MLIDUserType", userType.name());
            intrusionDetectionRecord.append("MLIDMLIDLoginLastActivityTime", loginRecord.getString("nwLastModifiedDate"));

            insertIntrusionDetectionRecord(userCtx, loginConn, intrusionDetectionRecord);
            // The counter only rises after the insert or update has succeeded.
            incrementRiskCount(riskLevel);
        }

        catch (NwException ex)
        {
            IntrusionDetectionUtils.addErrorMessage(nwCtx, errorMessages, new IntrusionDetectionException(
                            IntrusionDetectionErrorCode.PROCESS_LOGIN_RECORD_ERROR, loginRecord.getString("nwId"), userCtx.getZone(),
                            userCtx.getTenant(), ex.getTranslatedMessage(userCtx.getLocale())));
        }
    }

    /**
     * Only the three known levels change a counter; the empty default leaves the tallies as they
     * are.
     */
    private void incrementRiskCount(RiskLevel riskLevel)
    {
        switch (riskLevel)
        {
        case HIGH:
            highRiskCount++;
            break;
        case MEDIUM:
            medRiskCount++;
            break;
        case LOW:
            lowRiskCount++;
            break;
        default:
        }
    }

    /**
     * The model input is a copy of the login record, plus any intrusion record field it lacks;
     * login fields win on a name clash. The input is built before any model runs, so later models
     * never see earlier outputs. Only the exact string "true" counts as an outlier. For example,
     * outputs "true", "false" and "true" give a count of 2, and each output is stored as a boolean
     * under its model's class attribute.
     */
    private static int runPipeline(List<String> modelNames, MLEngine engine, Document loginRecord, Document intrusionDetectionRecord)
                    throws NwException
    {
        int outlierCount = 0;
        Document inputRecord = new Document(loginRecord);
        for (Map.Entry<String, Object> entry : intrusionDetectionRecord.entrySet())
        {
            inputRecord.putIfAbsent(entry.getKey(), entry.getValue());
        }
        for (String model : modelNames)
        {
            String output = engine.run(inputRecord, model);
            if (output.equals("true"))
            {
                outlierCount++;
            }
            intrusionDetectionRecord.append(engine.getClassAttribute(model), Boolean.parseBoolean(output));
        }
        return outlierCount;
    }

    private static void insertIntrusionDetectionRecord(NwContext userCtx, NwDbConnection loginConn, Document intrusionDetectionRecord)
                    throws NwException
    {
        try
        {
            new NwDbInsertStatementHighLevelBuilder(userCtx, "MLIDLoginIntrusionDetection", intrusionDetectionRecord).build()
                            .execute(loginConn);
        }
        catch (NwSysDBException ex)
        {
            // On a duplicate key the existing record is overwritten, matched by history record,
            // user, login date and login time. Any other database error is rethrown.
            if (ex.getErrorCode() == NwSysDBException.ErrorCode.DUPLICATE_KEY)
            {
                // The match uses MLIDLoginDate, read as a string, and MLIDLoginTime, read as a
                // long. Both are expected from parseDate, and the same connection keeps the update
                // in the zone's single commit.
                new NwDbUpdateStatementHighLevelBuilder(userCtx, "MLIDLoginIntrusionDetection", intrusionDetectionRecord)
                                .setFilterCriteria(new Document().append("MLIDLoginHistoryRecord",
                                                intrusionDetectionRecord.getString("MLIDLoginHistoryRecord"))
                                                .append("MLIDUser", intrusionDetectionRecord.getString("MLIDUser"))
                                                .append("MLIDLoginDate", intrusionDetectionRecord.getString("MLIDLoginDate"))
                                                .append("MLIDLoginTime", intrusionDetectionRecord.getLong("MLIDLoginTime")))
                                .build().execute(loginConn);
            }
            else
            {
                throw ex;
            }
        }
    }

    /**
     * The current instant is shifted into the tenant's default time zone before the date is taken,
     * so the day matches that zone and not the server's.
     */
    private static String getTodaysDate(NwContext nwCtx)
    {
        String timeZone = nwCtx.getTenantData().getDefaultTimeZone();
        ZonedDateTime today = ZonedDateTime.now();
        today = today.withZoneSameInstant(ZoneId.of(timeZone));
        return NwDateUtils.toISOSimpleDate(today.toLocalDate());
    }

    /**
     * Reads at most one row for the zone and day. An empty Document means no row exists yet.
     */
    private static Document fetchRiskLevelCounts(NwContext nwCtx, NwDbConnection conn, Document filterCriteria) throws NwException
    {
        Document riskCounts = new Document();

        try (NwDbQueryResultSet results = new NwDbQueryStatementHighLevelBuilder(nwCtx, "MLIDLoginRiskLevelCounts")
                        .setFilterCriteria(filterCriteria).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn))
        {
            if (results.hasNext())
            {
                riskCounts = results.next();
            }
        }

        return riskCounts;
    }

    /**
     * An existing row has the new tallies added to it. For example, a stored low count of 5 plus 3
     * new low-risk logins is written back as 8. Without a row, a new one is inserted.
     */
    private void updateRiskLevelCounts(NwContext nwCtx, NwDbConnection conn, String zone) throws IntrusionDetectionException
    {
        String todaysDate = getTodaysDate(nwCtx);
        Document filterCriteria = new Document().append("Environment", zone).append("MLIDLoginDate", todaysDate);

        try
        {
            Document riskCounts = fetchRiskLevelCounts(nwCtx, conn, filterCriteria);

            if (!riskCounts.isEmpty())
            {
                // A row missing any count field fails here. The catch below then reports it as
                // UPDATE_COUNT_RECORD_ERROR.
                int prevLowRisk = riskCounts.getInteger("MLIDLowRiskCount");
                int prevMedRisk = riskCounts.getInteger("MLIDMedRiskCount");
                int prevHighRisk = riskCounts.getInteger("MLIDHighRiskCount");

                riskCounts.put("MLIDLowRiskCount", lowRiskCount + prevLowRisk);
                riskCounts.put("MLIDMedRiskCount", medRiskCount + prevMedRisk);
                riskCounts.put("MLIDHighRiskCount", highRiskCount + prevHighRisk);

                new NwDbUpdateStatementHighLevelBuilder(nwCtx, "MLIDLoginRiskLevelCounts", riskCounts).setFilterCriteria(filterCriteria).build()
                                .execute(conn);
            }
            else
            {
                // add new row
                riskCounts = new Document().append("MLIDLoginDate", todaysDate).append("Environment", zone)
                                .append("MLIDLowRiskCount", lowRiskCount).append("MLIDMedRiskCount", medRiskCount)
                                .append("MLIDHighRiskCount", highRiskCount);

                new NwDbInsertStatementHighLevelBuilder(nwCtx, "MLIDLoginRiskLevelCounts", riskCounts).build().execute(conn);
            }
        }
        catch (Exception ex)
        {
            // Every failure, whether in reading, updating or inserting, is reported as this one
            // code with the date, zone and tenant. The caught exception is not attached.
            throw new IntrusionDetectionException(IntrusionDetectionErrorCode.UPDATE_COUNT_RECORD_ERROR, todaysDate, nwCtx.getZone(),
                            nwCtx.getTenant());
        }
    }

    private static Document buildFilterCriteria(String zone, List<String> usersToSkip)
    {
        Document filterCriteria = new Document();
        // Only records created strictly after one hour before the call are read, compared as ISO
        // date-time strings.
        filterCriteria.append("nwCreatedDate", new Document("$gt", NwDateUtils.toISODateTime(ZonedDateTime.now().minusHours(1))));
        filterCriteria.append("Environment", zone);
        // $nin excludes the tenant's configured skip list of user names, if any (the query refuses an
        // empty list).
        if (!usersToSkip.isEmpty()) {
            filterCriteria.append("UserName", new Document("$nin", usersToSkip));
        }
        return filterCriteria;
    }
}
