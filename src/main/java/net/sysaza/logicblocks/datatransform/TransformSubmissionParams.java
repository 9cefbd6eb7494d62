/*
 * Supplies job-composition submission parameters in which only the skip-on-dependency-failure flag
 * carries a value, set once at construction; every String getter returns null and both collection
 * getters return an empty list.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;
import net.sysaza.composer.JCJobSubmissionParams;

public class TransformSubmissionParams implements JCJobSubmissionParams {

    /**
     * Final, so an instance answers shouldSkipOnDependencyFailure the same way for its whole life.
     */
    private final boolean skipOnDependencyFailure;

    public TransformSubmissionParams(boolean skipOnDependencyFailure) {
        this.skipOnDependencyFailure = skipOnDependencyFailure;
    }

    @Override
    public String getJobCompositionSubmissionId() {
        return null;
    }

    @Override
    public boolean shouldSkipOnDependencyFailure() {
        return skipOnDependencyFailure;
    }

    @Override
    public String getNotificationUser() {
        return null;
    }

    @Override
    public Collection<BatchJobDataMapping> getDataMappings() {
        // List.of() yields an immutable empty list, so callers see no mappings and cannot add to
        // the returned collection.
        return List.of();
    }

    @Override
    public String getMessageDefName() {
        return null;
    }

    @Override
    public Collection<BatchJobEventNotification> getEventNotifications() {
        return List.of();
    }

    @Override
    public String getActionName() {
        return null;
    }

    @Override
    public String getJobCompositionName() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
