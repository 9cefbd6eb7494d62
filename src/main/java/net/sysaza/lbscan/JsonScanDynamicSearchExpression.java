/*
 * Holds one search condition for scanning JSON blocks. A Builder fills the fixed parts: sequence
 * number, and/or ID, block, attribute, condition, value and block variable. During a scan, the
 * setters record a captured value, whether the condition held and the JSON value it was compared
 * with. getDynamicValue prefers the captured value over the configured one, and
 * cleanDynamicValuesFromSearchCondition clears the evaluation state so the same expression can be
 * evaluated again.
 */
package net.sysaza.lbscan;

import java.util.HashSet;
import java.util.Set;

public class JsonScanDynamicSearchExpression {

    //Static info
    private Set<String> andOrIdUniqueSet = new HashSet<>();

    private int seqNo;
    private String andOrId;
    private String jsonBlock;
    private String jsonBlockType;
    private String attr;
    private String condition;
    private Object value;
    private String jsonBlockVar;
    private String jsonBlockVarBlockType;
    private String jsonBlockVarBlock;

    //Dynamically created values
    private Object capturedValue = null;
    /**
     * The evaluation state below is written by the scan's setters and reset together by
     * cleanDynamicValuesFromSearchCondition.
     */
    private boolean searchConditionFulfilled = false;
    private Object jsonValueConditionDynamicallyEvaluatedAgainst = null;

    //Builder class for the Object
    public static class Builder {
        /**
         * The builder wraps a single instance and build returns that same object, so setters
         * called after build still change it and a second build returns the identical expression.
         */
        JsonScanDynamicSearchExpression searchExpr = new JsonScanDynamicSearchExpression();

        public Builder setSeqNo(int seqNo) throws NwSysLbScanException{
            // Only negative numbers are rejected; zero is accepted.
            if(seqNo< 0){
                throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.SEQUENCE_NUMBERS_MUST_BE_GREATER_THAN_ZERO);
            }else{
                searchExpr.seqNo = seqNo;
                return this;
            }
        }

        public Builder setAndOrId(String andOrId){
            // The set belongs to the instance under construction, so it only gathers IDs passed to
            // this builder; calling setAndOrId twice keeps both IDs in the set but only the last
            // one as andOrId.
            searchExpr.andOrIdUniqueSet.add(andOrId);
            searchExpr.andOrId = andOrId;
            return this;
        }

        public Builder setJsonBlockType(String jsonBlockType){
            searchExpr.jsonBlockType = jsonBlockType;
            return this;
        }

        public Builder setJsonBlock(String jsonBlock){
            searchExpr.jsonBlock = jsonBlock;
            return this;
        }

        public Builder setAttr(String attr){
            searchExpr.attr = attr;
            return this;
        }

        public Builder setCondition(String condition){
            searchExpr.condition = condition;
            return this;
        }

        public Builder setValue(Object value){
            searchExpr.value = value;
            return this;
        }

        public Builder setJsonBlockVar(String jsonBlockVar){
            searchExpr.jsonBlockVar = jsonBlockVar;
            return this;
        }

        public JsonScanDynamicSearchExpression build(){
         return this.searchExpr;
        }
    }

    protected void cleanDynamicValuesFromSearchCondition(){
        this.capturedValue = null;
        this.searchConditionFulfilled = false;
        this.jsonValueConditionDynamicallyEvaluatedAgainst = null;
    }

    //Getters
    public int getSeqNo() {
        return seqNo;
    }

    public String getAndOrId() {
        return andOrId;
    }

    public String getJsonBlock() {
        return jsonBlock;
    }

    public void setJsonBlock(String jsonBlock) {
        this.jsonBlock = jsonBlock;
    }

    public String getJsonBlockType() {
        return jsonBlockType;
    }

    public String getJsonBlockVarBlockType() {
        return jsonBlockVarBlockType;
    }

    public String getAttr() {
        return attr;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * A null captured value counts as not captured, so after setValueAsCaptured(null) or a clean
     * the configured value is returned.
     */
    public Object getDynamicValue() {
        if(capturedValue != null){
            return capturedValue;
        }else{
            return value;
        }
    }

    public boolean getSearchConditionFulfilled(){
        return this.searchConditionFulfilled;
    }

    public Object getJsonValueConditionDynamicallyEvaluatedAgainst(){
        return jsonValueConditionDynamicallyEvaluatedAgainst;
    }

    //Setters
    public void setValueAsCaptured(Object value){
        this.capturedValue = value;
    }

    public void setSearchConditionFulfilled(boolean conditionEvaluation){
        this.searchConditionFulfilled = conditionEvaluation;
    }

    public void setJsonValueConditionDynamicallyEvaluatedAgainst(Object value){
        this.jsonValueConditionDynamicallyEvaluatedAgainst = value;
    }

    public String getJsonBlockVar() {
        return this.jsonBlockVar;
    }

    public String getJsonBlockVarBlock() {
        return this.jsonBlockVarBlock;
    }

    /**
     * The variable block and its type are set only here, not through the Builder, and stay null
     * until this is called.
     */
    public void setJsonBlockVarBlock(String blockType, String block){
        this.jsonBlockVarBlockType = blockType;
        this.jsonBlockVarBlock = block;
    }


}
