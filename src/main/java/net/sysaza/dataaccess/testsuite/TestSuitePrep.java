/*
 * Keeps a pool of test tenants loaded with the calling tenant's data and tracks each one in a
 * ServerTestSuiteRun record. createRun copies the base tenant's znwTenants row under a new tenant
 * ID, runs the load migrations from the base tenant into it and inserts the run. autoCreateRun
 * finds or creates a run and reserves it, releaseTestSuite marks it Dirty, cleanRunTestSuite
 * reloads it and makes it Available, and destroyRunTestSuite and processExpired remove it. Each
 * status change that depends on the current status reads the run with a select for update on an
 * uncached connection, writes the new status on that same connection and commits before the slow
 * migrations start.
 */
package net.sysaza.dataaccess.testsuite;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException.ErrorCode;
import net.sysaza.migration.Migration;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Server test suite runs: test tenants that a copy of the calling (base) tenant's data is loaded
 * into by the "Server Test Run Load Script A" migrations, for running a server test suite. A run
 * (ServerTestSuiteRun) is Available, Reserved while a test uses it, Dirty once released, and
 * Destroying while it is taken down. Runs expire (TestSuiteRunExpirationHours, default 24) and are
 * cleaned again when their suite's base version moved on.
 */
public class TestSuitePrep {

    static final NwDbTableTypeEntry SUITE_ENTRY = new NwDbTableTypeEntry("ServerTestSuite", BdmType.CLOUDADMIN);
    static final NwDbTableTypeEntry RUN_ENTRY = new NwDbTableTypeEntry("ServerTestSuiteRun", BdmType.CLOUDADMIN);
    /**
     * The tenant registry in the cloud auth tables; test tenants are added to it and removed from
     * it as rows keyed by TenantID.
     */
    private static final NwDbTableTypeEntry TENANTS_ENTRY = new NwDbTableTypeEntry("znwTenants", BdmType.CLOUDAUTH);
    private static final NwDbTableTypeEntry MIGRATION_ENTRY = new NwDbTableTypeEntry("MigrationUtility",
        BdmType.CLOUDTENANTADMIN);

    private static final String SUITE = "ServerTestSuite";
    private static final String TEST_TENANT = "TestTenant";
    private static final String STATUS = "ServerTestStatus";
    private static final String OWNER = "RunOwner";
    private static final String PERSONAL = "PersonalRun";
    private static final String EXPIRATION = "ExpirationDate";
    private static final String BASE_VERSION = "BaseVersion";
    /**
     * Status moves: createRun writes Available or Reserved; reserveTestSuite turns Available into
     * Reserved; releaseTestSuite sets Dirty from any status; cleanRunTestSuite passes Available or
     * Dirty through Dirty back to Available; destroyRunTestSuite sets Destroying from anything but
     * a shared Reserved run, then deletes the run.
     */
    private static final String AVAILABLE = "Available";
    private static final String RESERVED = "Reserved";
    private static final String DIRTY = "Dirty";
    private static final String DESTROYING = "Destroying";

    /**
     * Field types the query and delete builders are given for filter values, such as
     * ExpirationDate as a date-time for the $lt filter in processExpired; TenantID and
     * MigrationName cover the lookups in znwTenants and MigrationUtility.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPES = Map.of("nwId", NwDataFieldType.ID, SUITE,
        NwDataFieldType.TEXT, TEST_TENANT, NwDataFieldType.TEXT, STATUS, NwDataFieldType.TEXT, OWNER,
        NwDataFieldType.TEXT, PERSONAL, NwDataFieldType.TRUEFALSE, EXPIRATION, NwDataFieldType.DATETIME, "TenantID",
        NwDataFieldType.TEXT, "MigrationName", NwDataFieldType.TEXT);

    /**
     * Run in this order by runMigrations, which throws at the first name that has no
     * MigrationUtility record.
     */
    private static final List<String> LOAD_SCRIPTS = List.of(ValidateMigrationRefreshScriptTests.TENANT_SCRIPT,
        ValidateMigrationRefreshScriptTests.CORE_SCRIPT, ValidateMigrationRefreshScriptTests.CLOUD_SCRIPT,
        ValidateMigrationRefreshScriptTests.METADATA_SCRIPT);
    /**
     * Cleaning runs both scripts; destroying runs only the first.
     */
    private static final List<String> CLEAN_SCRIPTS = List.of(ValidateMigrationRefreshScriptTests.CLEAN_SCRIPT,
        ValidateMigrationRefreshScriptTests.BASE_SCRIPT);

