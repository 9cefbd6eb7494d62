/*
 * Creates an interpolated message and delivers it. Without an input message, the text comes from
 * filling a named merge-text template with values resolved from the contract's inputs. An async
 * message type is then sent through LogicBlockRunTimeHelpers.updateAsync and nothing is added to a
 * list, while any other type becomes a new formatted message. With an input message, the stored
 * message document is reused, with its style and severity optionally overridden. Non-async results
 * are appended to the output message list, and the package-visible static builders accept any
 * MessageCreationActionBaseV2 plus an already resolved severity string.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.HashMap;
import java.util.Map;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwAppLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2.CreateInterpolatedMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2.MessageCreationActionBaseV2;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LogicInsertInputs;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.textinterpolation.MergeText;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.MessageSource;
import net.sysaza.utilities.exceptions.NwErrorDetails;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CreateInterpolatedMessageExecutable implements ExecutableAction {

    private CreateInterpolatedMessageExecutable() {
    }

    private static final CreateInterpolatedMessageExecutable INSTANCE = new CreateInterpolatedMessageExecutable();

    static CreateInterpolatedMessageExecutable getInstance() {
        return CreateInterpolatedMessageExecutable.INSTANCE;
    }

    @Override
    public void run(final @NonNull MetadataDrivenLogicBlock lb, final LBActionContractBase contractBase) throws NwException {
        CreateInterpolatedMessage contract = ExecutableAction.safeContractCast(CreateInterpolatedMessage.class, contractBase);
        FormattedErrorMessage message;
        // A named input message takes precedence, so the async branch is never taken in that case,
        // whatever the message type.
        if (StringUtils.isEmpty(contract.getInputMessage())) {
            if (MessageCreationActionBaseV2.isAsyncMessageType(contract)) {
                createNewAsync(lb, contract);
                // Returns early because the async path produces no message to append below.
                return;
            }
            message = createNew(lb, contract);
        } else {
            message = createFromExisting(lb, contract);
        }
        lb.getLogicBlockMessageListProvider().getMessageList(contract.getOutputMessageList()).add(message);
    }

    private static FormattedErrorMessage createFromExisting(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull CreateInterpolatedMessage contract) throws NwException {
        // A missing severity variable passes null, which leaves the stored message's own severity
        // in place.
        return createFromExisting(lb, contract, contract.getMessageSeverity() == null ? null : ExecutableAction.getComponent(Text.class, lb, contract.getMessageSeverity()).getDisplayValue());
    }

    private static FormattedErrorMessage createNew(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull CreateInterpolatedMessage contract) throws NwException {
        // The severity variable is resolved here without a null check, so creating a new
        // synchronous message expects the contract to supply one.
        return createNew(lb, contract, ExecutableAction.getComponent(Text.class, lb, contract.getMessageSeverity()).getDisplayValue());
    }

    static FormattedErrorMessage createFromExisting(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull MessageCreationActionBaseV2 contract, final @Nullable String messageSeverity) throws NwException {
        // Starts from the data document of the data source named by the input message and
        // overwrites only the MessageType and Severity keys, each only when a style or severity is
        // given.
        Document existingMessageDoc = lb.getDsnProvider().getDSN(contract.getInputMessage()).getDataDocument();
        if (contract.getMessageStyle() != null)
            existingMessageDoc.put("MessageType", ExecutableAction.getComponent(Text.class, lb, contract.getMessageStyle()).getDisplayValue());
        if (messageSeverity != null)
            existingMessageDoc.put("Severity", messageSeverity);

        return LBMessageHelpers.fromLogicBlockFetchDocument(existingMessageDoc);
    }

    /**
     * The message carries the severity, template name and interpolated text, the current call
     * stack as error details, SET_MESSAGE as its source and the resolved style. When a doc source
     * is named, its data document is converted to an NwGenericObject and attached as the
     * associated record.
     */
    static FormattedErrorMessage createNew(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull MessageCreationActionBaseV2 contract, final @NonNull String messageSeverity) throws NwException {
        String interpolatedMessage = getInterpolatedMessage(lb, contract);
        TranslatedFormattedErrorMessage.Builder builder = new TranslatedFormattedErrorMessage.Builder(messageSeverity, contract.getMergeTextTemplate(), interpolatedMessage)
                .setErrorDetails(new NwErrorDetails.Builder().setLbStackTrace(lb.getNwContext().getLBContext().getLogicBlockCallStack().getStack()).build())
                .setMessageSource(MessageSource.SET_MESSAGE)
                .setErrorStyle(ExecutableAction.getComponent(Text.class, lb, contract.getMessageStyle()).getDisplayValue());

        if (!StringUtils.isEmpty(contract.getDocSourceName())) {
            builder.setAssociatedRecord(NwDataUtils.documentToObject(NwGenericObject.class,
                    lb.getDsnProvider().getDSN(contract.getDocSourceName()).getDataDocument()));
        }

        return builder.build();

    }

    private static void createNewAsync(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull CreateInterpolatedMessage contract) throws NwException {
        if (contract.getMessageSeverity() == null) {
            createNewAsync(lb, contract, null);
        } else {
            createNewAsync(lb, contract, ExecutableAction.getComponent(Text.class, lb, contract.getMessageSeverity()).getDisplayValue());
        }
    }

    /**
     * The interpolated text, the resolved style and the severity, which may be null, are handed to
     * updateAsync. The document data source is passed too when a doc source is named, and null
     * otherwise.
     */
    static void createNewAsync(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull MessageCreationActionBaseV2 contract, final @Nullable String messageSeverity) throws NwException {
        String interpolatedMessage = getInterpolatedMessage(lb, contract);

        LogicBlockDSNDocument dsnDoc = null;
        if (!StringUtils.isEmpty(contract.getDocSourceName())) {
            dsnDoc = lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName());
        }

        LogicBlockRunTimeHelpers.updateAsync(lb.getNwContext(), interpolatedMessage,
                ExecutableAction.getComponent(Text.class, lb, contract.getMessageStyle()).getDisplayValue(),
                messageSeverity, null, dsnDoc);

    }

    /**
     * Fills the template named by the contract with a map from each insert's field name to a
     * value; an empty template name throws CREATE_MESSAGE_NULL_MERGE_TEXT before any input is
     * resolved.
     */
    private static String getInterpolatedMessage(final @NonNull MetadataDrivenLogicBlock lb, final @NonNull MessageCreationActionBaseV2 contract) throws NwException {
        String mergeTextTemplate = contract.getMergeTextTemplate();
        if (StringUtils.isEmpty(mergeTextTemplate)) {
            throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.CREATE_MESSAGE_NULL_MERGE_TEXT);
        }
        Map<String, Object> inputs = new HashMap<>();
        for (LogicInsertInputs i : contract.getLogicInsertInputs()) {
            // Most inserts contribute the display value of the component they resolve to. A
            // DATA_ITEM_LABEL insert instead looks up help text by its value, which must be a
            // String, and contributes that entry's Label. When two inserts share a field name,
            // only the later value stays in the map.
            if (i.getValueType() != ValueType.DATA_ITEM_LABEL) {
                LogicBlockActionVariableContract lbavc = i.logicInsertInputToLBAVC();
                String displayValue = ExecutableAction.getComponent(Component.class, lb, lbavc).getDisplayValue();
                inputs.put(i.getFieldName(), displayValue);
            } else {
                Document synonym = GenerationUtilities.getHelpText(lb.getNwContext(), (String) i.getValue());
                inputs.put(i.getFieldName(), synonym.getString("Label"));
            }
        }

        MergeText mt = MergeText.loadViaName(lb.getNwContext(), mergeTextTemplate);
        return mt.getTextInterpolation().interpolate(inputs);
    }

}
