/*
 * Collects per-attribute scan findings for a logic action and renders them as report text. A
 * caller sets the pending finding through the fluent package-private setters, then calls
 * addActionInfoToSearchResult, which validates it through ResultPrintInfoBuilder and files it in
 * resultPrintInfoMap under its JSON block name. The report methods each read one group of that
 * map, replace desired values that start with "$" with values from the captured-variable map, and
 * append condition labels through printPerCondition. The clear methods drop groups of entries from
 * the map, and formLbScanResult is left to subclasses.
 */
package net.sysaza.lbscan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * LogicBlockScanResult is a class containing information necessary for analyzing search results and generating a report
 */
public abstract class LogicBlockScanResult {

    /**
     * JSON block name of the pending finding, used as its key in resultPrintInfoMap; "LogicBlock"
     * and "Top Level" select the two top-level report groups.
     */
    private String jsonBlock;
    private String jsonAttr;
    private Object jsonDesiredValue;
    private Object jsonActualValue;
    /**
     * -2 means unset, and ResultPrintInfoBuilder.build rejects it, so setDocNo must be called
     * before addActionInfoToSearchResult. Other values below zero pass, but print no [index] in
     * nested list output.
     */
    private int docNo = -2;
    /**
     * Condition keyword; printPerCondition's switch matches it case-sensitively, so only the
     * lower-case keywords get a label.
     */
    private String condition;
    private String andOrId;

    /**
     * Map keys of the two top-level groups; clearNestedListLevelResults(null) keeps only these.
     */
    private static final String LOGIC_BLOCK = "LogicBlock";
    private static final String TOP_LEVEL = "Top Level";

    /**
     * Print details for a single scan result entry, built by
     * {@link net.sysaza.lbscan.LogicBlockScanResult.ResultPrintInfoBuilder}<br>
     * Required attributes: condition, zone, andOrId, jsonAttr, logicAction, actionNo, docNo, docVarInstNo,
     * jsonActualVal, jsonDesiredVal, variableMap, logicBlockDoc
     */
    protected static class ResultPrintInfo {

        protected String andOrId;
        protected String jsonAttr;
        /**
         * The report methods overwrite this with the resolved variable value, so a later report
         * pass sees the resolved value rather than the "$" reference.
         */
        protected Object jsonDesiredVal;
        protected Object jsonActualVal;
        /**
         * -2 here, in actionNo and in docVarInstNo marks a value never set; build throws while any
         * is still -2, and -1 or any other value passes.
         */
        protected int docNo = -2;
        protected String condition;
        protected String zone;
        /**
         * Captured variables keyed by name without the leading "$"; the lookup helpers pick
         * entries by matching their zone and logic block coordinates.
         */
        protected Map<String,List<LogicBlockScanVariable>> variableMap;
        protected int actionNo = -2;
        protected String logicAction;
        protected Document logicBlockDoc;
        protected int docVarInstNo = -2;

        //use ResultPrintInfoBuilder to instantiate
        private ResultPrintInfo() {}
    }

    /**
     * A builder class for {@link ResultPrintInfo}.
     */
    protected static class ResultPrintInfoBuilder {
        /**
         * The single instance being filled; build returns this same object, so setters called
         * after build still change it.
         */
        private ResultPrintInfo resultPrintInfo;
        /**
         * Record that null was passed on purpose, letting build tell an explicit null from a value
         * that was never set.
         */
        private boolean jsonActualValMeantToBeNull = false;
        private boolean jsonDesiredValMeantToBeNull = false;

        protected ResultPrintInfoBuilder(String andOrId) {
            resultPrintInfo = new ResultPrintInfo();
            resultPrintInfo.andOrId = andOrId;
        }

        protected ResultPrintInfoBuilder setJsonAttr(String jsonAttr) {
            resultPrintInfo.jsonAttr = jsonAttr;
            return this;
        }

        protected ResultPrintInfoBuilder setJsonDesiredVal(Object jsonDesiredVal) {
            if (jsonDesiredVal == null)
                jsonDesiredValMeantToBeNull = true;
            resultPrintInfo.jsonDesiredVal = jsonDesiredVal;
            return this;
        }

