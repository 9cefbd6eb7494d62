/*
 * Holds one captured variable: its value and where it was captured, namely zone, lifecycle,
 * family, module, logic block, logic action, action, document and document-instance numbers, and
 * attribute. Instances come only from LogicBlockScanVariableBuilder, whose build checks the
 * required fields; LogicBlockScanResult compares these fields with a lookup's coordinates to
 * resolve "$" references.
 */
package net.sysaza.lbscan;

import org.bson.Document;

/**
 * A class for storing variable details to be used in search later on
 */
public class LogicBlockScanVariable {
    protected Object value;
    protected String zoneName;
    protected String lifecycle;
    protected String family;
    protected String module;
    protected String logicBlockName;
    protected String logicAction;
    /**
     * -2 marks a value never set; build rejects it for actionNo and docNo, but docInstVarNo may
     * stay -2.
     */
    protected int actionNo = -2;
    protected int docNo = -2;
    protected int docInstVarNo = -2;
    protected String attribute;

    public static class LogicBlockScanVariableBuilder {
        /**
         * The one instance being filled; build returns this object itself, so later setter calls
         * change a variable that was already built.
         */
        LogicBlockScanVariable scanVariable;

        public LogicBlockScanVariableBuilder() {
            scanVariable = new LogicBlockScanVariable();
        }

        public LogicBlockScanVariableBuilder setValue(Object value) {
            if (value instanceof Document) {
                // A Document is stored as its JSON text, so a resolved value prints as JSON.
                value = ((Document) value).toJson();
            }
            scanVariable.value = value;
            return this;
        }

        public LogicBlockScanVariableBuilder setZoneName(String zoneName) {
            scanVariable.zoneName = zoneName;
            return this;
        }

        public LogicBlockScanVariableBuilder setLifecycle(String lifecycle) {
            scanVariable.lifecycle = lifecycle;
            return this;
        }

        public LogicBlockScanVariableBuilder setFamily(String family) {
            scanVariable.family = family;
            return this;
        }

        public LogicBlockScanVariableBuilder setModule(String module) {
            scanVariable.module = module;
            return this;
        }

        public LogicBlockScanVariableBuilder setLogicBlockName(String logicBlockName) {
            scanVariable.logicBlockName = logicBlockName;
            return this;
        }

        public LogicBlockScanVariableBuilder setLogicAction(String logicAction) {
            scanVariable.logicAction = logicAction;
            return this;
        }

        public LogicBlockScanVariableBuilder setActionNo(int actionNo) {
            scanVariable.actionNo = actionNo;
            return this;
        }

        public LogicBlockScanVariableBuilder setDocNo(int docNo) {
            scanVariable.docNo = docNo;
            return this;
        }

        public LogicBlockScanVariableBuilder setDocInstVarNo(int docInstVarNo) {
            scanVariable.docInstVarNo = docInstVarNo;
            return this;
        }

        public LogicBlockScanVariableBuilder setAttribute(String attribute) {
            scanVariable.attribute = attribute;
            return this;
        }

        /**
         * Will only allow an instance of {@link LogicBlockScanVariable} to be built if it has been provided valid attributes
         */
        public LogicBlockScanVariable build() throws NwSysLbScanException {
            // Every field except docInstVarNo is required; a null value or field, or a -2 action
            // or document number, makes build throw NwSysLbScanException.
            if (scanVariable.attribute == null || scanVariable.actionNo == -2 || scanVariable.logicAction == null ||
                    scanVariable.logicBlockName == null || scanVariable.family == null ||
                    scanVariable.module == null || scanVariable.lifecycle == null || scanVariable.zoneName == null ||
                    scanVariable.docNo == -2 || scanVariable.value == null) {
                throw new NwSysLbScanException(NwSysLbScanException.ErrorCode.VARIABLE_MISSING_REQUIRED_PARAMS);
            } else {
                return scanVariable;
            }
        }
    }

    //use LogicBlockScanVariableBuilder to instantiate an object
    private LogicBlockScanVariable() {}
}
