/*
 * Walks one logic action and, depth-first, the actions nested in its true and false paths, giving
 * each a number from the block scanner's shared counter and testing the conditions of the current
 * sequence number against each action the LogicActionId filter selects. Conditions are grouped by
 * their or-id: every condition of a group must hold, and any fulfilled group makes the action
 * fulfilled and sends that group's findings to a result. The fields captured and fulfilledDocs are
 * rebuilt for each evaluated action, so a "$id" value or a "$variable" block only sees conditions
 * evaluated earlier on the same action, in the order of searchConditionTopologicalMap. A fulfilled
 * action becomes a row in scan.returnEntries straight away, or, in a logic block search, is merged
 * into the cross-action result.
 */
package net.sysaza.lbscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Evaluates the search conditions of the current sequence number against one logic action (the
 * logicInstance the block scanner holds) and, depth-first, against the actions nested in its true
 * and false paths. Actions are numbered in that order.
 * <p>
 * Conditions with the same or-id are and-ed; the groups of different or-ids are alternatives. A
 * condition reads its attribute in its block: the action itself ("Top Level"), the logic block
 * record ("LogicBlock"), a document of the action (e.g. "messageDetails"), every element of a list
 * of the action (e.g. "logicInstanceInputs", where one matching element fulfills it), or, for a
 * "$variable" block, the documents another condition captured. A value "$id" stands for the value
 * the condition id captured.
 */
class ScanSingleLogicAction {

    /**
     * In a logic block search, findings on this block go to the cross-action result rather than to
     * the per-action result.
     */
    private static final String LOGIC_BLOCK_BLOCK = "LogicBlock";
    /**
     * Document number for a block that is one document rather than a list element; it is also the
     * key under which such captures are stored in captured.
     */
    private static final int NO_DOC = -1;

    /**
     * The block scanner holds the state shared across the actions of a block: action counter,
     * current sequence number, variable map and results.
     */
    private final ScanSingleLogicBlock lb;
    private final IdentifyLBs scan;

    /**
     * Captured values of this action per condition id, by the number of the list element (-1
     * outside lists).
     */
    private Map<String, Map<Integer, Object>> captured;

    /**
     * Documents each condition was fulfilled on, read by "$variable" conditions.
     */
    private Map<String, List<Document>> fulfilledDocs;

    ScanSingleLogicAction(@NonNull ScanSingleLogicBlock lb) {
        this.lb = lb;
        this.scan = lb.identifyLBsContext;
    }

    /**
     * Searches the current action and the actions nested in it.
     */
    void searchActionAndItsLeafActions() throws NwSysLbScanException {
        searchAction(lb.actionJSONlogicInst);
    }

    private void searchAction(Document logicInstance) throws NwSysLbScanException {
        if (logicInstance == null) {
            return;
        }
        // The number is taken before the filter, so skipped actions still use one; the order is
        // parent, then its true path, then its false path, e.g. a parent with one child in each
        // path gets n, n+1, n+2.
        int actionNo = lb.actionNo++;
        String logicAction = logicInstance.getString("LogicActionId");
        // An empty filter selects every action; an action without LogicActionId is evaluated under
        // the empty string.
        if (scan.logicActions.isEmpty() || scan.logicActions.contains(logicAction)) {
            evaluateAction(logicInstance, logicAction == null ? "" : logicAction, actionNo);
        }
        for (String path : List.of("logicInstanceTrue", "logicInstanceFalse")) {
            // Each path element wraps its action under LOGIC_INSTANCE; a missing path gives no
            // elements, and an element without that key is passed as null, which ends the
            // recursion there.
            for (Document nested : logicInstance.getList(path, Document.class, List.of())) {
                if (nested != null) {
                    searchAction(nested.getDocument(ScanSingleLogicBlock.LOGIC_INSTANCE));
                }
            }
        }
    }

