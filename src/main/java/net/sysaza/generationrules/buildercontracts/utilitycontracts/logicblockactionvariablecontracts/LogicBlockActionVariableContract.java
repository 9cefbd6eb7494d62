package net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractDataTypes;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One operand of a logic action as stored in the action's definition: where its value comes from,
 * the value itself, and its data type. The runtime turns it into a component.
 */
@NwDataEnabled
public class LogicBlockActionVariableContract {

    /**
     * LogicBlockBuilderMain recognises an operand document by this capitalized "ValueType" key.
     * Renaming it would stop those operands from being read.
     */
    @NwDataField(key = "ValueType")
    private ValueType valueType;

    /** A field or variable name for those value types, the value itself for a constant. */
    @NwDataField(key = "Value")
    private Object value;

    @NwDataField(key = "DataType")
    private LBContractDataTypes dataType;

    @NwDataField(key = "DataSubType")
    private String dataSubType;

    @NwDataField(key = "DocSourceName")
    private String docSourceName;

    @NwDataField(key = "LookupType")
    private String lookupType;

    /** A second operand that the value depends on, such as the time zone of a date time. */
    @NwDataField(key = "NestedInput")
    private LogicBlockActionVariableContract nestedInput;

    /**
     * Required constructor by NwDataUtils.
     */
    public LogicBlockActionVariableContract() {
        // fields are filled from the stored document
    }

    public @Nullable ValueType getValueType() {
        return valueType;
    }

    public @Nullable Object getValue() {
        return value;
    }

    public @Nullable LBContractDataTypes getDataType() {
        return dataType;
    }

    public @Nullable String getDataSubType() {
        return dataSubType;
    }

    public @Nullable String getDocSourceName() {
        return docSourceName;
    }

    public @Nullable String getLookupType() {
        return lookupType;
    }

    public @Nullable LogicBlockActionVariableContract getNestedInput() {
        return nestedInput;
    }

    /**
     * Builds an operand in code, e.g. when an action is rewritten into a newer contract.
     */
    public static class LogicBlockActionVariableContractBuilder {
        /**
         * build returns this same instance rather than a copy. Setters called after build still
         * change the built operand, so use one builder per operand.
         */
        private final LogicBlockActionVariableContract contract = new LogicBlockActionVariableContract();

        public LogicBlockActionVariableContractBuilder setValueType(@Nullable ValueType valueType) {
            contract.valueType = valueType;
            return this;
        }

        public LogicBlockActionVariableContractBuilder setValue(@Nullable Object value) {
            contract.value = value;
            return this;
        }

        public LogicBlockActionVariableContractBuilder setDataType(@Nullable LBContractDataTypes dataType) {
            contract.dataType = dataType;
            return this;
        }

        public LogicBlockActionVariableContractBuilder setDataSubType(@Nullable String dataSubType) {
            contract.dataSubType = dataSubType;
            return this;
        }

        public LogicBlockActionVariableContractBuilder setDocSourceName(@Nullable String docSourceName) {
            contract.docSourceName = docSourceName;
            return this;
        }

        public LogicBlockActionVariableContractBuilder setLookupType(@Nullable String lookupType) {
            contract.lookupType = lookupType;
            return this;
        }

        /**
         * The builder has no setter for the nested input, so operands built here always have a
         * null nested input.
         */
        public LogicBlockActionVariableContract build() {
            return contract;
        }
    }
}
