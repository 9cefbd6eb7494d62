/*
 * Fluent builder for update statements on a table given as a name-to-BdmType entry. The three
 * constructors differ only in how the target database is found: from the context, from cloud
 * zones, or given directly. Each overridden setter delegates to the base builder and returns this
 * subtype so chained calls keep access to the methods declared here. Filter criteria come paired
 * with a field-type map, and build turns that map into an NwDbFieldBuilder before the base builder
 * builds the statement.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbUpdateStatementLowLevelBuilder extends NwDbUpdateStatementBaseBuilder {
    /**
     * Null until filter criteria are set; once it is non-null, any further filter-criteria call
     * fails.
     */
    private Map <String, NwDataFieldType> fieldTypeMap;

    public NwDbUpdateStatementLowLevelBuilder(@NonNull NwContext nwCtx, Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull Document updateDoc) {
        super(nwCtx, BuilderUtils.getDatabase(nwCtx, tableEntry), tableEntry, updateDoc);
    }

    public NwDbUpdateStatementLowLevelBuilder(@NonNull NwContext nwCtx, @NonNull CloudZones cloudZones, Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull Document updateDoc) {
        super(nwCtx, BuilderUtils.getDatabase(cloudZones, tableEntry), tableEntry, updateDoc);
    }

    public NwDbUpdateStatementLowLevelBuilder(@NonNull NwContext nwCtx, @NonNull CloudDatabases cloudDb, Map.@NonNull Entry<String, BdmType> tableEntry, @NonNull Document updateDoc) {
        super(nwCtx, cloudDb, tableEntry, updateDoc);
    }

    /**
     * Criteria may be set only once, and the check runs before the null check. Both
     * setNwIdFilterCriteria and a direct call count, so using both throws FILTER_CRITERIA_ERROR.
     */
    public NwDbUpdateStatementLowLevelBuilder setFilterCriteriaAndFieldMap(@NonNull Document filterCriteria, @NonNull Map<String, NwDataFieldType> fieldTypeMap) throws NwException {
        if (this.fieldTypeMap != null)
            throw new NwSysDBException(NwSysDBException.ErrorCode.FILTER_CRITERIA_ERROR);
        Objects.requireNonNull(fieldTypeMap, "Error : fieldTypeMap is null in setFilterCriteriaAndFieldMap!");
        super.setFilterCriteria(filterCriteria);
        this.fieldTypeMap = fieldTypeMap;
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setRemoveFields(@NonNull List<String> removeFields) {
        super.setRemoveFields(removeFields);
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setCopyFields(Document copyFields) throws NwException {
        super.setCopyFields(copyFields);
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setPatchMode(boolean patchMode) {
        super.setPatchMode(patchMode);
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setPreserveLastModifiedInfo(boolean preserveLastModifiedInfo) {
        super.setPreserveLastModifiedInfo(preserveLastModifiedInfo);
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
        super.setSkipTenancy(skipTenancy);
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }

    /**
     * Shortcut for a single-key filter: {"nwId": nwId}, with nwId typed as NwDataFieldType.ID.
     */
    public NwDbUpdateStatementLowLevelBuilder setNwIdFilterCriteria(@NonNull String nwId) throws NwException {
    	return setFilterCriteriaAndFieldMap(new Document("nwId", nwId), Map.of("nwId", NwDataFieldType.ID));
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setNateId(String nateId) {
        super.setNateId(nateId);
        return this;
    }

    @Override
    public NwDbUpdateStatementLowLevelBuilder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId) {
        super.setNateRecordTypeId(nateRecordTypeId);
        return this;
    }

    /**
     * The field builder is installed on every build call. fieldTypeMap is still null here if no
     * filter criteria were set.
     */
    @Override
    public NwDbUpdateStatement build() throws NwException {
        super.setFieldBuilder(new NwDbFieldBuilder(null, fieldTypeMap));
        return super.build();
    }
}
