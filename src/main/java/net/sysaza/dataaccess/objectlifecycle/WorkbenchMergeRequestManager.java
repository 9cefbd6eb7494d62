package net.sysaza.dataaccess.objectlifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.nate.NateRecord;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Class for managing the state of a merge request
 */
class WorkbenchMergeRequestManager {
    /**
     * Records are kept in the order they were added, and duplicates are kept.
     */
    private final List<NateRecord> mergeRequestDetailErrors = new ArrayList<>();
    private final List<NateRecord> mergeRequestDetailSuccesses = new ArrayList<>();
    /**
     * Sets collapse repeated nwIds, so each object is generated once.
     */
    private final Set<String> applicationsToGenerate = new HashSet<>();
    private final Set<String> logicBlocksToGenerate = new HashSet<>();

    private boolean isExceptionThrown = false;
    private String exceptionCodeThrown;

    /**
     * Marks a metadata object for generation if its table is either Applications or LogicBlocks,
     * they will be tracked and will be generated all at once.
     *
     * @param metadataObjectNwId - the nwId of the metadataObject, it should be an application or logic block.
     * @param metadataObjectTable - the table of the metadataObject.
     */
    public final void markObjectForGeneration(
            @NonNull String metadataObjectNwId, @NonNull String metadataObjectTable) {
        Objects.requireNonNull(metadataObjectNwId, "Expected the metadata object's nwId to not be null.");
        Objects.requireNonNull(metadataObjectTable, "Expected the metadata object's table to not be null.");
        // Only the exact table names "Applications" and "LogicBlocks" are tracked. Any other table
        // is silently ignored.
        if (StringUtils.equals(metadataObjectTable, "Applications")) {
            this.applicationsToGenerate.add(metadataObjectNwId);
        } else if (StringUtils.equals(metadataObjectTable, "LogicBlocks")) {
            this.logicBlocksToGenerate.add(metadataObjectNwId);
        }
    }

    /**
     * Gets the applications marked for generation.
     */
    public @NonNull
    Set<String> getApplicationsToGenerate() {
        // Returns the live set, so callers that change it change this manager's state.
        return this.applicationsToGenerate;
    }

    /**
     * Gets the logic blocks marked for generation.
     */
    public @NonNull
    Set<String> getLogicBlocksToGenerate() {
        return this.logicBlocksToGenerate;
    }

    /**
     * Determines if this merge request has any detail objects that were not successfully merged.
     */
    public boolean hasDetailErrors() {
        // Only failures recorded through addErrorMessage count. The exception flag is tracked
        // separately.
        return !this.mergeRequestDetailErrors.isEmpty();
    }

    public boolean isExceptionThrown() {
        return isExceptionThrown;
    }

    /**
     * This flag and the exception code are set independently of each other.
     */
    public void setIsExceptionThrown(boolean isExceptionThrown) {
        this.isExceptionThrown = isExceptionThrown;
    }

    public String getExceptionCodeThrown() {
        return exceptionCodeThrown;
    }

    public void setExceptionCodeThrown(String exceptionCodeThrown) {
        this.exceptionCodeThrown = exceptionCodeThrown;
    }

    /**
     * Adds the merge request detail NateRecord that failed to the list of errors.
     *
     * @param detailNateRecord - the NateRecord that failed to be applied to main.
     */
    public void addErrorMessage(@NonNull NateRecord detailNateRecord) {
        Objects.requireNonNull(detailNateRecord,
                "Expected the error errorRecord to not be null.");
        this.mergeRequestDetailErrors.add(detailNateRecord);
    }

    /**
     * Adds the merge request detail NateRecord that was successful to the list of successes.
     *
     * @param detailNateRecord - NateRecord of the SUCCESSFUL merge.
     */
    public void addSuccess(@NonNull NateRecord detailNateRecord) {
        Objects.requireNonNull(detailNateRecord,
                "Expected the error errorRecord to not be null.");
        this.mergeRequestDetailSuccesses.add(detailNateRecord);
    }

    /**
     * @return Returns the merge request details that failed.
     */
    public @NonNull
    List<NateRecord> getErrorMergeRequestDetails() {
        // Returns the live list rather than a copy.
        return this.mergeRequestDetailErrors;
    }

    /**
     * Gets the merge request details that were processed successfully.
     */
    public @NonNull
    List<NateRecord> getSuccessMergeRequestDetails() {
        return this.mergeRequestDetailSuccesses;
    }
}
