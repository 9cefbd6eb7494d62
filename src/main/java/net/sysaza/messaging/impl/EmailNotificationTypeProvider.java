/*
 * Plug-in point found through ServiceLoader: getType names the notification type handled, and
 * getProcessor builds a processor for one notification, context and record.
 */
package net.sysaza.messaging.impl;

import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.messaging.models.MessageRecord;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface EmailNotificationTypeProvider {
    String getType();

    EmailNotificationTypeProcessor getProcessor(@NonNull final EmailNotification emailNotification,
                                                @NonNull final NwContext nwCtx,
                                                @NonNull final MessageRecord messageRecord);
}