    private final NwContext nwCtx;
    /**
     * Owner written by createRun and matched by autoCreateRun for personal runs; reserveTestSuite
     * records the context's user instead.
     */
    private final String user;

    /**
     * The context is checked here because every method takes its tenant and connections from it;
     * user is not checked and may be null.
     */
    public TestSuitePrep(NwContext nwCtx, String user) throws NwException {
        if (nwCtx == null) {
            throw new NwSysDataAccessException(ErrorCode.PASSED_IN_CONTEXT_NULL);
        }
        this.nwCtx = nwCtx;
        this.user = user;
    }

    /**
     * Creates a run of the suite: registers a new test tenant, loads the base tenant's data into it
     * and records the run, Available, or Reserved for the user when personal.
     */
    public void createRun(String suiteName, boolean personal) throws NwException {
        if (StringUtils.isEmpty(suiteName)) {
            throw new NwSysDataAccessException(ErrorCode.TEST_SUITE_NAME_EMPTY);
        }
        // Validation runs before anything is written, so a failure here leaves no tenant or run
        // behind.
        new ValidateMigrationRefreshScriptTests(nwCtx).validate();
        Document suite = findOne(nwCtx, SUITE_ENTRY, new Document(SUITE, suiteName), false);
        if (suite == null) {
            throw new NwSysDataAccessException(ErrorCode.NO_VALID_TEST_SUITES_FOR_THIS_BASE_TEST_SUITE, suiteName);
        }
        // "TS" plus the first ten hex digits of a random UUID without dashes, uppercased: a UUID
        // starting 3f2a9c1e-7b gives TS3F2A9C1E7B.
        String testTenant = ("TS" + UUID.randomUUID().toString().replace("-", "").substring(0, 10))
            .toUpperCase(Locale.ROOT);
        Document baseTenant = findOne(nwCtx, TENANTS_ENTRY, new Document("TenantID", nwCtx.getTenant()), false);
        if (baseTenant == null) {
            throw new NwSysDataAccessException(ErrorCode.BASE_TENANT_NWID_EMPTY, nwCtx.getTenant());
        }
        // The copy drops the base row's id, stripe, audit and system fields so it does not carry
        // the base tenant's identity, then takes the new TenantID and the test flag.
        Document tenantDoc = new Document(baseTenant);
        List.of("nwId", "nwTenantStripe", "nwCreatedDate", "nwCreatedByUser", "nwLastModifiedDate",
            "nwLastModifiedByUser", "nwNateId").forEach(tenantDoc::remove);
        tenantDoc.append("TenantID", testTenant).append("IsTestTenant", true);
        // Committed before the migrations run, so the tenant exists while data is loaded into it;
        // a later failure does not undo this insert.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, TENANTS_ENTRY.getTableType())) {
            new NwDbInsertStatementLowLevelBuilder(nwCtx, TENANTS_ENTRY, tenantDoc).build().execute(conn);
            conn.commit();
        }
        runMigrations(LOAD_SCRIPTS, testTenant);
        // Personal runs start Reserved and owned by the user, shared runs Available with no owner;
        // BaseVersion copies the suite's version, 0 when the suite has none.
        Document run = new Document(SUITE, suiteName).append(TEST_TENANT, testTenant)
            .append(STATUS, personal ? RESERVED : AVAILABLE).append(OWNER, personal ? user : null)
            .append(PERSONAL, personal).append(EXPIRATION, expiration())
            .append(BASE_VERSION, suite.get(BASE_VERSION, 0));
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, RUN_ENTRY.getTableType())) {
            new NwDbInsertStatementLowLevelBuilder(nwCtx, RUN_ENTRY, run).build().execute(conn);
            conn.commit();
        }
    }

    /**
     * Assigns a run of the document's ServerTestSuite to the user and writes its TestTenant into
     * the document: the user's personal run, else an Available run, else (on AWS only) a new one.
     */
    public void autoCreateRun(@NonNull Document doc) throws NwException {
        String suiteName = doc.getString(SUITE);
        if (StringUtils.isEmpty(suiteName)) {
            throw new NwSysDataAccessException(ErrorCode.TEST_SUITE_NAME_EMPTY);
        }
        // A document without PersonalRun is treated as a shared request.
        boolean personal = doc.getBoolean(PERSONAL, false);
        Document filter = new Document(SUITE, suiteName).append(STATUS, personal ? RESERVED : AVAILABLE);
        if (personal) {
            filter.append(OWNER, user);
        }
        // Personal: a Reserved run of the suite owned by this user; shared: any Available run of
        // the suite. This read takes no lock.
        Document run = findOne(nwCtx, RUN_ENTRY, filter, false);
        if (run == null && personal) {
            throw new NwSysDataAccessException(ErrorCode.NO_PERSONAL_RUN_FOUND_WILL_NOT_AUTO_CREATE, suiteName);
        }
        if (run == null) {
            if (!ConfigProperties.getIsAWS()) {
                throw new NwSysDataAccessException(
                    ErrorCode.TEST_SUITE_NOT_AVAILABLE_AUTO_CREATE_AND_CLEAN_DISABLED_OUTSIDE_AWS, suiteName);
            }
            createRun(suiteName, false);
            // Re-queries with the same filter, so it may return a different Available run than the
            // one just created; none at all gives TEST_RUN_NOT_AVAILABLE.
            run = findOne(nwCtx, RUN_ENTRY, filter, false);
            if (run == null) {
                throw new NwSysDataAccessException(ErrorCode.TEST_RUN_NOT_AVAILABLE, suiteName);
            }
        }
        // Personal runs are already Reserved to the user. For shared ones reserveTestSuite checks
        // the status again under a lock, so it throws if another caller reserved the run after
        // findOne read it.
        if (!personal) {
            reserveTestSuite(nwCtx, run.getString("nwId"));
        }
        // The caller's document receives the test tenant it should run against.
        doc.put(TEST_TENANT, run.getString(TEST_TENANT));
    }

    /**
     * Reloads the base data of an Available or Dirty run and makes it Available again.
     */
    public void cleanRunTestSuite(String nwId) throws NwException {
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysDataAccessException(ErrorCode.TEST_SUITE_NWID_EMPTY);
        }
        Document run;
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, RUN_ENTRY.getTableType());
             NwDbQueryResultSet locked = query(nwCtx, RUN_ENTRY, new Document("nwId", nwId)).setForUpdate(true)
                 .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
            run = locked.hasNext() ? locked.next() : null;
            // Only Available or Dirty runs can be cleaned; an empty status is reported when no run
            // has this nwId.
            if (run == null || !StringUtils.equalsAny(run.getString(STATUS), AVAILABLE, DIRTY)) {
                throw new NwSysDataAccessException(ErrorCode.INVALID_STATUS_FOR_CLEAN, nwId,
                    run == null ? "" : run.getString(STATUS));
            }
            // Setting Dirty under the lock and committing frees the row before the migrations,
            // while reserveTestSuite, which needs Available, cannot hand the run out during
            // cleaning.
            updateOn(nwCtx, conn, nwId, new Document(STATUS, DIRTY));
            conn.commit();
        }
        // If a clean script throws, the run stays Dirty and can be cleaned again.
        runMigrations(CLEAN_SCRIPTS, run.getString(TEST_TENANT));
        Document suite = findOne(nwCtx, SUITE_ENTRY, new Document(SUITE, run.getString(SUITE)), false);
        // The run gets a new expiration and the suite's current BaseVersion, or keeps its own when
        // the suite record no longer exists.
        update(nwCtx, nwId, new Document(STATUS, AVAILABLE).append(EXPIRATION, expiration())
            .append(BASE_VERSION, suite == null ? run.get(BASE_VERSION) : suite.get(BASE_VERSION, 0)));
    }

    /**
     * Takes a run down: it is marked Destroying, its data cleared, its tenant and the run record
     * deleted, and the listeners told.
     */
    public void destroyRunTestSuite(String nwId) throws NwException {
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysDataAccessException(ErrorCode.NWID_EMPTY_IN_DESTROY_TEST_SUITE);
        }
        // Locked on its own connection, which also makes the status update.
        Document run;
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, RUN_ENTRY.getTableType());
             NwDbQueryResultSet locked = query(nwCtx, RUN_ENTRY, new Document("nwId", nwId)).setForUpdate(true)
                 .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
            run = locked.hasNext() ? locked.next() : null;
            // A Reserved run is destroyable only when personal; Dirty, Available and Destroying
            // runs pass, so a destroy that failed halfway can be started again.
            if (run == null || RESERVED.equals(run.getString(STATUS)) && !run.getBoolean(PERSONAL, false)) {
                throw new NwSysDataAccessException(ErrorCode.INELIGIBLE_FOR_DESTROY, nwId);
            }
            updateOn(nwCtx, conn, nwId, new Document(STATUS, DESTROYING));
            conn.commit();
        }
        // Order: clear data, delete the tenant row, delete the run record, notify listeners. A
        // failure part way leaves the run Destroying, where processExpired finds it again once it
        // has expired.
        String testTenant = run.getString(TEST_TENANT);
        runMigrations(List.of(ValidateMigrationRefreshScriptTests.CLEAN_SCRIPT), testTenant);
        delete(nwCtx, TENANTS_ENTRY, new Document("TenantID", testTenant));
        delete(nwCtx, RUN_ENTRY, new Document("nwId", nwId));
        TestSuiteListenerHelper.notifyAfterDestroy(nwCtx, run.getString(SUITE), testTenant);
    }

    /**
     * Destroys the expired runs that no test holds; a failing one is logged and the others still
     * go.
     */
    public static void processExpired(@NonNull NwContext nwCtx) throws NwException {
        TestSuitePrep prep = new TestSuitePrep(nwCtx, nwCtx.getUser());
        // Expired means ExpirationDate before now, both as ISO date-time text; every Reserved run
        // is skipped, personal ones included, although destroyRunTestSuite would accept a personal
        // one.
        Document filter = new Document(EXPIRATION, new Document("$lt", NwDateUtils.toISODateTimeNow()))
            .append(STATUS, new Document("$ne", RESERVED));
        // find loads all matches into a list before any run is deleted.
        for (Document run : find(nwCtx, RUN_ENTRY, filter)) {
            // Each run is handled on its own, so one failure does not stop the rest.
            try {
                prep.destroyRunTestSuite(run.getString("nwId"));
            } catch (NwException ex) {
                NwServerLogger.error("Unable to destroy the expired test run " + run.getString(TEST_TENANT), ex);
            }
        }
    }

    /**
     * Reserves an Available run for a test.
     */
    public static void reserveTestSuite(@NonNull NwContext nwCtx, String nwId) throws NwException {
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysDataAccessException(ErrorCode.NWID_EMPTY_IN_RESERVE);
        }
        // The lock is taken with no wait, so a row another transaction holds is not waited on.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, RUN_ENTRY.getTableType());
             NwDbQueryResultSet locked = query(nwCtx, RUN_ENTRY, new Document("nwId", nwId)).setForUpdate(true)
                 .setNoWait(true).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
            if (!locked.hasNext() || !AVAILABLE.equals(locked.next().getString(STATUS))) {
                throw new NwSysDataAccessException(ErrorCode.TEST_RUN_NOT_AVAILABLE, nwId);
            }
            // The owner is the context's user, not the user field of an instance.
            updateOn(nwCtx, conn, nwId, new Document(STATUS, RESERVED).append(OWNER, nwCtx.getUser()));
            conn.commit();
        }
    }

    /**
     * Releases a run after a test; it is Dirty until cleaned.
     */
    public static void releaseTestSuite(@NonNull NwContext nwCtx, String nwId) throws NwException {
        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysDataAccessException(ErrorCode.NWID_EMPTY_IN_RELEASE);
        }
        // Release needs no lock and does not check the current status or owner; it clears the
        // owner.
        update(nwCtx, nwId, new Document(STATUS, DIRTY).append(OWNER, null));
    }

    /**
     * Moves every suite to a new base version, after the base data changed, so their runs are
     * reloaded when next cleaned.
     */
    public static void updateAllBaseVersion(@NonNull NwContext nwCtx) throws NwException {
        // All suites are updated on one connection and committed together after the loop. A
        // missing version becomes 1; version 4 becomes 5.
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, SUITE_ENTRY.getTableType())) {
            for (Document suite : find(nwCtx, SUITE_ENTRY, new Document())) {
                Number version = suite.get(BASE_VERSION, Number.class);
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, SUITE_ENTRY,
                    new Document(BASE_VERSION, version == null ? 1 : version.longValue() + 1)).setPatchMode(true)
                    .setSkipTenancy(true).setNwIdFilterCriteria(suite.getString("nwId")).build().execute(conn);
            }
            conn.commit();
        }
    }

    /**
     * Each named migration copies from the context's tenant into the test tenant; an empty target
     * is rejected before any migration runs.
     */
    private void runMigrations(List<String> migrationNames, String testTenant) throws NwException {
        if (StringUtils.isEmpty(testTenant)) {
            throw new NwSysDataAccessException(ErrorCode.TARGET_TENANT_NWID_EMPTY);
        }
        for (String migrationName : migrationNames) {
            Document migration = findOne(nwCtx, MIGRATION_ENTRY, new Document("MigrationName", migrationName), false);
            if (migration == null) {
                throw new NwSysDataAccessException(ErrorCode.RUN_MIGRATION_UTILITIES_MIGRATION_DOCS_EMPTY, migrationName);
            }
            // The source tenant is set after construction from the context, so data always comes
            // from the calling tenant.
            Migration run = new Migration(nwCtx, migration, false);
            run.setSourceTenant(nwCtx.getTenant());
            run.setTargetTenant(testTenant);
            run.execute();
        }
    }

    /**
     * Now plus TestSuiteRunExpirationHours, 24 when unset, as ISO text: a run made at 10:00 with
     * the default expires at 10:00 the next day.
     */
    private static String expiration() {
        int hours = ConfigProperties.getProperty(Integer.class, "TestSuiteRunExpirationHours", 24);
        return NwDateUtils.toISODateTime(ZonedDateTime.now().plusHours(hours));
    }

    /**
     * Every query of these tables goes through here, so filter values are read with the types in
     * FIELD_TYPES.
     */
    private static NwDbQueryStatementLowLevelBuilder query(NwContext nwCtx, NwDbTableTypeEntry entry, Document filter)
            throws NwException {
        return new NwDbQueryStatementLowLevelBuilder(nwCtx, entry).setFilterCriteria(filter).setFieldTypeMap(FIELD_TYPES);
    }

    /**
     * Streams all matches into a list over a cached connection; a query error is rethrown with the
     * table name.
     */
    private static List<Document> find(NwContext nwCtx, NwDbTableTypeEntry entry, Document filter) throws NwException {
        List<Document> result = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, entry.getTableType());
             NwDbQueryResultSet rows = query(nwCtx, entry, filter).setStreamMode(true).build().execute(conn)) {
            while (rows.hasNext()) {
                result.add(rows.next());
            }
        } catch (NwException ex) {
            throw new NwSysDataAccessException(ex, ErrorCode.ERROR_QUERYING_TESTSUITE_TABLE, entry.getTableName());
        }
        return result;
    }

    /**
     * Pages to one row and returns the first match, or null when none matches.
     */
    private static Document findOne(NwContext nwCtx, NwDbTableTypeEntry entry, Document filter, boolean forUpdate)
            throws NwException {
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, entry.getTableType());
             NwDbQueryResultSet rows = query(nwCtx, entry, filter).setForUpdate(forUpdate)
                 .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(conn)) {
            return rows.hasNext() ? rows.next() : null;
        }
    }

    /**
     * Updates the run on its own uncached connection and commits straight away.
     */
    private static void update(NwContext nwCtx, String nwId, Document changes) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, RUN_ENTRY.getTableType())) {
            updateOn(nwCtx, conn, nwId, changes);
            conn.commit();
        }
    }

    private static void updateOn(NwContext nwCtx, NwDbConnection conn, String nwId, Document changes) throws NwException {
        try {
            long updated = new NwDbUpdateStatementLowLevelBuilder(nwCtx, RUN_ENTRY, changes).setPatchMode(true)
                .setNwIdFilterCriteria(nwId).build().execute(conn).getNumberOfRecordsUpdated();
            // An nwId that matches no record gives 0 and throws, as does any count other than 1.
            if (updated != 1) {
                throw new NwSysDataAccessException(ErrorCode.EXPECTED_ONE_RECORD_UPDATED_INSTEAD_GOT_OTHER_NUMBER,
                    String.valueOf(updated));
            }
        } catch (NwSysDataAccessException ex) {
            throw ex;
        } catch (NwException ex) {
            throw new NwSysDataAccessException(ex, ErrorCode.ERROR_UPDATING_SERVERTESTSUITE_TABLE, nwId);
        }
    }

    /**
     * Deletes every row matching the filter and commits; the number deleted is not checked, so no
     * match is not an error.
     */
    private static void delete(NwContext nwCtx, NwDbTableTypeEntry entry, Document filter) throws NwException {
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, entry.getTableType())) {
            new NwDbDeleteStatementLowLevelBuilder(nwCtx, entry).setFilterCriteriaAndFieldTypeMap(filter, FIELD_TYPES)
                .build().execute(conn);
            conn.commit();
        }
    }
}
