package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.utilitycontracts.logicblockactionvariablecontracts.LogicBlockActionVariableContract;
import net.sysaza.logicblocks.LBMessageSeverity;
import net.sysaza.logicblocks.LBMessageTypes;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the older set message action, which the create message and interrupt with error
 * actions replace.
 */
@NwDataEnabled
public class SetMessage extends LBActionContractBase {

    /**
     * What the message says and how it is shown.
     */
    @NwDataEnabled
    public static class MessageDetails {

        /**
         * The nested keys start with a capital letter, unlike the outer messageDetails key. They
         * have to match the stored names exactly.
         */
        @NwDataField(key = "MessageSeverity")
        private LBMessageSeverity messageSeverity;

        @NwDataField(key = "MessageType")
        private LBMessageTypes messageType;

        /** The data item whose help text is the message. */
        @NwDataField(key = "DataItem")
        private String dataItem;

        /** The doc source of the record the message is about. */
        @NwDataField(key = "DocSourceName")
        private String docSourceName;

        public @Nullable LBMessageSeverity getMessageSeverity() {
            return messageSeverity;
        }

        public @Nullable LBMessageTypes getMessageType() {
            return messageType;
        }

        public @Nullable String getDataItem() {
            return dataItem;
        }

        public @Nullable String getDocSourceName() {
            return docSourceName;
        }
    }

    /**
     * This starts as an empty MessageDetails, so getMessageDetails has details to return even when
     * the stored definition gives none.
     */
    @NwDataField(key = "messageDetails")
    private MessageDetails messageDetails = new MessageDetails();

    public @NonNull MessageDetails getMessageDetails() {
        return messageDetails;
    }

    /**
     * @return the operands whose values the message shows
     */
    public @NonNull List<LogicBlockActionVariableContract> getInputs() {
        // This is the same list as the base's logic instance inputs, under the name the message
        // reads them by.
        return getLogicInstanceInputs();
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
