/*
 * Integration tests that build a production workflow over a scratch order table and drive it
 * through the HTTP routes as two logged-in users, a clerk and an approver. setUp must run first:
 * it creates the users with their roles, permissions and workflow security profiles, then the
 * workflow type, an approval, the header and its transitions (mostly written straight into the
 * tables), then clears the workflow caches and logs both users in. The tests share static state:
 * the two access tokens, the RUN prefix and the order counter used by order(). Tests act through
 * order(), move() and the syslib calls, then read results back through SQL with state() and
 * approval(), which pack the stored fields into one comparable string.
 */
package net.sysaza.dataaccess.workflow;

import static net.sysaza.server.TestServer.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.dataaccess.workflow.autohandler.WorkflowAutoHandler;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflow over HTTP: the orders of a table with a production workflow move through its states
 * (WorkflowUpdateProcessor, run when the request commits). Big orders, of the workflow type
 * WfBig, go through an approval (WorkList rows for the approvers, an ApprovalInstance) that the
 * system library calls approve, reject and recall settle, and then an automatic transition (an
 * InstantAutoTransition on the async task service). The clerk may change orders only while they
 * are NEW (its workflow security profile). The auto handler's pass sets instances stuck in PROCESS
 * back to NORMAL.
 */
class WorkflowJobTest {

    private static final String TABLE = "WfOrders";
    private static final String WF = "Wf";
    /**
     * The current time in base 36 prefixes every WfNo, so the notification text searched for in
     * the first test matches only the order made in this run.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Counts the orders made by order(); it is pre-incremented, so the first order of a run is
     * RUN-1, and reading it right after order() rebuilds that order's number.
     */
    private static int orders;
    /**
     * Access tokens set by setUp and passed to as(); they stay null if setUp has not run.
     */
    private static String clerk;
    private static String approver;

    /** A user with its own role and permission, which are loaded again by the server. */
    private static void user(String name, Document permission) throws Exception {
        // Copies the admin's user row, replacing the name, password hash, email and role list; the
        // NOT EXISTS guard makes a second setUp a no-op. The password is the user name, which is
        // why logIn("wfclerk", "wfclerk") succeeds.
        TestData.sql("SELECT nw_put('cloudauth', 'znwUsers', 'UserName', nwData || jsonb_build_object('UserName', ?::text,"
                + " 'Password', nw_password_hash(?), 'EmailAddress', ?::text || '@localhost', 'AssignedRoles',"
                + " jsonb_build_array(jsonb_build_object('Role', ?::text)))) FROM cloudauth.znwUsers WHERE"
                + " nwData->>'UserName' = 'admin' AND NOT EXISTS (SELECT 1 FROM cloudauth.znwUsers WHERE"
                + " nwData->>'UserName' = ?)", name, name, name, name, name);
        // The role is copied from Administrator with its permission list replaced by a single
        // permission that has the user's name.
        TestData.sql("SELECT nw_put('cloud', 'Roles', 'Role', nwData || jsonb_build_object('Role', ?::text, 'PermissionsList',"
                + " jsonb_build_array(jsonb_build_object('Permission', ?::text)))) FROM cloud.Roles WHERE nwData->>'Role' = 'Administrator'",
                name, name);
        // append changes the document that profile() returned, adding the permission's name and
        // Active flag before it is stored.
        TestData.put("cloud", "Permissions", "Permission", permission.append("Permission", name).append("Active", true));
        // The reloads are needed because the server reads roles and permissions into memory; rows
        // written only by SQL would not be seen.
        TestServer.call(200, "POST", "syslib/roles_reload", new Document("Role", name).toJson());
        TestServer.call(200, "POST", "syslib/permissions_reload", new Document("Permission", name).toJson());
    }

    /** A workflow security profile: read in every state, update only where rules say so. */
    private static Document profile(String name, Document... rules) throws Exception {
        // The rules are stored as given; the document returned below is the permission body that
        // grants table-wide read, insert and update, which the profile then narrows by state.
        TestData.put("cloud", "WorkflowSecurity", "ProfileName", new Document("ProfileName", name).append("TableSchema", TABLE)
                .append("Active", true).append("WorkflowAccessRules", List.of(rules)));
        TestServer.call(200, "POST", "syslib/workflowsecurity_reload", new Document("ProfileName", name).toJson());
        return new Document("AccessRules", List.of(new Document("TableSchema", TABLE).append("AllowRead", true)
                .append("AllowInsert", true).append("AllowUpdate", true)))
                .append("WorkflowSecurityProfiles", List.of(new Document("WorkflowSecurityProfile", name)));
    }

