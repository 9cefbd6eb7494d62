/*
 * Holds the settings for a single logic block call: the block's name and mode strings, whether it
 * is header-detail and which detail row is current, and a job data id. It also holds flags for
 * internal access, data transforms, test harness runs, new transactions and throwing on errors.
 * Values are gathered in the nested Builder, which starts from fixed defaults or from existing
 * options, and build copies them once into final fields. LogicBlockServiceImpl reads the name, the
 * header-detail flag and the throw flag. The deprecated buildLBPayloadDoc merges these options
 * with a LogicBlockInput into one document.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * DATA ENABLED
 */
@NwDataEnabled
public final class LogicBlockServiceOptions {

    /**
     * indicates whether the logic block has permission to access the schema directly (default is false).
     */
    @NwDataField(key = "internalCall")
    private final boolean internalCall;

    /**
     * indicates whether the logic block wishes to conform to the data transformers and business constraints configured
     * for the schema (default is true).
     */
    @NwDataField(key = "enforceDataTransform")
    private final boolean enforceDataTransform;

    /**
     * Defaults to false; copied by both builder constructors and read through isTestHarness.
     */
    @NwDataField(key = "isTestHarness")
    private final boolean isTestHarness;

    /**
     * The name of the logic block.
     */
    @NwDataField(key = "lbName")
    private final String lbName;

    /**
     * Whether the logic block being called is a header-detail.
     */
    @NwDataField(key = "isHD")
    private final boolean isHD;

    /**
     * If the logic block being called is a header-detail, the id of the current detail row being processed.
     */
    @NwDataField(key = "currentRow")
    private final String currentRow;

    /**
     * Written under the LogicBlockMode key by buildLBPayloadDoc; no default.
     */
    @NwDataField(key = "lbMode")
    private final String lbMode;

    /**
     * Written under the RunTimeExecutionMode key by buildLBPayloadDoc; no default.
     */
    @NwDataField(key = "runTimeExecutionMode")
    private final String runTimeExecutionMode;

    /**
     * If set to true, a new transaction is required to run the logic block (default is false).
     */
    @NwDataField(key = "requireNewTransaction")
    private final boolean requireNewTransaction;

    /**
     * The Job Data ID for async LB execution.
     */
    @NwDataField(key = "jobDataId")
    private final String jobDataId;

    /**
     * If set to false, do not throw an exception even if there are errors when running the LB (default is true).
     */
    @NwDataField(key = "throwErrorsAsException")
    private final boolean throwErrorsAsException;

    /**
     * All fields are final and either primitive or String, so built options cannot change.
     */
    private LogicBlockServiceOptions(LogicBlockServiceOptions.Builder builder) {
        this.internalCall = builder.internalCall;
        this.enforceDataTransform = builder.enforceDataTransform;
        this.isTestHarness = builder.isTestHarness;
        this.lbName = builder.lbName;
        this.isHD = builder.isHD;
        this.currentRow = builder.currentRow;
        this.lbMode = builder.lbMode;
        this.runTimeExecutionMode = builder.runTimeExecutionMode;
        this.requireNewTransaction = builder.requireNewTransaction;
        this.jobDataId = builder.jobDataId;
        this.throwErrorsAsException = builder.throwErrorsAsException;
    }

    /**
     * Defaults: enforceDataTransform and throwErrorsAsException start true, the other flags false
     * and all strings null.
     */
    public static class Builder {
        private boolean internalCall = false;
        private boolean enforceDataTransform = true;
        private boolean isTestHarness = false;
        private String lbName;
        private boolean isHD = false;
        private String currentRow;
        private String lbMode;
        private String runTimeExecutionMode;
        private boolean requireNewTransaction = false;
        private String jobDataId;
        private boolean throwErrorsAsException = true;

        public Builder() {
        }

