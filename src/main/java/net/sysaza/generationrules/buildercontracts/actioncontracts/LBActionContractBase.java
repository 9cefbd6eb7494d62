package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.sysaza.generationrules.action.LogicBlockConditionalExpression;
import net.sysaza.generationrules.buildercontracts.LogicBlockActionContractSupplier;
import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.buildercontracts.interfaces.FirstLevelObjectInfo;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsDataItems;
import net.sysaza.generationrules.buildercontracts.interfaces.MentionsFirstLevelObjects;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The contract of one logic action: its stored definition read into an object. The definition's
 * LogicActionId picks the contract class (see {@link LogicBlockActionContractSupplier}); this base
 * holds what all definitions share, the subclasses what their type adds.
 */
@NwDataEnabled
public abstract class LBActionContractBase implements ContainsNestedActions, MentionsDataItems, MentionsFirstLevelObjects {

    /**
     * Builders set it in their constructor, so a built contract always has one. A read contract
     * may lack it.
     */
    @NwDataField(key = "LogicActionId")
    private LogicActionID logicActionID;

    @NwDataField(key = "guid")
    private String guid;

    /**
     * False when never set, so an action is enabled unless stored otherwise.
     */
    @NwDataField(key = "disabled")
    private boolean disabled;

    /** The doc source (DSN) the action reads, writes or creates. */
    @NwDataField(key = "docSourceName")
    private String docSourceName;

    /** The table (schema) the action works on; for calls, the called logic block's table. */
    @NwDataField(key = "logicSchema")
    private String logicSchema;

    /**
     * Kept in stored order. Output subclasses append their outputs after these in getOperands.
     */
    @NwDataField(key = "logicInstanceInputs")
    private List<LogicBlockActionVariableContract> logicInstanceInputs;

    @NwDataField(key = "logicInsertInputs")
    private List<LogicInsertInputs> logicInsertInputs;

    /** Actions run on the true path: the body of a loop, fetch or condition. */
    @NwDataField(key = "logicInstanceTrue")
    private List<NestedLogicAction> logicInstanceTrue;

    /**
     * Actions on the false path: the else of a condition, or what the list loops run when there is
     * nothing to loop over.
     */
    @NwDataField(key = "logicInstanceFalse")
    private List<NestedLogicAction> logicInstanceFalse;

    /** The expressions of a condition, loop or fetch. */
    @NwDataField(key = "logicExpression")
    private List<LogicBlockConditionalExpression> logicExpression;

    /**
     * How the expressions combine, by their numbers: e.g. "1 and ( 2 or 3 )", tokens apart by
     * spaces; when empty, all expressions must hold.
     */
    @NwDataField(key = "complexExpression")
    private String complexExpression;

    /**
     * Makes the visitor handle this contract by its own type.
     */
    public abstract <T> T accept(@NonNull ActionVisitor<T> visitor);

    /**
     * Picks the contract class of a stored action definition.
     */
    @NwDataImplementationClassSupplier
    public static Class<? extends LBActionContractBase> implementationClassSupplier(@NonNull Document doc) {
        // Every subclass is read through this, so a new action type must be known to the supplier.
        return LogicBlockActionContractSupplier.getContractClass(doc);
    }

    public @Nullable LogicActionID getLogicActionID() {
        return logicActionID;
    }