    /**
     * from and to are "State/Type" strings split at the slash, index 0 the state and 1 its type; a
     * string with no slash throws ArrayIndexOutOfBoundsException.
     */
    private static void transition(String header, String type, String from, String trigger, String condition, String to,
            String approval) throws Exception {
        // The detail row is inserted directly into the _base stripe, bypassing the route.
        // WorkflowDuration "0" is what makes the AUTODURATION transition fire without waiting, and
        // the condition APPR, REJECT or RECALL picks the AUTO00 transition that matches the
        // approval's outcome.
        TestData.sql("INSERT INTO core.workflowdetail VALUES (uuid_generate_v1(), ?::jsonb, NULL, '_base', now(), 'setup', now(),"
                + " 'setup', '00000000-0000-0000-0000-000000000000')", new Document("nwHeaderId", header).append("WorkflowName", WF)
                .append("WorkflowTypeNameLookup", type).append("WorkflowFromState", from.split("/")[0])
                .append("WorkflowFromStateType", from.split("/")[1]).append("WorkflowTriggerType", trigger)
                .append("WorkflowCondition", condition).append("WorkflowToState", to.split("/")[0])
                .append("WorkflowToStateType", to.split("/")[1]).append("WorkflowActionDetails", approval)
                .append("WorkflowDuration", "0").append("WorkflowStateLookup", "WfStates").toJson());
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // The table gets the three fields the tests write: WfNo for the number, WfKind for the
        // workflow type condition, and WfNote for the target state that move() records.
        TestData.table(TABLE, "Tenant", "Main", "WfNo,WfKind,WfNote", null);

        // Two rules: read in every state, and read plus update only from NEW; this is what refuses
        // the clerk's move out of DONE later.
        user("wfclerk", profile("WfClerk", new Document("AllowRead", true),
                new Document("AllowRead", true).append("AllowUpdate", true).append("WorkflowFromState", "NEW")));
        user("wfapprover", profile("WfApprover", new Document("AllowRead", true)));
        // WfBig applies to an order whose WfKind equals "Big", so a "Small" order gets no workflow
        // type and only the untyped transition applies to it.
        TestData.put("core", "WorkflowTypes", "WorkflowTypeName", new Document("WorkflowTypeName", "WfBig").append("WorkflowDefinition", WF)
                .append("WorkflowTable", TABLE).append("SystemGroup", "System").append("Lifecycle", "base")
                .append("WorkflowTypesSub", List.of(new Document("WorkflowTypeValueChameleon", "WfKind")
                        .append("WorkflowTypeOperatorChameleon", "Equals")
                        .append("WorkflowTypeDataItemChameleon", new Document("dataItemValue", "Big")))));
        // userId needs the approver created by user() above, so this must follow it. {*WfNo*} in
        // the content is filled with the order number, giving the "Order RUN-n waits for you" text
        // checked in the first test.
        TestData.put("core", "Approvals", "ApprovalName", new Document("ApprovalName", "WfApproval").append("ApprovalType", "APPR")
                .append("ApprovalWorkflowName", WF).append("ApprovalAmount", "FIRST").append("Application", "WfApp")
                .append("ApprovalContent", "Order {*WfNo*} waits for you")
                .append("ApprovalUserList", List.of(new Document("UserNameForApproval", userId("wfapprover")))));
        // The workflow: any order may go from NEW to DONE; a big one may be submitted for approval,
        // and once approved it is closed at once.
        TestData.put("core", "WorkflowHeader", "WorkflowName", new Document("WorkflowName", WF).append("TableSchema", TABLE)
                .append("WorkflowProduction", true).append("Lifecycle", "base"));
        // The header's nwId is read back because the transition rows refer to it through
        // nwHeaderId.
        final String header = TestData.sql("SELECT nwId::text FROM core.workflowheader WHERE nwData->>'WorkflowName' = ?", WF);
        // Old rows of this workflow are deleted first so that a rerun of setUp does not leave
        // duplicate transitions.
        TestData.sql("DELETE FROM core.workflowdetail WHERE nwData->>'WorkflowName' = ?", WF);
        // The type is null here, and the small-order test shows that an order with no workflow
        // type can take this transition.
        transition(header, null, "NEW/INIT", "MANUAL", null, "DONE/COMPLETE", null);
        transition(header, "WfBig", "NEW/INIT", "MANUAL", null, "SUBMITTED/APPRWIP", "WfApproval");
        transition(header, "WfBig", "SUBMITTED/APPRWIP", "AUTO00", "APPR", "APPROVED/WIP", null);
        transition(header, "WfBig", "SUBMITTED/APPRWIP", "AUTO00", "REJECT", "REJECTED/COMPLETE", null);
        transition(header, "WfBig", "SUBMITTED/APPRWIP", "AUTO00", "RECALL", "NEW/INIT", null);
        transition(header, "WfBig", "APPROVED/WIP", "AUTODURATION", null, "DONE/COMPLETE", null);
        // The approval WfRoles is stored only by anApprovalOfRolesAloneIsAsked, so this transition
        // is used only there.
        transition(header, "WfBig", "NEW/INIT", "MANUAL", null, "ASKED/APPRWIP", "WfRoles");
        // The server keeps the workflows it read; only a server in the cloud hears the cache clear.
        WorkflowUtilities.clearCaches();
        // Logging in must follow user(), which creates the accounts.
        clerk = TestServer.logIn("wfclerk", "wfclerk").getString("AccessToken");
        approver = TestServer.logIn("wfapprover", "wfapprover").getString("AccessToken");
    }

