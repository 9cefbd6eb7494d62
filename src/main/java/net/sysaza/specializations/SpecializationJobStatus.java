/*
 * Plain serializable holder for one specialization job's submit time, completion time, id, final
 * status, results and errors. Each value is stored as a text field under the key given in its
 * annotation.
 */
package net.sysaza.specializations;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class SpecializationJobStatus implements Serializable {
    /**
     * Both times are kept as plain strings; no parsing or format check happens in this class.
     */
    @NwDataField(key="SpecializationJobSubmitTime", type=NwDataFieldType.TEXT)
    private String submitTime;

    @NwDataField(key="SpecializationJobCompleteTime", type=NwDataFieldType.TEXT)
    private String completionTime;

    @NwDataField(key = "SpecializationJobId", type=NwDataFieldType.TEXT)
    private String jobId;

    @NwDataField(key="SpecializationJobFinalStatus", type=NwDataFieldType.TEXT)
    private String finalStatus;

    @NwDataField(key ="SpecializationJobResults", type=NwDataFieldType.TEXT)
    private String jobResults;

    @NwDataField(key = "SpecializationJobErrors", type=NwDataFieldType.TEXT)
    private String jobErrors;

    /**
     * The no-argument constructor leaves every field null until the setters or the data framework
     * fill them.
     */
    public SpecializationJobStatus() {}

    public String getSubmitTime() {
        return this.submitTime;
    }

    /**
     * None of the setters validate their input, so null and empty values are stored as given.
     */
    public void setSubmitTime(String Time) {
        this.submitTime = Time;
    }

    public String getCompletionTime() {
        return this.completionTime;
    }

    public void setCompletionTime(final String Time) {
        this.completionTime = Time;
    }

    public String getJobId() {
        return this.jobId;
    }

    public void setJobId(final String id) {
        this.jobId = id;
    }

    public String getFinalStatus() {
        return this.finalStatus;
    }

    public void setFinalStatus(final String status) {
        this.finalStatus = status;
    }

    public String getJobResults() {
        return this.jobResults;
    }

    public void setJobResults(final String results) {
        this.jobResults = results;
    }

    public String getJobErrors() {
        return this.jobErrors;
    }

    public void setJobErrors(final String errors) {
        this.jobErrors = errors;
    }
}
