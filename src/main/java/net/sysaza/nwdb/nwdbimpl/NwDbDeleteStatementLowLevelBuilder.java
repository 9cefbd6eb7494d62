/*
 * Builds delete statements from a caller-supplied table/BdmType entry instead of looking the type
 * up by name. Depending on the constructor, the database comes from the context, is passed in
 * directly, or is picked from CloudZones. Filter criteria must come with an explicit field-type
 * map, set once through setFilterCriteriaAndFieldTypeMap or its nwId shortcut. build refuses to
 * run without that map, then installs an NwDbFieldBuilder holding only the map and lets
 * NwDbDeleteStatementBaseBuilder produce the statement.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbDeleteStatementLowLevelBuilder extends NwDbDeleteStatementBaseBuilder {

    /**
     * Also marks whether criteria have been set: it stays null until the first successful
     * setFilterCriteriaAndFieldTypeMap call.
     */
    private Map<String, NwDataFieldType> fieldTypeMap;

    public NwDbDeleteStatementLowLevelBuilder(final @NonNull NwContext nwCtx,
        final Map.@NonNull Entry<String, BdmType> tableEntry) {
        super(nwCtx, BuilderUtils.getDatabase(nwCtx, tableEntry), tableEntry);
    }

    public NwDbDeleteStatementLowLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudDatabases cloudDb,
        final Map.@NonNull Entry<String, BdmType> tableEntry) {
        super(nwCtx, cloudDb, tableEntry);
    }

    public NwDbDeleteStatementLowLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudZones cloudZones,
            final Map.@NonNull Entry<String, BdmType> tableEntry) {
        super(nwCtx, BuilderUtils.getDatabase(cloudZones, tableEntry), tableEntry);
    }

    @Override
    public NwDbDeleteStatementLowLevelBuilder setSkipTenancy(final boolean skipTenancy) {
        super.setSkipTenancy(skipTenancy);
        return this;
    }

    @Override
    public NwDbDeleteStatementLowLevelBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }
    
    public NwDbDeleteStatementLowLevelBuilder setFilterCriteriaAndFieldTypeMap(
            final @NonNull Document filterCriteria, final @NonNull Map<String, NwDataFieldType> fieldTypeMap
            ) throws NwException {
        
        // A second call throws, so criteria and map can be set at most once per builder.
        if (this.fieldTypeMap != null) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FILTER_CRITERIA_ERROR);
        }
        
        // The criteria reach the base class before the map is null-checked. A null map therefore
        // throws after the criteria are already stored, and fieldTypeMap stays null.
        super.setFilterCriteria(filterCriteria);

        Objects.requireNonNull(fieldTypeMap, "Error : fieldTypeMap is null in setFilterCriteriaAndFieldTypeMap!");
        this.fieldTypeMap = fieldTypeMap;
        
        return this;
    }

    public NwDbDeleteStatementLowLevelBuilder setNwIdFilterCriteria(
            final @NonNull String nwId) throws NwException {
        
        // Shortcut for deleting by a single id: the criteria match nwId to the given value with
        // type ID. It uses up the one allowed criteria call.
        return this.setFilterCriteriaAndFieldTypeMap(new Document("nwId", nwId), Map.of("nwId", NwDataFieldType.ID));
    }

    @Override
    public NwDbDeleteStatementLowLevelBuilder setNateRecordTypeId(final NateRecordType.NateRecordTypeId nateRecordTypeId) {
        super.setNateRecordTypeId(nateRecordTypeId);
        return this;
    }

    @Override
    public NwDbDeleteStatement build() throws NwException {
        // Throws NullPointerException unless one of the criteria setters ran first.
        Objects.requireNonNull(fieldTypeMap, "Error : fieldTypeMap is null in builder!");

        // Initialize field builder then delegate call to base builder class
        super.setFieldBuilder(new NwDbFieldBuilder(null, fieldTypeMap));
        return super.build();
    }

}
