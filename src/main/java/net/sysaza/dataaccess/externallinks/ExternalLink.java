package net.sysaza.dataaccess.externallinks;

import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A link that opens one resource (a record of a table, e.g. a report execution) without signing
 * in, until it expires. Each generated link is an ExternalLinks record; the URL names the record.
 */
public final class ExternalLink {

    private static final NwDbTableTypeEntry EXTERNAL_LINKS_ENTRY = new NwDbTableTypeEntry("ExternalLinks",
        BdmType.CLOUDAUTH);

    private final String resourceId;
    private final String resourceTable;
    private final long expirationTime;
    private final Document parameters;

    /**
     * Required fields are checked here, so build() throws NullPointerException naming the missing
     * one. An unset expiration stays 0, and missing parameters become an empty document.
     */
    private ExternalLink(ExternalLinkBuilder builder) {
        this.resourceId = Objects.requireNonNull(builder.resourceId, "resourceId is required for an ExternalLink");
        this.resourceTable = Objects.requireNonNull(builder.resourceTable,
            "resourceTable is required for an ExternalLink");
        this.expirationTime = builder.expirationTime;
        // The builder's document is kept, not copied, so later changes to it show in this link.
        this.parameters = builder.parameters == null ? new Document() : builder.parameters;
    }

    /**
     * Stores the link for the context's tenant, zone and lifecycle.
     *
     * @return the URL of the link in the zone's client
     */
    public @NonNull String generateExternalLink(@NonNull NwContext nwCtx) throws NwException {
        // Tenant, zone and lifecycle come from the context, not the builder, so the same link
        // object can be stored under different contexts.
        Document link = new Document("ResourceId", resourceId)
            .append("ResourceTable", resourceTable)
            .append("ExpirationTime", expirationTime)
            .append("Parameters", parameters)
            .append("Tenant", nwCtx.getTenant())
            .append("Zone", nwCtx.getZone())
            .append("Lifecycle", nwCtx.getLifecycle());
        // Committed before the URL is returned, so the record exists by the time the link is
        // opened; if the insert fails, nothing is committed.
        try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, EXTERNAL_LINKS_ENTRY.getTableType())) {
            String linkId = new NwDbInsertStatementLowLevelBuilder(nwCtx, EXTERNAL_LINKS_ENTRY, link).build()
                .execute(connection).getNwId();
            connection.commit();
            // The URL is the zone's client URL, then /#externallink/, then the nwId of the new
            // record.
            return String.format("%s/#externallink/%s", nwCtx.getZoneData().getClientURL(), linkId);
        }
    }

    public static class ExternalLinkBuilder {
        private String resourceId;
        private String resourceTable;
        private long expirationTime;
        private Document parameters;

        public ExternalLinkBuilder setResourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public ExternalLinkBuilder setResourceTable(String resourceTable) {
            this.resourceTable = resourceTable;
            return this;
        }

        /**
         * @param expirationTime when the link stops working, in epoch milliseconds
         */
        public ExternalLinkBuilder setExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
            return this;
        }

        /**
         * @param parameters how the resource is opened, e.g. the file type of a report
         */
        public ExternalLinkBuilder setParameters(Document parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Each call makes a new link from the current values, so the builder can be reused.
         */
        public ExternalLink build() {
            return new ExternalLink(this);
        }
    }
}
