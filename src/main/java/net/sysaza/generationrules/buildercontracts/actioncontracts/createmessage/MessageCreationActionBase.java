package net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.sysaza.generationrules.buildercontracts.actioncontracts.LBActionContractBase;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.generationrules.main.LogicActionID;
import net.sysaza.logicblocks.LBMessageSourceType;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract base of the actions that create a message: new, from the help text of a data item, or
 * from an existing message held by a doc source (the input message). The message goes to an output
 * message list, unless its type is handled asynchronously.
 */
@NwDataEnabled
public abstract class MessageCreationActionBase extends LBActionContractBase {

    /** Message types that are not collected in a list but sent on asynchronously. */
    private static final Set<LBMessageTypes> ASYNC_MESSAGE_TYPES =
            EnumSet.of(LBMessageTypes.DATA_TRANSFORM, LBMessageTypes.SUMMARY, LBMessageTypes.PROGRESS);

    @NwDataField(key = "messageSourceType")
    private LBMessageSourceType messageSourceType;

    /** The doc source holding an existing message to reuse. */
    @NwDataField(key = "inputMessage")
    private String inputMessage;

    /** The data item whose help text is the message. */
    @NwDataField(key = "dataItem")
    private LogicBlockActionVariableContract dataItem;

    /** The help text of the data item, as plain text. */
    @NwDataField(key = "cleanedMessage")
    private String cleanedMessage;

    /** The message type (a list lookup value of LBMessageTypes). */
    @NwDataField(key = "messageStyle")
    private LogicBlockActionVariableContract messageStyle;

    @NwDataField(key = "messageSeverity")
    private LogicBlockActionVariableContract messageSeverity;

    @NwDataField(key = "outputMessageList")
    private String outputMessageList;

    public @Nullable String getInputMessage() {
        return inputMessage;
    }

    public @Nullable LogicBlockActionVariableContract getDataItem() {
        return dataItem;
    }

    public @Nullable LogicBlockActionVariableContract getMessageStyle() {
        return messageStyle;
    }

    public @Nullable LogicBlockActionVariableContract getMessageSeverity() {
        return messageSeverity;
    }

    public @Nullable String getOutputMessageList() {
        return outputMessageList;
    }

    @Override
    protected @NonNull List<LogicBlockActionVariableContract> getOperands() {
        final List<LogicBlockActionVariableContract> operands = super.getOperands();
        // Only the set members among dataItem, messageStyle and messageSeverity are added.
        // inputMessage, cleanedMessage and outputMessageList are plain strings and never appear
        // among the operands.
        Stream.of(dataItem, messageStyle, messageSeverity).filter(Objects::nonNull).forEach(operands::add);
        return operands;
    }

    /**
     * Whether the message is sent on asynchronously: its type is a constant naming a data
     * transform, summary or progress message.
     */
    public static boolean isAsyncMessageType(@NonNull MessageCreationActionBase contract) {
        final LogicBlockActionVariableContract style = contract.getMessageStyle();
        // Only a constant style can be judged here, so a variable or field style always counts as
        // not async. The type text is matched without regard to case.
        return style != null && style.getValueType() == ValueType.CONSTANT && style.getValue() != null
                && ASYNC_MESSAGE_TYPES.stream().anyMatch(type -> type.getListLookupValue().equalsIgnoreCase(style.getValue().toString()));
    }

    /**
     * Builds a message action in code.
     *
     * @param <C> the contract built
     * @param <B> the builder itself
     */
    public abstract static class Builder<C extends MessageCreationActionBase, B extends Builder<C, B>>
            extends LBActionContractBase.Builder<C, B> {

        /**
         * Subclass builders pass in their own new contract and action id. Every setter writes to
         * that instance.
         */
        protected Builder(@NonNull C contract, @NonNull LogicActionID logicActionID) {
            super(contract, logicActionID);
        }

        /**
         * The cast reaches the private field, which a reference typed as a subclass cannot access.
         * self() returns the concrete builder so calls chain without casts.
         */
        public B setMessageSourceType(@Nullable LBMessageSourceType messageSourceType) {
            ((MessageCreationActionBase) contract).messageSourceType = messageSourceType;
            return self();
        }

        public B setInputMessage(@Nullable String inputMessage) {
            ((MessageCreationActionBase) contract).inputMessage = inputMessage;
            return self();
        }

        public B setDataItem(@Nullable LogicBlockActionVariableContract dataItem) {
            ((MessageCreationActionBase) contract).dataItem = dataItem;
            return self();
        }

        /**
         * The text is stored as given; nothing checks it against the data item's help text.
         */
        public B setCleanedMessage(@Nullable String cleanedMessage) {
            ((MessageCreationActionBase) contract).cleanedMessage = cleanedMessage;
            return self();
        }

        public B setMessageStyle(@Nullable LogicBlockActionVariableContract messageStyle) {
            ((MessageCreationActionBase) contract).messageStyle = messageStyle;
            return self();
        }

        public B setMessageSeverity(@Nullable LogicBlockActionVariableContract messageSeverity) {
            ((MessageCreationActionBase) contract).messageSeverity = messageSeverity;
            return self();
        }

        public B setOutputMessageList(@Nullable String outputMessageList) {
            ((MessageCreationActionBase) contract).outputMessageList = outputMessageList;
            return self();
        }
    }
}
