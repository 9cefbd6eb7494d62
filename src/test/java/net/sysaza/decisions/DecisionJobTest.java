/*
 * Tests decisions that are posted as Decisions records through the data API and then evaluated by
 * DecisionEngine. They cover three things: a decision choosing the template of each bounce notice,
 * hit policies with chained decisions and their error codes, and the checks of validateDecision.
 * Helpers build the records: definition for the base record, decision to override type and hit
 * policy and post it, rule and test for rules, template and definition for messages. The run
 * helper sends a record through the engine and turns each output into an "action details" string,
 * and code and validate pull out error codes. Every stored name gets the RUN suffix from the
 * helpers, so test code passes bare names.
 */
package net.sysaza.decisions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.decisions.exceptions.NwDecisionException;
import net.sysaza.decisions.outputs.TestDecisionOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.camunda.bpm.dmn.engine.impl.hitpolicy.DmnHitPolicyException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Decisions stored as metadata (Decisions records, inserted over the API) and evaluated by the program
 * with the DMN engine:
 * a message definition whose template selector is the decision engine lets its decision choose the
 * template of each message, or send none; decisions are checked by the system library call
 * validateDecision.
 */
class DecisionJobTest {

    /**
     * Suffix for this run: the nanosecond clock written in base 36. Each helper appends it to the
     * names it stores, and run appends it to the name it evaluates. The one exception is the empty
     * name, which run passes as is so that DECISION_NAME_EMPTY_WHEN_EXECUTING can be reached.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Used both as each decision's DecisionTable1 and as the key under which run hands the record
     * to the engine, so rule inputs read fields of that record.
     */
    private static final String TABLE = "DecOrders";

    /**
     * Runs once for the class: it starts the server and creates the table before any decision
     * refers to it.
     */
    @BeforeAll
    static void definitions() throws Exception {
        TestServer.start();
        // DecQty is a Number and DecDue a Date. Declaring DecDue as a Date is what lets
        // validateDecision reject it later with UNSUPPORTED_INPUT_DATA_ITEM_TYPE.
        TestData.table(TABLE, "Tenant", "Main", "DecQty:Number,DecRegion,DecNote,DecDue:Date", null);
    }

