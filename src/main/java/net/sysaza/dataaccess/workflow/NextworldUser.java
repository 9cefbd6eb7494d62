/*
 * Holds a workflow user's id, email and escalation configuration as an immutable value whose
 * identity is the user id alone. The constructor guarantees a non-empty id, which equals relies on
 * when it calls methods on getUserId's result.
 */
package net.sysaza.dataaccess.workflow;

import java.util.Objects;

import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to define Nextworld User object to hold user id, email and escalation configuration.
 */
public class NextworldUser {
    private final String userId;
    private final String email;
    private final String escalationConfig;

    /**
     * Null and "" user ids are rejected with USERID_EMPTY, but a blank id such as " " is accepted.
     * Email and escalation config may be null.
     */
    public NextworldUser(String inUserId, String inEmail, String inEscalationConfig) throws NwException {
        if( StringUtils.isEmpty(inUserId)){
            throw new WorkflowNwException(WorkflowNwException.ErrorCodeWorkflowNw.USERID_EMPTY);
        }
        userId = inUserId;
        email = inEmail;
        escalationConfig = inEscalationConfig;
    }

    /**
     * Two users with the same id but different emails are equal. hashCode also uses only userId,
     * so the two stay consistent in hash sets and maps.
     */
    @Override
    public boolean equals(Object nextworldUserObject) {
        if( nextworldUserObject == null){
            return false;
        }
        if( this.getClass() != nextworldUserObject.getClass()){
            return false;
        }
        NextworldUser nextworldUser = (NextworldUser)nextworldUserObject;
        return nextworldUser.getUserId().equals(this.getUserId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getEscalationConfig() {
        return escalationConfig;
    }
}
