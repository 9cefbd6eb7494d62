/*
 * Snapshots the nine values of an existing LogicBlockInput at construction and then lets package
 * code overwrite any of them before the object is passed on wherever a LogicBlockInput is
 * expected. Getters return the current field values, and each setter replaces one field and
 * returns this, so changes can be chained. Nothing links an instance back to its source after the
 * copy, so the setters here never write to the original input object.
 */
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A {@link LogicBlockInput} copied from another input whose values can be changed afterwards.
 */
class MutableLogicBlockInput implements LogicBlockInput {

    private Document inputRecordData;
    private String inputRecordSchemaName;
    private String inputRecordVersion;
    private String username;
    private Document receivedFilter;
    private String receivedSort;
    private String receivedFilterTable;
    private String hdStructureType;
    private String hdStructureUniqueId;

    /**
     * Reads each getter of the source once and stores the returned references as they are; no
     * Document is cloned, so this copy holds the very Document objects the source getters
     * returned.
     */
    MutableLogicBlockInput(LogicBlockInput input) {
        this.inputRecordData = input.getInputRecordData();
        this.inputRecordSchemaName = input.getInputRecordSchemaName();
        this.inputRecordVersion = input.getInputRecordVersion();
        this.username = input.getUsername();
        this.receivedFilter = input.getReceivedFilter();
        this.receivedSort = input.getReceivedSort();
        this.receivedFilterTable = input.getReceivedFilterTable();
        this.hdStructureType = input.getHDStructureType();
        this.hdStructureUniqueId = input.getHDStructureUniqueId();
    }

    @Override
    public @NonNull Document getInputRecordData() {
        // The @NonNull contract holds only while the source returned non-null and no caller passes
        // null to setInputRecordData, since neither the constructor nor the setter checks.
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
        return username;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getReceivedFilter()
    */
    @Override
    public @Nullable Document getReceivedFilter() {
        return receivedFilter;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getReceivedSort()
     */
    @Override
    public @Nullable String getReceivedSort() {
        return receivedSort;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getReceivedFilterTable()
     */
    @Override
    public @Nullable String getReceivedFilterTable() {
        return receivedFilterTable;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getHDStructureType()
     */
    @Override
    public @NonNull String getHDStructureType() {
        // As with getInputRecordData, this stays non-null only while the source returned non-null
        // and setHdStructureType is never given null.
        return hdStructureType;
    }

    @Override
    public @Nullable String getHDStructureUniqueId() {
        return hdStructureUniqueId;
    }

    /**
     * Replaces the whole record Document rather than merging into it; the previous Document object
     * is left untouched.
     */
    MutableLogicBlockInput setInputRecordData(Document inputRecordData) {
        this.inputRecordData = inputRecordData;
        return this;
    }

    MutableLogicBlockInput setInputRecordSchemaName(String inputRecordSchemaName) {
        this.inputRecordSchemaName = inputRecordSchemaName;
        return this;
    }

    MutableLogicBlockInput setInputRecordVersion(String inputRecordVersion) {
        this.inputRecordVersion = inputRecordVersion;
        return this;
    }

    /**
     * Changing the user here affects only this copy, so code that reads the user from the original
     * input still sees the old value.
     */
    MutableLogicBlockInput setUsername(String username) {
        this.username = username;
        return this;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getReceivedFilter()
    */
    MutableLogicBlockInput setReceivedFilter(Document receivedFilter) {
        this.receivedFilter = receivedFilter;
        return this;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getReceivedSort()
     */
    MutableLogicBlockInput setReceivedSort(String receivedSort) {
        this.receivedSort = receivedSort;
        return this;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getReceivedFilterTable()
     */
    MutableLogicBlockInput setReceivedFilterTable(String receivedFilterTable) {
        this.receivedFilterTable = receivedFilterTable;
        return this;
    }

    /* (non-Javadoc)
     * @see net.sysaza.logicblocks.lbcaller.LogicBlockInput#getHDStructureType()
     */
    MutableLogicBlockInput setHdStructureType(String hdStructureType) {
        this.hdStructureType = hdStructureType;
        return this;
    }

    /**
     * Like every setter here, returns this so calls such as
     * setUsername(u).setHdStructureUniqueId(id) can be chained in one expression.
     */
    MutableLogicBlockInput setHdStructureUniqueId(String hdStructureUniqueId) {
        this.hdStructureUniqueId = hdStructureUniqueId;
        return this;
    }

}