    private static String userId(String name) throws Exception {
        return TestData.sql("SELECT nwId::text FROM cloudauth.znwusers WHERE nwData->>'UserName' = ?", name);
    }

    private static Document as(String token, int status, String method, String path, Document body) throws Exception {
        // A null body is sent as a null string, as the DELETE-style calls of TestServer expect.
        return TestServer.call(token, status, method, path, body == null ? null : body.toJson());
    }

    /** A new order of the kind (numbered RUN-n), as the clerk inserts it; returns its nwId. */
    private static String order(String kind) throws Exception {
        // For example, with RUN "abc" and orders at 2, the third order is numbered "abc-3".
        return as(clerk, 200, "POST", "data/" + TABLE, new Document("WfNo", RUN + "-" + ++orders).append("WfKind", kind))
                .get("Data", Document.class).getString("nwId");
    }

    /** A change of the order's note that asks its workflow to move to the state "State/Type". */
    private static Document move(String token, int status, String id, String to) throws Exception {
        // The note carries the target string, so state() shows it as the third word, e.g.
        // "SUBMITTED/APPRWIP WfBig SUBMITTED/APPRWIP". Automatic transitions leave the note as it
        // was, which is why a closed order can still read "DONE/COMPLETE WfBig SUBMITTED/APPRWIP".
        return as(token, status, "PUT", "data/" + TABLE + "/" + id, new Document("WfNote", to).append("znwWorkflowInstance",
                new Document("WorkflowChanged", true).append("WorkflowCurrentState", to.split("/")[0])
                        .append("WorkflowCurrentStateType", to.split("/")[1])));
    }

    /** The stored state of the order: "State/Type type note". */
    private static String state(String id) throws Exception {
        // concat_ws skips nulls, so an order with no type and no note reads just "NEW/INIT".
        return TestData.sql("SELECT concat_ws(' ', (nwData#>>'{znwWorkflowInstance,WorkflowCurrentState}') || '/'"
                + " || (nwData#>>'{znwWorkflowInstance,WorkflowCurrentStateType}'), nwData#>>'{znwWorkflowInstance,WorkflowType}',"
                + " nwData->>'WfNote') FROM tenant.wforders WHERE nwId = ?::uuid", id);
    }

