package net.sysaza.messaging.api;

import java.util.List;

import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.MessageQueueRequest;

/**
 * Implementations are obtained through MessageServiceFactory; callers read the returned list as
 * the errors found while processing.
 */
public interface MessageProcessorService {
    /**
     * @param msgCtxFromBizObject the message context
     * @param msgQReq             the message queue request
     * @return the list of error strings
     */
    List<String> processMessage(MessageContext msgCtxFromBizObject, MessageQueueRequest msgQReq);
}
