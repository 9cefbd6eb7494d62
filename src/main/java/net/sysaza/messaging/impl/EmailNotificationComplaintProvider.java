/*
 * Registers complaint handling under the type "Complaint" and builds a complaint processor bound
 * to the given notification, context and record.
 */
package net.sysaza.messaging.impl;

import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class EmailNotificationComplaintProvider implements EmailNotificationTypeProvider {
    @Override
    public String getType() {
        return "Complaint";
    }

    @Override
    public EmailNotificationTypeProcessor getProcessor(@NonNull final EmailNotification emailNotification,
                                                       @NonNull final NwContext nwCtx,
                                                       @NonNull final MessageRecord messageRecord) {
        // A new processor for each notification, because each processor holds that notification's
        // addresses and feedback type.
        return new EmailNotificationComplaintProcessor(emailNotification, nwCtx, messageRecord);
    }
}
