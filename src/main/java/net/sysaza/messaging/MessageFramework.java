package net.sysaza.messaging;

import net.sysaza.messaging.api.MessageQueuerService;
import net.sysaza.messaging.api.MessageServiceFactory;
import net.sysaza.messaging.exceptions.MessageRuntimeException;
import net.sysaza.messaging.models.MessageDefinition;
import net.sysaza.nwcontext.NwContext;

public final class MessageFramework {
    private MessageFramework() {}

    /**
     * Central interface through which message queueing occurs. A message definition, based on the name in the
     * received MessageQueueRequest, must exist in order to determine whether auto-messages are active for the
     * message name. If it is not found a MessageRuntimeException will be thrown.
     *
     * @param nwCtx server access context
     * @param req contains the message to be queued
     * @throws MessageRuntimeException if the message definition cannot be found
     */
    public static void queueMessage(NwContext nwCtx, MessageQueueRequest req) throws MessageRuntimeException {
        // Throws MessageRuntimeException when no definition with this name exists, so a missing
        // definition fails the request instead of silently dropping it.
        MessageDefinition def = MessageUtils.fetchMessageDefinition(nwCtx, req.getMessageDefinitionName());
        // An inactive definition is not an error: the request is discarded and no queuer is looked
        // up.
        if (!def.isActive()) { // auto-messages not turned on for this message def
            return;
        }
        MessageQueuerService queuer = MessageServiceFactory.getMessageQueuer();
        // The queuer receives a MessageContext derived from the server context, not the server
        // context itself.
        queuer.queueMessage(MessageUtils.getMessageCtx(nwCtx), req);
    }
}
