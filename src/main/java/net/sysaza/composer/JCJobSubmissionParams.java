/*
 * Read-only contract for the values needed to submit a job composition: its submission id, name,
 * description, action, message definition, notification user, data mappings, event notifications,
 * and whether to skip on dependency failure.
 */
package net.sysaza.composer;

import java.util.Collection;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;

public interface JCJobSubmissionParams
{
    String getJobCompositionSubmissionId();

    boolean shouldSkipOnDependencyFailure();

    String getNotificationUser();

    Collection<BatchJobDataMapping> getDataMappings();

    String getMessageDefName();

    Collection<BatchJobEventNotification> getEventNotifications();

    String getActionName();

    String getJobCompositionName();

    String getDescription();
}