        protected ResultPrintInfoBuilder setJsonActualVal(Object jsonActualVal) {
            if (jsonActualVal == null)
                jsonActualValMeantToBeNull = true;
            resultPrintInfo.jsonActualVal = jsonActualVal;
            return this;
        }

        protected ResultPrintInfoBuilder setDocNo(int docNo) {
            resultPrintInfo.docNo = docNo;
            return this;
        }

        protected ResultPrintInfoBuilder setDocVarInstNo(int docVarInstNo) {
            resultPrintInfo.docVarInstNo = docVarInstNo;
            return this;
        }

        protected ResultPrintInfoBuilder setCondition(String condition) {
            resultPrintInfo.condition = condition;
            return this;
        }

        protected ResultPrintInfoBuilder setZone(String zone) {
            resultPrintInfo.zone = zone;
            return this;
        }

        protected ResultPrintInfoBuilder setVariableMap(Map<String,List<LogicBlockScanVariable>> variableMap) {
            resultPrintInfo.variableMap = variableMap;
            return this;
        }

        protected ResultPrintInfoBuilder setActionNo(int actionNo) {
            resultPrintInfo.actionNo = actionNo;
            return this;
        }

        protected ResultPrintInfoBuilder setLogicAction(String logicAction) {
            resultPrintInfo.logicAction = logicAction;
            return this;
        }

        protected ResultPrintInfoBuilder setLogicBlockDoc(Document logicBlockDoc) {
            resultPrintInfo.logicBlockDoc = logicBlockDoc;
            return this;
        }

