package net.sysaza.ml.intrusiondetection;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.ml.MLEngine;
import net.sysaza.ml.models.Model;
import net.sysaza.ml.system.MLException;
import net.sysaza.ml.utils.ModelUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelJoinBuilder;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.nwdb.nwdbimpl.SimpleJoinDef;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwErrorDetails;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

import weka.core.Attribute;
import weka.core.Instances;

/**
 * This is a utility class for the Intrusion Detection package
 *
 */
public class IntrusionDetectionUtils {

    public static final String LOGIN_HISTORY_TABLE = "LoginHistory";
    public static final String INTRUSION_DETECTION_TABLE = "MLIDLoginIntrusionDetection";
    public static final String SETTINGS_TABLE = "MLIDConfigureTool";

    public static final String RISK_LEVEL_FIELD = "MLIDRiskLevel";
    public static final String USER_FIELD = "MLIDUser";
    public static final String LOGIN_DATE_FIELD = "MLIDLoginDate";
    public static final String LOGIN_TIME_FIELD = "MLIDLoginTime";
    public static final String LOGIN_DAY_FIELD = "MLIDLoginDayOfWeek";
    public static final String LOGIN_RECORD_TL = "MLIDLoginHistoryRecord";


    public static final String LOGIN_TIME_OUTLIER = "MLIDLoginTimeIsOutlier";
    public static final String AUTH_OUTLIER = "MLIDAuthIsOutlier";
    public static final String ENVIRONMENT_OUTLIER = "MLIDEnvironmentIsOutlier";
    public static final String USAGE_COUNT_OUTLIER = "MLIDUsageCountIsOutlier";
    public static final String IP_ADDRESS_OUTLIER = "MLIDIPAddressIsOutlier";

    public static final String USER_TYPE_FIELD = "MLIDUserType";
    public static final String LAST_ACTIVITY_FIELD = "MLIDMLIDLoginLastActivityTime";
    public static final String ENABLE_INTRUSION_DETECTION = "MLIDEnableDisable";

    public static final String LOGIN_TIME_NO_USER = "MLIDLoginTimeGeneral";
    public static final String AUTH_NO_USER = "MLIDAuthenticationGeneral";
    public static final String USAGE_COUNT_NO_USER = "MLIDUsageCountGeneral";
    public static final String LOGIN_TIME_USER = "MLIDLoginTimeUserSpecific";
    public static final String AUTH_USER = "MLIDAuthenticationUserSpecific";
    public static final String USAGE_COUNT_USER = "MLIDUsageCountUserSpecific";
    public static final String IP_ADDRESS_USER = "MLIDIPAddressUserSpecific";
    public static final String ENVIRONMENT_USER = "MLIDEnvironmentUserSpecific";

    public static final String RISK_COUNT_TABLE = "MLIDLoginRiskLevelCounts";
    public static final String LOW_RISK_COUNT = "MLIDLowRiskCount";
    public static final String MED_RISK_COUNT = "MLIDMedRiskCount";
    public static final String HIGH_RISK_COUNT = "MLIDHighRiskCount";

    public static final String TENANT_RESULTS = "TenantResults";
    public static final String SUCCESSFUL_ZONES = "SuccessfulZones";
    public static final String FAILED_ZONES = "FailedZones";

    /**
     * Default minimum login count, exclusive, for a user to be treated as existing.
     */
    public static final Integer NEW_USER_THRESHOLD_DEFAULT = 100;

    /**
     * Generic models are trained across all users; user-specific models also key on the user,
     * which is what getUserType inspects.
     */
    public static final List<String> GENERIC_MODELS = List.of(LOGIN_TIME_NO_USER,
            AUTH_NO_USER, USAGE_COUNT_NO_USER);

    public static final List<String> USER_SPECIFIC_MODELS = List.of(LOGIN_TIME_USER,
            AUTH_USER, USAGE_COUNT_USER, IP_ADDRESS_USER, ENVIRONMENT_USER);


    public enum UserType {
        NEW,
        EXISTING
    }

    public enum RiskLevel {
        LOW,
        MEDIUM,
        HIGH
    }

    private IntrusionDetectionUtils() { }