    public @Nullable String getGuid() {
        return guid;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public @Nullable String getDocSourceName() {
        return docSourceName;
    }

    public @Nullable String getLogicSchema() {
        return logicSchema;
    }

    public @NonNull List<LogicBlockActionVariableContract> getLogicInstanceInputs() {
        // Never null: when unset this is an empty unmodifiable list. A set list is returned as is,
        // so changing it changes the contract.
        return logicInstanceInputs == null ? List.of() : logicInstanceInputs;
    }

    public @NonNull List<LogicInsertInputs> getLogicInsertInputs() {
        return logicInsertInputs == null ? List.of() : logicInsertInputs;
    }

    @Override
    public @NonNull List<NestedLogicAction> getLogicInstanceTrue() {
        return logicInstanceTrue == null ? List.of() : logicInstanceTrue;
    }

    @Override
    public @NonNull List<NestedLogicAction> getLogicInstanceFalse() {
        return logicInstanceFalse == null ? List.of() : logicInstanceFalse;
    }

    public @NonNull List<LogicBlockConditionalExpression> getLogicExpressions() {
        return logicExpression == null ? List.of() : logicExpression;
    }

    public @Nullable String getComplexExpression() {
        return complexExpression;
    }

    /**
     * The operands of the action, its outputs included; subclasses with operands elsewhere add
     * them.
     */
    protected @NonNull List<LogicBlockActionVariableContract> getOperands() {
        // A fresh copy, so subclasses can append without changing the stored inputs.
        return new ArrayList<>(getLogicInstanceInputs());
    }

    /**
     * Fields named by field operands and by the insert inputs, both their targets and their values.
     */
    @Override
    public @NonNull Set<String> mentionedDataItems() {
        // Insertion-ordered without duplicates: a field named twice shows once, at its first
        // place.
        final Set<String> dataItems = new LinkedHashSet<>();
        // Only field operands name data items. Other value types and null values are skipped.
        getOperands().stream()
                .filter(operand -> operand.getValueType() == ValueType.FIELD && operand.getValue() != null)
                .forEach(operand -> dataItems.add(operand.getValue().toString()));
        for (LogicInsertInputs input : getLogicInsertInputs()) {
            // The target field is counted whatever its value type. It may be null, which is
            // removed below.
            dataItems.add(input.getFieldName());
            if (input.getValueType() == ValueType.FIELD && input.getValue() != null) {
                dataItems.add(input.getValue().toString());
            }
        }
        // Drops a null target added above; the set is unchanged when it holds none.
        dataItems.remove(null);
        return dataItems;
    }

    /**
     * The action's own doc source and those its operands and insert inputs read from.
     */
    @Override
    public @NonNull Set<FirstLevelObjectInfo> referencedFirstLevelObjects() {
        final Set<FirstLevelObjectInfo> objects = new LinkedHashSet<>();
        // The action's own doc source comes first, then operand sources, then insert sources. Null
        // and empty names are skipped.
        Stream.concat(Stream.of(docSourceName),
                Stream.concat(getOperands().stream().map(LogicBlockActionVariableContract::getDocSourceName),
                        getLogicInsertInputs().stream().map(LogicInsertInputs::getDocSourceNameFrom)))
                .filter(StringUtils::isNotEmpty)
                .forEach(dsn -> objects.add(new FirstLevelObjectInfo(FirstLevelObjectInfo.FirstLevelObjectType.DSN, dsn)));
        return objects;
    }

    /**
     * Builds a contract in code; each contract type with a builder extends this one.
     *
     * @param <C> the contract built
     * @param <B> the builder itself
     */
    public abstract static class Builder<C extends LBActionContractBase, B extends Builder<C, B>> {
        /**
         * The one instance build returns. Calling build twice gives the same object, and setters
         * called after build still change it.
         */
        protected final C contract;

        protected Builder(@NonNull C contract, @NonNull LogicActionID logicActionID) {
            this.contract = contract;
            ((LBActionContractBase) contract).logicActionID = logicActionID;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            // Unchecked; it holds only if each subclass passes itself as B, as in class XBuilder
            // extends Builder<X, XBuilder>.
            return (B) this;
        }

        public B setGuid(@Nullable String guid) {
            ((LBActionContractBase) contract).guid = guid;
            return self();
        }

        public B setDisabled(boolean disabled) {
            ((LBActionContractBase) contract).disabled = disabled;
            return self();
        }

        public B setDocSourceName(@Nullable String docSourceName) {
            ((LBActionContractBase) contract).docSourceName = docSourceName;
            return self();
        }

        public B setLogicInstanceInputs(@Nullable List<LogicBlockActionVariableContract> inputs) {
            ((LBActionContractBase) contract).logicInstanceInputs = inputs;
            return self();
        }

        public C build() {
            return contract;
        }
    }
}
