package net.sysaza.messaging.api;

import java.util.List;

import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.models.MessageRecord;

/**
 * Looked up once by MessageServiceFactory through ServiceLoader, so every caller shares the one
 * instance that the first provider supplies.
 */
public interface MessageSendingService {
    // //////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Send a list of messages.
     *
     * @param messageContext the context of the current message
     * @param messages       the list of messages
     */
    void sendMessages(MessageContext messageContext, List<MessageRecord> messages);
}