    /**
     * A bounce of a DecSent message raises the DecBounced event, and DecNotice listens to that
     * event. DecNotice's decision DecBounce looks at ENPStatusInfo and either picks a template or
     * sends nothing. The test checks which notices end up stored.
     */
    @Test
    void theDecisionOfAMessageDefinitionChoosesTheTemplateOfEachMessage() throws Exception {
        // The event carries one payload entry of table EmailNotificationPayload. That is the table
        // DecBounce reads, so the decision gets the bounce's status info as its input.
        TestData.put("core", "BusinessEventDefinitions", "BusinessEventName", new Document("BusinessEventName", "DecBounced" + RUN)
                .append("Lifecycle", "base").append("BusinessEventPayloadEntries", List.of(new Document("PayloadEntryName", "Bounce")
                        .append("PayloadEntryTable", "EmailNotificationPayload"))));
        // Templates are stored as "Dec" + name + RUN, which is the name the rules below refer to.
        // The placeholder in the title is filled with the recipient, as the final assertion shows.
        template("Unknown", "Unknown user {*ENPRecipientEmail*}");
        template("Full", "Mailbox full {*ENPRecipientEmail*}");
        // DecSent names DecBounced as the event raised when its mail bounces. It picks its own
        // template by direct reference, so no decision runs for it.
        definition("DecSent", new Document("MessageTemplateSelector", "TemplateReference").append("MessageTemplateRef", "DecUnknown" + RUN)
                .append("BusinessEventTextTL", "DecNone" + RUN).append("MessageDefBounceBusinessEvent", "DecBounced" + RUN));
        // DecNotice hands template choice to the DecBounce decision. Its BusinessEventTextTL ties
        // it to the DecBounced event, and it sends to a single email participant.
        definition("DecNotice", new Document("MessageTemplateSelector", "DecisionEngine").append("MessageTemplateDecision", "DecBounce" + RUN)
                .append("BusinessEventTextTL", "DecBounced" + RUN).append("MessageRulesSendTo", List.of(new Document("MessageRulePriority", 1)
                        .append("MessageParticipantFormat", "Email").append("MessageParticipantEmail", "postmaster@example.com"))));
        // FIRST hit policy, so the earliest matching rule wins. Rule one matches the exact text
        // "550 unknown user", rule two any text starting with "552", and rule three any text
        // starting with "4", which sends nothing. For example, "421 try later" fails rules one and
        // two, then hits rule three, so no notice is made.
        decision("DecBounce", "MESSAGING", "EmailNotificationPayload", "FIRST", new Document("DecisionTable1InputField1", "ENPStatusInfo"),
                rule("\"550 unknown user\"", "Msg_UseMessageTemplate").append("DecisionRuleActionMessageTemplate", "DecUnknown" + RUN),
                rule("starts with(?, \"552\")", "Msg_UseMessageTemplate").append("DecisionRuleActionMessageTemplate", "DecFull" + RUN),
                rule("starts with(?, \"4\")", "Msg_DoNotSend"));

        // The tenant's outbound mail is off in this zone: messages are stored, not sent.
        TestData.put("cloud", "TenantConfig", "TenantConfigZone", new Document("TenantConfigZone", "local").append("OutboundMail", "Off"));
        // The finally block removes the zone config row even when a bounce fails, so outbound mail
        // is not left off for other tests.
        try {
            // Matches rule one, so a notice is sent with the DecUnknown template.
            bounce("550 unknown user");
            // Fails rule one's exact match and starts with "552", so DecFull is used.
            bounce("552 mailbox full");
            bounce("421 try later");
            // No rule matches: the decision names no template.
            bounce("554 rejected");
        } finally {
            // Deletes the row that the put above created, found by the base tenant stripe and the
            // local zone.
            TestData.sql("DELETE FROM cloud.tenantconfig WHERE nwTenantStripe = '_base' AND nwData->>'TenantConfigZone' = 'local'");
        }
        // Only two notices exist: the 421 bounce hit Msg_DoNotSend and the 554 bounce matched
        // nothing. The titles are joined in creation order, taking the first content entry (index
        // 0) of each record.
        assertEquals("Unknown user a@example.com,Mailbox full a@example.com", TestData.sql("SELECT string_agg(nwData->'MessageContent'->0->>"
                + "'MessageTitle', ',' ORDER BY nwCreatedDate) FROM tenant.messagerecords WHERE nwData->>'MessageDefName' = ?", "DecNotice" + RUN));
    }