    /** The order's approval: "state type approvals rejections" and its work list rows "approver:status". */
    private static String approval(String id) throws Exception {
        // Each work list row stores the approver as a user nwId; the inner query maps it back to
        // the user name, and rows are joined by commas, e.g. "APPR APPRDONE 1 0 wfapprover:APPR".
        return TestData.sql("SELECT concat_ws(' ', a.nwData->>'WorkflowApprovalState', a.nwData->>'WorkflowApprovalType',"
                + " a.nwData->>'ApprovalCount', a.nwData->>'RejectCount', (SELECT string_agg((SELECT u.nwData->>'UserName'"
                + " FROM cloudauth.znwusers u WHERE u.nwId::text = w.nwData->>'ApproverName') || ':' || (w.nwData->>'WorklistStatus'), ',')"
                + " FROM tenant.worklist w WHERE w.nwData->>'WorkflowApprovalId' = a.nwId::text)) FROM tenant.approvalinstance a"
                + " WHERE a.nwData->>'WorkflowTransactionId' = ?", id);
    }

    private static String workList(String id) throws Exception {
        // Reads one id per order, which suits approvals that have a single approver.
        return TestData.sql("SELECT nwId::text FROM tenant.worklist WHERE nwData->>'WorkflowTransactionId' = ?", id);
    }

    @Test
    void aBigOrderIsApprovedAndThenClosed() throws Exception {
        final String id = order("Big");
        assertEquals("NEW/INIT WfBig", state(id));

        move(clerk, 200, id, "SUBMITTED/APPRWIP");
        assertEquals("SUBMITTED/APPRWIP WfBig SUBMITTED/APPRWIP", state(id));
        // Submitting opens the approval: state and type both APPRWIP, no approvals or rejections
        // yet, one unopened row for the approver.
        assertEquals("APPRWIP APPRWIP 0 0 wfapprover:UNOPEN", approval(id));
        // The notification is found by its filled-in content, built from RUN and the
        // just-incremented counter.
        assertEquals("wfapprover", TestData.sql("SELECT string_agg(i.nwData->>'NotificationInboxRecipient', ',') FROM"
                + " tenant.notificationinbox i JOIN tenant.notificationpayload p ON i.nwData->>'NotificationInboxPayload' = p.nwId::text"
                + " WHERE p.nwData->>'NotificationPayloadContent' = ?", "Order " + RUN + "-" + orders + " waits for you"));

        // Only the approver may answer; once it has, the request is settled.
        final Document answer = new Document("nwId", workList(id));
        assertEquals("USER_NOT_RECOGNIZED", error(as(clerk, 400, "POST", "syslib/approve", answer)));
        // The refused call changed nothing: the row is still unopened.
        assertEquals("APPRWIP APPRWIP 0 0 wfapprover:UNOPEN", approval(id));
        as(approver, 200, "POST", "syslib/approve", answer);
        // One approval is enough here because the approval's amount is FIRST; the row now reads
        // APPR.
        assertEquals("APPR APPRDONE 1 0 wfapprover:APPR", approval(id));
        // Once approved, a reject on the same row is refused rather than reversing the outcome.
        assertEquals("RECORD_ALREADY_PROCESSED", error(as(approver, 400, "POST", "syslib/reject", answer)));

        // APPROVED moves on by itself (AUTODURATION of 0 minutes), through the async task service.
        String state = state(id);
        // Polls every 200 ms for up to 150 tries, about 30 seconds, because the automatic
        // transition runs asynchronously.
        for (int i = 0; i < 150 && !state.startsWith("DONE"); i++) {
            Thread.sleep(200);
            state = state(id);
        }
        assertEquals("DONE/COMPLETE WfBig SUBMITTED/APPRWIP", state);
        // With the instance closed, no workflowinstance row remains queued for this order.
        assertEquals("0", TestData.sql("SELECT count(*) FROM tenant.workflowinstance WHERE nwData->>'WorkflowTransactionId' = ?", id),
                "no automatic transition is pending");
    }

