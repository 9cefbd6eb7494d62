package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;
import java.util.List;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A builder of an NwDbUpdateStatement.
 */
public class NwDbUpdateStatementHighLevelBuilder extends NwDbUpdateStatementBaseBuilder {
    /**
     * Builder constructor.
     *
     * @param nwCtx     -- request context.
     * @param table     -- the table to update.
     * @param updateDoc -- the document to update.
     * @throws NwException in case of an invalid table.
     */
    public NwDbUpdateStatementHighLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull String table, final @NonNull Document updateDoc)
            throws NwException {
        // The BDM type is looked up twice: once to pick the database and once for the entry handed
        // to the base class.
        super(nwCtx, BuilderUtils.getDatabase(nwCtx, new AbstractMap.SimpleEntry(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table))),
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)), updateDoc);
    }

    /**
     * Builder constructor.
     *
     * @param nwCtx     -- request context.
     * @param cloudDb   -- the zone to run this statement on.
     * @param table     -- the table to update.
     * @param updateDoc -- the document to update.
     * @throws NwException in case of an invalid table.
     */
    public NwDbUpdateStatementHighLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudDatabases cloudDb, final @NonNull String table,
            final @NonNull Document updateDoc) throws NwException {
        // The caller's cloudDb is used as given; only the BDM type is looked up.
        super(nwCtx, cloudDb, new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)), updateDoc);
    }

    /**
     * Builder constructor.
     *
     * @param nwCtx       :request context.
     * @param cloudZones  :the zones to run the update statement on.
     * @param table       :the table to update.
     * @param updateDoc   :the document to update.
     * @throws NwException on a failure to find the table, cloudDb, or with the static builder
     */
    public NwDbUpdateStatementHighLevelBuilder(@NonNull NwContext nwCtx, @NonNull CloudZones cloudZones, @NonNull String table,
                                               @NonNull Document updateDoc) throws NwException {
        // The database is chosen from the given zones by the table's BDM type.
        super(nwCtx, BuilderUtils.getDatabase(cloudZones, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)),
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)), updateDoc);
    }

    /**
     * @param filterCriteria a filter criteria.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setFilterCriteria(final @NonNull Document filterCriteria) {
        super.setFilterCriteria(filterCriteria);
        return this;
    }


    /**
     * @param removeFields a list of fields to remove on the update.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setRemoveFields(final @NonNull List<String> removeFields) {
        super.setRemoveFields(removeFields);
        return this;
    }


    /**
     * @param patchMode true = NW_DATA is patched, or replaced otherwise.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setPatchMode(final boolean patchMode) {
        super.setPatchMode(patchMode);
        return this;
    }


    /**
     * @param skipTenancy true = skip tenancy handling for this statement.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setSkipTenancy(final boolean skipTenancy) {
        super.setSkipTenancy(skipTenancy);
        return this;
    }

    /**
     * @param skipNateProcessing true = do not fetch a Nate id.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }


    /**
     * @param preserve true = preserve the nwLastModifiedByUser, nwLastModifiedDate.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setPreserveLastModifiedInfo(final boolean preserve) {
        super.setPreserveLastModifiedInfo(preserve);
        return this;
    }


    /**
     * @param preserve true = preserve the nwLastModifiedByUser.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setPreserveLastModifiedUser(final boolean preserve) {
        super.setPreserveLastModifiedUser(preserve);
        return this;
    }

    /**
     * @param preserve true = preserve the nwLastModifiedDate.
     * @return the builder in its current state.
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setPreserveLastModifiedDate(final boolean preserve) {
        super.setPreserveLastModifiedDate(preserve);
        return this;
    }


    /**
     * @param nateId the nate id to be used
     * @return the builder in its current state
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setNateId(final String nateId) {
        super.setNateId(nateId);
        return this;
    }

    /* (non-Javadoc)
     * @see net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementBaseBuilder#setCopyFields(org.bson.Document)
    */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setCopyFields(final Document copyFields) throws NwException {
        super.setCopyFields(copyFields);
        return this;
    }

    /* (non-Javadoc)
     * @see net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementBaseBuilder#setNateRecordTypeId(net.sysaza.dataaccess.nate.NateRecordType.NateRecordTypeId)
     */
    @Override
    public NwDbUpdateStatementHighLevelBuilder setNateRecordTypeId(NateRecordType.NateRecordTypeId nateRecordTypeId) {
        super.setNateRecordTypeId(nateRecordTypeId);
      return this;
    }


    /**
     * Build the statement object.
     *
     * @return a new NwDbUpdateStatement or throws an exception.
     * @throws NwException on failure to build this statement or its field builder
     */
    @Override
    public NwDbUpdateStatement build() throws NwException {
        // A fresh field builder is set on every build, so repeated builds never reuse one from a
        // prior call.
        super.setFieldBuilder(new NwDbFieldBuilder(nwCtx, null));
        return super.build();
    }
}