    /**
     * Checks COLLECT, FIRST and UNIQUE hit policies, rules that chain to another decision through
     * DecisionRuleNextDecision, and the error codes of bad runs.
     */
    @Test
    void hitPoliciesChainsAndEvaluationErrors() throws Exception {
        // Trace for DecQty 20 and DecRegion "EU". Rule one matches "> 10" and gives "TestAction1
        // big". Rule two matches "EU", gives "TestAction2 eu", then runs DecFirst, which adds
        // "TestAction3 first". Rule three has empty inputs and matches anything, but having no
        // action it only writes "seen" into DecNote.
        decision("DecCollect", "TEST", TABLE, "COLLECT", new Document("DecisionTable1InputField1", "DecQty")
                        .append("DecisionTable1InputField2", "DecRegion").append("DecisionTable1OutputField1", "DecNote"),
                test("> 10", "", "TestAction1", "big"),
                test("", "\"EU\"", "TestAction2", "eu").append("DecisionRuleNextDecision", "DecFirst" + RUN),
                test("", "", null, null).append("DecisionRuleTable1Output1Value", new Document("dataItemValue", "seen")));
        // FIRST: the earliest matching rule is the only one that counts. DecQty 20 stops at "> 5",
        // while 3 fails it and falls to "> 1".
        decision("DecFirst", "TEST", TABLE, "FIRST", new Document("DecisionTable1InputField1", "DecQty"),
                test("> 5", null, "TestAction3", "first"), test("> 1", null, "TestAction1", "second"));
        // Both rules match any DecQty above 5, which UNIQUE does not allow.
        decision("DecUnique", "TEST", TABLE, "UNIQUE", new Document("DecisionTable1InputField1", "DecQty"),
                test("> 5", null, "TestAction3", "a"), test("> 1", null, "TestAction1", "b"));
        // The empty input matches any quantity, so A always chains to B and B back to A. The
        // engine has to detect this loop rather than recurse.
        decision("DecCycleA", "TEST", TABLE, "FIRST", new Document("DecisionTable1InputField1", "DecQty"),
                test("", null, "TestAction1", "a").append("DecisionRuleNextDecision", "DecCycleB" + RUN));
        decision("DecCycleB", "TEST", TABLE, "FIRST", new Document("DecisionTable1InputField1", "DecQty"),
                test("", null, "TestAction1", "b").append("DecisionRuleNextDecision", "DecCycleA" + RUN));

        // The context is closed when the block ends, after every run and assertion that uses it.
        try (NwContext ctx = TestData.adminContext()) {
            // Every matching rule in order, each followed by the outputs of the decision it chains to;
            // a rule without action only sets the output field of the driving record.
            final Document order = new Document("DecQty", 20).append("DecRegion", "EU");
            assertEquals(List.of("TestAction1 big", "TestAction2 eu", "TestAction3 first"), run(ctx, "DecCollect", order));
            assertEquals("seen", order.getString("DecNote"));
            assertEquals(List.of("TestAction1 second"), run(ctx, "DecFirst", new Document("DecQty", 3)));
            // DecQty 1 and region US fail rules one and two. Rule three matches but has no action,
            // so no output is produced.
            assertEquals(List.of(), run(ctx, "DecCollect", new Document("DecQty", 1).append("DecRegion", "US")));
            // UNIQUE: one rule may match, not two.
            assertEquals(List.of("TestAction1 b"), run(ctx, "DecUnique", new Document("DecQty", 3)));
            // Six matches both rules of the UNIQUE decision. The DMN library's own exception
            // reaches the caller.
            assertThrows(DmnHitPolicyException.class, () -> run(ctx, "DecUnique", new Document("DecQty", 6)));

            assertEquals(NwDecisionException.ErrorCode.CYCLICAL_RECURSIVE_DECISION_SETUP_DETECTED, code(ctx, "DecCycleA", new Document("DecQty", 1)));
            // The empty name is not suffixed by run, so it reaches the engine as an empty string.
            assertEquals(NwDecisionException.ErrorCode.DECISION_NAME_EMPTY_WHEN_EXECUTING, code(ctx, "", new Document()));
            // DecNone + RUN was never stored, so loading it fails.
            assertEquals(NwDecisionException.ErrorCode.FAILED_TO_LOAD_DECISION_FROM_DB, code(ctx, "DecNone", new Document()));
            // A workflow field at the top level of the driving record is refused before any rule
            // runs.
            assertEquals(NwDecisionException.ErrorCode.WORKFLOW_FIELD_DETECTED_TOP_LEVEL, code(ctx, "DecFirst",
                    new Document("DecQty", 1).append("WorkflowCurrentState", "Open")));
        }
    }

    /**
     * Shows that reaching the same decision twice from sibling rules is not taken for a cycle: the
     * whole chain runs once per rule.
     */
    @Test
    void twoRulesChainingToTheSameDecisionRunItEachTime() throws Exception {
        // DecQty 5 matches both rules, and each chains to DecMid, which in turn chains to DecLeaf.
        decision("DecTwice", "TEST", TABLE, "COLLECT", new Document("DecisionTable1InputField1", "DecQty"),
                test("> 1", null, "TestAction1", "one").append("DecisionRuleNextDecision", "DecMid" + RUN),
                test("> 2", null, "TestAction2", "two").append("DecisionRuleNextDecision", "DecMid" + RUN));
        decision("DecMid", "TEST", TABLE, "FIRST", new Document("DecisionTable1InputField1", "DecQty"),
                test("", null, "TestAction3", "mid").append("DecisionRuleNextDecision", "DecLeaf" + RUN));
        decision("DecLeaf", "TEST", TABLE, "FIRST", new Document("DecisionTable1InputField1", "DecQty"),
                test("", null, "TestAction1", "leaf"));
        try (NwContext ctx = TestData.adminContext()) {
            // Outputs come depth first: a rule's own output, then everything from its chain, then
            // the next rule.
            assertEquals(List.of("TestAction1 one", "TestAction3 mid", "TestAction1 leaf", "TestAction2 two", "TestAction3 mid",
                    "TestAction1 leaf"), run(ctx, "DecTwice", new Document("DecQty", 5)));
        }
    }

