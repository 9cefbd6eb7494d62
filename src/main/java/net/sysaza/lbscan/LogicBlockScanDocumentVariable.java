/*
 * Describes one document variable found while scanning a logic block. It records the JSON document
 * name and BSON document, its zone, lifecycle, family and module, the owning logic block and
 * action, its positions, and whether it comes from a capture condition. Instances are created only
 * through the Builder, which takes the required identifiers in its constructor and optional
 * settings through chained setters. The Builder checks the location fields in build.
 */
package net.sysaza.lbscan;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class LogicBlockScanDocumentVariable {

    protected String jsonDocName;
    protected Document doc;
    protected String zoneName;
    protected String lifecycle;
    protected String family;
    protected String module;
    protected String logicBlockName;
    protected String logicAction;
    protected int actionNo;
    protected int docNo;
    protected boolean captureCondition;
    protected int sequenceNo;
    /**
     * The Builder never sets this, so built instances hold false.
     */
    protected boolean notParentedToLogicBlock;

    public static class Builder{
        //Creation
        private String jsonDocName;
        private Document doc;
        private String zoneName;
        private String lifecycle;
        private String family;
        private String module;
        private String logicBlockName;
        private String logicAction;
        private int actionNo;
        private int docNo;
        private boolean captureCondition;
        //Sequencing
        private int sequenceNo;

        /**
         * Takes the values every variable needs; equalsCaptureCondition is stored as
         * captureCondition.
         */
        public Builder(String jsonDocName, Document doc, boolean equalsCaptureCondition, String logicBlockName, String logicAction, int actionNo, int docNo){

            this.jsonDocName = jsonDocName;
            this.doc = doc;
            this.logicBlockName = logicBlockName;
            this.logicAction = logicAction;
            this.actionNo = actionNo;
            this.docNo = docNo;
            this.captureCondition = equalsCaptureCondition;
        }

        public Builder setSequenceNo(int sequenceNo){
            this.sequenceNo = sequenceNo;
            return this;
        }

        public Builder setZone(String zoneName){
            this.zoneName = zoneName;
            return this;
        }

        public Builder setLifecycle(String lifecycle){
            this.lifecycle = lifecycle;
            return this;
        }

        public Builder setFamily(String family){
            this.family = family;
            return this;
        }

        public Builder setModule(String module){
            this.module = module;
            return this;
        }

        /**
         * Each call makes a new instance, so one builder can produce several variables.
         */
        public LogicBlockScanDocumentVariable build() throws NwSysLbScanException{
            LogicBlockScanDocumentVariable lbScanDocVar = new LogicBlockScanDocumentVariable();
            lbScanDocVar.jsonDocName = this.jsonDocName;
            lbScanDocVar.doc = this.doc;
            lbScanDocVar.logicBlockName = this.logicBlockName;
            lbScanDocVar.logicAction = this.logicAction;
            lbScanDocVar.actionNo = this.actionNo;
            lbScanDocVar.docNo = this.docNo;
            lbScanDocVar.captureCondition = this.captureCondition;
            // isAnyEmpty treats null and "" alike, so zone, lifecycle and family must each be set
            // to a non-empty string; module is copied even when null.
            if( StringUtils.isAnyEmpty(this.zoneName,this.lifecycle,this.family)){
                throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.DOC_VAR_MISSING_PARAMS);
            }else{
                lbScanDocVar.zoneName = this.zoneName;
                lbScanDocVar.lifecycle = this.lifecycle;
                lbScanDocVar.family = this.family;
                lbScanDocVar.module = this.module;
            }
            // Without setSequenceNo this stays 0, the int default.
            lbScanDocVar.sequenceNo = this.sequenceNo;
            return lbScanDocVar;
        }
    }

    /**
     * Private so that the Builder's build, with its checks, is the only way to create an instance.
     */
    private LogicBlockScanDocumentVariable(){}
}