    private void evaluateAction(Document logicInstance, String logicAction, int actionNo) throws NwSysLbScanException {
        // An action is dependent when its sequence number is not marked independent and is not the
        // first to execute; it is then only searched after an earlier action fulfilled the
        // previous step, which sets lastSeqNoConditionsFulfilled.
        boolean dependent = !Boolean.TRUE.equals(scan.sequenceIndependenceMap.get(lb.currentSeqNo))
            && !scan.seqNumbersToExecuteList.isEmpty() && scan.seqNumbersToExecuteList.get(0) != lb.currentSeqNo;
        if (dependent && !lb.lastSeqNoConditionsFulfilled) {
            return;
        }
        // Fresh per action, so captures and fulfilled documents never carry over to the next
        // action.
        captured = new HashMap<>();
        fulfilledDocs = new HashMap<>();
        Map<Integer, List<JsonScanDynamicSearchExpression>> groups = new LinkedHashMap<>();
        for (JsonScanDynamicSearchExpression condition : scan.searchConditionTopologicalMap.values()) {
            if (condition.getSeqNo() == lb.currentSeqNo) {
                // Clears dynamic values left on the condition by the previous action.
                condition.cleanDynamicValuesFromSearchCondition();
                // Groups are keyed by the or-id without its first character, e.g. "A2" becomes 2,
                // in order of first appearance.
                groups.computeIfAbsent(Integer.valueOf(condition.getAndOrId().substring(1)), k -> new ArrayList<>())
                    .add(condition);
            }
        }
        // A logic block search gives each action its own result to merge later; otherwise the
        // shared single-action result is reused and cleared after each action.
        IndividualLogicActionSearchResult actionResult = LOGIC_BLOCK_SEARCH.equals(scan.searchType)
            ? new IndividualLogicActionSearchResult() : lb.lbScanSingleActionResult;
        boolean actionFulfilled = false;
        for (List<JsonScanDynamicSearchExpression> group : groups.values()) {
            List<Finding> findings = new ArrayList<>();
            boolean groupFulfilled = true;
            for (JsonScanDynamicSearchExpression condition : group) {
                // The non-short-circuit and evaluates every condition of a group even after one
                // fails, so later captures are still recorded; only a fulfilled group's findings
                // are reported.
                groupFulfilled &= evaluateCondition(condition, logicInstance, logicAction, actionNo, findings);
            }
            if (groupFulfilled) {
                actionFulfilled = true;
                for (Finding finding : findings) {
                    // In a logic block search, findings on the logic block record go to the
                    // cross-action result, as that record is common to all actions.
                    LogicBlockScanResult target = LOGIC_BLOCK_BLOCK.equals(finding.block) && actionResult != lb.lbScanSingleActionResult
                        ? lb.lbScanCrossActionResult : actionResult;
                    target.setJsonBlock(finding.block).setJsonAttr(finding.condition.getAttr())
                        .setJsonDesiredValue(finding.desired).setJsonActualValue(finding.actual).setDocNo(finding.docNo)
                        .setCondition(finding.condition.getCondition()).setAndOrId(finding.condition.getAndOrId());
                    target.addActionInfoToSearchResult(scan.currentZone, lb.variableMap, actionNo, logicAction,
                        scan.logicBlockDoc, finding.docInstVarNo);
                }
            }
        }
        // The reused result is cleared so partial findings do not reach the next action;
        // lastSeqNoConditionsFulfilled is left as it was.
        if (!actionFulfilled) {
            if (actionResult == lb.lbScanSingleActionResult) {
                clearActionResults(actionResult);
            }
            return;
        }
        lb.lastSeqNoConditionsFulfilled = true;
        actionResult.setActionInfo(logicAction, actionNo);
        if (actionResult == lb.lbScanSingleActionResult) {
            String header = lb.currentFamily + '/' + lb.currentModule + '/' + scan.currentZone + '/' + lb.currentLifecycle
                + ": " + lb.currentLogicBlock + '\n';
            // Key is zone$lifecycle$block$action$sequence, e.g. "Z$L$B$3$1", giving one row per
            // fulfilled action and sequence number.
            scan.returnEntries.put(scan.currentZone + "$" + lb.currentLifecycle + '$' + lb.currentLogicBlock + '$' + actionNo
                + '$' + lb.currentSeqNo, actionResult.formLbScanResult(header));
            scan.totalNumberOfRows++;
            clearActionResults(actionResult);
        } else {
            lb.lbScanCrossActionResult.addActionToResult(actionNo, actionResult);
        }
    }