    /**
     * Posts decision definitions straight to validateDecision without storing them. It expects the
     * valid one to be echoed back, and each broken copy to fail with its own first error code.
     */
    @Test
    void validateDecisionChecksTheDefinition() throws Exception {
        // A TRANS block. The QueueLogicBlock rule below must reject it with
        // LOGIC_BLOCK_NOT_BACKGROUND.
        TestData.handThrownBlock("DecBlock", TABLE, "TRANS", Object.class);
        // Built only, never posted. It is the base for every case below.
        final Document valid = definition("DecValid", TABLE, new Document("DecisionTable1InputField1", "DecQty")
                .append("DecisionTable1OutputField1", "DecNote"), test("> 1", null, "TestAction1", "x"));
        // On success the endpoint answers with the definition, including its suffixed
        // DecisionName.
        assertEquals(valid.getString("DecisionName"), TestServer.call(200, "POST", "syslib/validateDecision", valid.toJson())
                .get("Data", Document.class).getString("DecisionName"));

        // Each case copies valid and changes a single key; append replaces the key if it already
        // exists. That way each case fails for one reason.
        assertEquals("TABLE_NOT_FOUND", validate(new Document(valid).append("DecisionTable1", "DecNoTable")));
        assertEquals("INPUT_FIELD_NOT_ON_TABLE", validate(new Document(valid).append("DecisionTable1InputField2", "DecOther")));
        assertEquals("UNSUPPORTED_INPUT_DATA_ITEM_TYPE", validate(new Document(valid).append("DecisionTable1InputField2", "DecDue")));
        assertEquals("OUTPUT_FIELD_NOT_ON_TABLE", validate(new Document(valid).append("DecisionTable1OutputField2", "DecOther")));
        // An empty list of rules.
        assertEquals("NO_DECISION_RULES", validate(new Document(valid).append("DecisionRules", List.of())));
        // This copy drops the hit policy entirely, so it fails while being read into an object
        // rather than in a later check.
        final Document noPolicy = new Document(valid);
        noPolicy.remove("DecisionHitPolicy");
        assertEquals("DESERIALIZATION__MISSING_FIELD", validate(noPolicy));
        // DecNoBlock was never defined.
        assertEquals("LOGIC_BLOCK_DOESNT_EXIST", validate(new Document(valid).append("DecisionRules", List.of(
                test("", null, "QueueLogicBlock", "DecNoBlock")))));
        assertEquals("LOGIC_BLOCK_NOT_BACKGROUND", validate(new Document(valid).append("DecisionRules", List.of(
                test("", null, "QueueLogicBlock", "DecBlock")))));
        // A rule that leads back to the decision being checked.
        decision("DecBack", "TEST", TABLE, "FIRST", new Document("DecisionTable1InputField1", "DecQty"),
                test("", null, "TestAction1", "b").append("DecisionRuleNextDecision", valid.getString("DecisionName")));
        // The checked definition chains to DecBack, and DecBack is stored pointing back to the
        // checked one's name. The loop is found even though the checked definition itself is not
        // stored.
        assertEquals("INFINITE_RECURSION_DETECTED", validate(new Document(valid).append("DecisionRules", List.of(
                test("", null, "TestAction1", "a").append("DecisionRuleNextDecision", "DecBack" + RUN)))));
    }

    /**
     * Runs a decision on one record. The record is passed under TABLE and the name gets RUN unless
     * it is empty. Each output is turned into "action details".
     */
    private static List<String> run(NwContext ctx, String name, Document record) throws Exception {
        final List<String> outputs = new ArrayList<>();
        for (TestDecisionOutput output : DecisionEngine.getInstance().executeDecision(ctx, Map.of(TABLE, record), name.isEmpty() ? ""
                : name + RUN, TestDecisionOutput.class)) {
            outputs.add(output.getAction() + " " + output.getActionDetails());
        }
        return outputs;
    }

    /**
     * Fails unless the run throws NwDecisionException, and returns that exception's error code.
     */
    private static Object code(NwContext ctx, String name, Document record) {
        return assertThrows(NwDecisionException.class, () -> run(ctx, name, record)).getErrorCode();
    }

    /**
     * Expects HTTP 400 and returns the code of the first entry in ErrorMessages.
     */
    private static String validate(Document decision) throws Exception {
        return TestServer.call(400, "POST", "syslib/validateDecision", decision.toJson()).getList("ErrorMessages", Document.class)
                .get(0).getString("ErrorCode");
    }

