/*
 * Gives the messaging code one shared queuer, processor and sender, each found through the JDK
 * ServiceLoader. All three are loaded together when the class is first initialized, and the
 * getters always return those same instances. For each interface the first provider the loader's
 * iterator yields is used. If any interface has no provider, next() throws, class initialization
 * fails, and none of the three getters can be used.
 */
package net.sysaza.messaging.api;

import java.util.ServiceLoader;

public final class MessageServiceFactory {
    // //////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    // //////////////////////////////////////////////////////////////////////////

    private static final MessageQueuerService MESSAGE_QUEUER_SERVICE = ServiceLoader.load(MessageQueuerService.class).iterator().next();

    private static final MessageProcessorService MESSAGE_PROCESSOR_SERVICE = ServiceLoader.load(MessageProcessorService.class).iterator().next();

    private static final MessageSendingService MESSAGE_SENDING_SERVICE = ServiceLoader.load(MessageSendingService.class).iterator().next();

    // //////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    // //////////////////////////////////////////////////////////////////////////

    private MessageServiceFactory() {
    }

    // //////////////////////////////////////////////////////////////////////////
    //
    // Public static methods
    //
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Returns a MessageQueuerService which can handle messages.
     *
     * @return MessageQueuerService
     */
    public static MessageQueuerService getMessageQueuer() {
        // No lookup happens here; the instance was fixed when the class was initialized.
        return MESSAGE_QUEUER_SERVICE;
    }

    /**
     * Returns a MessageProcessorService which can handle messages.
     *
     * @return MessageProcessorService
     */
    public static MessageProcessorService getMessageProcessor() {
        return MESSAGE_PROCESSOR_SERVICE;
    }

    /**
     * Returns a MessageSendingService which can handle messages.
     *
     * @return MessageSendingService
     */
    public static MessageSendingService getMessageSender() {
        return MESSAGE_SENDING_SERVICE;
    }
}
