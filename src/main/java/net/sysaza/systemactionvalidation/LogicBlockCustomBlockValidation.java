/*
 * Checks every custom block (a CustomizeLB action) in a logic block document and returns the input
 * document unchanged when all pass. execute builds the rule from the document, merges processed
 * and disabled actions, and passes each custom block through two checks. The first check enforces
 * a non-empty, non-reserved, case-insensitively unique name and top-level placement, using a name
 * set shared across the whole loop. The second requires the block's true branch to be exactly a
 * logic block call followed by a value assignment. Any failure throws NwSysCustomizationException.
 */
package net.sysaza.systemactionvalidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.utils.CustomizationUtils;
import net.sysaza.customization.validations.CustomizationLogicBlockValidation;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.generationrules.action.LogicBlockDisabledLogicAction;
import net.sysaza.generationrules.action.LogicBlockProcessedLogicAction;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.generationrules.main.LogicBlockBuilderMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class LogicBlockCustomBlockValidation implements SystemLibraryMethod {

    /**
     * Registers this method under the single custom block validation type, so it runs only for
     * that method type.
     */
    @Override
    public Collection<MethodType> getTypes() {
        List<MethodType> result = new ArrayList<>(1);
        result.add(MethodType.LOGIC_BLOCK_CUSTOM_BLOCK_VALIDATION);
        return result;
    }

    /**
     * Only validates: inDoc is returned as received, and the first failing block throws, so later
     * blocks are not checked.
     */
    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        LogicBlockBuilderMain lBBuilder = new LogicBlockBuilderMain(null, nwCtx.getLocale());

        // The feature set here is scoped by try-with-resources, so it applies only while the rule
        // is built and is removed before the actions are read.
        try (OptInUtility.RemoveLocalContext ignore = OptInUtility.setFeature(nwCtx, "SVO")) {
            lBBuilder.buildRuleFromLogicBlock(inDoc);
        }

        List<LogicBlockProcessedLogicAction> actionList = lBBuilder.getProcessedLogicActions();
        List<LogicBlockDisabledLogicAction> disabledActions = lBBuilder.getDisabledLogicActions();

        // Merging in disabled actions means a disabled custom block must still pass the same name
        // and structure checks.
        List<LogicBlockProcessedLogicAction> allActions = CustomizationLogicBlockValidation
                .combinePlaAndDisabledActionLists(actionList, disabledActions);

        // Read once for the whole document; it decides whether underscore-prefixed names are
        // allowed for every block.
        boolean customized = CustomizationUtils.isCustomize(inDoc);

        // Shared by every loop pass so a name used by an earlier block is caught as a duplicate by
        // a later one.
        Set<String> customBlockNames = new HashSet<>();

        for (LogicBlockProcessedLogicAction action : allActions) {
            if (StringUtils.equals(action.getLogicActionId(), LogicActionID.CustomizeLB.getActionID())) {
                validateCustomBlockLevelsAndNames(action, customBlockNames, customized);
                validateCustomBlockActions(action.getLogicActionInstance());
            }
        }

        return inDoc;
    }

    private static void validateCustomBlockLevelsAndNames(LogicBlockProcessedLogicAction action,
                                                          Set<String> customBlockNames,
                                                          boolean customized) throws NwException {
        String curCustomBlockName = action.getCustomizeLBId();

        if (StringUtils.isEmpty(curCustomBlockName)) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.MISSING_CUSTOMIZE_ID);
        }

        // Lower-casing before the checks makes names case-insensitive: "Header" and "header" count
        // as duplicates.
        curCustomBlockName = curCustomBlockName.toLowerCase();

        if (curCustomBlockName.startsWith("_") && !customized) {
            //Custom block names starting with _ are reserved, but are allowed when the logic block is customized
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.RESERVED_CUSTOMIZE_ID, curCustomBlockName);
        }

        if (customBlockNames.contains(curCustomBlockName)) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.DUPLICATE_CUSTOM_BLOCK_NAMES, curCustomBlockName);
        }

        // The name is recorded before the level check, but a nesting failure throws anyway, so the
        // set is not used afterwards.
        customBlockNames.add(curCustomBlockName);

        // Level 1 is the top level; a custom block at any deeper level is rejected as nested.
        if (action.getLevelNo() != 1) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.CANNOT_NEST_CUSTOM_BLOCKS);
        }
    }

    private static void validateCustomBlockActions(Document logicInstance) throws NwSysCustomizationException {
        // A missing true branch falls back to an empty list, which fails the size check as an
        // invalid block.
        List<Document> trueBlockActions = DataUtils.getDocList(logicInstance, "logicInstanceTrue", new ArrayList<>());

        //Verify that true actions size is 2. If there are more than 2, the customize LB statement having multiple actions will throw this error.
        if (trueBlockActions.size() != 2) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_CUSTOM_BLOCK);
        }

        // The first true action must be a logic block call; a missing or empty logicInstance
        // counts as invalid.
        Document actionOne = trueBlockActions.get(0);
        Document actionOneInstance = DataUtils.getDocument(actionOne, "logicInstance", new Document());

        if (actionOneInstance.isEmpty()) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_CUSTOM_BLOCK);
        }

        // Either call version is accepted, and a missing LogicActionId becomes "", which matches
        // neither.
        if (!StringUtils.equalsAny(actionOneInstance.getString("LogicActionId", ""),
                        LogicActionID.CallLogicBlock.getActionID(),
                        LogicActionID.CallLogicBlockV2.getActionID())) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_CUSTOM_BLOCK);
        }

        // The second true action must be an AssignValue, checked with the same empty-instance rule
        // as the first.
        Document actionTwo = trueBlockActions.get(1);
        Document actionTwoInstance = DataUtils.getDocument(actionTwo, "logicInstance", new Document());

        if (actionTwoInstance.isEmpty()) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_CUSTOM_BLOCK);
        }

        if (!StringUtils.equals(actionTwoInstance.getString("LogicActionId", ""), LogicActionID.AssignValue.getActionID())) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.INVALID_CUSTOM_BLOCK);
        }

    }

}
