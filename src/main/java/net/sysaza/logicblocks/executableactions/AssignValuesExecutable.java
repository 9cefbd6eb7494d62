/*
 * Runs an assign-values action whose contract holds parallel lists of outputs and inputs, pairing
 * the output at position i with the input at the same position. For each pair the assign action,
 * which defaults to SET, decides what happens: the input value is set on the output component,
 * added to it or removed from it, or the output is cleared. Both entries become variable
 * definitions, and a missing data type on one side is filled from the other before the output
 * component is resolved. The output component is written back to the data source after each pair.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.action.LogicBlockActionVariableDefinition;
import net.sysaza.generationrules.actiontype.LogicBlockActionTypeBase;
import net.sysaza.generationrules.actiontype.exception.NwAppLBActionAssignValuesException;
import net.sysaza.generationrules.actionvalidation.validatableactions.ActionValidationHelpers;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues.AssignAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues.AssignValues;
import net.sysaza.generationrules.buildercontracts.actioncontracts.assignvalues.AssignValuesOutput;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@link AssignValues} action implementation.
 */
public final class AssignValuesExecutable implements ExecutableAction {

    private AssignValuesExecutable() {
    }

    private static final AssignValuesExecutable INSTANCE = new AssignValuesExecutable();

    public static AssignValuesExecutable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        AssignValues contract = ExecutableAction.safeContractCast(AssignValues.class, contractBase);
        List<AssignValuesOutput> outputs = contract.getLogicInstanceOutputs();
        List<LogicBlockActionVariableContract> inputs = contract.getLogicInstanceInputs();

        // Built once up front, this treats an output with no assign action as SET, so the switch
        // below never sees null.
        List<AssignAction> assignActions = outputs.stream()
                .map(AssignValuesOutput::getAssignAction)
                .map(assignAction -> Objects.requireNonNullElse(assignAction, AssignAction.SET))
                .collect(Collectors.toUnmodifiableList());

        for (int i = 0; i < contract.getLogicInstanceOutputs().size(); i++) {
            // The output entry is written to a Document and that Document is read back as a plain
            // LogicBlockActionVariableContract, the form getOutputAndInputLBAVDs takes.
            LogicBlockActionVariableContract output = NwDataUtils.documentToObject(LogicBlockActionVariableContract.class,
                    NwDataUtils.objectToDocument(outputs.get(i)));
            // The inputs list must be at least as long as the outputs list, or get throws
            // IndexOutOfBoundsException; a null input entry is accepted and handled by
            // getOutputAndInputLBAVDs.
            LogicBlockActionVariableContract input = inputs.get(i);

            AssignAction assignAction = assignActions.get(i);

            Pair<LogicBlockActionVariableDefinition, LogicBlockActionVariableDefinition> ioLBAVDs = getOutputAndInputLBAVDs(output, input,
                    assignAction);

            LogicBlockActionVariableDefinition outputLBAVD = ioLBAVDs.getLeft();
            LogicBlockActionVariableDefinition inputLBAVD = ioLBAVDs.getRight();

            Component outputComponent = ExecutableAction.getComponent(lb, outputLBAVD);

            // The default branch covers SET and any assign action not listed here.
            switch (assignAction) {
                case ADD -> add(lb, outputComponent, inputLBAVD);
                case CLEAR -> clear(outputComponent);
                case REMOVE -> remove(lb, outputComponent, inputLBAVD);
                default -> set(lb, outputComponent, inputLBAVD);
            }

            // Runs after every pair, CLEAR included, so each output's new value reaches the data
            // source before the next pair is handled.
            outputComponent.updateDataSource(lb.getDsnProvider());
        }
    }

    @SuppressWarnings({"unused"})
    private static void add(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull Component outputComponent,
                            final @NonNull LogicBlockActionVariableDefinition inputLBAVD) throws NwException {
        outputComponent.add(ExecutableAction.getComponent(lb, inputLBAVD).getValue());
    }

    @SuppressWarnings({"unused"})
    private static void clear(final @NonNull Component outputComponent) throws NwException {
        // Clearing ignores any input and sets the output component's value to null.
        outputComponent.setValue(null);
    }

    @SuppressWarnings({"unused"})
    private static void remove(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull Component outputComponent,
                               final @NonNull LogicBlockActionVariableDefinition inputLBAVD) throws NwException {
        outputComponent.remove(ExecutableAction.getComponent(lb, inputLBAVD).getValue());
    }

    private static void set(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull Component outputComponent,
                            final @NonNull LogicBlockActionVariableDefinition inputLBAVD) throws NwException {
        // Unlike add and remove, which pass the input component's value, set hands over the input
        // component itself.
        outputComponent.setValue(ExecutableAction.getComponent(lb, inputLBAVD));
    }

    /**
     * The input definition is null for CLEAR or for a null or empty input; otherwise an empty data
     * type on one side is copied from the other. For example, an untyped output with an input of
     * data type T leaves both as T, and a typed output fills only an empty input type. If the
     * output still has no data type, as with CLEAR on an untyped output, NwSysLBRunTimeException
     * with MISSING_OUTPUT_DATA_TYPE is thrown.
     */
    private static @NonNull Pair<LogicBlockActionVariableDefinition, LogicBlockActionVariableDefinition> getOutputAndInputLBAVDs(
            final @NonNull LogicBlockActionVariableContract outputLBAVC,
            final @Nullable LogicBlockActionVariableContract inputLBAVC, final @NonNull AssignAction assignAction) throws NwException {
        LogicBlockActionVariableDefinition outputLBAVD = LogicBlockActionTypeBase.lbavcToLBAVD(outputLBAVC);
        LogicBlockActionVariableDefinition inputLBAVD;

        if ((AssignAction.CLEAR == assignAction) || (inputLBAVC == null) || ActionValidationHelpers.isEmpty(inputLBAVC)) {
            // inputLBAVD stays null if Clear was selected or if the input is empty
            inputLBAVD = null;
        } else {
            inputLBAVD = LogicBlockActionTypeBase.lbavcToLBAVD(inputLBAVC);
            if (StringUtils.isEmpty(outputLBAVD.getDataType()))
                outputLBAVD.setDataType(inputLBAVD.getDataType());
            else if (StringUtils.isEmpty(inputLBAVD.getDataType()))
                inputLBAVD.setDataType(outputLBAVD.getDataType());
        }
        if (StringUtils.isEmpty(outputLBAVD.getDataType())) {
            throw new NwSysLBRunTimeException(NwAppLBActionAssignValuesException.ErrorCode.MISSING_OUTPUT_DATA_TYPE);
        }

        return Pair.of(outputLBAVD, inputLBAVD);
    }

}
