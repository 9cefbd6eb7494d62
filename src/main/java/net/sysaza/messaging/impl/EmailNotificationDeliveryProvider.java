/*
 * Registers delivery handling under the type "Delivery" and builds a delivery processor for each
 * notification.
 */
package net.sysaza.messaging.impl;

import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class EmailNotificationDeliveryProvider implements EmailNotificationTypeProvider {
    @Override
    public String getType() {
        return "Delivery";
    }


    @Override
    public EmailNotificationTypeProcessor getProcessor(@NonNull final EmailNotification emailNotification,
                                                       @NonNull final NwContext nwCtx,
                                                       @NonNull final MessageRecord messageRecord) {
        // The context and record are not passed on, since delivery processing neither fetches
        // definitions nor queues events.
        return new EmailNotificationDeliveryProcessor(emailNotification);
    }
}
