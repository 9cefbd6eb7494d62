/*
 * Public entry point for building insert statements. It resolves the table's BdmType from the
 * context and obtains the database from the context, a caller's CloudDatabases, or CloudZones,
 * then hands both to the base builder. The overrides make the inherited protected setters and
 * build public and narrow their return type, so chained calls stay on this class.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbInsertStatementHighLevelBuilder extends NwDbInsertStatementBaseBuilder {

    public NwDbInsertStatementHighLevelBuilder(@NonNull final NwContext nwCtx, @NonNull final String table,
                                               @NonNull final Document insertDoc) throws NwException {
        // The BdmType is looked up twice: once to resolve the database, and once for the table
        // entry given to the base builder.
        super(nwCtx,
                BuilderUtils.getDatabase(nwCtx,
                        new AbstractMap.SimpleEntry(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table))),
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)),
                insertDoc);
    }

    /**
     * The caller's database is used as is. Only the table's BdmType is looked up.
     */
    public NwDbInsertStatementHighLevelBuilder(@NonNull final NwContext nwCtx, @NonNull final CloudDatabases cloudDb,
                                               @NonNull final String table, @NonNull final Document insertDoc) throws NwException {
        super(nwCtx, cloudDb,
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)),
                insertDoc);
    }

    /**
     * The database is resolved from the zones and the table's BdmType, not from the context.
     */
    public NwDbInsertStatementHighLevelBuilder(@NonNull final NwContext nwCtx, @NonNull final CloudZones cloudZones,
                                               @NonNull final String table, @NonNull final Document insertDoc) throws NwException {
        super(nwCtx, BuilderUtils.getDatabase(cloudZones,
                NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)),
                new AbstractMap.SimpleEntry<>(table, NwDbBuilderUtils.getBdmTypeForTable(nwCtx, table)),
                insertDoc);

    }

    /**
     * Each override only delegates and returns this. Without the covariant return, a chain would
     * fall back to the protected base type after its first call.
     */
    @Override
    public NwDbInsertStatementHighLevelBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
        super.setSkipNateProcessing(skipNateProcessing);
        return this;
    }

    @Override
    public NwDbInsertStatementHighLevelBuilder setUser(final String user) {
        super.setUser(user);
        return this;
    }

    @Override
    public NwDbInsertStatementHighLevelBuilder setNwId(final String nwId) {
        super.setNwId(nwId);
        return this;
    }

    @Override
    public NwDbInsertStatementHighLevelBuilder setNateId(final String nateId) {
        super.setNateId(nateId);
        return this;
    }

    /**
     * Empty stripes are still rejected by the base setter, despite the non-null annotation.
     */
    @Override
    public NwDbInsertStatementHighLevelBuilder setTenantStripe(@NonNull final String tenantStripe) throws NwException {
        super.setTenantStripe(tenantStripe);
        return this;
    }

    @Override
    public NwDbInsertStatement build() throws NwException {
        return super.build();
    }


}