    @Test
    void transitionsAndUsersThatTheWorkflowRefuses() throws Exception {
        // A small order has no workflow type: the approval transition is not open to it.
        final String small = order("Small");
        // Without a type, the typed approval transition is not offered, and the stored state is
        // unchanged.
        assertEquals("UP_INVALID_WORKF_TRANS", error(move(clerk, 400, small, "SUBMITTED/APPRWIP")));
        assertEquals("NEW/INIT", state(small));
        move(clerk, 200, small, "DONE/COMPLETE");
        // Both words are DONE/COMPLETE: the state, and the note set by move(); there is no type in
        // between.
        assertEquals("DONE/COMPLETE DONE/COMPLETE", state(small));
        // The clerk may change orders only while they are NEW.
        assertEquals("NOT_AUTHORIZED_TO_UPDATE", error(move(clerk, 400, small, "NEW/INIT")));
        // The clerk's only update rule is from NEW, so a DONE order refuses even the move back.
        assertEquals("DONE/COMPLETE DONE/COMPLETE", state(small));

        // Rejected by the approver, whose row names an escalation config without delegates.
        final String rejected = order("Big");
        move(clerk, 200, rejected, "SUBMITTED/APPRWIP");
        // The escalation config is created through the route and then named on the work list row,
        // so the reject runs against a config that has no delegates.
        final String config = TestServer.call(200, "POST", "data/EscalationConfig", new Document("EscalationConfigName", RUN).toJson())
                .get("Data", Document.class).getString("nwId");
        TestData.sql("UPDATE tenant.worklist SET nwData = nwData || jsonb_build_object('EscalationConfig', ?::text)"
                + " WHERE nwData->>'WorkflowTransactionId' = ?", config, rejected);
        as(approver, 200, "POST", "syslib/reject", new Document("nwId", workList(rejected)));
        assertEquals("REJECTED/COMPLETE WfBig SUBMITTED/APPRWIP", state(rejected));
        // The rejection count is 1 and the AUTO00 transition with condition REJECT has moved the
        // order to REJECTED/COMPLETE.
        assertEquals("REJECT APPRDONE 0 1 wfapprover:REJECT", approval(rejected));

        // Recalled: only by the one who asked, and with a reason.
        final String recalled = order("Big");
        move(clerk, 200, recalled, "SUBMITTED/APPRWIP");
        final String approvalId = TestData.sql("SELECT nwId::text FROM tenant.approvalinstance WHERE nwData->>'WorkflowTransactionId' = ?",
                recalled);
        final Document recall = new Document("WorkflowApprovalId", approvalId).append("WorkflowTable", TABLE);
        // The clerk's first recall has no reason and is refused for that; the approver's attempt
        // then has a reason but is not the requester.
        assertEquals("WITHDRAW_EMPTY_REASON", error(as(clerk, 400, "POST", "syslib/recall", recall)));
        recall.append("Reason", "wrong amount");
        assertEquals("ONLY_REQUESTING_USER_CAN_WITHDRAW", error(as(approver, 400, "POST", "syslib/recall", recall)));
        assertEquals("SUBMITTED/APPRWIP WfBig SUBMITTED/APPRWIP", state(recalled));
        as(clerk, 200, "POST", "syslib/recall", recall);
        // The RECALL transition returns the order to NEW/INIT; the note still holds the submitted
        // state.
        assertEquals("NEW/INIT WfBig SUBMITTED/APPRWIP", state(recalled));
        assertEquals("RECALL APPRDONE 0 0 wfapprover:RECALL", approval(recalled));
    }

    @Test
    void anApprovalOfRolesAloneIsAsked() throws Exception {
        // Stored through the route with no user of its own: its approvers are the admin's role's users.
        TestServer.call(200, "POST", "data/Approvals", new Document("ApprovalName", "WfRoles").append("ApprovalType", "APPR")
                .append("ApprovalWorkflowName", WF).append("ApprovalAmount", "FIRST").append("Application", "WfApp")
                .append("ApprovalUserList", List.of()).append("ApprovalRoles", List.of(new Document("Role", "Administrator"))).toJson());
        // The role is entered as its own parent, so the flattened hierarchy resolves Administrator
        // to itself when its users are gathered.
        TestServer.call(200, "POST", "data/FlattenedRoleHierarchy", new Document("ChildRoleName", "Administrator")
                .append("ParentRoleName", "Administrator").toJson());
        final String id = order("Big");
        move(clerk, 200, id, "ASKED/APPRWIP");
        // Other tests may give more users the role; the admin is one of those asked.
        final String asked = approval(id);
        // Only a prefix and the admin's row are checked, because the list of users holding the
        // role can grow.
        assertTrue(asked.startsWith("APPRWIP APPRWIP 0 0 ") && asked.contains("admin:UNOPEN"), asked);
    }

