/*
 * Adds an error document, an instance id and a changed flag to the shared workflow instance state.
 * An instance can be made three ways: with the fluent Builder, with the copy constructor, or by
 * converting a WorkflowInstanceRecord. The Builder and both constructors copy the error document,
 * while setErrorObject keeps the caller's own. change mutates the state in place and marks the
 * instance changed.
 */
package net.sysaza.dataaccess.workflow.models;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class ZnwWorkflowInstance
    extends AbstractWorkflowInstance
    implements Serializable
{
    @NwDataField(key = "WorkflowErrorObject", nullable = true)
    private Document errorObject;

    @NwDataField(key = "WorkflowInstanceId", nullable = true)
    private String workflowInstanceId;

    @NwDataField(key = "WorkflowChanged", nullable = true)
    private Boolean workflowChanged;

    /**
     * me() returns this typed as Builder, the self-type that AbstractBuilder is parameterised
     * with.
     */
    public static class Builder
        extends AbstractWorkflowInstance.AbstractBuilder<Builder>
    {
        private Document errorObject;
        private String workflowInstanceId;
        private Boolean workflowChanged;

        @Override
        protected Builder me() { return this; }

        public Builder setErrorObject(Document errorObject)
        {
            // Copies the entries into a new Document, so later changes to the caller's document do
            // not reach the builder; the copy is shallow, so nested values are still shared.
            this.errorObject = (errorObject == null) ? null : new Document(errorObject);
            return this;
        }

        public Builder setWorkflowInstanceId(String workflowInstanceId)
        {
            this.workflowInstanceId = workflowInstanceId;
            return this;
        }

        public Builder setWorkflowChanged(Boolean workflowChanged)
        {
            this.workflowChanged = workflowChanged;
            return this;
        }
    }

    public ZnwWorkflowInstance() { }

    public ZnwWorkflowInstance(Builder builder)
    {
        super(builder);
        // Copied again so several instances built from one builder do not share a document.
        this.errorObject = (builder.errorObject == null) ? null : new Document(builder.errorObject);
        this.workflowInstanceId = builder.workflowInstanceId;
        this.workflowChanged = builder.workflowChanged;
    }

    public ZnwWorkflowInstance(ZnwWorkflowInstance instance)
    {
        super(instance);
        // The copy constructor copies the error document the same way; the other two fields are a
        // String and a Boolean, which are immutable and can be shared.
        this.errorObject = (instance.errorObject == null) ? null : new Document(instance.errorObject);
        this.workflowInstanceId = instance.workflowInstanceId;
        this.workflowChanged = instance.workflowChanged;
    }

    /**
     * Mutates this instance and returns it rather than a copy. newStateType may be null, and the
     * flag is set to true even when the state is unchanged.
     */
    public @NonNull ZnwWorkflowInstance change(String newState, @Nullable String newStateType)
    {
        setCurrentState(newState);
        setCurrentStateType(newStateType);

        setWorkflowChanged(true);

        return this;
    }

    public static ZnwWorkflowInstance createZnwWorkflowInstanceFromWorkflowInstanceRecord(
        WorkflowInstanceRecord workflowInstanceRecord)
        throws NwException
    {
        // Converts the record to a document and reads that document back as this class, so the
        // shared fields carry over through the data layer.
        ZnwWorkflowInstance znwWorkflowInstance =
            NwDataUtils.documentToObject(ZnwWorkflowInstance.class,
                                           NwDataUtils.objectToDocument(workflowInstanceRecord));

        // Replaces whatever error object came across with a one-entry document keyed
        // "WorkflowError: " that holds the record's error.
        znwWorkflowInstance.setErrorObject(new Document("WorkflowError: ", workflowInstanceRecord.getError()));

        return znwWorkflowInstance;
    }

    public Document getErrorObject() { return errorObject; }
    /**
     * Stores the given document itself, without the copy the Builder and constructors make, so
     * later changes by the caller show through.
     */
    public void setErrorObject(Document errorObject) { this.errorObject = (errorObject == null) ? null : errorObject; }

    public String getWorkflowInstanceId() { return workflowInstanceId; }
    public void setWorkflowInstanceId(String workflowInstanceId) { this.workflowInstanceId = workflowInstanceId; }

    public Boolean getWorkflowChanged() { return workflowChanged; }
    public void setWorkflowChanged(Boolean workflowChanged) { this.workflowChanged = workflowChanged; }
}
