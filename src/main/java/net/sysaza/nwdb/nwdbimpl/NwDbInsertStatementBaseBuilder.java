/*
 * Collects the inputs for one insert: context, database, table name with its type, the document to
 * insert, and optional ids, tenant, user and two flags. build() fills any values still unset from
 * the context and Nate service, resolves the schema, and passes everything to
 * NwDbInsertStatementImpl.Builder. Setters return the builder for chaining and may be called in
 * any order before build.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;
import java.util.Objects;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NateQuerySupport;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.SchemaFinder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NwDbInsertStatementBaseBuilder {
    private final NwContext nwCtx;
    private final CloudDatabases cloudDb;
    private final Map.Entry<String, BdmType> tableEntry;
    private final Document insertDoc;
    /**
     * These fields start unset. build() may overwrite nateId and tenantStripe, so a second build
     * reuses the values the first one derived.
     */
    private String nwId;
    private String nateId;
    private String tenantStripe;
    private String user;
    private boolean skipNateProcessing;
    private boolean preserveModificationInfo;

    protected NwDbInsertStatementBaseBuilder(final NwContext nwCtx, final CloudDatabases cloudDb,
                                             final Map.Entry<String, BdmType> tableEntry, final Document insertDoc) {
        Objects.requireNonNull(nwCtx, "Error : nwCtx is null in NwDbInsertStatementBaseBuilder!");
        Objects.requireNonNull(cloudDb, "Error : cloudDb is null in NwDbInsertStatementBaseBuilder!");
        Objects.requireNonNull(tableEntry, "Error : tableEntry is null in NwDbInsertStatementBaseBuilder!");
        Objects.requireNonNull(insertDoc, "Error : insertDoc is null in NwDbInsertStatementBaseBuilder!");
        this.nwCtx = nwCtx;
        this.cloudDb = cloudDb;
        this.tableEntry = tableEntry;
        this.insertDoc = insertDoc;
    }

    protected NwDbInsertStatementBaseBuilder setUser(final String user) {
        this.user = user;
        return this;
    }

    /**
     * An empty id becomes null, so build passes null rather than "" to the statement builder.
     */
    protected NwDbInsertStatementBaseBuilder setNwId(final String nwId) {
        if (StringUtils.isEmpty(nwId)) {
            this.nwId = null;
            return this;
        }
        this.nwId = nwId;
        return this;
    }

    protected NwDbInsertStatementBaseBuilder setNateId(final String nateId) {
        if (StringUtils.isEmpty(nateId)) {
            this.nateId = null;
            return this;
        }
        this.nateId = nateId;
        return this;
    }

    /**
     * Unlike the other setters, an empty tenant stripe is an error here. A stripe that is never
     * set falls back to the context tenant in build.
     */
    protected NwDbInsertStatementBaseBuilder setTenantStripe(final String tenantStripe) throws NwException {
        if (StringUtils.isEmpty(tenantStripe)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "tenantStripe", "setTenantStripe");
        }
        this.tenantStripe = tenantStripe;
        return this;
    }

    protected NwDbInsertStatementBaseBuilder setSkipNateProcessing(final boolean skipNateProcessing) {
        this.skipNateProcessing = skipNateProcessing;
        return this;
    }

    protected NwDbInsertStatementBaseBuilder setPreserveModificationInfo(final boolean preserveModificationInfo) {
        this.preserveModificationInfo = preserveModificationInfo;
        return this;
    }

    protected NwDbInsertStatement build() throws NwException {
        // The query support is fetched even when Nate processing is skipped. It is only used in
        // the branch below.
        final NateQuerySupport nateQuerySupport = NateService.getService().getNateQuerySupport(nwCtx);

        // Skipping takes precedence: LIVE_NATE_ID replaces even an explicitly set nateId.
        // Otherwise an explicit id is kept, and only a missing one is requested from the service.
        if (skipNateProcessing) {
            this.nateId = NateRecordType.LIVE_NATE_ID;
        } else if (StringUtils.isEmpty(this.nateId)) {
            this.nateId = nateQuerySupport.getInsertNateId(nwCtx);
        }

        // The schema is chosen from the database's five schema settings according to the table's
        // BdmType.
        final String schema = SchemaFinder.getSchema(
                cloudDb.getCloudAuthSchema(),
                cloudDb.getCloudSchema(),
                cloudDb.getDbSchema(),
                cloudDb.getCoreSchema(),
                cloudDb.getCloudCentral(),
                tableEntry.getValue());

        if (StringUtils.isEmpty(this.tenantStripe)) {
            this.tenantStripe = nwCtx.getTenant();
        }

        // A null or empty user falls back to the context user. For example, setUser("") records
        // nwCtx.getUser().
        String recordUserName = (user != null && !user.isEmpty()) ? user : nwCtx.getUser();

        return new NwDbInsertStatementImpl.Builder()
                .setTableName(tableEntry.getKey())
                .setSchema(schema)
                .setNwId(this.nwId)
                .setNwData(insertDoc)
                .setNwTenantStripe(tenantStripe)
                .setUser(recordUserName)
                .setNwNateId(this.nateId)
                .setCloudDb(cloudDb)
                .setPreserveModificationInfo(preserveModificationInfo)
                .build();
    }
}
