/*
 * Registers bounce handling with the notification service under the type "Bounce" and builds a
 * bounce processor for the given notification, context and record.
 */
package net.sysaza.messaging.impl;

import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class EmailNotificationBounceProvider implements EmailNotificationTypeProvider {
    @Override
    public String getType() {
        return "Bounce";
    }

    @Override
    public EmailNotificationTypeProcessor getProcessor(@NonNull final EmailNotification emailNotification,
                                                       @NonNull final NwContext nwCtx,
                                                       @NonNull final MessageRecord messageRecord) {
        // A new processor for each notification, because each processor holds that notification's
        // recipients and bounce type.
        return new EmailNotificationBounceProcessor(emailNotification, nwCtx, messageRecord);
    }
}