        /**
         * Builds an instance of the enclosing class.
         *
         * @return Instance of the enclosing class. Value will be non-null.
         */
        protected ResultPrintInfo build() throws NwSysLbScanException {
            // A capture entry has no desired value of its own, so it gets "$" plus andOrId, which
            // makes it read as a variable reference and pass the null check below; andOrId "v1"
            // gives "$v1". A null condition here just yields false from equalsIgnoreCase.
            if ("capture".equalsIgnoreCase(resultPrintInfo.condition)) {
                resultPrintInfo.jsonDesiredVal = "$" + resultPrintInfo.andOrId;
            }
            // Any required field still null or -2 fails the build; a null desired or actual value
            // passes only if its setter was called with null.
            if (resultPrintInfo.condition == null || resultPrintInfo.jsonAttr == null ||
                    resultPrintInfo.logicBlockDoc == null || resultPrintInfo.logicAction == null ||
                    resultPrintInfo.actionNo == -2 || resultPrintInfo.variableMap == null ||
                    ((resultPrintInfo.jsonDesiredVal == null) && !jsonDesiredValMeantToBeNull) ||
                    ((resultPrintInfo.jsonActualVal == null) && !jsonActualValMeantToBeNull) ||
                    resultPrintInfo.docNo == -2 || resultPrintInfo.docVarInstNo == -2 ||
                    resultPrintInfo.zone == null || resultPrintInfo.andOrId == null) {
                throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.RESULT_PRINT_INFO_MISSING_REQ_FIELDS);
            }
            return resultPrintInfo;
        }
    }

    /**
     * Findings grouped by JSON block name, each list in filing order; being a HashMap,
     * nestedDocListResults visits its groups in no fixed order.
     */
    protected Map<String,List<ResultPrintInfo>> resultPrintInfoMap = new HashMap<>();


    LogicBlockScanResult setJsonBlock(String jsonBlock) {
        this.jsonBlock = jsonBlock;
        return this;
    }

    LogicBlockScanResult setJsonAttr(String jsonAttr) {
        this.jsonAttr = jsonAttr;
        return this;
    }

    LogicBlockScanResult setJsonDesiredValue(Object jsonDesiredValue) {
        if (jsonDesiredValue == null) {
            this.jsonDesiredValue = null;
        } else {
            // Storing the text form is what lets the report methods detect variable references
            // with instanceof String and startsWith("$").
            this.jsonDesiredValue = jsonDesiredValue.toString();
        }
        return this;
    }

    LogicBlockScanResult setJsonActualValue(Object jsonActualValue) {
        if (jsonActualValue == null) {
            this.jsonActualValue = null;
        } else {
            this.jsonActualValue = jsonActualValue.toString();
        }
        return this;
    }

    LogicBlockScanResult setDocNo(int docNo) {
        this.docNo = docNo;
        return this;
    }

    LogicBlockScanResult setCondition(String condition) {
        this.condition = condition;
        return this;
    }

    LogicBlockScanResult setAndOrId(String andOrId) {
        this.andOrId = andOrId;
        return this;
    }

    /**
     * Combines the pending finding from the setters with the action context passed here. Every
     * builder setter is called, so build throws NwSysLbScanException when jsonAttr, condition or
     * andOrId is null or docNo is still -2, while null desired and actual values count as
     * intended.
     */
    void addActionInfoToSearchResult(String zone, Map<String,List<LogicBlockScanVariable>> variableMap, int actionNo,
                                     String logicAction, Document logicBlockDoc, int docVarInstNo)
    throws NwSysLbScanException {
        ResultPrintInfo printInfo = new ResultPrintInfoBuilder(this.andOrId).setJsonAttr(this.jsonAttr)
            .setJsonDesiredVal(this.jsonDesiredValue)
            .setJsonActualVal(this.jsonActualValue)
            .setDocNo(this.docNo)
            .setDocVarInstNo(docVarInstNo)
            .setCondition(this.condition)
            .setZone(zone)
            .setVariableMap(variableMap)
            .setActionNo(actionNo)
            .setLogicAction(logicAction)
            .setLogicBlockDoc(logicBlockDoc)
            .build();

        // For equals and notequals (case-sensitive), only the first finding per andOrId within a
        // block is kept; two equals findings with andOrId "a1" in block "Top Level" leave one
        // entry. Findings with any other condition are always appended, duplicates included.
        if (resultPrintInfoMap.containsKey(this.jsonBlock)) {
            List<ResultPrintInfo> jsonBlockResultPrintInfo = resultPrintInfoMap.get(this.jsonBlock);
            if (StringUtils.equalsAny(this.condition, "equals", "notequals")) {
                boolean andOrIdAlreadyContained = false;
                for (ResultPrintInfo andOrIdResult : jsonBlockResultPrintInfo) {
                    if (andOrIdResult.andOrId.equals(this.andOrId)) {
                        andOrIdAlreadyContained = true;
                    }
                }
                if (!andOrIdAlreadyContained) {
                    jsonBlockResultPrintInfo.add(printInfo);
                }
            } else {
                jsonBlockResultPrintInfo.add(printInfo);
            }
        } else {
            // The first finding for a block starts a new list; a null jsonBlock is accepted as a
            // HashMap key.
            List<ResultPrintInfo> printInfoList = new ArrayList<>();
            printInfoList.add(printInfo);
            resultPrintInfoMap.put(this.jsonBlock, printInfoList);
        }
    }

    /**
     * Formats the scan results to be readable and returns each action/logic block as a String. Intended to be
     * implemented by subclasses to provide formatting and printing utility to each
     * {@link net.sysaza.lbscan.LogicBlockScanResult} subclass.
     *
     * @return Returns the string having all the results
     */
    abstract String formLbScanResult(String zoneName)
    throws NwSysLbScanException;

    /**
     * Lists attribute and desired value (not the actual one) for the "LogicBlock" group,
     * comma-separated without a trailing comma, and returns an empty string when the group is
     * absent. Entries A=x and B=y give "Logic Block Top Level Info: A: x, B: y \n".
     */
    String logicBlockTopLevelResults() {
        String returnString = "";
        List<ResultPrintInfo> lbTopLevelPrintAttr = resultPrintInfoMap.get(LOGIC_BLOCK);

        if(lbTopLevelPrintAttr!=null) {
            returnString += "Logic Block Top Level Info: ";
            int count = 1;
            for (ResultPrintInfo attrPrintInfo : lbTopLevelPrintAttr) {
                returnString += attrPrintInfo.jsonAttr + ": " + attrPrintInfo.jsonDesiredVal;
                if (count != lbTopLevelPrintAttr.size()) {
                    returnString+=", ";
                }
                count++;
            }
            returnString+=" \n";
        }
        return returnString;
    }

    /**
     * Renders each group named in nestedDocSet, which holds only "messageDetails", in the same
     * layout as actionTopLevelResults, with one newline-terminated line per group present.
     */
    String actionNestedSingleDocResults()
    throws NwSysLbScanException {
        StringBuilder returnString = new StringBuilder();
        // LinkedHashSet keeps the groups in insertion order in the output.
        Set<String> nestedDocSet = new LinkedHashSet<>();
        nestedDocSet.add("messageDetails");

        for (String nestedDocName : nestedDocSet) {
            List<ResultPrintInfo> actionTopLevelPrintAttr = resultPrintInfoMap.get(nestedDocName);

            if (actionTopLevelPrintAttr != null) {
                returnString.append(nestedDocName + " Info: ");
                int count = 1;
                for (ResultPrintInfo attrPrintInfo : actionTopLevelPrintAttr) {
                    //skip "capture" entries
                    if (!StringUtils.equalsAny(attrPrintInfo.condition, "capture")) {
                        // A String desired value starting with "$" is a variable reference; it is
                        // replaced by the value captured at the same zone, logic block, action,
                        // document and instance numbers, or kept as is when none matches. The
                        // variable builder throws if the logic block document lacks any of the
                        // four string fields read here.
                        if (attrPrintInfo.condition.equalsIgnoreCase("capture") ||
                                (attrPrintInfo.jsonDesiredVal instanceof String &&
                                        attrPrintInfo.jsonDesiredVal.toString().startsWith("$"))) {
                            attrPrintInfo.jsonDesiredVal = LogicBlockScanResult.variableJsonFromMap(
                                    attrPrintInfo.variableMap,
                                    new LogicBlockScanVariable.LogicBlockScanVariableBuilder()
                                            .setValue(attrPrintInfo.jsonDesiredVal)
                                            .setZoneName(attrPrintInfo.zone)
                                            .setAttribute(attrPrintInfo.jsonAttr)
                                            .setLogicBlockName(attrPrintInfo.logicBlockDoc
                                                    .getString("LogicBlock"))
                                            .setLifecycle(attrPrintInfo.logicBlockDoc.getString("Lifecycle"))
                                            .setFamily(attrPrintInfo.logicBlockDoc.getString("SystemGroup"))
                                            .setModule(attrPrintInfo.logicBlockDoc.getString("ProductModule"))
                                            .setLogicAction(attrPrintInfo.logicAction)
                                            .setActionNo(attrPrintInfo.actionNo)
                                            .setDocNo(attrPrintInfo.docNo)
                                            .setDocInstVarNo(attrPrintInfo.docVarInstNo)
                                            .build(), true);
                        }
                        // With attribute "status", actual "A", condition "equals" and desired "B",
                        // this appends "status: A: (is equal to) : B".
                        returnString.append(attrPrintInfo.jsonAttr)
                                .append(": ").append(attrPrintInfo.jsonActualVal + ": ");
                        printPerCondition(returnString, attrPrintInfo);
                        if (count != actionTopLevelPrintAttr.size()) {
                            returnString.append(", ");
                        }
                    }
                    count++;
                }
                returnString.append("\n");
            }
        }
        return returnString.toString();
    }

    /**
     * This method can be used to print the top-level attributes, or the attributes in basic documents contained in
     * a Logic Action.
     */
    String actionTopLevelResults()
    throws NwSysLbScanException {
        StringBuilder returnString = new StringBuilder();
        // Reads the "Top Level" group; the result is empty when nothing was filed under it.
        List<ResultPrintInfo> actionTopLevelPrintAttr = resultPrintInfoMap.get(TOP_LEVEL);

        if (actionTopLevelPrintAttr != null) {
            returnString.append("Logic Action Top Level Info: ");
            int count = 1;
            for (ResultPrintInfo attrPrintInfo : actionTopLevelPrintAttr) {
                //skip "capture" entries
                if (!StringUtils.equalsAny(attrPrintInfo.condition, "capture")) {
                    // Same "$" resolution as in actionNestedSingleDocResults, with docInstVarNo
                    // enforced and the resolved value written back into the entry.
                    if (attrPrintInfo.condition.equalsIgnoreCase("capture") ||
                            (attrPrintInfo.jsonDesiredVal instanceof String &&
                                    attrPrintInfo.jsonDesiredVal.toString().startsWith("$"))) {
                        attrPrintInfo.jsonDesiredVal = LogicBlockScanResult.variableJsonFromMap(
                                attrPrintInfo.variableMap,
                                new LogicBlockScanVariable.LogicBlockScanVariableBuilder()
                                        .setValue(attrPrintInfo.jsonDesiredVal)
                                        .setZoneName(attrPrintInfo.zone)
                                        .setAttribute(attrPrintInfo.jsonAttr)
                                        .setLogicBlockName(attrPrintInfo.logicBlockDoc
                                                .getString("LogicBlock"))
                                        .setLifecycle(attrPrintInfo.logicBlockDoc.getString("Lifecycle"))
                                        .setFamily(attrPrintInfo.logicBlockDoc.getString("SystemGroup"))
                                        .setModule(attrPrintInfo.logicBlockDoc.getString("ProductModule"))
                                        .setLogicAction(attrPrintInfo.logicAction)
                                        .setActionNo(attrPrintInfo.actionNo)
                                        .setDocNo(attrPrintInfo.docNo)
                                        .setDocInstVarNo(attrPrintInfo.docVarInstNo)
                                        .build(), true);
                    }
                    returnString.append(attrPrintInfo.jsonAttr)
                            .append(": ").append(attrPrintInfo.jsonActualVal + ": ");
                    printPerCondition(returnString, attrPrintInfo);
                    if (count != actionTopLevelPrintAttr.size()) {
                        returnString.append(", ");
                    }
                }
                count++;
            }
            returnString.append("\n");
        }
        return returnString.toString();
    }

    /**
     * Renders each group whose key is one of the four list names, compared case-insensitively;
     * each group line starts with a space and ends with a newline. Unlike the single-document
     * methods, capture entries are printed here, as a "(captured) " label with no value.
     */
    String nestedDocListResults()
    throws NwSysLbScanException {
        StringBuilder returnString = new StringBuilder();
        for (Map.Entry<String,List<ResultPrintInfo>> nestedDocPrintInfo : resultPrintInfoMap.entrySet()) {
            if (StringUtils.equalsAnyIgnoreCase(nestedDocPrintInfo.getKey(),
                    "logicExpression", "logicInstanceInputs", "logicInstanceOutputs", "logicInsertInputs")) {
                List<ResultPrintInfo> nestedListPrintAttr = nestedDocPrintInfo.getValue();
                if (nestedListPrintAttr != null) {
                    returnString.append(" " + nestedDocPrintInfo.getKey()).append(" Info: ");
                    int count = 1;
                    for (ResultPrintInfo attrPrintInfo : nestedListPrintAttr) {
                        processNestedListDocInResult(returnString, attrPrintInfo, count, nestedListPrintAttr);
                        count++;
                    }
                    returnString.append("\n");
                }
            }
        }
        return returnString.toString();
    }

    /**
     * Appends one list entry: the attribute, "[docNo]" when docNo is zero or more, then the
     * condition label and desired value, without the actual value. Attribute "input", docNo 2,
     * condition "notequals" and desired "x" give "input[2](is not equal to) : x".
     */
    private static void processNestedListDocInResult(StringBuilder returnString, ResultPrintInfo attrPrintInfo,
                                                     int count, List<ResultPrintInfo> nestedListPrintAttr)
    throws NwSysLbScanException {
        returnString.append(attrPrintInfo.jsonAttr);
        if (attrPrintInfo.docNo >= 0) {
            returnString.append("[").append(attrPrintInfo.docNo)
                    .append("]");
        }

        // Capture entries carry "$" plus andOrId from the builder, so they are resolved here as
        // well, though printPerCondition then omits their value.
        if (attrPrintInfo.condition.equalsIgnoreCase("capture") ||
                (attrPrintInfo.jsonDesiredVal instanceof String &&
                        attrPrintInfo.jsonDesiredVal.toString().startsWith("$"))) {
            attrPrintInfo.jsonDesiredVal = LogicBlockScanResult.variableJsonFromMap(
                    attrPrintInfo.variableMap,
                    new LogicBlockScanVariable.LogicBlockScanVariableBuilder()
                            .setValue(attrPrintInfo.jsonDesiredVal)
                            .setZoneName(attrPrintInfo.zone)
                            .setAttribute(attrPrintInfo.jsonAttr)
                            .setLogicBlockName(attrPrintInfo.logicBlockDoc
                                    .getString("LogicBlock"))
                            .setLifecycle(attrPrintInfo.logicBlockDoc.getString("Lifecycle"))
                            .setFamily(attrPrintInfo.logicBlockDoc.getString("SystemGroup"))
                            .setModule(attrPrintInfo.logicBlockDoc.getString("ProductModule"))
                            .setLogicAction(attrPrintInfo.logicAction)
                            .setActionNo(attrPrintInfo.actionNo)
                            .setDocNo(attrPrintInfo.docNo)
                            .setDocInstVarNo(attrPrintInfo.docVarInstNo)
                            .build(), true);
        }
        printPerCondition(returnString, attrPrintInfo);

        if (count != nestedListPrintAttr.size()) {
            returnString.append(", ");
        }
    }

    /**
     * Collects the distinct values of variable jsonVal captured in currentZone within the given
     * logic block, ignoring action and document numbers, and returns an empty set when none match.
     * jsonVal must be a String whose first character, the "$", is dropped unchecked; a non-String
     * throws ClassCastException and an empty String throws StringIndexOutOfBoundsException.
     */
    protected static Set<Object> variableListFromMapScopedWithinLogicBlock(Object jsonVal,
                                                                           Map<String,List<LogicBlockScanVariable>> variableMap,
                                                                           String currentZone,
                                                                           Document logicBlockDoc) {
        String varName = ((String) jsonVal).substring(1);
        List<LogicBlockScanVariable> retrievedVarList = variableMap.get(varName);

        Set<Object> returnedVarObjectList = new HashSet<>();
        if (retrievedVarList != null) {
            for (LogicBlockScanVariable retrievedVar : retrievedVarList) {
                // The variable's fields are non-null because LogicBlockScanVariableBuilder.build
                // requires them; a field missing from the block document is null and simply fails
                // to match.
                if (retrievedVar.zoneName.equals(currentZone) &&
                        retrievedVar.lifecycle.equals(logicBlockDoc.getString("Lifecycle")) &&
                        retrievedVar.family.equals(logicBlockDoc.getString("SystemGroup")) &&
                        retrievedVar.module.equals(logicBlockDoc.getString("ProductModule")) &&
                        retrievedVar.logicBlockName.equals(logicBlockDoc.getString("LogicBlock"))) {
                        returnedVarObjectList.add(retrievedVar.value);
                }
            }
        }
        return returnedVarObjectList;
    }

    /**
     * Resolves the "$" reference in varDef.value to the value captured at exactly varDef's
     * coordinates, comparing docInstVarNo only when enforceDocInstVarNo is true. The loop does not
     * stop early, so the last matching entry wins, and with no match the reference itself is
     * returned. For "$id" with entries in actions 1 and 2 and varDef.actionNo 2, the action-2
     * value is returned.
     */
    protected static Object variableJsonFromMap(Map<String,List<LogicBlockScanVariable>> variableMap,
                                                LogicBlockScanVariable varDef,
                                                boolean enforceDocInstVarNo) {
        String varName = ((String) varDef.value).substring(1);
        List<LogicBlockScanVariable> retrievedVarList = variableMap.get(varName);

        Object jsonVal = varDef.value;

        if (retrievedVarList != null) {
            for (LogicBlockScanVariable retrievedVar : retrievedVarList) {
                if (retrievedVar.zoneName.equals(varDef.zoneName) &&
                        retrievedVar.lifecycle.equals(varDef.lifecycle) &&
                        retrievedVar.family.equals(varDef.family) &&
                        retrievedVar.module.equals(varDef.module) &&
                        retrievedVar.logicBlockName.equals(varDef.logicBlockName) &&
                        retrievedVar.logicAction.equals(varDef.logicAction) &&
                        retrievedVar.actionNo == varDef.actionNo &&
                        retrievedVar.docNo == varDef.docNo &&
                        (retrievedVar.docInstVarNo == varDef.docInstVarNo || !enforceDocInstVarNo)) {
                    jsonVal = retrievedVar.value;
                }
            }
        }
        return jsonVal;
    }

    void clearLogicBlockTopLevelResults() {
        resultPrintInfoMap.remove(LOGIC_BLOCK);
    }

    void clearActionTopLevelResults() {
        resultPrintInfoMap.remove(TOP_LEVEL);
    }

    /**
     * With null, removes every group except "LogicBlock" and "Top Level" (compared
     * case-insensitively), removing through the iterator so the traversal does not throw
     * ConcurrentModificationException; otherwise removes only the group with exactly that key.
     */
    void clearNestedListLevelResults(String docList) {
        if (docList == null) {
            Iterator<String> resultPrintInfoIterator = resultPrintInfoMap.keySet().iterator();
            while (resultPrintInfoIterator.hasNext()) {
                if (!StringUtils.equalsAnyIgnoreCase(resultPrintInfoIterator.next(), LOGIC_BLOCK, TOP_LEVEL)) {
                    resultPrintInfoIterator.remove();
                }
            }
        } else {
            resultPrintInfoMap.remove(docList);
        }
    }

    /**
     * Appends the label for the condition and, for conditions that compare against a value, ": "
     * plus the desired value. condition is non-null because build requires it, so the String
     * switch cannot throw; a keyword not listed, including one in another letter case, adds no
     * label.
     */
    private static void printPerCondition(StringBuilder returnString, ResultPrintInfo attrPrintInfo) {
        switch (attrPrintInfo.condition) {
            case "capture":
                returnString.append("(captured) ");
                break;
            case "equals":
            case "equalscaptureparentdoc":
                returnString.append("(is equal to) ");
                break;
            case "notequals":
            case "notequalscaptureparentdoc":
                returnString.append("(is not equal to) ");
                break;
            case "valuecontainedin":
                returnString.append("(value contained in) ");
                break;
            case "valuenotcontainedin":
                returnString.append("(value not contained in) ");
                break;
            case "jsonattributeisempty":
                returnString.append("(attribute is empty) ");
                break;
            case "jsonattributeisnotempty":
                returnString.append("(attribute is not empty) ");
                break;
            case "jsonattributeexists":
                returnString.append("(attribute exists) ");
                break;
            case "jsonattributedoesnotexist":
                returnString.append("(attribute does not exist) ");
                break;
            case "capturenthlistelementasdocvar":
                // The desired value may be an Integer or, when passed in through the outer
                // setJsonDesiredValue, a String; both are printed as they are.
                returnString.append("(captured element #" + attrPrintInfo.jsonDesiredVal + ") ");
                break;
            case "listsizeequals":
                returnString.append("(list size equals) ");
                break;
            case "listsizenotequals":
                returnString.append("(list size does not equal) ");
                break;
        }

        // conditions without a meaningful desired value print no value
        if (!StringUtils.equalsAnyIgnoreCase(attrPrintInfo.condition, "jsonattributeisempty",
                "jsonattributeisnotempty", "jsonattributeexists", "jsonattributedoesnotexist", "capture",
                "capturenthlistelementasdocvar")) {
            // An empty String prints as "#empty" so it stays visible; a null desired value prints
            // as "null" through StringBuilder.append.
            if (attrPrintInfo.jsonDesiredVal instanceof String) {
                String jsonDesiredValString = (String) attrPrintInfo.jsonDesiredVal;
                if (jsonDesiredValString.equals("")) {
                    jsonDesiredValString = "#empty";
                }
                returnString.append(": ").append(jsonDesiredValString);
            } else {
                returnString.append(": ").append(attrPrintInfo.jsonDesiredVal);
            }
        }
    }
}
