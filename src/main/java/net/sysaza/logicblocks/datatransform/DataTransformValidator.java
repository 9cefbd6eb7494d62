/*
 * Checks a Data Transform LogicBlock: only CONV blocks with data are checked, their data is parsed
 * into a contract and the nested called actions are flattened into one list. That list then goes
 * through the subtable-main check and then the translatable-text check, and failures surface as
 * NwException from these calls.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.LogicBlockDataContract;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.interfaces.ContainsNestedActions;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.generationrules.main.LogicBlockType;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Validates Data Transform JSON itself. */
public final class DataTransformValidator {

    /** Cannot instantiate. */
    private DataTransformValidator() {}

    /** Validates a given Data Transform LogicBlock. */
    public static void validateLogicBlock(
            final @NonNull NwContext nwContext,
            final @NonNull LogicBlock logicBlock,
            final @NonNull LogicBlockBuilderMain lbbMain) throws NwException {
        // Other block types, or a CONV block with null data, return with no parsing or checks.
        if (logicBlock.getBlockType() == LogicBlockType.CONV &&
                logicBlock.getLogicBlockData() != null) {
            // The LogicBlock is a Data Transform
            validateDataTransform(nwContext, logicBlock, lbbMain);
        }
    }

    /** Validates a given Data Transform LogicBlock JSON. */
    private static void validateDataTransform(
            final @NonNull NwContext nwContext,
            final @NonNull LogicBlock logicBlock,
            final @NonNull LogicBlockBuilderMain lbbMain) throws NwException {

        final LogicBlockDataContract logicBlockDataContract = NwDataUtils.documentToObject(
                LogicBlockDataContract.class, logicBlock.getLogicBlockData());

        // The checks report action positions via indexOf on this flattened list, so reported
        // indexes follow flattened order, not nesting.
        final List<LBActionContractBase> actions = ContainsNestedActions.flattenActionHierarchy(
                logicBlockDataContract.calledActions());

        // run validations
        PreventSubtableMainModificationsFromDataTransforms.validateSubtableMainsAreUnmodified(nwContext, actions, lbbMain);
        // Runs only if the subtable-main check did not throw, so that failure is reported first.
        PreventTranslatableTextModificationsFromDataTransforms.validateTranslatableTextsAreUnmodified(nwContext, actions);
    }
}
