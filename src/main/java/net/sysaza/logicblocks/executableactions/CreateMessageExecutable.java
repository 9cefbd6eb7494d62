/*
 * Turns a CreateMessage action contract into a message in one of three ways: it copies an existing
 * message document, builds a new message from a data item's help text, or, for async message
 * types, hands the message to LogicBlockRunTimeHelpers.updateAsync. run chooses the path, and only
 * the two synchronous paths append their result to the Logic Block message list that the contract
 * names. The private overloads resolve the severity component into its display string. They then
 * delegate to package-visible static overloads that take any MessageCreationActionBase and an
 * already-resolved severity.
 */
package net.sysaza.logicblocks.executableactions;

import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNDocument;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwAppLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.logicblocks.fetch.LBMessageHelpers;
import net.sysaza.generationhandler.GenerationUtilities;
import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.CreateMessage;
import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.MessageCreationActionBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.text.Text;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.MessageSource;
import net.sysaza.utilities.exceptions.NwErrorDetails;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;
import net.sysaza.utilities.stream.NwStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CreateMessageExecutable implements ExecutableAction {

    /**
     * The class has no fields, so this one instance serves every call.
     */
    private static final CreateMessageExecutable INSTANCE = new CreateMessageExecutable();

    private CreateMessageExecutable() {
    }

    /**
     * Package-private, so the instance can only be obtained from within this package.
     */
    static CreateMessageExecutable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run(@NonNull final MetadataDrivenLogicBlock lb,
                    final LBActionContractBase contractBase) throws NwException {
        FormattedErrorMessage message;
        final CreateMessage contract = ExecutableAction.safeContractCast(CreateMessage.class, contractBase);
        // The async check runs only when there is no input message, so an async-type contract that
        // names an input message is still built synchronously and added to the list.
        if (StringUtils.isEmpty(contract.getInputMessage())) {
            if (MessageCreationActionBase.isAsyncMessageType(contract)) {
                createNewAsync(lb, contract);
                return;
            }
            message = createNew(lb, contract);
        } else {
            message = createFromExisting(lb, contract);
        }
        // The message is added to the list whose name comes from the contract's output message
        // list.
        lb.getLogicBlockMessageListProvider()
                .getMessageList(contract.getOutputMessageList()).add(message);
    }

    private static FormattedErrorMessage createFromExisting(@NonNull final MetadataDrivenLogicBlock lb,
                                                            @NonNull final CreateMessage contract)
            throws NwException {
        // A missing severity component becomes null, which leaves the existing document's Severity
        // entry as it is.
        return createFromExisting(lb,
                contract,
                contract.getMessageSeverity() == null
                        ? null
                        : ExecutableAction.getComponent(Text.class, lb, contract.getMessageSeverity())
                                .getDisplayValue());
    }

    private static FormattedErrorMessage createNew(@NonNull final MetadataDrivenLogicBlock lb,
                                                   @NonNull final CreateMessage contract) throws NwException {
        // Unlike the other two paths, this one does not check for a null severity component; the
        // component is resolved directly.
        return createNew(lb, contract,
                ExecutableAction.getComponent(Text.class, lb, contract.getMessageSeverity()).getDisplayValue());
    }

    private static void createNewAsync(@NonNull final MetadataDrivenLogicBlock lb,
                                       @NonNull final CreateMessage contract) throws NwException {
        // A null severity is passed through to updateAsync unchanged rather than resolved.
        if (contract.getMessageSeverity() == null) {
            createNewAsync(lb, contract, null);
        } else {
            createNewAsync(lb, contract,
                    ExecutableAction.getComponent(Text.class, lb, contract.getMessageSeverity()).getDisplayValue());
        }

    }

    static FormattedErrorMessage createFromExisting(
            @NonNull final MetadataDrivenLogicBlock lb,
            @NonNull final MessageCreationActionBase contract,
            @Nullable final String messageSeverity) throws NwException {
        // The overrides below are written with put into the document returned by getDataDocument,
        // and only then is it converted to a message.
        final Document existingMessageDoc = lb.getDsnProvider().getDSN(contract.getInputMessage())
                .getDataDocument();
        // MessageType and Severity are replaced only when the contract or caller supplies them;
        // otherwise the stored values are kept.
        if (contract.getMessageStyle() != null) {
            existingMessageDoc.put("MessageType", ExecutableAction.getComponent(Text.class, lb,
                    contract.getMessageStyle()).getDisplayValue());
        }
        if (messageSeverity != null) {
            existingMessageDoc.put("Severity", messageSeverity);
        }
        return LBMessageHelpers.fromLogicBlockFetchDocument(existingMessageDoc);
    }

    static FormattedErrorMessage createNew(
            @NonNull final MetadataDrivenLogicBlock lb,
            @NonNull final MessageCreationActionBase contract,
            @NonNull final String messageSeverity)
            throws NwException {
        // The raw value is used here, not the display value. A null or empty name fails before any
        // help-text lookup.
        final String dataItemName = ExecutableAction.getComponent(Text.class, lb, contract.getDataItem()).getValue();
        if (StringUtils.isEmpty(dataItemName)) {
            throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.CREATE_MESSAGE_NULL_DATA_ITEM);
        }
        // The help text for the data item is looked up by its name and becomes part of the message
        // text.
        final Document synonym = GenerationUtilities.getHelpText(lb.getNwContext(), dataItemName);
        final String synonymHelpText = synonym.getString("HelpText");
        // The builder gets the severity, data item name and help text, plus error details that
        // carry the current Logic Block call stack. It also gets a SET_MESSAGE source and the
        // style component's display value, which, unlike in createFromExisting, is resolved
        // without a null check.
        final TranslatedFormattedErrorMessage.Builder builder = new TranslatedFormattedErrorMessage.Builder(
                messageSeverity, dataItemName, synonymHelpText)
                .setErrorDetails(new NwErrorDetails.Builder()
                        .setLbStackTrace(lb.getNwContext().getLBContext().getLogicBlockCallStack().getStack())
                        .build())
                .setMessageSource(MessageSource.SET_MESSAGE)
                .setErrorStyle(ExecutableAction.getComponent(Text.class, lb, contract.getMessageStyle())
                        .getDisplayValue());
        // A record is attached only when a document source is named. If that source has a null
        // data document, the associated record is set to null.
        if (!StringUtils.isEmpty(contract.getDocSourceName())) {
            final Document dataDoc = lb.getDsnProvider().getDSN(contract.getDocSourceName())
                    .getDataDocument();
            builder.setAssociatedRecord(dataDoc == null
                    ? null
                    : NwDataUtils.documentToObject(NwGenericObject.class, dataDoc));
        }
        // The payload is set only for a non-empty input list, whereas the async variant always
        // builds it.
        if (!CollectionUtils.isEmpty(contract.getLogicInstanceInputs())) {
            builder.setErrorPayload(getLogicInsertInputs(lb, contract));
        }
        return builder.build();
    }

    static void createNewAsync(@NonNull final MetadataDrivenLogicBlock lb,
                               @NonNull final MessageCreationActionBase contract,
                               @Nullable final String messageSeverity) throws NwException {
        final String dataItemName = ExecutableAction.getComponent(Text.class, lb, contract.getDataItem()).getValue();
        if (StringUtils.isEmpty(dataItemName)) {
            throw new NwAppLBRunTimeException(NwAppLBRunTimeException.ErrorCode.CREATE_MESSAGE_NULL_DATA_ITEM);
        }
        final Document synonym = GenerationUtilities.getHelpText(lb.getNwContext(), dataItemName);
        // Stays null when the contract names no document source.
        LogicBlockDSNDocument dsnDoc = null;
        if (!StringUtils.isEmpty(contract.getDocSourceName())) {
            dsnDoc = lb.getDsnProvider().getDocumentDSN(contract.getDocSourceName());
        }
        // Forwards the help text, the style's display value, the possibly null severity, the
        // key/value inputs and the DSN document. Nothing is returned and no message list is
        // touched.
        LogicBlockRunTimeHelpers.updateAsync(lb.getNwContext(),
                synonym.getString("HelpText"),
                ExecutableAction.getComponent(Text.class, lb, contract.getMessageStyle()).getDisplayValue(),
                messageSeverity,
                getLogicInsertInputs(lb, contract),
                dsnDoc);
    }

    /**
     * Each input is resolved to its component and becomes a document of the form key = component
     * label, value = display value. For example, two inputs give two documents in input order,
     * collected into an unmodifiable list.
     */
    private static List<Document> getLogicInsertInputs(@NonNull final MetadataDrivenLogicBlock lb,
                                                       @NonNull final MessageCreationActionBase contract)
            throws NwException {
        return NwStream.of(contract.getLogicInstanceInputs())
                .map((LogicBlockActionVariableContract input) -> ExecutableAction.getComponent(lb, input))
                .map((Component component) -> new Document("key", component.getLabel(lb.getNwContext()))
                        .append("value", component.getDisplayValue()))
                .collect(Collectors.toUnmodifiableList());
    }
}