    /**
     * Find the record in the CAU User table with the given username
     *
     * @param nwCtx NwContext object for the current session
     * @param username Username of the user to search for
     * @param conn Database connection to use
     * @return The ID value from the user table
     * @throws NwException If the query fails to execute
     */
    protected static String fetchUserId (NwContext nwCtx, String username, NwDbConnection conn)
            throws NwException {

        // Only the first match is read, so a username present twice resolves to one arbitrary
        // record.
        try (NwDbQueryResultSet user = new NwDbQueryStatementHighLevelBuilder(nwCtx, "znwUsers")
                .setFilterCriteria(new Document("UserName", username))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {

            // No matching user yields null rather than an exception; callers must handle a null
            // id.
            if (!user.hasNext()) {
                return null;
            }

            Document doc = user.next();

            return doc.getString("nwId");
        }
    }


    /**
     * Determine the type of the user based on the user specific model instances
     * and return corresponding UserType enum constant.
     *
     * @param userId NwId value of the user to check
     * @param userAttribute The UserId attribute of the model, if it exists
     * @return UserType enum constant
     */
    public static UserType getUserType (String userId, Attribute userAttribute) {

        // A user counts as existing only if their id is one of the nominal values the model's user
        // attribute was built with; one without an id (deleted since the log-in) is new.
        return userId != null && userAttribute != null && userAttribute.indexOfValue(userId) >= 0
                ? UserType.EXISTING : UserType.NEW;
    }


    /**
     * Parse a date string and add the Login Date, Login Time and Login Day fields
     * to the given document.
     *
     * @param nwCtx NwContext object of the current session
     * @param dateTime Date string to be parsed
     * @param intrusionDetectionRecord Document object to which to add the fields
     */
    public static void parseDate (NwContext nwCtx, String dateTime,
            Document intrusionDetectionRecord) {

        String timeZone = nwCtx.getTenantData().getDefaultTimeZone();

        ZonedDateTime zonedDateTime = NwDateUtils.toZonedDateTime(dateTime);
        // Convert to the tenant's default time zone before splitting, so date, time and weekday
        // all describe the same local moment; a UTC timestamp late in the evening can fall on the
        // next day locally.
        zonedDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of(timeZone));
        LocalDate localDate = zonedDateTime.toLocalDate();
        LocalTime localTime = zonedDateTime.toLocalTime();
        String isoDateString = NwDateUtils.toISOSimpleDate(localDate);
        long timeValue = NwTimeUtils.getTimeValueFromLocalTime(localTime);
        // Stored as the enum name, for example MONDAY.
        String dayOfWeek = localDate.getDayOfWeek().name();

        intrusionDetectionRecord.append(LOGIN_DATE_FIELD, isoDateString);
        intrusionDetectionRecord.append(LOGIN_TIME_FIELD, timeValue);
        intrusionDetectionRecord.append(LOGIN_DAY_FIELD, dayOfWeek);
    }


    /**
     * Get a list of users with a number of logins exceeding the given threshold.
     *
     * @param nwCtx NwContext object for the current session
     * @param usersToSkip List of users to skip (e.g. generic users)
     * @param newUsersThreshold Integer for minimum number of logins needed
     * @return list of usernames
     * @throws NwException An error occurred while executing the query
     */
    protected static List<String> getExistingUsersList (NwContext nwCtx,
            List<String> usersToSkip, Integer newUsersThreshold) throws NwException{

        // Falls back to 100 logins when the tenant has not configured a threshold.
        if (newUsersThreshold == null) {
            newUsersThreshold = NEW_USER_THRESHOLD_DEFAULT;
        }

        List<String> usersList = new ArrayList<>();

        String tokenCountAgg = "@count:nwId";
        String tokenCountField = "nwId_count";
        List<String> groupByList = new ArrayList<>();
        groupByList.add(USER_FIELD);
        List<String> fieldList = new ArrayList<>();
        fieldList.add(USER_FIELD);
        fieldList.add(tokenCountAgg);
        List<String> sortList = new ArrayList<>();
        // A leading '-' sorts by the aggregated login count in descending order, which the early
        // break in the loop below relies on.
        sortList.add('-' + tokenCountAgg);

        // Restricts counts to logins in the current zone and excludes records without a user.
        Document filterCriteria = new Document()
                .append(LOGIN_HISTORY_TABLE + "$Environment", nwCtx.getZone())
                .append(USER_FIELD, new Document("$notempty", ""));

        // Appending under the same key would replace the $notempty condition set above, so the
        // $nin filter on the user field goes under $and.
        if (!usersToSkip.isEmpty()) {
            filterCriteria.append("$and", List.of(new Document(USER_FIELD, new Document("$nin", usersToSkip))));
        }

        // Inner join of intrusion records to their login history rows, so intrusion records
        // without a matching history row are not counted.
        List<SimpleJoinDef> joinDefs = List.of(new SimpleJoinDef(INTRUSION_DETECTION_TABLE,
                List.of(LOGIN_RECORD_TL), LOGIN_HISTORY_TABLE, List.of("nwId")));

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                NwDbQueryResultSet userCounts =
                        new NwDbQueryStatementHighLevelJoinBuilder(nwCtx,
                                List.of(LOGIN_HISTORY_TABLE, INTRUSION_DETECTION_TABLE),
                                INTRUSION_DETECTION_TABLE, joinDefs, NwDbConstants.JoinType.INNER)
                                        .setFilterCriteria(filterCriteria)
                                        .setGroupBy(groupByList)
                                        .setSortOrder(sortList)
                                        .setFields(fieldList)
                                        .setStreamMode(true)
                                        .build()
                                        .execute(conn)) {

            while (userCounts.hasNext()) {

                Document doc = userCounts.next();

                // The count arrives as a double, so compare with <=: a user with exactly the
                // threshold (100 by default) logins is still treated as new and, since rows are
                // sorted by count descending, no later row can pass either.
                if (doc.getDouble(tokenCountField) <= newUsersThreshold) {
                    // counts are sorted descending, so stop once they reach the threshold
                    break;
                }

                usersList.add(doc.getString(USER_FIELD));
            }
        }

