package net.sysaza.ml.intrusiondetection;

import static net.sysaza.server.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.PasswordHash;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Log-in intrusion detection over the routes, with the seeded blocks, tables and models: the admin's
 * log-ins are taken in as low-risk records, the tenant's settings turn detection on, training makes
 * the generic and (the admin having more log-ins than the threshold) user-specific models active,
 * and detection scores the last hour's log-ins of the now existing user (and, as new, of a user deleted
 * since) and counts them by risk.
 */
class IntrusionDetectionJobTest {

    private static final String BLOCKS = "logicblock/MLIDLoginIntrusionDetection/";
    private static final Document SUCCESS = new Document("TenantName", "_base").append("SuccessfulZones", List.of("local"))
            .append("FailedZones", List.of());

    @Test
    void logInsAreTakenInTrainedOnAndScored() throws Exception {
        TestServer.start();
        // Three log-ins put the admin above the new-user threshold of 2 set in configure.
        for (int i = 0; i < 3; i++) {
            TestServer.logIn("admin", "admin");
        }
        post(BLOCKS + "FetchLoginRecordsLogicBlock", new Document());
        // At least three, as earlier runs can leave more records.
        assertTrue(Integer.parseInt(TestData.sql("SELECT count(*) FROM cloudauth.mlidloginintrusiondetection"
                + " WHERE nwData->>'MLIDRiskLevel' = 'LOW' AND nwData->>'MLIDUserType' = 'NEW'")) >= 3);

        configure(thresholds("NEW", 1, 2), thresholds("EXISTING", 2, 4));
        assertEquals(List.of(SUCCESS), post(BLOCKS + "IntrusionDetectionTrainModelLogicBlock", new Document())
                .get("TenantResults"));
        assertEquals("8", TestData.sql("SELECT count(*) FROM tenant.mlmodels WHERE nwData->>'MLModelDefName' LIKE 'MLID%'"
                + " AND nwData->>'MLModelStatus' = 'ACTIVE'"));

        TestServer.logIn("admin", "admin");
        // A user that logs in and is deleted before detection runs is scored as NEW.
        TestData.put("cloudauth", "znwUsers", "UserName", new Document("UserName", "idsgone").append("Active", true)
                .append("Password", PasswordHash.getSaltedHash("Gone-2027")).append("SkipPasswordReset", true)
                .append("DefaultZone", "local").append("DefaultLifecycle", "base")
                .append("AssignedRoles", List.of(new Document("Role", "Administrator"))));
        TestServer.logIn("idsgone", "Gone-2027");
        post("syslib/userdelete", new Document("HistoricalUsersList", List.of(new Document("UserName", "idsgone"))));
        assertEquals(List.of(SUCCESS), post(BLOCKS + "IntrusionDetectionLogicBlock", new Document()).get("TenantResults"));
        // The admin's four log-ins within the hour, or more from earlier runs.
        assertTrue(Integer.parseInt(TestData.sql("SELECT count(*) FROM cloudauth.mlidloginintrusiondetection"
                + " WHERE nwData->>'MLIDUserType' = 'EXISTING'")) >= 4);
        assertTrue(Integer.parseInt(TestData.sql("SELECT (nwData->>'MLIDLowRiskCount')::int + (nwData->>'MLIDMedRiskCount')::int"
                + " + (nwData->>'MLIDHighRiskCount')::int FROM cloudauth.mlidloginrisklevelcounts WHERE nwData->>'Environment' = 'local'"
                + " ORDER BY nwLastModifiedDate DESC LIMIT 1")) > 0);

        // Settings without an entry for existing users score them with the initial thresholds (2 and 4 outliers),
        // not with those of the run before.
        configure(thresholds("NEW", 1, 2), thresholds("EXISTING", 10, 10));
        // Scores once with thresholds of 10, so the next run shows whether those carry over.
        post(BLOCKS + "IntrusionDetectionLogicBlock", new Document());
        configure(thresholds("NEW", 1, 2));
        // Taken from the database clock, the same one nwLastModifiedDate uses.
        final String since = TestData.sql("SELECT now()::text");
        post(BLOCKS + "IntrusionDetectionLogicBlock", new Document());
        // "true:0" means some existing-user records were scored since and none disagrees with 4 or
        // more outliers HIGH, 2 or more MEDIUM, else LOW.
        assertEquals("true:0", TestData.sql("SELECT concat((count(*) > 0)::text, ':', count(*) FILTER (WHERE nwData->>'MLIDRiskLevel'"
                + " <> CASE WHEN n >= 4 THEN 'HIGH' WHEN n >= 2 THEN 'MEDIUM' ELSE 'LOW' END)) FROM cloudauth.mlidloginintrusiondetection,"
                + " LATERAL (SELECT count(*) AS n FROM jsonb_each(nwData) WHERE key LIKE 'MLID%IsOutlier' AND value = 'true') o"
                + " WHERE nwData->>'MLIDUserType' = 'EXISTING' AND nwLastModifiedDate > ?::timestamptz", since));
    }

    private static void configure(Document... thresholds) throws Exception {
        // Only one settings record exists at a time.
        TestData.sql("DELETE FROM cloud.mlidconfiguretool");
        post("data/MLIDConfigureTool", new Document("MLIDEnableDisable", true).append("MLIDNewUserThreshold", 2)
                .append("MLIDRiskLevelOutlierCount", List.of(thresholds)));
    }

    private static Document thresholds(String userType, int medium, int high) {
        return new Document("MLIDUserType", userType).append("MLIDMedRiskNumOutliers", medium).append("MLIDHighRiskNumOutliers", high);
    }
}
