/*
 * Drives customization end to end through the HTTP API and direct SQL. setUp builds a customer
 * tenant with a namespace, a user, a sparse app-settings table and a pattern that unlocks a single
 * field, then logs that user in; every test shares that token. The first test copies a base app
 * setting into the customer tenant, edits it, changes the base and runs the merge job. It reads
 * outcomes back through the setting, merge and report helpers as short joined strings. The other
 * tests check a tenant delete against zone lookups, and namespace rules on data items and copy
 * names.
 */
package net.sysaza.customization;

import static net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleTest.call;
import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleTest;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Customization over HTTP: a user of the tenant "custtenant" customizes an app setting of the base
 * tenant (om_copy) and changes it, which stores the change as the customization's delta; after the
 * base changes, the customization merge job (customizationmergerun, CustomizationMergeDriver)
 * applies the delta to the new base. Namespacing: the namespace update marks the namespaced data
 * items, and copies must respect the reserved prefix and the tenant's namespace.
 */
class CustomizationMergeTest {

    /**
     * Name of the app setting that the first test recreates in the base tenant and then
     * customizes; setting() finds rows by this name.
     */
    private static final String SETTING = "CustSetting";
    /**
     * The value useLifecycles returned, kept so tearDown can hand it back to restoreLifecycles.
     */
    private static String baseLifecycle;
    /**
     * Access token of custuser, taken once in setUp; calls made with it act inside the tenant
     * custtenant.
     */
    private static String token;

    @BeforeAll
    static void setUp() throws Exception {
        baseLifecycle = ObjectLifecycleTest.useLifecycles();
        // The customer tenant (with its namespace) and its user.
        TestData.sql("SELECT nw_put('cloudauth', 'znwTenants', 'TenantID', nwData - 'TenantDomain' - 'TenantEmailDomain' || '{\"TenantID\": \"custtenant\", \"TenantName\": \"Cust customer\","
                + " \"NameSpace\": \"Custx\"}') FROM cloudauth.znwtenants WHERE nwData->>'TenantID' = '_base'");
        // Copies the admin user row under a new name, password hash and email into custtenant; the
        // NOT EXISTS guard keeps repeated runs from adding a second custuser.
        TestData.sql("INSERT INTO cloudauth.znwusers SELECT uuid_generate_v1(), nwData || jsonb_build_object('UserName', 'custuser', 'Password',"
                + " nw_password_hash('custuser'), 'EmailAddress', 'custuser@localhost'), NULL, 'custtenant', now(), 'setup', now(), 'setup', nwNateId"
                + " FROM cloudauth.znwusers WHERE nwData->>'UserName' = 'admin' AND NOT EXISTS (SELECT 1 FROM cloudauth.znwusers"
                + " WHERE nwData->>'UserName' = 'custuser')");
        // App settings: a customizable table, sparse for the customer, whose pattern opens only the security group.
        TestData.sql("INSERT INTO core.lookups SELECT uuid_generate_v1(), nwData || '{\"LookupKeys\": [{\"LookupValue\": \"AppSettings\"}]}', NULL,"
                + " 'custtenant', now(), 'setup', now(), 'setup', nwNateId FROM core.lookups WHERE nwData->>'LookupName' = 'SparseTables'"
                + " AND nwTenantStripe = '_base' AND NOT EXISTS (SELECT 1 FROM core.lookups WHERE nwData->>'LookupName' = 'SparseTables'"
                + " AND nwTenantStripe = 'custtenant')");
        // The pattern locks every field by default and unlocks only SecurityGroup, which is the
        // field the customer changes in the first test.
        TestData.put("cloud", "CustomizationConfig", "CustomDefName", new Document("CustomDefName", "CustPattern").append("CustomDefTable", "AppSettings")
                .append("CustomVersion", 1).append("CustomDef", new Document("Pattern", new Document("DefaultFieldState", "Locked")
                        .append("Fields", new Document("UnlockedFields", List.of("SecurityGroup"))))));
        // Makes CustPattern the default pattern of the AppSettings table schema.
        TestData.put("cloud", "CustomizationPatterns", "CustomPatternName", new Document("CustomPatternName", "CustPattern")
                .append("TableSchema", "AppSettings").append("IsDefaultPattern", true));
        // The namespaced key of app settings.
        TestData.put("cloud", "NameSpaces", "DataItem", new Document("DataItem", "AppSettingName").append("NameSpaceTables",
                List.of(new Document("TableSchema", "AppSettings"))));
        // Logged in after all tenant and user rows exist; customer-side calls in every test reuse
        // this token.
        token = ObjectLifecycleTest.logIn("custuser", new Document());
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Puts back the lifecycle state saved at the start of setUp.
        ObjectLifecycleTest.restoreLifecycles(baseLifecycle);
    }

