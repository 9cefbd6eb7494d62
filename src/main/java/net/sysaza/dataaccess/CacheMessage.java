/*
 * Carries one cache-clear request between servers as a flat set of string fields, each mapped by
 * its NwDataField key into the document that CacheManagement publishes and parses. Setters return
 * this, so a message is built in one chained expression. The context constructor pre-fills tenant,
 * zone and the base-tenant flag. The type stays a raw string and is converted to a
 * CacheMessageType only on demand.
 */
package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class CacheMessage {

    /**
     * Serialized keys match the field names, except that serverId uses "serverid" and isBase uses
     * "isbase"; sender and receiver must agree on every key.
     */
    @NwDataField(key = "type")
    private String type;
    @NwDataField(key = "key")
    private String key;
    @NwDataField(key = "secondaryKey")
    private String secondaryKey;
    @NwDataField(key = "lifecycle")
    private String lifecycle;
    @NwDataField(key = "serverid")
    private String serverId;
    @NwDataField(key = "release")
    private String release;
    @NwDataField(key = "genKey")
    private String genKey;
    @NwDataField(key = "coreSchema")
    private String coreSchema;
    @NwDataField(key = "coreSchemaCacheKey")
    private String coreSchemaCacheKey;
    @NwDataField(key = "cloudSchema")
    private String cloudSchema;
    @NwDataField(key = "cloudSchemaCacheKey")
    private String cloudSchemaCacheKey;
    @NwDataField(key = "tenant")
    private String tenant;
    @NwDataField(key = "zone")
    private String zone;
    /**
     * Stored as the string "true" or "false" rather than as a boolean; isBaseTenant parses it
     * back.
     */
    @NwDataField(key = "isbase")
    private String isBase;

    /**
     * Needed for reflection-based building, such as NwDataUtils.documentToObject in handleMessage;
     * every field starts null.
     */
    public CacheMessage() {
        // empty default constructor for reflection based object building
    }

    CacheMessage(@NonNull final NwContext nwCtx) { // package private for access from CacheManagement.comprehensiveCacheClear
        this.tenant = nwCtx.getTenant();
        this.zone = nwCtx.getZone();
        // isBase is "true" only when the context tenant equals the base tenant from the tenant
        // data. StringUtils.equals also treats two nulls as equal.
        this.isBase = Boolean.toString(StringUtils.equals(this.tenant, nwCtx.getTenantData().getBaseTenant()));
    }

    public @Nullable CacheMessageType getType() {
        // Converted on every call. A null type returns null without calling valueOfType, and
        // CacheManagement treats that as having no registered CacheMethod.
        return type == null ? null : CacheMessageType.valueOfType(type);
    }

    public @Nullable String getTypeString() {
        // CacheManagement's switch and its synchronous checks compare against this raw string, so
        // exact spelling matters there, and in the switch case does too.
        return type;
    }

    public @NonNull CacheMessage setType(final @Nullable String type) {
        this.type = type;
        return this;
    }

    public @Nullable String getKey() {
        return key;
    }

    public @NonNull CacheMessage setKey(final @Nullable String key) {
        this.key = key;
        return this;
    }

    public @Nullable String getSecondaryKey() {
        return secondaryKey;
    }

    public @NonNull CacheMessage setSecondaryKey(final @Nullable String secondaryKey) {
        this.secondaryKey = secondaryKey;
        return this;
    }

    public @Nullable String getLifecycle() {
        return lifecycle;
    }

    public @NonNull CacheMessage setLifecycle(final @Nullable String lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    public @Nullable String getServerId() {
        return serverId;
    }

    public @NonNull CacheMessage setServerId(final @Nullable String serverId) {
        this.serverId = serverId;
        return this;
    }

    public @Nullable String getRelease() {
        return release;
    }

    public @NonNull CacheMessage setRelease(final @Nullable String release) {
        this.release = release;
        return this;
    }

    public @Nullable String getGenKey() {
        return genKey;
    }

    public @NonNull CacheMessage setGenKey(final @Nullable String genKey) {
        this.genKey = genKey;
        return this;
    }

    public @Nullable String getCoreSchema() {
        return coreSchema;
    }

    public @NonNull CacheMessage setCoreSchema(final @Nullable String coreSchema) {
        this.coreSchema = coreSchema;
        return this;
    }

    public @Nullable String getCoreSchemaCacheKey() {
        return coreSchemaCacheKey;
    }

    public @NonNull CacheMessage setCoreSchemaCacheKey(@Nullable final String key) {
        coreSchemaCacheKey = key;
        return this;
    }

    public @Nullable String getCloudSchema() {
        return cloudSchema;
    }

    public @NonNull CacheMessage setCloudSchema(final @Nullable String cloudSchema) {
        this.cloudSchema = cloudSchema;
        return this;
    }
    
    public @Nullable String getCloudSchemaCacheKey() {
        return cloudSchemaCacheKey;
    }

    public @NonNull CacheMessage setCloudSchemaCacheKey(@Nullable final String key) {
        cloudSchemaCacheKey = key;
        return this;
    }

    public @NonNull String getTenant() {
        return tenant;
    }

    public CacheMessage setTenant(final String tenant) {
        this.tenant = tenant;
        return this;
    }

    public @NonNull String getZone() {
        return zone;
    }

    public CacheMessage setZone(final String zone) {
        this.zone = zone;
        return this;
    }

    public boolean isBaseTenant() {
        // parseBoolean returns true only for "true" in any case; a null or missing isbase value
        // gives false.
        return Boolean.parseBoolean(isBase);
    }

    @Override
    public String toString() {
        // Lists every field by reflection in JSON style; CacheManagement uses this in its trace
        // logs.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }
}