        return usersList;
    }


    /**
     * Determine if the given model needs outlier instances removed and remove them if necessary
     * @param nwCtx NwContext object for the current session
     * @param mlEngine MLEngine for the current session
     * @param modelName Name of the model
     * @throws NwException Error occurred while executing query or model specification
     */
    protected static void removeOutliers (NwContext nwCtx, MLEngine mlEngine, String modelName)
            throws NwException {

        Model model = mlEngine.getModel(modelName);

        // Only active models have a last trained date and instances worth pruning; other models
        // are left untouched.
        if (model.getStatus() == Model.Status.ACTIVE) {

            Document filterCriteria = new Document();
            String lastTrainedDate = model.getLastTrainedDate();

            // Selects records changed since the last training but created before it, i.e.
            // instances already in the model whose class attribute has since been set to true.
            filterCriteria.append("nwLastModifiedDate", new Document("$gte", lastTrainedDate));
            // Records created after the last training are not part of the model's instances, so
            // they are left out here.
            filterCriteria.append("nwCreatedDate", new Document("$lt", lastTrainedDate));
            filterCriteria.append(mlEngine.getClassAttribute(modelName), true);

            try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
                    NwDbQueryResultSet results =
                            new NwDbQueryStatementHighLevelBuilder(nwCtx, INTRUSION_DETECTION_TABLE)
                                    .setStreamMode(true)
                                    .setFilterCriteria(filterCriteria)
                                    .build()
                                    .execute(conn)) {

                Instances insts = model.getInstances();

                while (results.hasNext()) {

                    Document instRecord = results.next();

                    int instIndex = ModelUtils.getInstanceIndex(insts,
                            instRecord.getString("nwId"));

                    // A record may no longer be among the model's instances; a negative index
                    // means nothing to remove for it.
                    if (instIndex >= 0) {
                        insts.remove(instIndex);
                    }
                }
            }
        }
    }


    /**
     * Find tenants where Intrusion Detection is enabled
     *
     * @return List of IntrusionDetectionTenantSettings objects
     * @throws NwException Error occurred while reading the Intrusion Detection Tool table
     */
    protected static List<IntrusionDetectionTenantSettings> getEnabledTenantSettings (
            NwContext nwCtx) throws NwException {

        List<IntrusionDetectionTenantSettings> tenantSettings = new ArrayList<>();

        // Settings are read across all tenants, which is why tenancy filtering is skipped on this
        // query.
        try(NwDbConnection mlidSettingsConn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDTENANTADMIN);
                NwDbQueryResultSet mlidSettings =
                        new NwDbQueryStatementHighLevelBuilder(nwCtx, SETTINGS_TABLE)
                                .setFilterCriteria(
                                        new Document(ENABLE_INTRUSION_DETECTION, true))
                                .setSkipTenancy(true)
                                .setStreamMode(true)
                                .build()
                                .execute(mlidSettingsConn)) {

            while (mlidSettings.hasNext()) {

                tenantSettings.add(NwDataUtils.documentToObject(
                        IntrusionDetectionTenantSettings.class, mlidSettings.next()));
            }
        }

        return tenantSettings;
    }


    /**
     * Initialize an MLEngine object and handle errors
     *
     * @param userCtx NwContext object of the current session
     * @param modelNames Collection of model names to be loaded
     * @return MLEngine object
     * @throws NwException Error occurred while executing a query or loading a model
     */
    protected static MLEngine initializeMLEngine (NwContext userCtx, Collection<String> modelNames)
            throws NwException {

        try {
            MLEngine mlEngine = new MLEngine(userCtx, modelNames);

            return mlEngine;

        } catch (NwException ex) {

            ErrorCodeBase errorCode = ex.getErrorCode();

            // A missing table means the zone has no ML support; it is reported with its own error
            // code instead of the raw query failure.
            if (errorCode == NwSysQueryException.ErrorCode.ERROR_EXECUTING_QUERY_TABLE_DOES_NOT_EXIST) {

                throw new IntrusionDetectionException(
                        IntrusionDetectionException.IntrusionDetectionErrorCode.ML_NOT_SUPPORTED_IN_ZONE,
                        userCtx.getZone(), userCtx.getTenant());
            }

            // Load failures are mapped to zone-specific codes naming the requested models; any
            // other error is rethrown unchanged.
            if (errorCode == MLException.MLErrorCode.MODEL_LOAD_ERROR) {

                throw new IntrusionDetectionException(
                        IntrusionDetectionException.IntrusionDetectionErrorCode.MODEL_NOT_FOUND_IN_ZONE,
                        String.valueOf(modelNames), userCtx.getZone(), userCtx.getTenant());
            }

            if (errorCode == MLException.MLErrorCode.MODEL_DEF_LOAD_ERROR) {

                throw new IntrusionDetectionException(
                        IntrusionDetectionException.IntrusionDetectionErrorCode.MODEL_DEFS_NOT_FOUND_IN_ZONE,
                        String.valueOf(modelNames), userCtx.getZone(), userCtx.getTenant());
            }

            throw ex;
        }
    }


    /**
     * Add error messages to the list of messages when a somewhat expected error occurs
     * during Intrusion Detection scanning.
     *
     * @param nwCtx NwContext object for the current session
     * @param errorMessages List of error messages to which to add this message
     * @param ex NwException that was caught
     */
    public static void addErrorMessage(NwContext nwCtx,
            Collection<FormattedErrorMessage> errorMessages, NwException ex) {

        // Intrusion detection exceptions carry their own severity; every other exception is
        // reported as a warning.
        LBMessageSeverity messageSeverity =
            ex instanceof IntrusionDetectionException ?
                    ((IntrusionDetectionException)ex).getLBMessageSeverity() :
                        LBMessageSeverity.WARN;

        errorMessages.add(new FormattedErrorMessage(
                messageSeverity.getListLookupValue(),
                ex.getErrorCode(),
                ex.getTranslatedMessage(nwCtx.getLocale()),
                new NwErrorDetails.Builder()
                    .setLbStackTrace(nwCtx.getLBContext().getLogicBlockCallStack().getStack())
                    .build()
        ));
    }


    /**
     * Determine 'risk level' (LOW, MEDIUM or HIGH), based on the number of outliers and
     * the configured thresholds
     *
     * @param outlierCount int count of outliers
     * @param medRiskMin int for minimum number of outliers where 'risk level' could be MEDIUM
     * @param highRiskMin int for minimum number of outliers where 'risk level' could be HIGH
     * @return RiskLevel constant, one of HIGH, MEDIUM or LOW
     */
    public static RiskLevel calculateRiskLevel(int outlierCount, int medRiskMin, int highRiskMin) {

        // HIGH is checked first, so if highRiskMin is at or below medRiskMin MEDIUM can never be
        // returned. With thresholds 2 and 4, counts 0 and 1 give LOW, 2 and 3 MEDIUM, 4 and up
        // HIGH.
        if (outlierCount >= highRiskMin) {
            return RiskLevel.HIGH;

        } else if (outlierCount >= medRiskMin) {
            return RiskLevel.MEDIUM;

        } else {
            return RiskLevel.LOW;
        }
    }
}
