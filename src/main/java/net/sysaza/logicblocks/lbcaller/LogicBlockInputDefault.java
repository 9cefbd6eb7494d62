/*
 * Holds the data a logic block runs against: the input record document with its schema name and
 * version, the acting username, and a received filter, sort and filter table. Nothing can change
 * these values once an instance is built. Every instance is made from the nested Builder, whose
 * values the protected constructor copies field by field. The builder can start empty or be seeded
 * from any LogicBlockInput to derive an altered copy. The builder starts the record document
 * empty, and setInputRecordData turns null into an empty document. The other values default to
 * null.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DATA ENABLED
 */
@NwDataEnabled
public class LogicBlockInputDefault implements LogicBlockInput {

    /**
     * This is the record data that will be used by the logic block when it is running.
     */
    @NwDataField(key = "inputRecordData")
    private final Document inputRecordData;

    /**
     * The name of the schema that the inputRecordData represents.
     */
    @NwDataField(key = "inputRecordSchemaName")
    private final String inputRecordSchemaName;

    /**
     * The version of the schema that the inputRecordData is based on.
     */
    @NwDataField(key = "inputRecordVersion")
    private final String inputRecordVersion;

    /**
     * The name of the current user on whose behalf the logic block is being invoked.
     */
    @NwDataField(key = "username")
    private final String username;

    /**
     * The MongoDB filter to be used for the related table schema.
     */
    @NwDataField(key = "receivedFilter")
    private final Document receivedFilter;

    /**
     * The MongoDB Sort to be used for the related table schema.
     */
    @NwDataField(key = "receivedSort")
    private final String receivedSort;

    /**
     * The MongoDB table that the received filter applies to.
     */
    @NwDataField(key = "receivedFilterTable")
    private final String receivedFilterTable;

    /**
     * Gives every field the builder default: an empty record document and null for the rest.
     */
    private LogicBlockInputDefault() {
        this(new LogicBlockInputDefault.Builder());
    }

    /**
     * Assigns each builder value to a final field; the Document values are shared with the
     * builder, not copied, so later changes made to those document objects show through this
     * input.
     */
    protected LogicBlockInputDefault(LogicBlockInputDefault.Builder builder) {
        this.inputRecordData = builder.inputRecordData;
        this.inputRecordSchemaName = builder.inputRecordSchemaName;
        this.inputRecordVersion = builder.inputRecordVersion;
        this.username = builder.username;
        this.receivedFilter = builder.receivedFilter;
        this.receivedSort = builder.receivedSort;
        this.receivedFilterTable = builder.receivedFilterTable;
    }

    public static class Builder {

        /**
         * Starts as an empty document so a builder that never sets the record still yields a
         * non-null getInputRecordData.
         */
        private Document inputRecordData = new Document();
        private String inputRecordSchemaName;
        private String inputRecordVersion;
        private String username;
        private Document receivedFilter;
        private String receivedSort;
        private String receivedFilterTable;

        public Builder() {

        }

        /**
         * Seeds the builder from an existing input through its getters so a few values can be
         * changed before build; no empty-document fallback is applied here, unlike
         * setInputRecordData.
         */
        public Builder(@NonNull LogicBlockInput input) {
            this.inputRecordData = input.getInputRecordData();
            this.inputRecordSchemaName = input.getInputRecordSchemaName();
            this.inputRecordVersion = input.getInputRecordVersion();
            this.username = input.getUsername();
            this.receivedFilter = input.getReceivedFilter();
            this.receivedSort = input.getReceivedSort();
            this.receivedFilterTable = input.getReceivedFilterTable();
        }

        public LogicBlockInputDefault.Builder setInputRecordData(@Nullable Document inputRecordData) {
            // A null argument becomes a fresh empty document, keeping the record non-null for the
            // built input's @NonNull getter.
            this.inputRecordData = (inputRecordData == null) ? new Document() : inputRecordData;
            return this;
        }

        public LogicBlockInputDefault.Builder setInputRecordSchemaName(@Nullable String inputRecordSchemaName) {
            this.inputRecordSchemaName = inputRecordSchemaName;
            return this;
        }

        public LogicBlockInputDefault.Builder setInputRecordVersion(@Nullable String inputRecordVersion) {
            this.inputRecordVersion = inputRecordVersion;
            return this;
        }

        public LogicBlockInputDefault.Builder setUsername(@Nullable String username) {
            this.username = username;
            return this;
        }

        @LogicBlocks
        public LogicBlockInputDefault.Builder setReceivedFilter(Document receivedFilter) {
            this.receivedFilter = receivedFilter;
            return this;
        }

        @LogicBlocks
        public LogicBlockInputDefault.Builder setReceivedSort(String receivedSort) {
            this.receivedSort = receivedSort;
            return this;
        }

        @LogicBlocks
        public LogicBlockInputDefault.Builder setReceivedFilterTable(String receivedFilterTable) {
            this.receivedFilterTable = receivedFilterTable;
            return this;
        }

        @LogicBlocks
        public LogicBlockInputDefault build() {
            return new LogicBlockInputDefault(this);
        }

        /**
         * These getters read values set so far, letting code inspect a partly configured builder
         * before building.
         */
        public Document getInputRecordData() {
            return inputRecordData;
        }

        public String getInputRecordSchemaName() {
            return inputRecordSchemaName;
        }

        public String getInputRecordVersion() {
            return inputRecordVersion;
        }
    }

    @Override
    public @NonNull Document getInputRecordData() {
        return inputRecordData;
    }

    @Override
    public @Nullable String getInputRecordSchemaName() {
        return inputRecordSchemaName;
    }

    @Override
    public @Nullable String getInputRecordVersion() {
        return inputRecordVersion;
    }

    @Override
    public String getUsername() {
        // May be null; LogicBlockServiceImpl.execute copies it into the context only when the
        // context has no username of its own.
        return username;
    }

    @Override
    public Document getReceivedFilter() {
        return receivedFilter;
    }

    @Override
    public String getReceivedSort() {
        return receivedSort;
    }

    @Override
    public String getReceivedFilterTable() {
        return receivedFilterTable;
    }
}