    /**
     * Joins nwId, SecurityGroup, the first DataMapperObject sourceValue, IsCustomization, the
     * delta's Modified part and the base ObjectStamp with colons. concat_ws drops NULL parts, so
     * the count varies: a fresh customization reads "id:System:true:s1", and the base row stops at
     * "id:System". Callers take the part before the first colon as the row id.
     */
    private static String setting(String tenant) throws Exception {
        return TestData.sql("SELECT concat_ws(':', nwId, nwData->>'SecurityGroup', nwData->'DataMapperObject'->0->>'sourceValue', nwData->>'IsCustomization',"
                + " nwData->'nwObjectDelta'->'Modified', nwData->'nwObjectDelta'->'Base Identity'->>'ObjectStamp') FROM core.appsettings"
                + " WHERE nwData->>'AppSettingName' = ? AND nwTenantStripe = ?", SETTING, tenant);
    }

    /** Stores a merge definition of the tenant's app settings, runs it, and returns the job record once it ended. */
    private static Document merge(String tenant) throws Exception {
        // Stores a verbose merge definition limited to the AppSettings table and one tenant in
        // zone "local", and keeps the nwId of the new record.
        final String id = TestServer.call(200, "POST", "data/CustomizationMerge", new Document("CustomizationMergeName", "CustMerge")
                .append("CustomizationMergeVerbose", true).append("CustomizationMergeTables", List.of(new Document("CustomizationMergeTable", "AppSettings")))
                .append("CustomizationMergeTenants", List.of(new Document("CustomizationMergeTenant", tenant).append("CustomizationMergeZone", "local")))
                .toJson()).get("Data", Document.class).getString("nwId");
        // Starts the run for that definition; the reply carries only a JobId because the job runs
        // on its own.
        final String jobId = TestServer.call(200, "POST", "syslib/customizationmergerun", new Document("nwId", id).toJson())
                .get("Data", Document.class).getString("JobId");
        // Matches the job only once its status is Success or Failed, so the query returns null
        // while the job is still running.
        final String job = "SELECT nwData::text FROM cloud.znwasyncjobs WHERE nwId = ?::uuid AND nwData->>'JobStatus' IN ('Success', 'Failed')";
        // Polls at most 300 times, 200 ms apart, which is about 60 seconds, then reads the job
        // once more.
        for (int i = 0; i < 300 && TestData.sql(job, jobId) == null; i++) {
            Thread.sleep(200);
        }
        return Document.parse(TestData.sql(job, jobId));
    }

    /**
     * Builds "<status> merged <n> skipped <m>" from JobResults.Report. For example, the first
     * merge after a base change gives "Success merged 1 skipped 0".
     */
    private static String report(Document job) {
        final Document report = job.get("JobResults", Document.class).get("Report", Document.class);
        return job.getString("JobStatus") + " merged " + report.get("MERGED") + " skipped " + report.get("SKIPPED");
    }

    @Test
    void customizesAnAppSettingAndMergesItWithTheChangedBase() throws Exception {
        // Removes the setting in every tenant, so the base row and its customization start fresh
        // and setting() finds one row per tenant.
        TestData.sql("DELETE FROM core.appsettings WHERE nwData->>'AppSettingName' = ?", SETTING);
        // ObjectStamp "s1" is what the new customization's delta records as its base identity.
        TestData.put("core", "AppSettings", "AppSettingName", new Document("AppSettingName", SETTING).append("SecurityGroup", "System")
                .append("Lifecycle", "base").append("ObjectStamp", "s1"));
        final String baseId = setting("_base").split(":")[0];
        final Document customize = new Document("nwTriggerSchemaName", "AppSettings").append("nwId", baseId).append("AppSettingName", SETTING);

        // The customization starts as the base with an empty delta on the base's version.
        call(token, 200, "POST", "syslib/om_copy", customize);
        // No Modified part yet: the copy equals the base, and only IsCustomization and the base
        // stamp are added.
        final String customId = setting("custtenant").split(":")[0];
        assertEquals(customId + ":System:true:s1", setting("custtenant"));
        // append overwrites nwId in the same request document, so this tries to customize the
        // customization itself.
        assertEquals("CANNOT_CUSTOMIZE_CUSTOMIZED_OBJECT", error(call(token, 400, "POST", "syslib/om_copy", customize.append("nwId", customId))));

        // The customer's change is kept as the delta; the base is untouched.
        final Document custom = call(token, 200, "GET", "data/AppSettings/" + customId, null).get("Data", Document.class);
        // Sends back the whole record as read, with only SecurityGroup changed.
        call(token, 200, "PUT", "data/AppSettings/" + customId, custom.append("SecurityGroup", "CustGroup"));
        // The delta's Modified part holds just the changed field, and the base stamp is still s1.
        assertEquals(customId + ":CustGroup:true:{\"SecurityGroup\": \"CustGroup\"}:s1", setting("custtenant"));
        // The base row has no IsCustomization, so its string ends after SecurityGroup.
        assertEquals(baseId + ":System", setting("_base"));

        // The base changes; the merge brings its changes into the customization and keeps the customer's.
        TestServer.call(200, "PUT", "data/AppSettings/" + baseId, new Document("DataMapperObject", List.of(new Document("sourceValue", "A")))
                .append("ObjectStamp", "s2").toJson());
        // The base update adds a DataMapperObject and moves the stamp to s2, so the customization
        // is behind by one merge.
        assertEquals("Success merged 1 skipped 0", report(merge("custtenant")));
        // The base's new sourceValue "A" appears, the customer's CustGroup stays, and the base
        // identity moves to s2.
        assertEquals(customId + ":CustGroup:A:true:{\"SecurityGroup\": \"CustGroup\"}:s2", setting("custtenant"));
        // Nothing changed since the last merge, so the same customization is skipped.
        assertEquals("Success merged 0 skipped 1", report(merge("custtenant")));
        // Merging into the base tenant is refused.
        final Document refused = merge("_base");
        // The merge definition names the base tenant itself as the merge target.
        assertEquals("Failed", refused.getString("JobStatus"));
        assertEquals("CM-0001 Caused by: CM-0020", refused.getString("JobErrorMessage"));
        // The workflow customization update takes customized workflows only.
        assertEquals("CANNOT_UPDATE_NONCUSTOMIZED_WF", error(call(token, 400, "POST", "syslib/workflowcustomizationupdate",
                new Document("WorkflowName", "CustWorkflow"))));
    }

