/*
 * Builds query statements for one table, or for joined tables through the protected constructor,
 * from a table entry the caller already holds and a field type map the caller supplies. The
 * setters delegate to the base builder and only narrow the return type for chaining.
 * setNwIdFilterCriteria also records that the filter is on nwId. build turns the map into a field
 * builder without a context, adding an ID type for nwId when that filter was set, and hands it to
 * the base build.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Query builder for callers that already hold the table's BdmType entry and supply the field
 * types themselves, so no table schema is read. Every field that the filter, sort, fields or
 * distinct lists name must be in the field type map.
 */
public class NwDbQueryStatementLowLevelBuilder extends NwDbQueryStatementBaseBuilder {

    /**
     * Used both as the filter key and as the type map key for the nwId filter.
     */
    private static final String NW_ID = "nwId";

    /**
     * Null until setFieldTypeMap is called; build then treats it as an empty map.
     */
    private Map<String, NwDataFieldType> fieldTypeMap;
    /**
     * Set only by setNwIdFilterCriteria; a later setFilterCriteria call does not clear it.
     */
    private boolean nwIdFilter;

    public NwDbQueryStatementLowLevelBuilder(@NonNull NwContext nwCtx,
            Map.@NonNull Entry<String, BdmType> tableEntry) throws NwException {
        // The database is looked up from the context and the entry.
        this(nwCtx, BuilderUtils.getDatabase(nwCtx, tableEntry), tableEntry);
    }

    public NwDbQueryStatementLowLevelBuilder(@NonNull NwContext nwCtx, @NonNull CloudZones cloudZones,
            Map.@NonNull Entry<String, BdmType> tableEntry) throws NwException {
        this(nwCtx, BuilderUtils.getDatabase(cloudZones, tableEntry), tableEntry);
    }

    public NwDbQueryStatementLowLevelBuilder(@NonNull NwContext nwCtx, @NonNull CloudDatabases cloudDb,
            Map.@NonNull Entry<String, BdmType> tableEntry) throws NwException {
        // One-table query: the table map holds just the entry, the entry's key is the primary
        // table, and there are no joins and no join type.
        super(nwCtx, cloudDb, Map.of(tableEntry.getKey(), tableEntry.getValue()), tableEntry.getKey(),
            Collections.emptyList(), null);
    }

    /**
     * Joined query over the tables of tableMap; the database is the primary table's.
     */
    protected NwDbQueryStatementLowLevelBuilder(@NonNull NwContext nwCtx, @NonNull Map<String, BdmType> tableMap,
            @NonNull String primaryTable, @NonNull List<SimpleJoinDef> joinDefList, NwDbConstants.JoinType joinType)
            throws NwException {
        // Unlike the one-table constructors, this one always takes the database from the context.
        super(nwCtx, BuilderUtils.getDatabase(nwCtx, tableMap, primaryTable), tableMap, primaryTable, joinDefList,
            joinType);
    }

    /**
     * Sets the types of the fields the query names, keyed by field string.
     */
    public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(@NonNull Map<String, NwDataFieldType> fieldTypeMap) {
        // A second call replaces the earlier map; the map is kept as passed and build never writes
        // to it.
        this.fieldTypeMap = Objects.requireNonNull(fieldTypeMap, "Error : fieldTypeMap is null in setFieldTypeMap!");
        return this;
    }

    /**
     * Filters on one record by nwId; nwId needs no entry in the field type map. Counts as the one
     * allowed filter criteria call.
     */
    public NwDbQueryStatementLowLevelBuilder setNwIdFilterCriteria(@NonNull String nwId) throws NwException {
        // The filter goes through the base setter as the document {nwId: id}.
        super.setFilterCriteria(new Document(NW_ID, nwId));
        this.nwIdFilter = true;
        return this;
    }

    /**
     * This and every override below only return the narrower type, so calls chain on this builder.
     */
    @Override
    public NwDbQueryStatementLowLevelBuilder setFilterCriteria(@NonNull Document filterCriteria) throws NwException {
        super.setFilterCriteria(filterCriteria);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setFields(@NonNull List<String> fields) {
        super.setFields(fields);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setDistinct(@NonNull List<String> distinct) {
        super.setDistinct(distinct);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setGroupBy(List<String> groupBy) {
        super.setGroupBy(groupBy);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setSortOrder(@NonNull List<String> sortOrder) {
        super.setSortOrder(sortOrder);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setPaging(@NonNull Paging paging) {
        super.setPaging(paging);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setStreamMode(boolean streamMode) {
        super.setStreamMode(streamMode);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setIsAudit(boolean isAudit) {
        super.setIsAudit(isAudit);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
        super.setSkipTenancy(skipTenancy);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setForUpdate(boolean forUpdate) {
        super.setForUpdate(forUpdate);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setSkipLocked(boolean skipLocked) {
        super.setSkipLocked(skipLocked);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setNoWait(boolean noWait) {
        super.setNoWait(noWait);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId) {
        super.setNateRecordTypeId(nateRecordTypeId);
        return this;
    }

    @Override
    public NwDbQueryStatementLowLevelBuilder setLiveRecordsOnly(boolean liveRecsOnly) {
        super.setLiveRecordsOnly(liveRecsOnly);
        return this;
    }

    /**
     * Without a field type map the query may name no fields other than an nwId filter.
     */
    @Override
    public NwDbQueryStatement build() throws NwException {
        // A null map becomes an empty one, so a query naming no fields builds without
        // setFieldTypeMap.
        Map<String, NwDataFieldType> types = fieldTypeMap == null ? Map.of() : fieldTypeMap;
        if (nwIdFilter && !types.containsKey(NW_ID)) {
            // Copied before adding nwId so neither the caller's map nor an immutable Map.of is
            // written to; e.g. {Name: TEXT} with an nwId filter becomes {Name: TEXT, nwId: ID},
            // while a map that already types nwId is used unchanged.
            types = new HashMap<>(types);
            types.put(NW_ID, NwDataFieldType.ID);
        }
        // With a null context, this map is the only source of field types.
        super.setFieldBuilder(new NwDbFieldBuilder(null, types));
        return super.build();
    }
}
