/*
 * Defines the single-method contract that executable actions implement, along with static helpers
 * they share. getAndRun parses an action's JSON into a contract, lets ExecutableActionVisitor pick
 * the matching executable, and runs it against the Logic Block. safeContractCast narrows a
 * contract to the type an implementation expects. The getComponent overloads turn action variables
 * into live components, converting a contract to a definition first when needed and checking the
 * component's runtime type. callNestedActions runs registered nested actions in order until the
 * block's exit-loop flag is set.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.generationrules.action.LogicBlockActionVariableDefinition;
import net.sysaza.generationrules.actiontype.LogicBlockActionTypeBase;
import net.sysaza.generationrules.buildercontracts.NestedLogicAction;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwRunnable;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * With a single abstract method, run, implementations can also be lambdas.
 */
@FunctionalInterface
public interface ExecutableAction {
    void run(@NonNull MetadataDrivenLogicBlock lb,
             LBActionContractBase contractBase)
            throws NwException;

    /**
     * Parses an action contract from its JSON specification and runs the
     * executable action that matches it against the given Logic Block.
     */
    @LogicBlocks
    static void getAndRun(@NonNull final MetadataDrivenLogicBlock lb,
                          @NonNull final String actionJSON)
            throws NwException {
        // The visitor maps the contract's concrete type to its executable; a type without one is
        // refused by its action ID.
        final LBActionContractBase contract = NwDataUtils.documentToObject(LBActionContractBase.class,
                Document.parse(actionJSON));
        final ExecutableAction executable = contract.accept(ExecutableActionVisitor.getInstance());
        if (executable == null) {
            // The action ID goes through String.valueOf, so a missing ID still produces an error
            // message, reading "null".
            throw new ExecutableActionsRuntimeException(ExecutableActionsRuntimeException.ErrorCode.UNSUPPORTED_ACTION,
                    String.valueOf(contract.getLogicActionID()));
        }
        executable.run(lb, contract);
    }

    static <T extends LBActionContractBase> @NonNull
    T safeContractCast(
            @NonNull final Class<T> clazz,
            @NonNull final LBActionContractBase contract) {
        // Subtypes pass the check; for example, a CreateMessage contract is accepted when
        // MessageCreationActionBase is requested.
        if (clazz.isAssignableFrom(contract.getClass())) {
            return clazz.cast(contract);
        }
        // A mismatch reports both simple class names, the actual contract first and then the
        // expected type.
        throw new ExecutableActionsRuntimeException(
                ExecutableActionsRuntimeException.ErrorCode.INCOMPATIBLE_ACTION_CONTRACT,
                contract.getClass().getSimpleName(),
                clazz.getSimpleName());
    }

    static <T extends Component> @NonNull
    T getComponent(@NonNull final Class<T> clazz,
                   @NonNull final MetadataDrivenLogicBlock lb,
                   @NonNull final LogicBlockActionVariableDefinition contract)
            throws NwException {
        final String componentName = StringEscapeUtils.unescapeJava(contract.getInstanceName());
        final Component component = lb.getComponentProvider().getComponentAndSync(componentName);
        // The check accepts subclasses of the requested type. Any other component type raises
        // INVALID_DATA_TYPE, naming the class that was actually found.
        if (clazz.isAssignableFrom(component.getClass())) {
            return clazz.cast(component);
        }
        throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATA_TYPE,
                component.getClass().getSimpleName());
    }

    static @NonNull
    Component getComponent(@NonNull final MetadataDrivenLogicBlock lb,
                           @NonNull final LogicBlockActionVariableDefinition contract)
            throws NwException {
        // Requesting Component.class makes the type check accept whatever component the provider
        // returns.
        return getComponent(Component.class, lb, contract);
    }


    static <T extends Component> @NonNull
    T getComponent(@NonNull final Class<T> clazz,
                   @NonNull final MetadataDrivenLogicBlock lb,
                   @NonNull final LogicBlockActionVariableContract contract)
            throws NwException {
        // The contract is converted to a variable definition with lbavcToLBAVD, and then the
        // definition-based overload does the lookup.
        return getComponent(clazz, lb, LogicBlockActionTypeBase.lbavcToLBAVD(contract));
    }

    static @NonNull
    Component getComponent(@NonNull final MetadataDrivenLogicBlock lb,
                           @NonNull final LogicBlockActionVariableContract contract)
            throws NwException {
        return getComponent(Component.class, lb, contract);
    }

    /**
     * The components of operands, in their order.
     */
    static @NonNull List<Component> getComponents(@NonNull final MetadataDrivenLogicBlock lb,
                                                  @NonNull final List<LogicBlockActionVariableContract> contracts)
            throws NwException {
        // The returned list is mutable and keeps input order. An empty input gives an empty list,
        // and the first lookup that fails throws, stopping the loop.
        final List<Component> components = new ArrayList<>();
        for (final LogicBlockActionVariableContract contract : contracts) {
            components.add(getComponent(lb, contract));
        }
        return components;
    }

    /**
     * Runs the runnable registered for each nested action in order, stopping
     * as soon as the Logic Block signals that its loop should exit.
     */
    static void callNestedActions(MetadataDrivenLogicBlock lb,
                                  Iterable<NestedLogicAction> nestedActions) throws NwException {
        for (final NestedLogicAction action : nestedActions) {
            // The flag is checked before each action, so an action that sets it stops all later
            // actions. This method does not reset the flag.
            if (lb.getExitLoop()) {
                return;
            }
            // Runnables are looked up by the nested action's GUID, and an action with no
            // registered runnable is skipped without error.
            final NwRunnable runnableAction = lb.getRunnableAction(action.getAction().getGuid());
            if (runnableAction != null) {
                runnableAction.run();
            }
        }
    }
}