    @Test
    void theCustomerTenantLeavesTheTenantZoneLookupsAlone() throws Exception {
        // Generates the tenant data before the customer user's delete request for _base.
        TestServer.call(200, "POST", "syslib/CloudTenantGenerate", "{}");
        call(token, 200, "POST", "syslib/CloudTenantDeleteTenant", new Document("TenantID", "_base"));
        // Exactly one "local" zone lookup row of _base must remain.
        assertEquals("1", TestData.sql("SELECT count(*) FROM cloudauth.znwtenantzonelookup WHERE nwTenantStripe = '_base'"
                + " AND nwData->>'ZoneText' = 'local'"));
    }

    @Test
    void namespacesMarkDataItemsAndRuleTheNamesOfCopies() throws Exception {
        // Starts from no row, so the put below creates the data item anew.
        TestData.sql("DELETE FROM core.dataitems WHERE nwData->>'DataItem' = 'CustNsKey'");
        TestData.put("core", "DataItems", "DataItem", new Document("DataItem", "CustNsKey").append("DataItemType", "Text")
                .append("Lifecycle", "base").append("znwSparseOwner", "_base"));
        // Registers CustNsKey as namespaced, with the validation that the update is expected to
        // copy onto it.
        TestData.put("cloud", "NameSpaces", "DataItem", new Document("DataItem", "CustNsKey").append("Validation", "CustNsValidation"));
        // After the update, the item's FieldFormat reads "NameSpace" and its Validation is the one
        // given in NameSpaces.
        TestServer.call(200, "POST", "syslib/namespaceupdate", "{}");
        assertEquals("NameSpace:CustNsValidation", TestData.sql("SELECT concat_ws(':', nwData->>'FieldFormat', nwData->>'Validation')"
                + " FROM core.dataitems WHERE nwData->>'DataItem' = 'CustNsKey'"));

        // Clears copies left by earlier runs under all three name prefixes used below.
        TestData.sql("DELETE FROM core.appsettings WHERE nwData->>'AppSettingName' LIKE 'CustNs%' OR nwData->>'AppSettingName' LIKE 'nsCust%'"
                + " OR nwData->>'AppSettingName' LIKE 'CustxNs%'");
        TestData.put("core", "AppSettings", "AppSettingName", new Document("AppSettingName", "CustNsSetting").append("SecurityGroup", "System")
                .append("Lifecycle", "base"));
        // The copy request names the source row by CopyId; each attempt below adds its own
        // CopyName to a fresh copy of this document.
        final Document copy = new Document("nwTriggerSchemaName", "AppSettings").append("AppSettingName", "CustNsSetting")
                .append("CopyId", TestData.sql("SELECT nwId FROM core.appsettings WHERE nwData->>'AppSettingName' = 'CustNsSetting'"));
        // The base tenant may not use the reserved prefix; a customer's own copies need its namespace.
        assertEquals("NAME_STARTS_WITH_RESERVED_CHARACTER", error(TestServer.call(400, "POST", "syslib/om_copynew",
                new Document(copy).append("CopyName", "nsCustCopy").toJson())));
        // The customer's namespace is "Custx", so a name without that prefix is refused.
        assertEquals("NO_NAMESPACE", error(call(token, 400, "POST", "syslib/om_copynew", new Document(copy).append("CopyName", "CustNsCopy"))));
        // Prefixed with the tenant's namespace, the copy is accepted.
        call(token, 200, "POST", "syslib/om_copynew", new Document(copy).append("CopyName", "CustxNsCopy"));
        // The copy belongs to the customer tenant both as stripe and as sparse owner.
        assertEquals("custtenant:custtenant", TestData.sql("SELECT nwTenantStripe || ':' || (nwData->>'znwSparseOwner') FROM core.appsettings"
                + " WHERE nwData->>'AppSettingName' = 'CustxNsCopy'"));
    }
}
