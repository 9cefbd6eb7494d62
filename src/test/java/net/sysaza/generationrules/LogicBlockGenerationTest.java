/*
 * Drives logic block generation. It reads stored action JSON into action contracts, flattens their
 * nested true and false paths, and queries them with visitors for created objects, named blocks,
 * tables and written fields. It also converts a first-version call into a call plus an assignment.
 * Finally it builds Java source from a whole block definition and compiles it in memory. It then
 * loads the bytes with RuleClassLoader, wraps the class as a metadata-driven block and runs it on
 * a record through LogicBlockExecutor.
 */
package net.sysaza.generationrules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockExecutor;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockResult;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock.MetadataDrivenLogicBlockBuilder;
import net.sysaza.generationrules.actiontype.exception.LBGenerationRuntimeException;
import net.sysaza.generationrules.buildercontracts.LogicBlockActionContractSupplier.EmptyAction;
import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.Update;
import net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues.AssignValues;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblock_old_lame.CallLogicBlockBaseOldLame;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallHDLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.calllogicblockv2.CallSingleLogicBlock;
import net.sysaza.generationrules.buildercontracts.actioncontracts.query.Query;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.buildercontracts.interfaces.CreatesFirstLevelObjectsVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo.FirstLevelObjectType;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsLogicBlocksVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsTablesVisitor;
import net.sysaza.generationrules.buildercontracts.interfaces.WritesFieldsToDSNs;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.RuleClassLoader;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * A logic block's stored definition read into action contracts, and built into source that
 * ToolsMemoryCompile compiles and the runtime loads and runs, as the generation job does.
 */
class LogicBlockGenerationTest {

    /**
     * Shorthand for a data source object identified by its name, as the visitors report it.
     */
    private static FirstLevelObjectInfo dsn(String name) {
        return new FirstLevelObjectInfo(FirstLevelObjectType.DSN, name);
    }

