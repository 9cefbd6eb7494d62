/*
 * Tests merge-text templates through the running server. Setup creates the MergeGuests table,
 * stores the MergeGreeting template with name and city hints, and stores a logic block whose
 * single CreateInterpolatedMessage action fills that template from the record's fields. It then
 * asks the server to generate the block and polls until its status is Active. Tests post records
 * to the block through greet and read its first message, or post templates to the validation block
 * through check. template rewrites the one shared MergeGreeting record, so a test that changes it
 * sets it back.
 */
package net.sysaza.textinterpolation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.sysaza.server.TestData;
import net.sysaza.server.TestServer;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Merge texts as the program uses them: a logic block's interpolated message (action
 * CreateInterpolatedMessage) fills the template of a MergeTextTemplates record with values of the
 * record it runs on; the hand-thrown block MergeTextTemplateValidationLB checks a template.
 */
class MergeTextJobTest {

    private static final String TABLE = "MergeGuests";

    @BeforeAll
    static void definitions() throws Exception {
        TestServer.start();
        TestData.table(TABLE, "Tenant", "Main", "MergeGuestName,MergeGuestCity", null);
        // The template is stored before the block that names it is generated.
        template("TEXT", "Hello ${name} from ${city}!");
        // The message goes to the block's own list, so it comes back in the reply's ErrorMessages;
        // severity and style are constants, and the two inputs are read from the record's fields.
        TestData.put("core", "LogicBlocks", "LogicBlock", new Document("LogicBlock", "MergeGreet").append("TableSchema", TABLE)
                .append("Lifecycle", "base").append("ProductModule", "Merge").append("SystemGroup", "System").append("PublicPrivate", "PUB")
                .append("BlockType", "TRANS").append("LogicBlockData", Document.parse("{LogicBlockActions: [{logicInstance: {LogicActionId:"
                        + " 'CreateInterpolatedMessage', guid: 'g1', outputMessageList: 'currentLB', mergeTextTemplate: 'MergeGreeting',"
                        + " messageSeverity: " + operand("Warning") + ", messageStyle: " + operand("Alert") + ", logicInsertInputs: ["
                        + input("name", "MergeGuestName") + ", " + input("city", "MergeGuestCity") + "]}}]}")));
        // Removing the old status row means the loop below can only see the status written by this
        // generation request.
        TestData.sql("DELETE FROM core.logicblocksstatus WHERE nwData->>'LogicBlock' = 'MergeGreet'");
        TestServer.call(200, "POST", "syslib/genLBAndDependencies", "{LogicBlock: 'MergeGreet', Lifecycle: 'base'}");
        String status = null;
        // Polls at most 120 times at 250 ms, about 30 seconds, and stops at the first non-null
        // status.
        for (int i = 0; i < 120 && status == null; i++) {
            Thread.sleep(250);
            status = TestData.sql("SELECT nwData->>'GenerationStatus' FROM core.logicblocksstatus WHERE nwData->>'LogicBlock' = 'MergeGreet'");
        }
        assertEquals("Active", status);
    }

    @Test
    void aLogicBlockMessageFillsTheTemplateWithTheRecord() throws Exception {
        // The template is set again at the start because another test changes it and test order is
        // not fixed.
        template("TEXT", "Hello ${name} from ${city}!");
        final Document reply = greet("{MergeGuestName: 'Ada', MergeGuestCity: 'Oslo'}");
        // Severity becomes ErrorType, the template's name ErrorCode, the filled text ErrorMessage
        // and the style MessageType.
        assertEquals(List.of(new Document("ErrorType", "Warning").append("ErrorCode", "MergeGreeting").append("ErrorMessage", "Hello Ada from Oslo!")
                .append("MessageType", "Alert")), reply.getList("ErrorMessages", Document.class));
        // The record itself comes back unchanged under Data.
        assertEquals(Document.parse("{MergeGuestName: 'Ada', MergeGuestCity: 'Oslo'}"), reply.get("Data"));
    }