    /** A decision record as the API would store it. */
    private static Document definition(String name, String table, Document fields, Document... rules) {
        // Defaults are base lifecycle, TEST type and FIRST hit policy. Rules keep the order they
        // were given in.
        final Document decision = new Document("DecisionName", name + RUN).append("Lifecycle", "base").append("DecisionType", "TEST")
                .append("DecisionTable1", table).append("DecisionHitPolicy", "FIRST").append("DecisionRules", List.of(rules));
        // Merged after the defaults, so the caller's fields can add input and output fields or
        // replace any default.
        decision.putAll(fields);
        return decision;
    }

    /**
     * Stores the definition with the given type and hit policy, which replace the defaults, and
     * expects HTTP 200 from the data API.
     */
    private static void decision(String name, String type, String table, String hitPolicy, Document fields, Document... rules) throws Exception {
        TestServer.call(200, "POST", "data/Decisions", definition(name, table, fields, rules).append("DecisionType", type)
                .append("DecisionHitPolicy", hitPolicy).toJson());
    }

    /**
     * A rule with one input expression and an action, as the messaging decision uses.
     */
    private static Document rule(String input, String action) {
        return new Document("DecisionRuleTable1Input1Expression", new Document("ExpressionFormula", input)).append("DecisionRuleAction", action);
    }

    /**
     * A null input2 leaves out the second input expression. An empty formula is kept and matches
     * any value, as the runs above show. A null action gives a rule with no action, to which the
     * caller may add an output value.
     */
    private static Document test(String input1, String input2, String action, String details) {
        final Document rule = new Document("DecisionRuleTable1Input1Expression", new Document("ExpressionFormula", input1));
        if (input2 != null) {
            rule.append("DecisionRuleTable1Input2Expression", new Document("ExpressionFormula", input2));
        }
        return action == null ? rule : rule.append("DecisionRuleAction", action).append("DecisionRuleActionDetails", details);
    }

    /**
     * One email content entry whose title is the given text, so the stored message's title shows
     * which template was chosen.
     */
    private static void template(String name, String title) throws Exception {
        TestData.put("tenant", "MessageTemplates", "MessageTemplateName", new Document("MessageTemplateName", "Dec" + name + RUN)
                .append("SystemGroup", "System").append("ProductModule", "System").append("MessageTemplateContent",
                        List.of(new Document("MessageTitle", title).append("MessageBody", "Undelivered")
                                .append("MessageTransport", "Email").append("MessageSendFromType", "Email"))));
    }

    /**
     * Stores an active message definition; the caller's fields set its template selector and
     * events.
     */
    private static void definition(String name, Document fields) throws Exception {
        final Document definition = new Document("MessageDefName", name + RUN).append("MessageIsActive", true)
                .append("SystemGroup", "System").append("ProductModule", "System");
        definition.putAll(fields);
        TestData.put("tenant", "MessageDefinition", "MessageDefName", definition);
    }

    /** A permanent bounce of a message sent to a@example.com by the definition DecSent. */
    private static void bounce(String code) throws Exception {
        // For example, "550 unknown user" gives "dec-" + RUN + "550". The four codes differ in
        // their first three characters, so each bounce gets its own message id.
        final String id = "dec-" + RUN + code.substring(0, 3);
        // A sent DecSent message with one recipient, stored under the same MessageEmailId that the
        // bounce refers to.
        TestData.put("tenant", "MessageRecords", "MessageEmailId", new Document("MessageEmailId", id).append("MessageDefName", "DecSent" + RUN)
                .append("MessageAuditStatus", "Sent").append("MessageAuditToList", List.of(new Document("MessageAuditTo", "a@example.com")
                        .append("MessageTransport", "Email").append("MessageAuditStatus", "Sent"))));
        // PATCH to the internal notification endpoint, expecting 204. The diagnostic code is what
        // the DecBounce rules are matched against, which the final title assertion depends on.
        TestServer.send(204, HttpRequest.newBuilder(URI.create(TestServer.URL + "internal/EmailNotification")).method("PATCH",
                HttpRequest.BodyPublishers.ofString(new Document("notificationType", "Bounce").append("mail", new Document("messageId", id))
                        .append("nwTenant", "_base").append("nwZone", "local").append("nwUser", "admin").append("bounce",
                                new Document("bounceType", "Permanent").append("bounceSubType", "General").append("bouncedRecipients",
                                        List.of(new Document("emailAddress", "a@example.com").append("diagnosticCode", code)))).toJson())));
    }
}