    @Test
    void anApprovalWithNoUserListIsAskedOfItsRoles() throws Exception {
        // No ApprovalUserList at all, only a role: its users are asked.
        TestData.put("core", "Approvals", "ApprovalName", new Document("ApprovalName", "WfNoList").append("ApprovalType", "APPR")
                .append("ApprovalWorkflowName", WF).append("ApprovalAmount", "FIRST").append("Application", "WfApp")
                .append("ApprovalRoles", List.of(new Document("Role", "Administrator"))));
        TestServer.call(200, "POST", "data/FlattenedRoleHierarchy", new Document("ChildRoleName", "Administrator")
                .append("ParentRoleName", "Administrator").toJson());
        // The transition is added while the server runs, so the cached workflows must be cleared
        // before it is used.
        transition(TestData.sql("SELECT nwId::text FROM core.workflowheader WHERE nwData->>'WorkflowName' = ?", WF), "WfBig",
                "NEW/INIT", "MANUAL", null, "LISTLESS/APPRWIP", "WfNoList");
        WorkflowUtilities.clearCaches();
        final String id = order("Big");
        move(clerk, 200, id, "LISTLESS/APPRWIP");
        final String asked = approval(id);
        assertTrue(asked.startsWith("APPRWIP APPRWIP 0 0 ") && asked.contains("admin:UNOPEN"), asked);
    }

    @Test
    void anApprovalIsCheckedBeforeItIsSaved() throws Exception {
        final Document approval = new Document("ApprovalName", "WfOther").append("ApprovalType", "APPR")
                .append("ApprovalWorkflowName", WF).append("Application", "WfApp");
        // A valid approval comes back unchanged in Data.
        assertEquals(approval, TestServer.call(200, "POST", "syslib/workflowApprovalValidation", approval.toJson()).get("Data"));
        approval.remove("Application");
        assertEquals("EMPTY_APPLICATION", error(TestServer.call(400, "POST", "syslib/workflowApprovalValidation", approval.toJson())));
        // append replaces the values of existing keys, so the same document becomes a NOTIF of a
        // workflow that is not defined.
        approval.append("ApprovalType", "NOTIF").append("ApprovalWorkflowName", "WfNone");
        assertEquals("WORKFLOW_DEFINITION_EMPTY", error(TestServer.call(400, "POST", "syslib/workflowApprovalValidation",
                approval.toJson())), "a notification needs no application, but its workflow must exist");
    }

    @Test
    void theHeadersWildcardPostRunBlocksAreCompiledIntoTheTransitionsTheyMatch() throws Exception {
        // Two wildcard blocks: sequence 5 limited to the DONE state, and sequence 1 with no state,
        // which matches every transition.
        final Document header = TestServer.post("data/WorkflowHeader", new Document("WorkflowName", "WfWild").append("TableSchema", TABLE)
                .append("Lifecycle", "base").append("SystemGroup", "System").append("WorkflowWildcardedPostRunLogicBlocks", List.of(
                        new Document("LogicBlockSequence", 5).append("WorkflowToState", "DONE").append("WorkflowLogicBlock", "WfDone"),
                        new Document("LogicBlockSequence", 1).append("WorkflowLogicBlock", "WfAll"))));
        for (String to : List.of("DONE", "REJECTED")) {
            // Each transition has its own block at sequence 3, between the two wildcard ones.
            detail(header.getString("nwId"), "WfWild", to, new Document("LogicBlockSequence", 3).append("WorkflowLogicBlock", "WfOwn"));
        }
        TestServer.post("logicblock/WorkflowHeader/WorkflowCompilePostRunLBs", header);
        // Blocks are merged in sequence order: DONE gets WfAll(1), WfOwn(3), WfDone(5); REJECTED
        // lacks WfDone, whose state does not match. ORDER BY 1 sorts the rows by their text.
        assertEquals(List.of("DONE WfAll,WfOwn,WfDone", "REJECTED WfAll,WfOwn"), TestData.rows("SELECT concat(nwData->>"
                + "'WorkflowToState', ' ', (SELECT string_agg(b->>'WorkflowLogicBlock', ',') FROM jsonb_array_elements(nwData->"
                + "'WorkflowCompiledPostRunLogicBlocks') b)) FROM core.workflowdetail WHERE nwData->>'nwHeaderId' = ? ORDER BY 1",
                header.getString("nwId")));
    }