    /**
     * One stored definition is checked through flattening, filtering and each visitor. The results
     * are compared position by position against the flattened list.
     */
    @Test
    void storedActionsBecomeContractsThatTheVisitorsRead() throws Exception {
        // A FetchWithLock holds an HD call and an Update on its true path, and a Comment and an
        // empty {} entry on its false path. At the top level come a temp table, a dynamic call, a
        // disabled queue and an entry with only a guid.
        final LogicBlockDataContract data = NwDataUtils.documentToObject(LogicBlockDataContract.class, Document.parse("""
                {LogicBlockActions: [
                  {logicInstance: {LogicActionId: "FetchWithLock", guid: "q", docSourceName: "ord", logicSchema: "Orders",
                    logicInstanceTrue: [
                      {logicInstance: {LogicActionId: "CallLogicBlockV2", guid: "c1", LogicBlockArchetype: "HD",
                        logicBlockName: "LbPrice", logicSchema: "Orders", docSourceName: "priced"}},
                      {logicInstance: {LogicActionId: "Update", guid: "u", docSourceName: "ord", logicInsertInputs: [
                        {fieldName: "Total", valueType: "Field", value: "Amount", docSourceNameFrom: "priced"},
                        {fieldName: "Note", valueType: "Variable", variable: "note"}]}}],
                    logicInstanceFalse: [{logicInstance: {LogicActionId: "Comment", guid: "c"}}, {}]}},
                  {logicInstance: {LogicActionId: "CreateTempTable", guid: "t", docSourceName: "tmp", logicSchema: "Lines"}},
                  {logicInstance: {LogicActionId: "CallLogicBlockDynamicV2", guid: "c2", logicSchema: "Lines",
                    logicBlockToCall: {ValueType: "Variable", Value: "lbName", DataType: "Text"}}},
                  {logicInstance: {LogicActionId: "QueueBackgroundLogicBlock", guid: "b", logicBlockName: "LbNightly", disabled: true}},
                  {logicInstance: {guid: "n"}}
                ]}"""));
        // Depth first: q, then its true path c1 and u, then its false path c, then t, c2, b and n.
        // The {} entry yields nothing, but "n", which has a guid and no action ID, still yields an
        // action.
        final List<LBActionContractBase> actions = ContainsNestedActions.flattenActionHierarchy(data.calledActions());
        assertEquals(List.of("q", "c1", "u", "c", "t", "c2", "b", "n"), actions.stream().map(LBActionContractBase::getGuid).toList(),
                "each action, then its true path, then its false path; entries without an action are skipped");
        // FetchWithLock is read as Query and Comment as EmptyAction.
        assertEquals(List.of(Query.class, CallHDLogicBlock.class, Update.class, EmptyAction.class),
                actions.subList(0, 4).stream().map(Object::getClass).toList());
        assertInstanceOf(CallSingleLogicBlock.class, actions.get(5), "a call without the HD archetype is a single record call");
        assertInstanceOf(EmptyAction.class, actions.get(7), "no action ID");
        // The filter removes q, being a Query, and b, being disabled. c1, u and c are gone too
        // although none is a Query or disabled, so a rejected action takes its nested paths with
        // it.
        assertEquals(List.of("t", "c2", "n"), ContainsNestedActions.flattenActionHierarchy(data.calledActions(),
                action -> !(action instanceof Query) && !action.isDisabled()).stream().map(LBActionContractBase::getGuid).toList());

        // Only q (dsn ord), c1 (dsn priced) and t (temp table tmp) create objects, each paired
        // with its logicSchema. The Update only writes to ord and creates nothing.
        assertEquals(List.of(List.of(Pair.of(dsn("ord"), "Orders")), List.of(Pair.of(dsn("priced"), "Orders")), List.of(), List.of(),
                        List.of(Pair.of(new FirstLevelObjectInfo(FirstLevelObjectType.TEMP_TABLE, "tmp"), "Lines")), List.of(), List.of(), List.of()),
                actions.stream().map(action -> action.accept(CreatesFirstLevelObjectsVisitor.getInstance()).get()).toList());
        // The disabled queue action still names LbNightly.
        assertEquals(List.of(Set.of(), Set.of("LbPrice"), Set.of(), Set.of(), Set.of(), Set.of(), Set.of("LbNightly"), Set.of()),
                actions.stream().map(action -> action.accept(MentionsLogicBlocksVisitor.getInstance()).get()).toList(),
                "a dynamic call names no block");
        // Only the two calls report a table. The fetch and the temp table carry logicSchema but
        // report none.
        assertEquals(List.of(Set.of(), Set.of("Orders"), Set.of(), Set.of(), Set.of(), Set.of("Lines"), Set.of(), Set.of()),
                actions.stream().map(action -> action.accept(MentionsTablesVisitor.getInstance()).get()).toList());
        final LBActionContractBase update = actions.get(2);
        // The target fields Total and Note plus the source field Amount. The variable "note" is
        // not a data item.
        assertEquals(Set.of("Total", "Amount", "Note"), update.mentionedDataItems());
        // ord is where it writes and priced is where Total's value comes from.
        assertEquals(Set.of(dsn("ord"), dsn("priced")), update.referencedFirstLevelObjects());
        // Gathered over the whole flattened list, only the Update writes fields.
        assertEquals(Map.of("ord", Set.of("Total", "Note")), WritesFieldsToDSNs.getFieldsUsedFromCollection(actions));

        // The action type is chosen from LogicActionId while reading, so an unknown ID fails there
        // with its own error code.
        final LBGenerationRuntimeException unknown = assertThrows(LBGenerationRuntimeException.class,
                () -> NwDataUtils.documentToObject(LBActionContractBase.class, new Document("LogicActionId", "Bogus")));
        assertEquals(LBGenerationRuntimeException.ErrorCode.UNKNOWN_ACTION_ID, unknown.getErrorCode());
    }

