/*
 * Hands each request straight to the processor from MessageServiceFactory, so the message is
 * processed synchronously within this call and nothing is held for later delivery.
 */
package net.sysaza.messaging.impl;

import net.sysaza.messaging.MessageContext;
import net.sysaza.messaging.MessageQueueRequest;
import net.sysaza.messaging.api.MessageQueuerService;
import net.sysaza.messaging.api.MessageServiceFactory;

public class MessageQueuer implements MessageQueuerService {

   @Override
   public void queueMessage(final MessageContext msgCtx, final MessageQueueRequest req) {
      // Processes the message right away instead of queueing it.
      MessageServiceFactory.getMessageProcessor().processMessage(msgCtx, req);
   }

}
