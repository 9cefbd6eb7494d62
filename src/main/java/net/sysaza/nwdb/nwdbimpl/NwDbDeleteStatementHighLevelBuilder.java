/*
 * Builds delete statements for a table given by name, looking up its BdmType with
 * NwDbBuilderUtils.getBdmTypeForTable and passing the table/type pair and a resolved
 * CloudDatabases to NwDbDeleteStatementBaseBuilder. Depending on the constructor, the database
 * comes from the context, is passed in directly, or is picked from CloudZones. The setters only
 * forward to the base class and return this builder's own type so calls can be chained. build
 * comes last: it installs an NwDbFieldBuilder and then lets the base class produce the statement.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbDeleteStatementHighLevelBuilder extends NwDbDeleteStatementBaseBuilder {

    public NwDbDeleteStatementHighLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull String table)
            throws NwException {
        // The BdmType is looked up twice, once to choose the database and once for the table
        // entry. Both lookups use the same context and table name.
        super(nwCtx, BuilderUtils.getDatabase(nwCtx,
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table))),
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)));
    }

    public NwDbDeleteStatementHighLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudDatabases cloudDb,
            final @NonNull String table) throws NwException {
        super(nwCtx, cloudDb, new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)));
    }

    public NwDbDeleteStatementHighLevelBuilder(final @NonNull NwContext nwCtx, final @NonNull CloudZones cloudZones,
        final @NonNull String table) throws NwException {
    super(nwCtx, BuilderUtils.getDatabase(cloudZones, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)),
            new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)));
}

    @Override
    public NwDbDeleteStatementHighLevelBuilder setSkipTenancy(final boolean skipTenancy) {
        super.setSkipTenancy(skipTenancy);
        return this;
    }

    @Override
    public NwDbDeleteStatementHighLevelBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }

    @Override
    public NwDbDeleteStatementHighLevelBuilder setFilterCriteria(final @NonNull Document filterCriteria) {
        super.setFilterCriteria(filterCriteria);
        return this;
    }

    @Override
    public NwDbDeleteStatementHighLevelBuilder setNateRecordTypeId(
            final NateRecordType.NateRecordTypeId nateRecordTypeId) {
        super.setNateRecordTypeId(nateRecordTypeId);
        return this;
    }

    /**
     * The field builder gets the context and a null type map. The low-level builder does the
     * reverse: it passes a map and no context.
     */
    @Override
    public NwDbDeleteStatement build() throws NwException {
        // Initialize field builder then delegate call to base builder class
        super.setFieldBuilder(new NwDbFieldBuilder(nwCtx, null));
        return super.build();
    }

}