    @Test
    void firstVersionCallSplitsIntoACallAndAnAssignment() throws Exception {
        // A first-version call with one input field, Price from priced, and one output field,
        // Total into ord.
        final CallLogicBlockBaseOldLame call = NwDataUtils.documentToObject(CallLogicBlockBaseOldLame.class, Document.parse("""
                {LogicActionId: "TestLogicBlock", guid: "g", logicBlockName: "LbPrice", logicSchema: "Orders", docSourceName: "priced",
                  logicInstanceInputs: [{ValueType: "Field", Value: "Price", DataType: "Number", DocSourceName: "priced"}],
                  logicInstanceOutputs: [{ValueType: "Field", Value: "Total", DataType: "Number", DocSourceName: "ord"}]}"""));
        assertEquals(Set.of("Price", "Total"), call.mentionedDataItems(), "outputs are operands too");
        // The first entry is the new call and the second the assignment that takes over its inputs
        // and outputs.
        final List<NestedLogicAction> v2 = call.convertToV2();
        assertEquals(2, v2.size());
        final LBActionContractBase newCall = v2.get(0).getAction();
        assertInstanceOf(CallSingleLogicBlock.class, newCall);
        // The call keeps its guid g and gets the V2 action ID. Its inputs are emptied, having
        // moved to the assignment.
        assertEquals(LogicActionID.TestLogicBlockV2, newCall.getLogicActionID());
        assertEquals("g", newCall.getGuid());
        assertEquals(Set.of("LbPrice"), newCall.accept(MentionsLogicBlocksVisitor.getInstance()).get());
        assertTrue(newCall.getLogicInstanceInputs().isEmpty());
        final AssignValues assign = assertInstanceOf(AssignValues.class, v2.get(1).getAction());
        // The assignment reads Price and writes Total into ord, so the old call's output mapping
        // survives the split.
        assertEquals("Price", assign.getLogicInstanceInputs().get(0).getValue());
        assertEquals(Map.of("ord", Set.of("Total")), assign.getFieldsWritten());
    }

    /**
     * Inputs pair with outputs by position, as the assertions trace. a1 sets greeting, colors
     * (with Add), sizes [1, 2, 3], qty 2.50 and Due from the currency. a2, after the disabled
     * comment, removes "red" from colors and [3, 1] from sizes. It then writes Sizes, Note, Tags,
     * QtyText through lbdriver, clears Stale using the empty {} input, and copies Order into Ref.
     * The escaped quote in the text block leaves a JSON \" in the string, which parses to a plain
     * quote.
     */
    private static final String BLOCK = """
            {LogicBlock: "LbGreeting", TableSchema: "Orders", BlockType: "TRANS", LogicBlockData: {LogicBlockActions: [
              {logicInstance: {LogicActionId: "AssignValue", guid: "a1",
                logicInstanceInputs: [{ValueType: "Constant", Value: "Hello \\"world\\"", DataType: "Text"},
                                      {ValueType: "Constant", Value: "red, blue, red", DataType: "Text", LookupType: "multiple"},
                                      {ValueType: "Constant", Value: "[1, 2, 3]", DataType: "Number", LookupType: "multiple"},
                                      {ValueType: "Constant", Value: "2.50", DataType: "Number"},
                                      {ValueType: "Constant", Value: {CurrencyCode: "USD", CurrencyValue: -5, CurrencyDecimals: 2}, DataType: "Currency"}],
                logicInstanceOutputs: [{ValueType: "NewVariable", Value: "greeting"},
                                       {ValueType: "NewVariable", Value: "colors", DataType: "Text", LookupType: "multiple", AssignAction: "Add"},
                                       {ValueType: "NewVariable", Value: "sizes", DataType: "Number", LookupType: "multiple"},
                                       {ValueType: "NewVariable", Value: "qty"},
                                       {ValueType: "Field", Value: "Due", DataType: "Text", DocSourceName: "Orders"}]}},
              {logicInstance: {LogicActionId: "Comment", guid: "c", disabled: true}},
              {logicInstance: {LogicActionId: "AssignValue", guid: "a2",
                logicInstanceInputs: [{ValueType: "Constant", Value: "red", DataType: "Text", LookupType: "multiple"},
                                      {ValueType: "Constant", Value: "[3, 1]", DataType: "Number", LookupType: "multiple"},
                                      {ValueType: "Variable", Value: "sizes", DataType: "Number", LookupType: "multiple"},
                                      {ValueType: "Variable", Value: "greeting", DataType: "Text"},
                                      {ValueType: "Variable", Value: "colors", DataType: "Text", LookupType: "multiple"},
                                      {ValueType: "Variable", Value: "qty", DataType: "Number"}, {},
                                      {ValueType: "Field", Value: "Order", DataType: "Text", DocSourceName: "Orders"}],
                logicInstanceOutputs: [{ValueType: "Variable", Value: "colors", DataType: "Text", LookupType: "multiple", AssignAction: "Remove"},
                                       {ValueType: "Variable", Value: "sizes", DataType: "Number", LookupType: "multiple", AssignAction: "Remove"},
                                       {ValueType: "Field", Value: "Sizes", DataType: "Text", DocSourceName: "Orders"},
                                       {ValueType: "Field", Value: "Note", DataType: "Text", DocSourceName: "Orders"},
                                       {ValueType: "Field", Value: "Tags", DataType: "Text", DocSourceName: "Orders"},
                                       {ValueType: "Field", Value: "QtyText", DataType: "Text", DocSourceName: "lbdriver"},
                                       {ValueType: "Field", Value: "Stale", DataType: "Text", DocSourceName: "Orders", AssignAction: "Clear"},
                                       {ValueType: "Field", Value: "Ref", DocSourceName: "Orders"}]}}
            ]}}""";

