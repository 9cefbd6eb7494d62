package net.sysaza.messaging.api;

import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.MessageQueueRequest;
import net.sysaza.messaging.exceptions.MessageRuntimeException;

/**
 * Implementations are found through ServiceLoader by MessageServiceFactory; failures surface as
 * MessageRuntimeException.
 */
public interface MessageQueuerService {
    /**
     * Queue Message.
     *
     * @param messageContext for the call
     * @param msgQReq        queue request
     * @throws MessageRuntimeException in case of error
     */
    void queueMessage(MessageContext messageContext, MessageQueueRequest msgQReq) throws MessageRuntimeException;
}