    @Test
    void aCustomizedWorkflowKeepsTheRulesOfItsBaseButThoseItsWorkflowRulesSkip() throws Exception {
        TestData.table("WfRuled", "Tenant", "Main", "WfNo", null);
        final Document base = new Document("TableSchema", "WfRuled").append("Lifecycle", "base").append("SystemGroup", "System");
        // The base workflow is in production and its DONE transition has the post-run block
        // WfPost.
        detail(TestServer.post("data/WorkflowHeader", new Document(base).append("WorkflowName", "WfRuledBase")
                .append("WorkflowProduction", true)).getString("nwId"), "WfRuledBase", "DONE",
                new Document("LogicBlockSequence", 1).append("WorkflowLogicBlock", "WfPost"));
        final Document custom = TestServer.post("data/WorkflowHeader", new Document(base).append("WorkflowName", "WfRuledCust")
                .append("IsCustomization", true));
        // The customization's DONE transition has no post-run block, so validation finds the
        // base's edge missing.
        detail(custom.getString("nwId"), "WfRuledCust", "DONE", null);
        // The base's post run block is missing from the customization until its rules skip it.
        assertEquals("REQUIRED_EDGE_MISSING", error(TestServer.call(400, "POST", "syslib/workflowvalidation", custom.toJson())));
        // The skip rule names the same state, type and block as the base's edge, which lets the
        // next validation pass.
        TestServer.post("data/WorkflowRules", new Document("WorkflowDefinition", "WfRuledCust").append("WorkflowRulesRequiredEdgesUserDefined",
                List.of(new Document("UserDefinedRuleType", "SkipRule").append("Fields", new Document("WorkflowToState", "DONE")
                        .append("WorkflowToStateType", "COMPLETE").append("WorkflowLogicBlock", "WfPost")))));
        TestServer.call(200, "POST", "syslib/workflowvalidation", custom.toJson());
    }

    @Test
    void theAutoHandlerSetsBackEveryInstanceStuckInProcess() throws Exception {
        // More instances than one fetch of the handler's stream (5000 rows), unchanged for an hour.
        TestData.sql("INSERT INTO tenant.workflowinstance SELECT uuid_generate_v1(), jsonb_build_object('WorkflowInstanceState', 'PROCESS',"
                + " 'LocalRunId', ?::text), NULL, 'wfstuck', now(), 'setup', now() - interval '1 hour', 'setup',"
                + " '00000000-0000-0000-0000-000000000000' FROM generate_series(1, 5001)", ConfigProperties.getLocalRunId());
        // The rows carry this process's LocalRunId and an update time an hour old, and the pass is
        // run only for the wfstuck stripe.
        WorkflowAutoHandler.processForTestTenant("wfstuck");
        // The delete both cleans up and reports: "NORMAL:5001" means that all 5001 rows, one more
        // than a single fetch, ended in NORMAL.
        assertEquals("NORMAL:5001", TestData.sql("WITH d AS (DELETE FROM tenant.workflowinstance WHERE nwTenantStripe = 'wfstuck'"
                + " RETURNING nwData->>'WorkflowInstanceState' AS s) SELECT string_agg(DISTINCT s, ',') || ':' || count(*) FROM d"));
    }

    /** A transition of the header from NEW/INIT to the state (of type COMPLETE), with its post run block, through the route. */
    private static void detail(String header, String workflow, String to, Document postRun) throws Exception {
        // The type "*" matches any workflow type, and a null postRun stores a null block list.
        TestServer.post("data/WorkflowDetail", new Document("nwHeaderId", header).append("WorkflowName", workflow)
                .append("WorkflowTypeNameLookup", "*").append("WorkflowFromState", "NEW").append("WorkflowFromStateType", "INIT")
                .append("WorkflowToState", to).append("WorkflowToStateType", "COMPLETE").append("WorkflowTriggerType", "MANUAL")
                .append("WorkflowTransitionPostRunLogicBlocks", postRun == null ? null : List.of(postRun)));
    }
}