        /**
         * Starts from every value of existing options so a derived copy can change one setting,
         * for example the same options with throwErrorsAsException set to false.
         */
        public Builder(@NonNull LogicBlockServiceOptions options) {
            this.internalCall = options.internalCall;
            this.enforceDataTransform = options.enforceDataTransform;
            this.isTestHarness = options.isTestHarness;
            this.lbName = options.lbName;
            this.isHD = options.isHD;
            this.currentRow = options.currentRow;
            this.lbMode = options.lbMode;
            this.runTimeExecutionMode = options.runTimeExecutionMode;
            this.requireNewTransaction = options.requireNewTransaction;
            this.jobDataId = options.jobDataId;
            this.throwErrorsAsException = options.throwErrorsAsException;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setInternalCall(boolean internalCall) {
            this.internalCall = internalCall;
            return this;
        }

        public Builder setEnforceDataTransform(boolean enforceDataTransform) {
            this.enforceDataTransform = enforceDataTransform;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setIsTestHarness(boolean isTestHarness) {
            this.isTestHarness = isTestHarness;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setLogicBlockName(String lbName) {
            // Stored as lbName and read by getLbName; queueAsync rejects options where this stays
            // null.
            this.lbName = lbName;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setIsHD(boolean isHD) {
            // When true, queueAsync refuses the options and buildLBPayloadDoc uses the
            // header-detail layout with currentRow.
            this.isHD = isHD;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setCurrentRow(String currentRow) {
            // Used by buildLBPayloadDoc only when isHD is true; otherwise it is not written there.
            this.currentRow = currentRow;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setLbMode(String lbMode) {
            this.lbMode = lbMode;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setRunTimeExecutionMode(String runTimeExecutionMode) {
            this.runTimeExecutionMode = runTimeExecutionMode;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setRequireNewTransaction(boolean requireNewTransaction) {
            this.requireNewTransaction = requireNewTransaction;
            return this;
        }

        public LogicBlockServiceOptions.Builder setJobDataId(String jobDataId) {
            this.jobDataId = jobDataId;
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions.Builder setThrowErrorsAsException(boolean throwErrorsAsException) {
            // When left true, execute throws as soon as the output reports failure instead of
            // returning it.
            this.throwErrorsAsException = throwErrorsAsException;
            return this;
        }

        /**
         * This and the next four deprecated setters ignore their argument and return the builder
         * unchanged, so calling them has no effect on the built options.
         */
        @Deprecated(forRemoval = true)
        public LogicBlockServiceOptions.Builder setNwFilter(Document nwFilter) {
            return this;
        }

        @Deprecated(forRemoval = true)
        public LogicBlockServiceOptions.Builder setNwFilterTable(String nwFilterTable) {
            return this;
        }

        @Deprecated(forRemoval = true)
        public LogicBlockServiceOptions.Builder setNwSort(String nwSort) {
            return this;
        }

        @Deprecated(forRemoval = true)
        public LogicBlockServiceOptions.Builder setHdStructureType(String hdStructureType) {
            return this;
        }

        @Deprecated(forRemoval = true)
        public LogicBlockServiceOptions.Builder setHdStructureUniqueId(String hdStructureUniqueId) {
            return this;
        }

        @LogicBlocks
        public LogicBlockServiceOptions build() {
            return new LogicBlockServiceOptions(this);
        }
    }

    public LogicBlockServiceOptions(@NonNull String logicBlockName) {
        // Shorthand for default options carrying only the logic block name; a null name is stored
        // as given, since nothing checks it here.
        this(new LogicBlockServiceOptions.Builder().setLogicBlockName(logicBlockName));
    }

    private LogicBlockServiceOptions() {
        // Gives every setting its builder default.
        this(new LogicBlockServiceOptions.Builder());
    }

    public boolean isInternalCall() {
        return internalCall;
    }

    public boolean isEnforceDataTransform() {
        return enforceDataTransform;
    }

    public boolean isTestHarness() {
        return isTestHarness;
    }

    public String getLbName() {
        return lbName;
    }

    public boolean getIsHD() {
        return isHD;
    }

    public String getCurrentRow() {
        return currentRow;
    }

    public boolean isRequireNewTransaction() {
        return requireNewTransaction;
    }

    public boolean isThrowErrorsAsException() {
        return throwErrorsAsException;
    }

    public String getLbMode() {
        return lbMode;
    }

    public String getRunTimeExecutionMode() {
        return runTimeExecutionMode;
    }

    public String getJobDataId() {
        return jobDataId;
    }

    /**
     * Constructs the logic block payload from the provided inputs.
     */
    @Deprecated(forRemoval = true)
    public Document buildLBPayloadDoc(@NonNull LogicBlockInput input) {
        // Fails with NullPointerException on a null input before building anything.
        Objects.requireNonNull(input, "Internal server error: logic block input must be non-null.");

        // Keys are added even when the value is null, because Document stores null values as
        // given; an unset lbMode still puts LogicBlockMode with null.
        Document lbPayloadDoc = new Document();
        lbPayloadDoc.put("nwLogicBlockName", lbName);
        lbPayloadDoc.put("LogicBlockMode", lbMode);
        lbPayloadDoc.put("nwTableSchema", input.getInputRecordSchemaName());
        lbPayloadDoc.put("nwBaseVersion", input.getInputRecordVersion());
        lbPayloadDoc.put("RunTimeExecutionMode", runTimeExecutionMode);

        // Header-detail runs send the record as nwHeaderDoc with the detail row id, and other runs
        // send it as nwDriverDoc with no detail key; with isHD true and currentRow r1 the document
        // gets archetype hd, nwDetailId r1 and nwHeaderDoc.
        if (isHD) {
            lbPayloadDoc.put("nwLogicBlockArchetype", "hd");
            lbPayloadDoc.put("nwDetailId", currentRow);
            lbPayloadDoc.put("nwHeaderDoc", input.getInputRecordData());
        } else {
            lbPayloadDoc.put("nwLogicBlockArchetype", "single");
            lbPayloadDoc.put("nwDriverDoc", input.getInputRecordData());
        }

        return lbPayloadDoc;
    }

}