    private static final String LOGIC_BLOCK_SEARCH = ScanSingleLogicBlock.LOGIC_BLOCK_SEARCH_TYPE;

    private static void clearActionResults(LogicBlockScanResult result) {
        result.clearActionTopLevelResults();
        result.clearNestedListLevelResults(null);
    }

    /**
     * One document a condition was fulfilled on, kept for the report.
     */
    private record Finding(JsonScanDynamicSearchExpression condition, String block, int docNo, int docInstVarNo,
                           Object desired, Object actual) {
    }

    private boolean evaluateCondition(JsonScanDynamicSearchExpression condition, Document logicInstance,
            String logicAction, int actionNo, List<Finding> findings) throws NwSysLbScanException {
        String block = condition.getJsonBlock();
        Map<Integer, Document> docs = new LinkedHashMap<>();
        // Documents come from fulfilledDocs under the or-id named by the condition; one document
        // is keyed -1, several by their index, and the reported block becomes the variable's block
        // when it is set.
        if (IdentifyLBs.VARIABLE.equalsIgnoreCase(block)) {
            block = StringUtils.defaultIfEmpty(condition.getJsonBlockVarBlock(), block);
            List<Document> variableDocs = fulfilledDocs.getOrDefault(condition.getJsonBlockVar(), List.of());
            for (int i = 0; i < variableDocs.size(); i++) {
                docs.put(variableDocs.size() == 1 ? NO_DOC : i, variableDocs.get(i));
            }
        } else if (IdentifyLBs.TOP_LEVEL.equalsIgnoreCase(block)) {
            docs.put(NO_DOC, logicInstance);
        } else if (LOGIC_BLOCK_BLOCK.equalsIgnoreCase(block)) {
            docs.put(NO_DOC, scan.logicBlockDoc);
        } else {
            // A list yields its document elements keyed by index, skipping others; a missing block
            // becomes an empty document so existence and emptiness tests still run; any other type
            // is rejected.
            Object blockValue = logicInstance.get(block);
            if (blockValue instanceof List<?> list) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof Document element) {
                        docs.put(i, element);
                    }
                }
            } else if (blockValue == null || blockValue instanceof Document) {
                docs.put(NO_DOC, blockValue == null ? new Document() : (Document) blockValue);
            } else {
                throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.JSON_BLOCK_TYPE_NOT_SUPPORTED, block);
            }
        }
        boolean fulfilled = false;
        for (Map.Entry<Integer, Document> entry : docs.entrySet()) {
            int docNo = entry.getKey();
            Document doc = entry.getValue();
            Object actual = read(doc, condition.getAttr());
            // Resolved per document so that a "$id" picks the value captured at the same list
            // index.
            Object desired = resolveDesired(condition, docNo);
            Object evaluated = evaluate(condition, doc, actual, desired);
            if (evaluated == null) {
                continue;
            }
            fulfilled = true;
            condition.setSearchConditionFulfilled(true);
            condition.setJsonValueConditionDynamicallyEvaluatedAgainst(doc);
            fulfilledDocs.computeIfAbsent(condition.getAndOrId(), k -> new ArrayList<>())
                .add(evaluated instanceof Document captureDoc ? captureDoc : doc);
            int docInstVarNo = -1;
            String name = condition.getCondition().toLowerCase();
            // Captured value: the element for nth-element capture, the whole document for the
            // parent-doc variants, otherwise the attribute value.
            if (name.startsWith("capture") || name.endsWith("captureparentdoc")) {
                Object value = name.equals("capturenthlistelementasdocvar") ? evaluated
                    : name.endsWith("captureparentdoc") ? doc : actual;
                // Counts captures per or-id across the block; merge returns the new count, so the
                // first capture gets 0, the next 1.
                docInstVarNo = lb.captureDocIdIncrementMap.merge(condition.getAndOrId(), 1, Integer::sum) - 1;
                capture(condition, value, logicAction, actionNo, docNo, docInstVarNo, doc);
            }
            findings.add(new Finding(condition, block, docNo, docInstVarNo, desired, actual));
        }
        return fulfilled;
    }

    /**
     * @return null when the condition does not hold on the document; otherwise the document to
     *     keep for the condition (a captured list element) or TRUE
     */
    private Object evaluate(JsonScanDynamicSearchExpression condition, Document doc, Object actual, Object desired)
            throws NwSysLbScanException {
        String attr = condition.getAttr();
        // True when the value is found, including through a dotted path, or when the key is
        // present with a null value.
        boolean exists = doc != null && read(doc, attr) != null || doc != null && doc.containsKey(attr);
        boolean holds;
        switch (condition.getCondition().toLowerCase()) {
            case "capture":
                holds = exists;
                break;
            case "equals":
            case "equalscaptureparentdoc":
                holds = sameValue(actual, desired);
                break;
            case "notequals":
            case "notequalscaptureparentdoc":
                holds = !sameValue(actual, desired);
                break;
            case "valuecontainedin":
                holds = actual != null && valueSet(desired).contains(actual.toString());
                break;
            case "valuenotcontainedin":
                holds = actual == null || !valueSet(desired).contains(actual.toString());
                break;
            case "jsonattributeisempty":
                holds = isEmpty(actual);
                break;
            case "jsonattributeisnotempty":
                holds = !isEmpty(actual);
                break;
            case "jsonattributeexists":
                holds = exists;
                break;
            case "jsonattributedoesnotexist":
                holds = !exists;
                break;
            case "listsizeequals":
                // A desired value that is not a number raises the scanner's exception rather than
                // failing the test.
                holds = actual instanceof List<?> list && list.size() == number(desired);
                break;
            case "listsizenotequals":
                holds = !(actual instanceof List<?> list) || list.size() != number(desired);
                break;
            case "capturenthlistelementasdocvar":
                int element = number(desired);
                // Returns the element itself, e.g. desired "1" on a list of two documents gives
                // the second; an out-of-range index or a non-document element means not fulfilled.
                return actual instanceof List<?> list && element >= 0 && element < list.size()
                    && list.get(element) instanceof Document elementDoc ? elementDoc : null;
            default:
                throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.INVALID_SEARCH_EXPRESSION,
                    condition.getCondition());
        }
        return holds ? Boolean.TRUE : null;
    }

    private Object resolveDesired(JsonScanDynamicSearchExpression condition, int docNo) {
        Object value = condition.getDynamicValue();
        // A lone "$" stays literal; contained-in conditions keep the reference because valueSet
        // resolves it through the variable map.
        if (value instanceof String text && text.startsWith("$") && text.length() > 1
            && !"valuecontainedin".equalsIgnoreCase(condition.getCondition())
            && !"valuenotcontainedin".equalsIgnoreCase(condition.getCondition())) {
            String referenced = text.substring(1);
            Map<Integer, Object> values = captured.get(referenced);
            if (values != null) {
                // Prefers the value captured at the same document number, otherwise the first the
                // map yields.
                return values.containsKey(docNo) ? values.get(docNo) : values.values().iterator().next();
            }
            JsonScanDynamicSearchExpression other = scan.searchConditionTopologicalMap.get(referenced);
            // When nothing was captured on this action, the referenced condition's own value is
            // used, or the text unchanged when no condition has that id.
            return other == null ? value : other.getDynamicValue();
        }
        return value;
    }

    private void capture(JsonScanDynamicSearchExpression condition, Object value, String logicAction, int actionNo,
            int docNo, int docInstVarNo, Document doc) throws NwSysLbScanException {
        // A capture is recorded for this action's references, in the block's variable map and,
        // when the or-id has one, in its document variable list.
        condition.setValueAsCaptured(value);
        captured.computeIfAbsent(condition.getAndOrId(), k -> new HashMap<>()).put(docNo, value);
        // Null values are kept in captured, so references resolve to null, but are not listed as
        // block variables.
        if (value != null) {
            lb.variableMap.computeIfAbsent(condition.getAndOrId(), k -> new ArrayList<>())
                .add(new LogicBlockScanVariable.LogicBlockScanVariableBuilder().setValue(value)
                    .setZoneName(scan.currentZone).setLifecycle(lb.currentLifecycle).setFamily(lb.currentFamily)
                    .setModule(lb.currentModule).setLogicBlockName(lb.currentLogicBlock).setLogicAction(logicAction)
                    .setActionNo(actionNo).setDocNo(docNo).setDocInstVarNo(docInstVarNo)
                    .setAttribute(condition.getAttr()).build());
        }
        LogicBlockScanDocumentVariableList docVariables = scan.jsonBlockVariableMap.get(condition.getAndOrId());
        if (docVariables != null) {
            // The flag is set for conditions whose name starts with "equals".
            docVariables.docList.add(new LogicBlockScanDocumentVariable.Builder(docVariables.jsonBlock, doc,
                condition.getCondition().toLowerCase().startsWith("equals"), lb.currentLogicBlock, logicAction, actionNo,
                docNo).setSequenceNo(lb.currentSeqNo).setZone(scan.currentZone).setLifecycle(lb.currentLifecycle)
                .setFamily(lb.currentFamily).setModule(lb.currentModule).build());
        }
    }

    /**
     * The values a "value contained in" condition accepts: those captured for a "$id" reference in
     * the logic block, a list's elements, or the comma separated values of a text.
     */
    private Set<String> valueSet(Object desired) {
        Collection<?> values;
        if (desired instanceof String text && text.startsWith("$")) {
            values = LogicBlockScanResult.variableListFromMapScopedWithinLogicBlock(text, lb.variableMap, scan.currentZone,
                scan.logicBlockDoc);
        } else if (desired instanceof Collection<?> collection) {
            values = collection;
        } else {
            // Text is split on commas and trimmed, e.g. "A, B ,C" gives A, B and C; null gives no
            // values.
            values = desired == null ? List.of() : Arrays.stream(desired.toString().split(",")).map(String::trim).toList();
        }
        return values.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
    }

    private static int number(Object value) throws NwSysLbScanException {
        try {
            return value instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            throw new NwSysLbScanException(ex, NwSysLbScanException.ErrorCode.LIST_SIZE_OR_ELEMENT_MUST_BE_NUMBER,
                String.valueOf(value));
        }
    }

    private static boolean sameValue(Object actual, Object desired) {
        if (actual == null || desired == null) {
            // A null actual matches a null or empty desired value; a non-null actual never matches
            // a null one.
            return actual == null && (desired == null || "".equals(desired));
        }
        // Compared as text, so 5 matches "5"; a document is compared by its JSON.
        String actualText = actual instanceof Document doc ? doc.toJson() : actual.toString();
        return actualText.equals(desired.toString());
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof String text && text.isEmpty()
            || value instanceof Collection<?> collection && collection.isEmpty()
            || value instanceof Document doc && doc.isEmpty();
    }

    /**
     * Reads an attribute, following dots into nested documents.
     */
    private static Object read(Document doc, String attr) {
        if (doc == null || attr == null) {
            return null;
        }
        // A key holding a literal dot wins over the path, e.g. "a.b" on {a: {b: 1}} gives 1 only
        // when no "a.b" key exists; a missing step gives null.
        if (doc.containsKey(attr) || !attr.contains(".")) {
            return doc.get(attr);
        }
        Object value = doc;
        for (String part : attr.split("\\.")) {
            value = value instanceof Document nested ? nested.get(part) : null;
        }
        return value;
    }
}