    @Test
    void theTemplateOfItsTypeAndWhatItLacks() throws Exception {
        // The template of the record's type is read each time; a value the record lacks is blank.
        template("TEXT_AREA", "Dear ${name},\n${city}${zip}.");
        // With city and zip absent, "Dear ${name},\n${city}${zip}." becomes "Dear Ada,\n.".
        assertEquals("Dear Ada,\n.", message(greet("{MergeGuestName: 'Ada'}")));
        TestData.sql("DELETE FROM core.mergetexttemplates WHERE nwData->>'MergeTextTemplateName' = 'MergeGreeting'");
        final Document missing = greet("{MergeGuestName: 'Ada'}");
        // With the template gone, the message is a load error naming the table and the key it
        // looked up.
        assertEquals("LOAD-00001: MergeTextTemplates, { MergeTextTemplateName: MergeGreeting}", message(missing));
        // The block still returns the record even though the template could not be loaded.
        assertEquals(Document.parse("{MergeGuestName: 'Ada'}"), missing.get("Data"));
        // Restores the TEXT template for the other tests.
        template("TEXT", "Hello ${name} from ${city}!");
    }

    @Test
    void theValidationBlockChecksTheTemplateAgainstItsTypeHints() throws Exception {
        assertEquals(List.of(), check(new Document("TranslationValue", "Hi ${name} ${city}"), "name", "city"));
        // ${zip} has no hint, which is an error; the city hint is used by no placeholder, which is
        // only a warning; the error is listed first.
        assertEquals(List.of("Error MISSING_TYPE_HINT", "Warning EXTRA_TYPE_HINT"), check(new Document("TranslationValue", "Hi ${name} ${zip}"),
                "name", "city"));
        // A keyed value that is not valid JSON makes the template syntax invalid.
        assertEquals(List.of("Error SYNTAX_INVALID"), check(new Document("TranslationValue", "Hi ${name \"fmt\": {bad}}"), "name"));
        // A keyed value may hold an object of its own.
        assertEquals(List.of(), check(new Document("TranslationValue", "Hi ${name \"fmt\": {\"a\": {\"b\": 1}}} ${city}"), "name", "city"));
        // A template given as text stands for the stored template of that name.
        assertEquals(List.of("Warning EXTRA_TYPE_HINT"), check("Hi", "name", "city", "extra"));
    }

    private static List<String> check(Object text, String... hints) throws Exception {
        // The text goes under MergeTextTemplateText as given, so it may be a translation document
        // or a plain string.
        final Document record = new Document("MergeTextTemplateName", "MergeGreeting").append("MergeTextTemplateType", "TEXT")
                .append("Lifecycle", "base").append("MergeTextTemplateText", text).append("MergeTextTemplateTypeHints", hints(hints));
        // Each message is reduced to "ErrorType ErrorCode", for example "Warning EXTRA_TYPE_HINT".
        return TestServer.call(200, "POST", "logicblock/MergeTextTemplates/MergeTextTemplateValidationLB", record.toJson()).getList("ErrorMessages", Document.class)
                .stream().map(message -> message.getString("ErrorType") + " " + message.getString("ErrorCode")).toList();
    }

    private static Document greet(String record) throws Exception {
        return TestServer.call(200, "POST", "logicblock/" + TABLE + "/MergeGreet", record);
    }

    private static String message(Document reply) {
        // Only the first message is read; each of this file's calls expects one.
        return reply.getList("ErrorMessages", Document.class).get(0).getString("ErrorMessage");
    }

    private static void template(String type, String text) throws Exception {
        // Stored by template name, so each call replaces the one MergeGreeting record; the text
        // field depends on the type and the hints are always name and city.
        TestData.put("core", "MergeTextTemplates", "MergeTextTemplateName", new Document("MergeTextTemplateName", "MergeGreeting")
                .append("MergeTextTemplateType", type).append("Lifecycle", "base")
                .append(type.equals("TEXT") ? "MergeTextTemplateText" : "MergeTextTemplateTextArea", new Document("TranslationValue", text))
                .append("MergeTextTemplateTypeHints", hints("name", "city")));
    }

    private static List<Document> hints(String... inputs) {
        // Every hint is declared with type TEXT.
        return List.of(inputs).stream().map(input -> new Document("MergeTextTemplateTypeHintInput", input)
                .append("MergeTextTemplateTypeHintInputType", "TEXT")).toList();
    }

    private static String operand(String value) {
        return "{ValueType: 'Constant', Value: '" + value + "', DataType: 'Text'}";
    }

    private static String input(String name, String field) {
        // A field input takes its value from the named field of the document the block runs on.
        return "{fieldName: '" + name + "', valueType: 'Field', value: '" + field + "', dataType: 'Text', docSourceNameFrom: 'lbdriver'}";
    }
}
