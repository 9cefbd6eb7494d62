/*
 * Describes an action that pairs each output operand with an input and writes it, and reports
 * which doc source fields those outputs write. Outputs join the base operands, and only
 * field-valued outputs count as written fields.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.interfaces.WritesFieldsToDSNs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the assign values action: each output, paired with the input at the same position,
 * is set, added to, removed from or cleared.
 */
@NwDataEnabled
public class AssignValues extends LBActionContractBase implements WritesFieldsToDSNs {

    @NwDataField(key = "logicInstanceOutputs")
    private List<AssignValuesOutput> logicInstanceOutputs;

    public @NonNull List<AssignValuesOutput> getLogicInstanceOutputs() {
        // A missing list reads as an empty immutable list, so callers can iterate without null
        // checks but must not add to the result.
        return logicInstanceOutputs == null ? List.of() : logicInstanceOutputs;
    }

    @Override
    protected @NonNull List<LogicBlockActionVariableContract> getOperands() {
        final List<LogicBlockActionVariableContract> operands = super.getOperands();
        // Outputs are appended after the base operands so that any walk over all operands also
        // reaches them.
        operands.addAll(getLogicInstanceOutputs());
        return operands;
    }

    /**
     * The field outputs, by their doc source.
     */
    @Override
    public @NonNull Map<String, Set<String>> getFieldsWritten() {
        final Map<String, Set<String>> fields = new HashMap<>();
        // Only FIELD outputs with both a doc source and a value are kept; e.g. outputs A.x, A.y,
        // A.x, B.x give {A=[x, y], B=[x]}, duplicates dropped and first-seen order kept within
        // each doc source.
        getLogicInstanceOutputs().stream()
                .filter(output -> output.getValueType() == ValueType.FIELD && output.getDocSourceName() != null && output.getValue() != null)
                .forEach(output -> fields.computeIfAbsent(output.getDocSourceName(), k -> new LinkedHashSet<>())
                        .add(output.getValue().toString()));
        return fields;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