    @Test
    void builtBlockCompilesAndRunsItsActionsOnTheRecord() throws Exception {
        // Built with two null arguments. Source generation is switched on so the build result
        // holds the class text.
        final LogicBlockBuilderMain builder = new LogicBlockBuilderMain(null, null);
        builder.setGenerateJavaSourceCode(true);
        final String source = builder.buildRuleFromLogicBlock(Document.parse(BLOCK)).getMainJavaClassSourceText();
        Document resDoc = new Document();
        // Returns whether compilation succeeded. It fills resDoc with BuildMessage and, on
        // success, the class bytes in Base64 under ClassBytes.
        assertTrue(ToolsMemoryCompile.compileFile("LbGreeting", source, resDoc), resDoc.getString("BuildMessage"));
        final Class<?> loaded;
        // The loader is given the generated class name mapped to its decoded bytes, and the class
        // is loaded while the loader is open.
        try (RuleClassLoader loader = new RuleClassLoader(
                Map.of("net.sysaza.br.LbGreeting", Base64.getDecoder().decode(resDoc.getString("ClassBytes"))))) {
            loaded = loader.loadClass("net.sysaza.br.LbGreeting");
        }
        final NwUserContext ctx = new NwUserContext(false);
        // Wraps the loaded class as a LogicBlockBase with the context and block name, ready for
        // the executor.
        final LogicBlockBase lb = new MetadataDrivenLogicBlockBuilder(loaded.asSubclass(LogicBlockBase.class))
                .setNwContext(ctx).setName("LbGreeting").build();
        LogicBlockExecutor.initialize(1);
        // get blocks until the block finishes. The record starts with Order "A1" and Stale "x",
        // which a2 reads and clears.
        final LogicBlockResult result = LogicBlockExecutor.submit(ctx, lb, new LogicBlockInputDefault.Builder()
                .setInputRecordData(new Document("Order", "A1").append("Stale", "x")).build(), false).get();
        assertNull(result.getException());
        final Document record = result.getOutput().getOutputRecordData();
        // The escaped quotes come through as plain quotes in the stored text.
        assertEquals("Hello \"world\"", record.get("Note"));
        assertEquals("blue", record.get("Tags"), "red was added once, then removed");
        // 2.50 is written to a Text field as "2.5", and the lbdriver output ends up in the output
        // record.
        assertEquals("2.5", record.get("QtyText"));
        // [1, 2, 3] less [3, 1] leaves [2], which is written to Text as "2.0".
        assertEquals("2.0", record.get("Sizes"), "a list of numbers removed from a number multiselect");
        // -5 with 2 decimals is -0.05, written after its currency code.
        assertEquals("USD -0.05", record.get("Due"));
        // Clear keeps the key but sets its value to null; it does not remove the field.
        assertTrue(record.containsKey("Stale"));
        assertNull(record.get("Stale"));
        assertEquals("A1", record.get("Ref"), "a field output takes the input field's type and value");

        // A fresh document, so the ClassBytes from the first compile cannot satisfy or break the
        // assertions below.
        resDoc = new Document();
        // The missing initializer makes the source fail to compile.
        assertFalse(ToolsMemoryCompile.compileFile("LbBroken", "package net.sysaza.br; public class LbBroken { int x = ; }", resDoc));
        assertTrue(resDoc.getString("BuildMessage").startsWith("ERROR line 1: "), resDoc.getString("BuildMessage"));
        assertFalse(resDoc.containsKey("ClassBytes"));
    }
}
