/*
 * Collects the settings for a context through fluent setters and turns them into a user or system
 * context. Each setter changes this one instance and returns it, so calls chain, and the build
 * methods hand the builder itself to the context constructor. build() requires a user or a token,
 * attaches a metadata-tenant clone when the tenant data asks for one, and stores telemetry info on
 * the result. The system builds only set flags before constructing, and those flags stay set on
 * the builder, so a reused builder carries them into later builds.
 */
package net.sysaza.nwcontext;

import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.telemetry.TelemetryContextInfo;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwUserContextBuilder {
    /**
     * Read once when the class loads; an unset argument yields "true", and parseBoolean turns any
     * value other than a case-insensitive "true" into false.
     */
    private static final boolean DEFAULT_CANCEL_LONG_RUNNING_LOGIC_BLOCK = Boolean.parseBoolean(ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_CANCEL_LONG_RUNNING_LB, "true"));

    /**
     * Left null unless setRequestId is called; the no-arg constructor sets nothing.
     */
    private String requestId;
    private NwServerLogger.Engine engine = null;
    private String txId = null;
    private String tenant = null;
    private String user = null;

    private String zone = null;
    private String object = null;
    private String application = null;
    private String detailApplication = null;
    private String nateId = null;
    private String lifecycle = null;
    private boolean cacheMode = true;
    private JwtTokenHandler token = null;
    private boolean skipSecurity = false;
    private boolean isSys = false;
    private boolean isAsync = false;
    private boolean cancelLongRunningLb = DEFAULT_CANCEL_LONG_RUNNING_LOGIC_BLOCK;
    /**
     * Boxed so that null means never set, letting the context tell "not requested" apart from an
     * explicit false; only setDebugOn assigns it.
     */
    private Boolean isDebugOn = null;
    private boolean isWorkflowAutoHandler = false;
    private boolean fullAccessRead = false;
    private boolean fullAccessUpdate = false;
    private boolean skipRowSecurity = false;
    private String language = null;
    private boolean skipAllSecurity = false;
    private boolean skipMaskEncryptedFields = false;
    private boolean forceLoglevel = false;
    private boolean allowAllZones = false;
    /**
     * Stays null unless setAbsorbedContext is called.
     */
    private NwContext absorbedContext = null;
    private String performanceTrackingSessionId;
    private String name = null;

    public String getName() {
        return name;
    }

    public NwUserContextBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public NwServerLogger.Engine getEngine() {
        return engine;
    }

    public String getTxId() {
        return txId;
    }

    public String getTenant() {
        return tenant;
    }

    public String getUser() {
        return user;
    }

    public String getZone() {
        return zone;
    }

    public String getObject() {
        return object;
    }

    public String getApplication() {
        return application;
    }

    public String getDetailApplication() {
        return detailApplication;
    }

    public String getNateId() {
        return nateId;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public boolean isCacheMode() {
        return cacheMode;
    }

    public JwtTokenHandler getToken() {
        return token;
    }

    public boolean isSkipSecurity() {
        return skipSecurity;
    }

    public boolean isSys() {
        return isSys;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public boolean isCancelLongRunningLb() {
        return cancelLongRunningLb;
    }

    public Boolean getDebugOn() {
        return isDebugOn;
    }

    public boolean isWorkflowAutoHandler() {
        return isWorkflowAutoHandler;
    }

    public boolean isFullAccessRead() {
        return fullAccessRead;
    }

    public boolean isFullAccessUpdate() {
        return fullAccessUpdate;
    }

    public boolean isSkipRowSecurity() {
        return skipRowSecurity;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSkipAllSecurity() {
        return skipAllSecurity;
    }

    public boolean isSkipMaskEncryptedFields() {
        return skipMaskEncryptedFields;
    }

    public boolean isForceLoglevel() {
        return forceLoglevel;
    }

    public boolean isAllowAllZones() {
        return allowAllZones;
    }

    public NwContext getAbsorbedContext() {
        return absorbedContext;
    }

    /**
     * Leaves user and token null; getBootStrapCtx uses this form, which build() would reject but
     * buildBootStrap accepts.
     */
    public NwUserContextBuilder() {

    }

    /**
     * The token must be non-null because its force-logging flag is copied at once; a later
     * setForceLoglevel overrides that copy.
     */
    public NwUserContextBuilder(JwtTokenHandler token) {
        this.token = token;
        this.forceLoglevel = token.getForceLogging();
    }

    /**
     * Sets only the user; getSysCtx and getSysCtxStartup use this form with the configured system
     * user.
     */
    public NwUserContextBuilder(String user) {
        this.user = user;
    }

    public NwUserContextBuilder setAllowAllZones(boolean flag) {
        allowAllZones = flag;
        return this;
    }

    public NwUserContextBuilder setIsWorkflowAutoHandler(boolean flag) {
        isWorkflowAutoHandler = flag;
        return this;
    }

    public NwUserContextBuilder setFullAccessRead(boolean flag) {
        fullAccessRead = flag;
        return this;
    }

    public NwUserContextBuilder setFullAccessUpdate(boolean flag) {
        fullAccessUpdate = flag;
        return this;
    }

    public NwUserContextBuilder setSkipRowSecurity(boolean flag) {
        skipRowSecurity = flag;
        return this;
    }

    public NwUserContextBuilder setSkipAllSecurity(boolean flag) {
        skipAllSecurity = flag;
        return this;
    }

    public NwUserContextBuilder setSkipMaskEncryptedFields(boolean flag) {
        skipMaskEncryptedFields = flag;
        return this;
    }

    public NwUserContextBuilder setTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public NwUserContextBuilder setZone(String zone) {
        this.zone = zone;
        return this;
    }

    public NwUserContextBuilder setRequestId(String requestIdFromParent) {
        this.requestId = requestIdFromParent;
        return this;
    }

    public NwUserContextBuilder setEngine(NwServerLogger.Engine engine) {
        this.engine = engine;
        return this;
    }

    public NwUserContextBuilder setForceLoglevel(boolean flag) {
        forceLoglevel = flag;
        return this;
    }

    public NwUserContextBuilder setTxId(String txIdIn) {
        txId = txIdIn;
        return this;
    }

    public NwUserContextBuilder setDebugOn(boolean flag) {
        isDebugOn = flag;
        return this;
    }

    public NwUserContextBuilder setNateId(String id) {
        nateId = id;
        return this;
    }

    public NwUserContextBuilder setApplication(String app) {
        application = app;
        return this;
    }

    public NwUserContextBuilder setDetailApplication(final String detailApplication) {
        this.detailApplication = detailApplication;
        return this;
    }

    public NwUserContextBuilder setLifecycle(String life) {
        lifecycle = life;
        return this;
    }

    public NwUserContextBuilder setAsyncType(boolean flag) {
        isAsync = flag;
        return this;
    }

    public NwUserContextBuilder setObject(String object) {
        this.object = object;
        return this;
    }

    public NwUserContextBuilder setCacheMode(boolean mode) {
        this.cacheMode = mode;
        return this;
    }

    /**
     * Overrides the configured default from DEFAULT_CANCEL_LONG_RUNNING_LOGIC_BLOCK for this
     * builder only.
     */
    public NwUserContextBuilder cancelLongRunningLb(boolean cancel) {
        cancelLongRunningLb = cancel;
        return this;
    }

    public NwUserContextBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public NwUserContextBuilder setAbsorbedContext(@NonNull NwContext nwCtx) {
        absorbedContext = nwCtx;
        return this;
    }

    /**
     * Sets the ID of the PerformanceTrackingSession this context belongs to
     */
    public NwUserContextBuilder setPerformanceTrackingSessionId(String performanceTrackingSessionId) {
        this.performanceTrackingSessionId = performanceTrackingSessionId;
        return this;
    }

    //************************  BUILDS  *******************************//

    /**
     * Builds the regular user context.
     */
    public NwUserContext build() throws NwException {
        // isAllEmpty is true for a null or empty user, so new NwUserContextBuilder("") without a
        // token throws EMPTY_USER, while a token alone passes even with a null user.
        if (StringUtils.isAllEmpty(user) && token == null) {
            throw new NwSysContextException(NwSysContextException.ErrorCode.EMPTY_USER);
        }
        NwUserContext nwCtx = new NwUserContext(this);

        // The clone is made after the context exists because cloneForMetadataTenant is called on
        // the new context and depends on its tenant data.
        if (nwCtx.getTenantData().isUseMetadataTenant()) {
            nwCtx.setNwMetadataContext(nwCtx.cloneForMetadataTenant());
        }

        // Set on every built user context, even when the session id and name are both null.
        nwCtx.setProperty("NwPerformanceTrackingSessionId", new TelemetryContextInfo(performanceTrackingSessionId, name));

        return nwCtx;
    }

    /**
     * Delegates straight to buildBootStrap, so it sets the system flag but leaves skipSecurity at
     * whatever the builder holds, false unless changed.
     */
    protected NwSystemContext buildSystem() throws NwException {
        return buildBootStrap();
    }

    protected NwSystemContext buildSystemStarup() throws NwException {
        // Unlike buildBootStrap, also skips security; both flags are written into this builder
        // before the context is created.
        skipSecurity = true;
        isSys = true;
        return new NwSystemContext(this);
    }

    protected NwSystemContext buildBootStrap() throws NwException {
        isSys = true;
        return new NwSystemContext(this);
    }
}
