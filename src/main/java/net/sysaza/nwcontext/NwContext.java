/*
 * Holds the per-request state of a user or system session: identity, tenant and zone data, roles
 * and permissions, org units, named database connections, listeners, properties, and the collected
 * error and UI-hint lists. The builder constructor picks one creation path and fills that state
 * from a JWT token, a user record, an explicit tenant or a fixed System identity. Where it can, it
 * reuses a soft-referenced per-user cache, and it then registers the context in static tracking
 * maps. Callers drive commit, rollback and savepoint calls, which notify listeners before the
 * stored connections act. Callers must end with close, which notifies listeners, untracks the
 * context and closes the stored connections. Clones for new or async transactions copy this state,
 * and CloneSupport providers found through ServiceLoader carry extra data across.
 */
package net.sysaza.nwcontext;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authorization.PermissionsRoles;
import net.sysaza.callouts.ExtEndptHandler;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwBasicContext;
import net.sysaza.context.NwPropertyContext;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.dataaccess.NwDebugTrace;
import net.sysaza.dataaccess.directoryconfig.DirectoryUtils;
import net.sysaza.dataaccess.exceptions.NwSysContextException;
import net.sysaza.dataaccess.logicblocks.LogicBlockSharedHDStructureMap;
import net.sysaza.dataaccess.logicblocks.LogicBlockTempDocumentList;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockCallStack;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.workflow.WorkflowOperation;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbConnectionOperations;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.StreamUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.CacheEntry;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Constructors are package-private, so concrete contexts come from subclasses in this package;
 * cloneHelper creates NwUserContext instances. As an AutoCloseable it fits try-with-resources,
 * which makes close run and release the stored connections even when the body throws.
 */
public abstract class NwContext implements AutoCloseable, NwBasicContext {
    /**
     * Property name under which each context stores a reference to itself, set by the boolean
     * constructor and restored by clearAllProperties. Code holding only an NwPropertyContext can
     * use it to get back to the NwContext.
     */
    private static final String NW_CONTEXT_KEY = "__NwContext";

    /**
     * For an NwContext argument this becomes false once close sets its properties to null, because
     * hasProperty then finds no map.
     */
    public static boolean hasNwContext(@NonNull NwPropertyContext propertyContext) {
        return propertyContext.hasProperty(NW_CONTEXT_KEY);
    }

    /**
     * Throws NullPointerException with the given message when the property is missing, instead of
     * returning null to the caller.
     */
    public static @NonNull NwContext getNwContext(@NonNull NwPropertyContext propertyContext) {
        final NwContext nwContext = propertyContext.getProperty(NwContext.class, NW_CONTEXT_KEY);
        return Objects.requireNonNull(nwContext, "Unable to get NwContext from NwPropertyContext");
    }

    /**
     * Optional per-thread registry of open contexts. It stays null, and contexts are not added to
     * it, until setActiveThreadContexts runs on that thread. Identity maps key by reference, so an
     * equals override can never merge two different contexts.
     */
    private static ThreadLocal<Map<NwContext, NwContext>> activeThreadContexts = new ThreadLocal<>();

    /**
     * Only touches the current thread's map, so a context that was registered on another thread is
     * not found or removed here.
     */
    public static void removeContextFromThreadTracking(NwContext ctx) {
        if (activeThreadContexts.get() != null && ctx != null) {
            activeThreadContexts.get().remove(ctx);
        }
    }

    /**
     * Idempotent: a second call on the same thread keeps the existing map and its entries.
     */
    public static void setActiveThreadContexts() {
        if (activeThreadContexts.get() == null) {
            activeThreadContexts.set(Collections.synchronizedMap(new IdentityHashMap<>()));
        }
    }
    /**
     * The read lock is taken by code that adds or removes single entries, which the synchronized
     * map already serializes among themselves. The write lock is taken while iterating or copying
     * the map, so no add or remove can run during a scan.
     */
    private static ReentrantReadWriteLock activeContextRW = new ReentrantReadWriteLock();
    private static Map<NwContext, NwContext> activeContexts = Collections
            .synchronizedMap(new IdentityHashMap<>());

    /**
     * When a returned data document carries this key, buildReturnData copies its boolean into the
     * reply under ASYNC_EXECUTED_KEY and empties the document's records list.
     */
    private static final String COMMIT_ASYNC_KEY = "asyncSave";
    private static final String ASYNC_EXECUTED_KEY = "asyncExecuted";

    /**
     * Extension point loaded through ServiceLoader at class initialization. cloneContext runs for
     * each provider when a context is cloned, though cloneForNewTxn skips the workflow provider.
     * absorbProperties runs when a builder names a context to absorb, and it does nothing unless a
     * provider overrides it.
     */
    public static interface CloneSupport {
        void cloneContext(NwContext originalContext, NwContext clonedContext) throws NwException;

        default void absorbProperties(NwContext originalContext, NwContext clonedContext) throws NwException {
        }
    }

    /**
     * Identity fields read through getTenant, getUser, getZone and similar getters. Private
     * members of a nested class are reachable from the outer class, so they are assigned directly.
     * close replaces the instance with null for tracked contexts, and the getters then return
     * null.
     */
    public static class CoreContext {
        private String tenant;
        private String user;
        private String userId;
        private String zone;
        private String generationZoneKey;
        private String object;
    }

    /**
     * Every hook defaults to a no-op. In commit the before-hooks run before any connection commits
     * and the after-hooks only on success. An exception from beforeCommit makes commit roll every
     * connection back and rethrow.
     */
    public static interface NwContextListener {
        default void beforeCommit(@NonNull NwContext ctx) throws NwException {
        }

        default void afterCommit(@NonNull NwContext ctx) throws NwException {
        }

        default void beforeRollback(@NonNull NwContext ctx) throws NwException {
        }

        default void beforeClose(@NonNull NwContext ctx) throws NwException {
        }

        default void beforeSetSavePoint(@NonNull NwContext ctx) throws NwException {
        }

        default void beforeRollbackSavePoint(@NonNull NwContext ctx) throws NwException {
        }

        default void afterRollbackSavePoint(@NonNull NwContext ctx) throws NwException {
        }
    }

    /**
     * Cached per tenant+zone+user under a SoftReference, so the garbage collector may drop it
     * under memory pressure. Readers treat a cleared reference as a miss and remove the entry.
     * roleListString keeps the token's raw role text so that a role change can be detected.
     */
    private static class SimpleContext {
        private CloudTenants tenantData = null;
        private CloudZones zoneData = null;
        private List<String> roleList;

        private PermissionsRoles permRole = null;
        private Set<String> orgUnitHierarchy = null;
        private Set<String> userOrgs = null;
        private String roleListString;
        private String user;
        private String zone;

        /**
         * Called from close to store the org hierarchy built during the request, so later contexts
         * for the same user and zone can reuse it.
         */
        public void setOrgUnitHierarchy(Set<String> orgUnitHierarchy) {
            this.orgUnitHierarchy = orgUnitHierarchy;
        }

    }

    /**
     * Both lists collect entries during the request, and buildReturnData returns them to the
     * caller.
     */
    private List<InterfaceHints> uiHintsDoc = new NwDebugTrace<>();
    private List<FormattedErrorMessage> errorDoc = new NwDebugTrace<>();
    /**
     * Static and shared by all contexts; it is built by resetCache in the static initializer and
     * replaced on each later resetCache call.
     */
    private static Cache<String, SoftReference<SimpleContext>> userContextCache;

    /**
     * Taken from the builder or generated as a random UUID in the builder constructor, then handed
     * to the logger.
     */
    private String requestId;
    private NwServerLogger.Engine engine = null;
    private boolean skipMaskEncryptedFields = false;

    /**
     * Named database connections owned by this context. commit, rollback, the savepoint methods
     * and close act on each non-null entry, and close clears the map.
     */
    private Map<String, NwDbConnection> connectList = new ConcurrentHashMap<>();

    private JwtTokenHandler token = null;

    /**
     * Replaced with null when a tracked context closes, which is why every identity getter checks
     * it for null.
     */
    private CoreContext coreData = new CoreContext();
    private String life;

    private String identifierField;
    private boolean debug = false;
    private boolean forceLoglevel = false;
    private String application = null;

    private String primaryOrgUnit = null;
    private Set<String> userOrgs = null;
    private String dirNwId = null;
    private Set<String> orgUnitHierarchy = null;

    /**
     * Sorted role names. setUserRoles stores the list it is given by reference and sorts it in
     * place.
     */
    private List<String> roleList = new ArrayList<>();
    private CloudTenants tenantData;
    private CloudZones zoneData;
    private boolean disableAudit;
    private PermissionsRoles permRole = null;

    /**
     * Copied from the tenant data at the end of the builder constructor, and copied again by
     * cloneForMetadataTenant.
     */
    private boolean isChildOfBaseTenant = false;

    /**
     * Package-private. For system contexts getConnection hands out nothing and close returns at
     * once.
     */
    boolean isSys = false;

    /**
     * Stack of families: pushFamily appends, popFamily removes the last entry, and
     * getCurrentFamily reads the last entry without removing it.
     */
    private List<String> familyList = new LinkedList<>();

    private boolean isWorkflowAutoHandler = false;
    private boolean skipAllSecurity = false;
    private boolean fullAccessRead = false;
    private boolean fullAccessUpdate = false;
    private boolean isSkipRowSecurity = false;
    private boolean skipTracker = false;
    private boolean cancelLongRunningLb = true;
    private boolean isDebugUser = false;

    /**
     * volatile so that the double-checked lazy creation in getLBContext publishes a fully built
     * object to other threads.
     */
    private volatile NwUserContext.NwUserLBContext lbContext = null;

    /**
     * LinkedHashSet keeps registration order for callbacks and ignores a listener that is added a
     * second time.
     */
    private Set<NwContextListener> listeners = new LinkedHashSet<>();
    private boolean isAsync = false;
    private String txId = null;
    /**
     * LIVE_NATE_ID means no nate container is active. Every assignment maps null back to it, so
     * this field is never null.
     */
    private String nateId = NateRecordType.LIVE_NATE_ID;
    /**
     * Created on first use by setProperty, which the constructor always calls, and set to null by
     * close.
     */
    private Map<String, Object> properties = null;
    private boolean isSecuredZone = false;

    private String applicationName = null;

    private String detailApplicationName = null;

    /**
     * When this is null, getNwMetadataContext returns this context itself.
     */
    private NwContext nwMetadataContext = null;

    private String overrideOrgUnit = null;
    private String transactionOrgUnit = null;
    private String primaryCompany = null;

    private String overrideCompany = null;
    private String transactionCompany = null;

    private String languageTag;
    /**
     * Derived from languageTag in the builder constructor. getLocale falls back to
     * NwConstants.DEFAULT_LOCALE when it is null.
     */
    private Locale locale;

    /**
     * Captured by contextTracking for tracked contexts only and null otherwise; leak reports print
     * it.
     */
    public List<StackTraceElement> getCallStack() {
        return callStack;
    }

    /**
     * Closes any old cache and builds a new one named ContextCache. Capacity and expiry come from
     * the ContextCache and ContextExpire properties, defaulting to 500 entries and 2 hours after
     * write. Null values are rejected, so callers always store a SoftReference wrapper.
     */
    public static void resetCache() {
        if (userContextCache != null) {
            userContextCache.removeAll();
            userContextCache.close();
        }

        // The empty anonymous subclass lets Cache2kBuilder capture the generic key and value types
        // at runtime.
        userContextCache = new Cache2kBuilder<String, SoftReference<SimpleContext>>() {
        }
                .name("ContextCache")
                .entryCapacity(ConfigProperties.getProperty(Integer.class, "ContextCache", 500))
                .expireAfterWrite(ConfigProperties.getProperty(Integer.class, "ContextExpire", 2), TimeUnit.HOURS)
                .storeByReference(true).permitNullValues(false).build();
    }

    public NwContext getNwMetadataContext() {
        return nwMetadataContext == null ? this : nwMetadataContext;
    }

    public boolean isChildOfBaseTenant() {
        return isChildOfBaseTenant;
    }

    protected void setNwMetadataContext(NwContext nwMetadataContext) {
        contextAllowsMutation();
        this.nwMetadataContext = nwMetadataContext;
    }

    public boolean isForceLoglevel() {
        return forceLoglevel;
    }

    public boolean isDebugUser() {
        return isDebugUser;
    }

    public void setIsDebugUser(boolean isUserIn) {
        contextAllowsMutation();
        this.isDebugUser = isUserIn;
    }

    public boolean isSecuredZone() {
        return isSecuredZone;
    }

    private boolean allowSystemCallOut = true;
    private long lastAsyncCheck;

    public boolean isAllowSystemCallOut() {
        return allowSystemCallOut;
    }

    public void setAllowSystemCallOut(boolean allowSystemCallOut) {
        contextAllowsMutation();
        this.allowSystemCallOut = allowSystemCallOut;
    }

    public long getLastAsyncCheck() {
        return lastAsyncCheck;
    }

    public void setLastAsyncCheck(long time) {
        contextAllowsMutation();
        lastAsyncCheck = time;
    }

    public boolean isAsync() {
        return isAsync;
    }

    public boolean isSysCtx() {
        return isSys;
    }

    public boolean isWorkflowAutoHandler() {
        return isWorkflowAutoHandler;
    }

    /**
     * True only when this context is a workflow auto handler and the
     * WorkflowAutoTransitionRecordId property equals nwId. A missing property reads as null, which
     * never equals a non-null nwId.
     */
    public boolean isWorkflowAutoHandlerForNwId(@NonNull String nwId) {
        if (!isWorkflowAutoHandler()) {
            return false;
        }
        final String autoTransitionRecordId = getProperty(String.class,
                "WorkflowAutoTransitionRecordId");
        return StringUtils.equals(nwId, autoTransitionRecordId);
    }

    public boolean shouldSkipAllSecurity() {
        return skipAllSecurity;
    }

    public void setSkipAllSecurity(boolean flag) {
        contextAllowsMutation();
        this.skipAllSecurity = flag;
    }

    public boolean isSkipAllSecurity() {
        return skipAllSecurity;
    }

    public boolean isSkipMaskEncryptedFields() {
        return skipMaskEncryptedFields;
    }

    public void setSkipMaskEncryptedFields(boolean flag) {
        contextAllowsMutation();
        this.skipMaskEncryptedFields = flag;
    }

    /**
     * Requires tenantData to be loaded; it is read with no null check.
     */
    public boolean isOrgSecurityEnabled() {
        return tenantData.isOrgSecurityEnabled();
    }

    public List<String> getRoleList() {
        return roleList;
    }

    public String getTransactionId() {
        return this.txId;
    }

    public void setObject(String objectIn) {
        contextAllowsMutation();
        this.coreData.object = objectIn;
    }

    public void setNateId(String id) {
        contextAllowsMutation();
        this.nateId = id != null ? id : NateRecordType.LIVE_NATE_ID;
    }

    /**
     * No check is made for null or duplicates, so the same family may sit on the stack more than
     * once.
     */
    public void pushFamily(String family) {
        contextAllowsMutation();

        this.familyList.add(family);
    }

    /**
     * Does nothing on an empty stack instead of throwing.
     */
    public void popFamily() {
        contextAllowsMutation();

        if (!this.familyList.isEmpty()) {
            this.familyList.remove(this.familyList.size() - 1);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public NwServerLogger.Engine getEngine() {
        return engine;
    }

    public String getCurrentFamily() {
        if (!this.familyList.isEmpty()) {
            return this.familyList.get(this.familyList.size() - 1);
        }
        return null;
    }

    /**
     * Builds and caches the name on first use. setDisableAudit clears it through
     * setApplicationName(null), so the next call rebuilds it with the current audit flag. An empty
     * string stored through the public setter also triggers a rebuild.
     */
    public String getApplicationName() {
        if (StringUtils.isEmpty(this.applicationName)) {
            return this.setApplicationName();
        } else {
            return this.applicationName;
        }
    }

    /**
     * With audit not disabled and user alice the result is $1fx`alice, ten characters. The result
     * is stored in applicationName before it is returned, so the next call skips this work.
     */
    private String setApplicationName() {

        // Format: "$1" + disable audit flag + free slot + delimiter + truncated user name
        String freeSlot = "x";
        // The slot's length feeds the budget, so a longer slot would cut more characters from the
        // user name.
        int freeSlotLength = freeSlot.length();

        String user = getTruncatedUser(freeSlotLength);

        String result = "$1" + getDisableAuditCharacterForApplicationName()
                + freeSlot + "`"
                + user;
        this.applicationName = result;
        return result;
    }

    public String getDetailApplicationName() {
        return this.detailApplicationName;
    }

    /**
     * Logs and returns null when core data or its user is missing. Otherwise it returns the user
     * cut to the room that is left in the name.
     */
    private String getTruncatedUser(int freeSlotLength) {
        if (this.coreData == null) {
            NwServerLogger.error(() -> "Core data is null.");
            return null;
        }
        if (this.coreData.user == null) {
            NwServerLogger.error(() -> "Core data's user is null.");
            return null;
        }

        // The three reserved counts add up to 5 here (1 audit + 3 delimiter + 1 slot), which
        // matches the five characters $1, the flag, x and the backtick.
        int lengthOfApplicationNameSoFar = NUMBER_OF_BYTES_FOR_DISABLE_AUDIT_INFO
                + NUMBER_OF_BYTES_FOR_DELIMITER
                + freeSlotLength;

        // Room is 62 - 5 = 57. For example, a 70-character user keeps its first 57 characters,
        // giving a name of exactly 62 characters.
        final int roomLeftInApplicationName = MAX_NUMBER_OF_BYTES_ALLOWED_FOR_APP_NAME - lengthOfApplicationNameSoFar;

        final String user = this.coreData.user;
        // A user name at or under the room is returned unchanged.
        if (user.length() > roomLeftInApplicationName) {
            return user.substring(0, roomLeftInApplicationName);
        }
        return user;
    }

    private char getDisableAuditCharacterForApplicationName() {
        if (this.disableAudit) {
            return 't';
        } else {
            return 'f';
        }
    }

    /**
     * Budgets for the application name. The schema name limit of 20 is enforced separately, in the
     * builder constructor.
     */
    private static final int NUMBER_OF_BYTES_FOR_DISABLE_AUDIT_INFO = 1;
    private static final int NUMBER_OF_BYTES_FOR_DELIMITER = 3;
    private static final int NUMBER_OF_BYTES_FOR_SCHEMA_INFO = 20;
    private static final int MAX_NUMBER_OF_BYTES_ALLOWED_FOR_APP_NAME = 62;

    public static void clearCache() {
        clearCache(null);
    }

    /**
     * With a non-empty key, removes just that tenant+zone+user entry; otherwise it empties the
     * whole cache. In both cases it also calls NwSystemContext.clearContext.
     */
    public static void clearCache(@Nullable String key) {
        NwServerLogger.trace(() -> "Clear context cache: " + key);

        if (StringUtils.isNotEmpty(key)) {
            userContextCache.remove(key);
        } else {
            userContextCache.clear();
        }

        NwSystemContext.clearContext();
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        contextAllowsMutation();
        this.debug = debug;
    }

    /**
     * Returns the live list, so callers add hints to it directly.
     */
    public List<InterfaceHints> getUiHintsDoc() {
        contextAllowsMutation();

        return this.uiHintsDoc;
    }

    public List<FormattedErrorMessage> getErrorDoc() {
        contextAllowsMutation();
        return this.errorDoc;
    }

    /**
     * After close, errorDoc is null, so the passed list is adopted as the new list. Otherwise its
     * items are appended, and the argument list itself is left untouched.
     */
    public void setErrorDoc(List<FormattedErrorMessage> errorDocIn) {
        contextAllowsMutation();

        if (this.errorDoc == null) {
            this.errorDoc = errorDocIn;
        } else {
            this.errorDoc.addAll(errorDocIn);
        }
    }

    public void setLifecycle(String newLife) {
        contextAllowsMutation();

        this.life = newLife;
    }

    /**
     * System contexts never hand out stored connections. For other contexts an unknown key gives
     * null.
     */
    public NwDbConnection getConnection(final String key) {
        if (this.isSys) {
            return null;
        }

        return this.connectList.get(key);
    }

    /**
     * A null or empty app is stored but not handed to the logger.
     */
    public void setApplication(final String app) {
        contextAllowsMutation();

        this.application = app;
        if (!StringUtils.isEmpty(app)) {
            NwServerLogger.setAppContext(app);
        }
    }

    public void setFullAccessRead(boolean skip) {
        contextAllowsMutation();

        this.fullAccessRead = skip;
    }

    public void setSkipRowSecurity(boolean flag) {
        contextAllowsMutation();

        this.isSkipRowSecurity = flag;
    }

    public boolean isSkipRowSecurity() {
        return this.isSkipRowSecurity;
    }

    public void setFullAccessUpdate(boolean access) {
        contextAllowsMutation();

        this.fullAccessUpdate = access;
    }

    public boolean getFullAccessRead() {
        return this.fullAccessRead;
    }

    public boolean getFullAccessUpdate() {
        return this.fullAccessUpdate;
    }

    /**
     * Returns an empty string rather than null when no identifier field is set.
     */
    public String getIdentifierField() {
        if (identifierField == null) {
            return "";
        }

        return this.identifierField;
    }

    public void setIdentifierField(String id) {
        contextAllowsMutation();
        this.identifierField = id;
    }

    public String getApplication() {
        if (application == null) {
            return "";
        }
        return application;
    }

    public CloudTenants getTenantData() {
        return tenantData;
    }

    /**
     * Returns an empty string when no tenant data is loaded.
     */
    public String getNameSpace() {
        if (this.tenantData != null) {
            return this.tenantData.getNameSpace();
        }
        return "";
    }

    void contextAllowsMutation() {

    }

    public CloudZones getZoneData() {
        return zoneData;
    }

    public boolean getDisableAudit() {
        return disableAudit;
    }

    public void setApplicationName(String inApplicationName) {
        contextAllowsMutation();

        this.applicationName = inApplicationName;
    }

    /**
     * Clears the cached application name first. getApplicationName rebuilds it lazily, and by then
     * the new flag is set.
     */
    public void setDisableAudit(boolean isDisableAudit) {
        contextAllowsMutation();

        setApplicationName(null);
        disableAudit = isDisableAudit;
    }

    @Override
    public @Nullable String getTenant() {
        if (this.coreData != null) {
            return this.coreData.tenant;
        }
        return null;
    }

    /**
     * Requires tenantData to be loaded; it is read with no null check.
     */
    @Override
    public @NonNull String getBaseTenant() {
        return this.tenantData.getBaseTenant();
    }

    /**
     * Returns an empty string when tenant data is missing.
     */
    @Override
    public @Nullable String getParentTenant() {
        if (this.tenantData != null) {
            return this.tenantData.getParentTenant();
        }
        return "";
    }

    public String getUserId() {
        if (this.coreData != null) {
            return this.coreData.userId;
        }
        return null;
    }

    @Override
    public String getUser() {
        if (this.coreData != null) {
            return this.coreData.user;
        }
        return null;
    }

    public String getObject() {
        if (this.coreData != null) {
            return this.coreData.object;
        }
        return null;
    }

    public @NonNull String getNateId() {
        return this.nateId;
    }

    public boolean getCancelLongRunningLb() {
        return cancelLongRunningLb;
    }

    /**
     * True for any id other than the live one, meaning a nate container is active.
     */
    public boolean hasNateContainer() {
        return this.nateId != null && !this.nateId.equals(NateRecordType.LIVE_NATE_ID);
    }

    @Override
    public String getZone() {
        if (this.coreData != null) {
            return this.coreData.zone;
        }
        return null;
    }

    public String getGenerationZoneKey() {
        if (this.coreData != null) {
            return this.coreData.generationZoneKey;
        }
        return null;
    }

    public PermissionsRoles getPermRole() {
        return this.permRole;
    }

    @Override
    public String getLifecycle() {
        return this.life;
    }

    /**
     * Throws LANGUAGE_NULL, naming the user, when no tag was set. The builder constructor normally
     * fills the tag from the token, user record, builder or tenant default.
     */
    public @NonNull String getLanguageTag() throws NwSysContextException {
        if (StringUtils.isEmpty(languageTag)) {
            throw new NwSysContextException(
                    NwSysContextException.ErrorCode.LANGUAGE_NULL, this.coreData.user);
        } else {
            return this.languageTag;
        }
    }

    public Locale getLocale() {
        if (this.locale == null) {
            return NwConstants.DEFAULT_LOCALE;
        } else {
            return this.locale;
        }
    }

    public JwtTokenHandler getToken() {
        return this.token;
    }

    /**
     * The LinkedHashSet drops repeats by equals while keeping first-seen order; for example,
     * errors [A, B, A] become [A, B]. The result is a new list, so changing it leaves errorDoc
     * alone.
     */
    public List<FormattedErrorMessage> getDedupErrorDoc() {
        return new ArrayList<>(new LinkedHashSet<>(this.errorDoc));
    }

    /**
     * Assembles the response envelope: nwNateId when a nate container is active, then
     * ErrorMessages, UserInterfaceHints, and the caller's document under Data when one is given.
     */
    public Document buildReturnData(Document doc, NwException ex) {
        Document data = new Document();

        if (hasNateContainer()) {
            data.put("nwNateId", getNateId());
        }

        // The exception's messages are added when no errors were collected yet, or when its
        // message lacks the nw-internal marker. So an nw-internal exception is left out only if
        // errors already exist.
        if (ex != null && (this.errorDoc.isEmpty() || !ex.getMessage().contains("nw-internal"))) {
            this.errorDoc.addAll(ex.getMessageList(this.locale));
        }

        // Errors are deduplicated before they are converted, so a repeated error reaches the
        // caller once; the list put in the reply is unmodifiable.
        data.put("ErrorMessages",
                getDedupErrorDoc().stream()
                        .map(FormattedErrorMessage::toEndpointContractDocument)
                        .collect(Collectors.toUnmodifiableList()));
        data.put("UserInterfaceHints", InterfaceHints.getDocumentList(this.uiHintsDoc));

        // The caller's document is mutated here: its records list is replaced by an empty list, so
        // an async save returns no records.
        if (doc != null && doc.containsKey(COMMIT_ASYNC_KEY)) {
            data.put(ASYNC_EXECUTED_KEY, doc.getBoolean(COMMIT_ASYNC_KEY));
            doc.put("records", new ArrayList<>());
        }

        if (doc != null) {
            data.put("Data", doc);
        }

        return data;
    }

    /**
     * Neither closes the removed connection nor calls the mutation hook; the caller takes
     * ownership of what is returned.
     */
    public NwDbConnection removeConnection(final String key) {
        return this.connectList.remove(key);
    }

    /**
     * Returns the connection previously stored under the key, which is not closed and is no longer
     * closed by this context.
     */
    public NwDbConnection putConnection(final String key, final NwDbConnection conn) {
        this.contextAllowsMutation();
        return this.connectList.put(key, conn);
    }

    /**
     * Order of work: the metadata context closes first, then beforeClose listeners run and the
     * cache is written back, then the context is untracked, then connections close. Nested finally
     * blocks make untracking and connection closing happen even when a listener throws, and that
     * exception then propagates.
     */
    @Override
    public void close() throws NwException {
        // A system context keeps its connections and state, because close returns at once.
        if (this.isSys) {
            return;
        }

        if (nwMetadataContext != null) {
            nwMetadataContext.close();
        }

        NwServerLogger.verbose(() -> String.format("### Entering context close: %s",
                Integer.toHexString(System.identityHashCode(this))));
        try {
            try {
                // Iterates over a copy so that a listener may add or remove listeners during
                // beforeClose without a ConcurrentModificationException.
                if (!this.listeners.isEmpty()) {
                    final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                    for (final NwContextListener listener : listenersCopy) {
                        listener.beforeClose(this);
                    }
                }

                // Writes the hierarchy built during this request into the cached SimpleContext.
                // This happens only while the entry is still reachable and belongs to the same
                // user and zone; a cleared SoftReference is evicted instead.
                if (this.orgUnitHierarchy != null && !this.orgUnitHierarchy.isEmpty()) {
                    String key = this.getTenant() + this.getZone() + this.getUser();
                    SoftReference<SimpleContext> softRefCtx = userContextCache.get(key);
                    if (softRefCtx != null) {
                        SimpleContext simpCtx = softRefCtx.get();
                        if (simpCtx == null) {
                            userContextCache.remove(key);
                        } else if (StringUtils.equals(simpCtx.user, this.getUser())
                                && StringUtils.equals(simpCtx.zone, this.getZone())) {
                            simpCtx.setOrgUnitHierarchy(this.orgUnitHierarchy);
                        }
                    }
                }
            } finally {
                // Contexts with skipTracker set were never registered, so there is nothing to
                // remove from the maps.
                if (!this.skipTracker) {
                    try {
                        // Taking the read lock still lets other single-entry updates run, but it
                        // waits while a dump or leak scan holds the write lock.
                        activeContextRW.readLock().lock();
                        activeContexts.remove(this);
                        if (activeThreadContexts.get() != null) {
                            activeThreadContexts.get().remove(this);
                        }
                    } finally {
                        activeContextRW.readLock().unlock();
                    }

                    // With stack tracking on, this dumps queries still open on this context's
                    // connections before the connections are closed below.
                    if (ConfigProperties.getTrackStack()) {
                        singleContextDump(this, true);
                    }
                }

                NwServerLogger.verbose(
                        () -> String.format("###Done system tracker: %s",
                                Integer.toHexString(System.identityHashCode(this))));
            }
        } finally {
            // Each connection is closed through closeFromNwContext(true) and the map is then
            // cleared, so a second close finds nothing to close.
            if (!this.connectList.isEmpty()) {
                NwServerLogger.verbose(
                        () -> String.format("### Closing connections: %s",
                                Integer.toHexString(System.identityHashCode(this))));
                final Iterator<Map.Entry<String, NwDbConnection>> conns = this.connectList.entrySet()
                        .iterator();
                while (conns.hasNext()) {
                    final Map.Entry<String, NwDbConnection> entry = conns.next();
                    if (entry.getValue() != null) {
                        entry.getValue().closeFromNwContext(true);
                    }
                }
                this.connectList.clear();
            }
            // Untracked contexts keep their core data, so their identity getters still answer
            // after close.
            if (this.coreData != null && !this.skipTracker) {
                this.coreData = null;
            }
            // After this, getProperty returns null, hasNwContext is false and getErrorDoc returns
            // null.
            this.properties = null;
            this.errorDoc = null;
        }
    }

    /**
     * Same connection shutdown as close, but without listeners, untracking or clearing of other
     * state. The context stays usable, and new connections can be stored afterwards.
     */
    public void closeConnections() throws NwException {
        if (!this.connectList.isEmpty()) {
            NwServerLogger
                    .verbose(() -> String.format("### Closing connections: %s",
                            Integer.toHexString(System.identityHashCode(this))));
            final Iterator<Map.Entry<String, NwDbConnection>> conns = this.connectList.entrySet()
                    .iterator();
            while (conns.hasNext()) {
                final Map.Entry<String, NwDbConnection> entry = conns.next();
                if (entry.getValue() != null) {
                    entry.getValue().closeFromNwContext(true);
                }
            }
            this.connectList.clear();
        }
    }

    /**
     * In draft mode nothing is committed or rolled back, and the connections keep their pending
     * changes.
     */
    public void commit(boolean draftMode) throws NwException {
        if (!draftMode) {
            this.commit();
        }
    }

    /**
     * Both connections' descriptions are appended to the logged message, each after a Connection:
     * label.
     */
    private static String createErrorMessage(String message, NwDbConnection priorConn,
            NwDbConnection conn) {
        message += " Connection: ";
        message += createErrorMessageToThrow(priorConn);

        message += " Connection: ";
        message += createErrorMessageToThrow(conn);
        return message;
    }

    /**
     * Formats the connection as cacheName(table-operations, ...) followed by two spaces, where
     * operations is the Set's toString.
     */
    private static String createErrorMessageToThrow(NwDbConnection conn) {
        String message = conn.getCacheName() + "(";
        Map<String, Set<NwDbConnectionOperations>> ops = conn.getChangesList();
        boolean first = true;
        for (Map.Entry<String, Set<NwDbConnectionOperations>> entryChange : ops.entrySet()) {
            if (!first) {
                message += ", ";
            }
            message += entryChange.getKey() + "-" + entryChange.getValue();
            first = false;
        }
        message += ")  ";
        return message;
    }

    /*
     * if changes are pending on more than one connection, every further connection must only
     * have touched tables that are allowed in a multi-connection transaction
     */
    private void validateCrossDB() throws NwException {
        // priorConn is fixed to the first connection with pending changes, and each later one is
        // checked against it rather than against its neighbour. For example, with A, B and C all
        // pending, the pairs checked are A-B and then A-C.
        boolean foundConn = false;
        NwDbConnection priorConn = null;
        for (Map.Entry<String, NwDbConnection> entry : this.connectList.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getRequiresCommit()) {
                if (foundConn) {
                    if (!multiAllowed(priorConn, entry.getValue())) {
                        String message = "Invalid multi-connection transaction: ";
                        message = createErrorMessage(message, priorConn, entry.getValue());
                        final String finalMessage = message;
                        NwServerLogger.warning(() -> finalMessage);
                        NwServerLogger.testTrace(() -> finalMessage);
                        NwServerLogger.error(message);

                        // Logs a trimmed stack trace from the caller side so the offending
                        // transaction can be located before the exception is thrown.
                        for (StackTraceElement ste : NwUtilities.getStackTrace(2, 8)) {
                            NwServerLogger.error(ste::toString);
                        }
                        throw new NwSysContextException(
                                NwSysContextException.ErrorCode.INVALID_MULTI_CONNECTION,
                                createErrorMessageToThrow(priorConn),
                                createErrorMessageToThrow(entry.getValue()));
                    }
                } else {
                    priorConn = entry.getValue();
                    foundConn = true;
                }
            }
        }
    }

    /**
     * A null on either side counts as allowed.
     */
    private static boolean multiAllowed(NwDbConnection conn1, NwDbConnection conn2) {
        if (conn1 == null || conn2 == null) {
            return true;
        }
        final Map<String, Set<NwDbConnectionOperations>> changelist1 = conn1.getChangesList();
        final Map<String, Set<NwDbConnectionOperations>> changelist2 = conn2.getChangesList();
        final Set<String> ALLOWED_TABLES = Set.of("NateContainers", "znwUsers", "AssignedRoles",
                "UserIntegration",
                "TenantLocalizationConfig", "SsoIdentityProviderMetadata",
                "SsoServiceProviderMetadata", "SsoKeys",
                "SupportedLanguages");
        final Set<String> ALLOWED_WITH_ANY_TABLES = Set.of("znwAsyncJobs", "NateContainers");
        // Passes when both connections touched only ALLOWED_TABLES, or when either one touched
        // only tables among znwAsyncJobs and NateContainers. Example: {znwAsyncJobs} with {Orders}
        // passes, {znwUsers} with {Orders} fails, and {znwUsers} with {AssignedRoles} passes. An
        // empty change map is a subset of both sets, so it always passes.
        if ((ALLOWED_TABLES.containsAll(changelist1.keySet())
                && ALLOWED_TABLES.containsAll(changelist2.keySet())) ||
                // a connection that only touched these tables may be combined with any other
                (ALLOWED_WITH_ANY_TABLES.containsAll(changelist1.keySet()) ||
                        ALLOWED_WITH_ANY_TABLES.containsAll(changelist2.keySet()))) {
            NwServerLogger.info(() -> "Multi-connection transaction with allowed tables: "
                    + changelist1.keySet() + changelist2.keySet());
            return true; // we have touched multiple tables, but this is approved
        }
        return false; // multiple tables, unapproved
    }

    /**
     * validateCrossDB runs before the try, so a rejected mix of connections throws without rolling
     * them back. Then the beforeCommit listeners run. If one of them throws, every connection is
     * rolled back and the exception is rethrown. Otherwise connections with pending work commit,
     * those without it are rolled back, and the afterCommit listeners run.
     */
    public void commit() throws NwException {
        NwServerLogger.debug(() -> String.format("Committing context for tenant: %s, requestID: %s.",
                this.getTenant(), this.requestId));
        // Config switch CheckCrossDBTransactions, which defaults to true.
        boolean checkCrossDB = ConfigProperties.getProperty(Boolean.class,
                "CheckCrossDBTransactions", true);

        boolean success = true;

        if (checkCrossDB) {
            this.validateCrossDB();
        }

        try {
            if (!this.listeners.isEmpty()) {
                final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                for (final NwContextListener listener : listenersCopy) {
                    NwServerLogger.debug(() -> String.format("Executing before commit context listener: "
                            + "%s.", listener.toString()));
                    listener.beforeCommit(this);
                }
            }
        } catch (Throwable ex) {
            // Converts any Throwable, runtime errors included, into an NwException before
            // rethrowing it. success=false steers the finally block to roll back.
            NwException exfinal = NwException.checkException(ex);
            success = false;
            throw exfinal;
        } finally {
            if (!this.connectList.isEmpty()) {
                final Iterator<Map.Entry<String, NwDbConnection>> conns = this.connectList.entrySet()
                        .iterator();
                while (conns.hasNext()) {
                    final Map.Entry<String, NwDbConnection> entry = conns.next();
                    if (entry.getValue() != null) {
                        // A commit failure on one connection stops the loop: later connections are
                        // neither committed nor rolled back here, and afterCommit does not run.
                        if (success && entry.getValue().getRequiresCommit()) {
                            entry.getValue().commit();
                        } else {
                            entry.getValue().rollback();
                        }
                    }
                }
            }

            // After-listeners run only when every before-listener and every commit succeeded.
            if (success && !this.listeners.isEmpty()) {
                final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                for (final NwContextListener listener : listenersCopy) {
                    NwServerLogger.debug(() -> String.format("Executing after commit context listener: %s.",
                            listener.toString()));
                    listener.afterCommit(this);
                }
            }
        }
    }

    /**
     * Savepoints are set only on connections with pending changes, and this happens even when a
     * beforeSetSavePoint listener throws.
     */
    public void setSavePoint(final String msg) throws NwException {
        try {
            if (!this.listeners.isEmpty()) {
                final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                for (final NwContextListener listener : listenersCopy) {
                    listener.beforeSetSavePoint(this);
                }
            }
        } finally {
            if (!this.connectList.isEmpty()) {
                final Iterator<Map.Entry<String, NwDbConnection>> conns = this.connectList.entrySet()
                        .iterator();
                while (conns.hasNext()) {
                    final Map.Entry<String, NwDbConnection> entry = conns.next();
                    if (entry.getValue() != null) {
                        if (entry.getValue().getRequiresCommit()) {
                            entry.getValue().setSavePoint();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every stored connection is rolled back even when a beforeRollback listener throws; that
     * listener's exception propagates once the rollbacks finish. msg is only logged, at trace
     * level, when it is non-empty.
     */
    public void rollback(final String msg) throws NwException {
        try {
            if (!this.listeners.isEmpty()) {
                final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                for (final NwContextListener listener : listenersCopy) {
                    listener.beforeRollback(this);
                }
            }
        } finally {
            if (!StringUtils.isEmpty(msg)) {
                NwServerLogger.trace(() -> "Rolling back transaction: " + msg);
            }
            if (!this.connectList.isEmpty()) {
                final Iterator<Map.Entry<String, NwDbConnection>> conns = this.connectList.entrySet()
                        .iterator();
                while (conns.hasNext()) {
                    final Map.Entry<String, NwDbConnection> entry = conns.next();
                    if (entry.getValue() != null) {
                        entry.getValue().rollback();
                    }
                }
            }
        }
    }

    /**
     * Unlike rollback, this first runs the cross-connection check, so a rejected mix throws before
     * any listener or savepoint rollback. The after-listeners sit in the finally block, so they
     * run even when a before-listener throws.
     */
    public void rollbackSavePoint() throws NwException {
        boolean checkCrossDB = ConfigProperties.getProperty(Boolean.class,
                "CheckCrossDBTransactions", true);

        if (checkCrossDB) {
            this.validateCrossDB();
        }

        try {
            if (!this.listeners.isEmpty()) {
                final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                for (final NwContextListener listener : listenersCopy) {
                    listener.beforeRollbackSavePoint(this);
                }
            }
        } finally {
            if (!this.connectList.isEmpty()) {
                final Iterator<Map.Entry<String, NwDbConnection>> conns = this.connectList.entrySet()
                        .iterator();
                while (conns.hasNext()) {
                    final Map.Entry<String, NwDbConnection> entry = conns.next();
                    if (entry.getValue() != null) {
                        // Applied to every stored connection, not only to those with pending
                        // changes as in setSavePoint.
                        entry.getValue().rollbackSavepoint();
                    }
                }
            }
            if (!this.listeners.isEmpty()) {
                final List<NwContextListener> listenersCopy = new ArrayList<>(this.listeners);
                for (final NwContextListener listener : listenersCopy) {
                    listener.afterRollbackSavePoint(this);
                }
            }
        }
    }

    /**
     * Adding the same listener again is a no-op, because the set ignores duplicates.
     */
    public void addListener(final NwContextListener listener) {
        this.contextAllowsMutation();
        this.listeners.add(listener);
    }

    /**
     * Neither removal method calls the mutation hook.
     */
    public void removeListener(final NwContextListener listener) {
        this.listeners.remove(listener);
    }

    public void removeAllListeners() {
        this.listeners.clear();
    }

    @Override
    public void setProperty(final String name, final Object value) {
        this.setProperty(name, value, false);
    }

    /**
     * allowMods=true skips the mutation hook. Only the boolean constructor uses it, to register
     * the context under NW_CONTEXT_KEY.
     */
    private void setProperty(final String name, final Object value, boolean allowMods) {
        if (!allowMods) {
            this.contextAllowsMutation();
        }
        if (this.properties == null) {
            this.properties = new HashMap<>();
        }
        this.properties.put(name, value);
    }

    /**
     * Returns null for a missing key and for a key mapped to null. A value of another type raises
     * ClassCastException from Class.cast.
     */
    @Override
    public <T> T getProperty(Class<T> type, final String name) {
        T result = null;
        if (this.properties != null) {
            final Object obj = this.properties.get(name);
            if (obj != null) {
                result = type.cast(obj);
            }
        }
        return result;
    }

    /**
     * A key that is present with a null value returns null, not the default; only an absent key
     * yields the default. For example, cloneHelper gets true for AllowMods when the key was never
     * set.
     */
    @Override
    public <T> T getProperty(Class<T> type, final String name, T defaultValue) {
        if (this.properties != null && this.properties.containsKey(name)) {
            return this.getProperty(type, name);
        }
        return defaultValue;
    }

    @Override
    public boolean hasProperty(final String name) {
        return this.properties != null && this.properties.containsKey(name);
    }

    @Override
    public void removeProperty(final String name) {
        if (this.properties != null) {
            this.properties.remove(name);
        }
    }

    /**
     * Re-adds the self reference so that getNwContext keeps working. After close the map is null,
     * and nothing happens.
     */
    public void clearAllProperties() {
        if (this.properties != null) {
            this.properties.clear();
            this.setProperty(NW_CONTEXT_KEY, this);
        }
    }

    /**
     * Per-context logic block state: a call stack that clones may share, a cancel flag, the
     * current block, shared structure maps and temp tables, and the external endpoint handler.
     */
    public static abstract class NwLBContext {
        private final LogicBlockCallStack lbCallStack;
        /**
         * AtomicBoolean, so a cancel set from another thread is seen by the running block.
         */
        private final AtomicBoolean isLBCanceled = new AtomicBoolean(false);
        private LogicBlockBase blockPtr = null;

        public NwLBContext() {
            lbCallStack = new LogicBlockCallStack();
        }

        /**
         * Shares the given stack. cloneForNewTxn uses this, so blocks run through the clone push
         * onto the original's stack.
         */
        public NwLBContext(@NonNull LogicBlockCallStack lbStack) {
            lbCallStack = lbStack;
        }

        // initialized eagerly so it is never null
        private final LogicBlockSharedHDStructureMap sharedHDStructureMap = new LogicBlockSharedHDStructureMap();
        /**
         * A plain HashMap, so the temp tables are not guarded for access from several threads.
         */
        private final Map<String, LogicBlockTempDocumentList> sharedTempTables = new HashMap<>();
        private ExtEndptHandler extEndpointHandler = null;
        private boolean logErrors = false;

        public LogicBlockSharedHDStructureMap getSharedHDStructureMap() {
            return sharedHDStructureMap;
        }

        public Map<String, LogicBlockTempDocumentList> getSharedTempTables() {
            return this.sharedTempTables;
        }

        public void setBlockPtr(LogicBlockBase block) {
            this.blockPtr = block;
        }

        public LogicBlockBase getBlockPtr() {
            return this.blockPtr;
        }

        public boolean getLogErrors() {
            return logErrors;
        }

        public void setLogErrors(boolean logErrors) {
            this.logErrors = logErrors;
        }

        public void setExtEndpointHandler(ExtEndptHandler extHandler) {
            this.extEndpointHandler = extHandler;
        }

        /**
         * Lazily creates the handler for the given context and registers it as that context's
         * listener, so it receives commit, rollback and close callbacks. A handler stored through
         * setExtEndpointHandler is returned as it is and is not registered here.
         */
        public ExtEndptHandler getExtEndpointHandler(NwContext nwCtx) throws NwException {
            if (this.extEndpointHandler == null) {
                this.extEndpointHandler = new ExtEndptHandler(nwCtx);
                nwCtx.addListener(this.extEndpointHandler);
            }
            return this.extEndpointHandler;
        }

        @NonNull
        public LogicBlockCallStack getLogicBlockCallStack() {
            return this.lbCallStack;
        }

        public boolean isCanceled() {
            return this.isLBCanceled.get();
        }

        public void cancel() {
            this.isLBCanceled.set(true);
        }

        /**
         * Throws IllegalCallerException outside test configuration, so a cancelled block stays
         * cancelled in production.
         */
        public void uncancel() {
            if (!ConfigProperties.getIsTest()) {
                throw new IllegalCallerException("Do not use this 'uncancel' method for anything"
                        + " other than testing.");
            }
            this.isLBCanceled.set(false);
        }
    }

    /**
     * True only while an LB context exists with a non-empty call stack. Unlike getLBContext, it
     * never creates the LB context.
     */
    public boolean isRunningLB() {
        return lbContext != null && !lbContext.getLogicBlockCallStack().isEmpty();
    }

    /**
     * Double-checked creation: the volatile read skips locking once the field is set, and the
     * synchronized recheck keeps two threads from creating separate LB contexts.
     */
    @NonNull
    public NwLBContext getLBContext() {
        contextAllowsMutation();

        if (lbContext == null) {
            synchronized (this) {
                if (lbContext == null) {
                    lbContext = new NwUserContext.NwUserLBContext();
                }
            }
        }
        return lbContext;
    }

    /**
     * Builds a token context, reusing the SimpleContext cached under tenant+zone+user when it is
     * still reachable and its role string matches the token's. A role change in the token
     * therefore evicts the entry and rebuilds tenant data, roles, permissions and user orgs. The
     * key is plain concatenation, so for example "ab"+"c"+"d" and "a"+"bc"+"d" give the same key;
     * an entry is therefore reused only when its user and zone also match the token's.
     */
    private void createFromToken(JwtTokenHandler tokenIn) throws NwException {
        if (tokenIn == null) {
            NwServerLogger.error(() -> "Invalid token - null");
            throw new NwSysContextException(NwSysContextException.ErrorCode.INVALID_TOKEN);
        }
        // The builder constructor later overwrites this with builder.isForceLoglevel().
        this.forceLoglevel = tokenIn.getForceLogging();

        SimpleContext simpCtx = null;
        String key = tokenIn.getTenant() + tokenIn.getZone() + tokenIn.getUser();
        var softRefCtx = userContextCache.get(key);

        if (softRefCtx != null) {
            simpCtx = softRefCtx.get();
            if (simpCtx == null) {
                userContextCache.remove(key);
            }
        }
        // A reachable entry is discarded when the role string, user or zone differ; for example,
        // token roles admin,user against a cached admin force a rebuild.
        if (simpCtx != null && (!StringUtils.equals(tokenIn.getUserRole(), simpCtx.roleListString)
                || !StringUtils.equals(tokenIn.getUser(), simpCtx.user)
                || !StringUtils.equals(tokenIn.getZone(), simpCtx.zone))) {
            simpCtx = null;
            userContextCache.remove(key);
        }

        this.token = tokenIn;
        this.isDebugUser = tokenIn.isDebugUser();
        // Set before setCloudData runs on the miss path, so setCloudData keeps this tag instead of
        // applying the tenant default.
        this.languageTag = tokenIn.getLanguageTag();

        // Miss path: setCloudData with cache=true loads tenant and zone data, then roles and
        // permissions are set. The results, plus user orgs fetched from the directory, are saved
        // in a new SimpleContext under the key.
        if (simpCtx == null) {
            this.setCloudData(tokenIn.getTenant(), tokenIn.getZone(), tokenIn.getLifecycle(),
                    tokenIn.getUser(),
                    null, true, tokenIn.getIdUser(), false);
            this.setUserRoles(tokenIn.getUserRole());

            simpCtx = new SimpleContext();
            simpCtx.tenantData = this.tenantData;
            simpCtx.zoneData = this.zoneData;
            simpCtx.roleList = this.roleList;
            simpCtx.permRole = this.permRole;
            simpCtx.roleListString = this.token.getUserRole();
            simpCtx.user = tokenIn.getUser();
            simpCtx.zone = tokenIn.getZone();
            // Reads directory data through this context, which already has tenant, zone and roles
            // set above.
            simpCtx.userOrgs = DirectoryUtils.fetchUserOrgs(this,  tokenIn.getIdUser(), true);

            this.userOrgs = simpCtx.userOrgs;

            this.primaryOrgUnit = tokenIn.getPrimaryOrgUnit();
            this.overrideOrgUnit = tokenIn.getOverrideOrgUnit();
            this.transactionOrgUnit = tokenIn.getTransactionOrgUnit();
            this.primaryCompany = tokenIn.getPrimaryCompany();
            this.overrideCompany = tokenIn.getOverrideCompany();
            this.transactionCompany = tokenIn.getTransactionCompany();
            this.dirNwId = tokenIn.getDirNwId();
            userContextCache.put(key, new SoftReference<SimpleContext>(simpCtx));
        } else {
            // Hit path: it fills the same fields by hand instead of calling setCloudData, so
            // tenant data is not reloaded and validateRelease does not run. The lifecycle falls
            // back to the tenant default when the token has none.
            this.tenantData = simpCtx.tenantData;
            this.zoneData = simpCtx.zoneData;
            this.disableAudit = simpCtx.zoneData.getDisableAudit();
            this.roleList = simpCtx.roleList;
            this.permRole = simpCtx.permRole;
            this.orgUnitHierarchy = simpCtx.orgUnitHierarchy;
            this.coreData.tenant = tokenIn.getTenant();
            this.coreData.user = tokenIn.getUser();
            this.coreData.userId = tokenIn.getIdUser();
            this.coreData.zone = tokenIn.getZone();
            this.coreData.generationZoneKey = this.zoneData.getGenerationZoneKey();
            this.nateId = NateRecordType.LIVE_NATE_ID;
            this.life = tokenIn.getLifecycle();

            this.primaryOrgUnit = tokenIn.getPrimaryOrgUnit();
            this.overrideOrgUnit = tokenIn.getOverrideOrgUnit();
            this.transactionOrgUnit = tokenIn.getTransactionOrgUnit();
            this.primaryCompany = tokenIn.getPrimaryCompany();
            this.overrideCompany = tokenIn.getOverrideCompany();
            this.transactionCompany = tokenIn.getTransactionCompany();
            this.userOrgs = simpCtx.userOrgs;
            this.dirNwId = tokenIn.getDirNwId();

            if (StringUtils.isEmpty(this.life)) {
                this.life = this.tenantData.getDefaultLifecycle();
            }
            NwServerLogger.trace(()->"Context obtained from cache.");
        }

        this.isSecuredZone = tokenIn.isSecuredZone();

        // Debug is forced on when the server log level is DEBUG or TRACE. builder.getDebugOn can
        // still override it later in the constructor.
        if (ConfigProperties.getLogLevel().equals(NwLevel.DEBUG) ||
                ConfigProperties.getLogLevel().equals(NwLevel.TRACE)) {
            this.debug = true;
        }

        // Runs on both the miss and the hit path, once the zone is known.
        if (!isZoneValidForServer(this)) {
            throw new NwSysContextException(
                    NwSysContextException.ErrorCode.INVALID_ZONE_RELEASE, getZone(),
                    ConfigProperties.getServerId());
        }
    }

    /**
     * Passes when no server id is configured, when no server details exist, or when the server
     * lists no zones. Otherwise the context's zone must be one of the server's zones.
     */
    public static boolean isZoneValidForServer(NwBasicContext nwContext) throws NwException {
        if (ConfigProperties.getServerId() != null) {
            var cloudServers = CloudServers.createSvrDetails(ConfigProperties.getServerId());
            if (cloudServers == null || cloudServers.getServerZones().isEmpty()) {
                return true;
            } else {
                return cloudServers.getServerZones().contains(nwContext.getZone());
            }
        }
        return true;
    }

    /**
     * Loads the user record under the lowercased name and derives tenant, zone, lifecycle, roles,
     * language and directory org data from it. Any NwException, including one from the record
     * lookup, ends up as INVALID_CONTEXT_USER for userIn.
     */
    private void createFromUser(String userIn, String zoneIn, boolean sys,
            boolean skipSecurityForStartup) throws NwException {
        this.isSys = sys;
        this.skipTracker = sys; // system contexts are not tracked
        try {
            Document doc;
            try {
                // System lookups use the three-argument getUserRecord, passing null and false.
                if (this.isSys) {
                    doc = AuthenticationHandler.getUserRecord(userIn.toLowerCase(), null, false);
                } else {
                    doc = AuthenticationHandler.getUserRecord(userIn.toLowerCase());
                }
            } catch (NwException ex) {
                throw NwException.checkException(ex, NwSysContextException.ErrorCode.INVALID_CONTEXT_USER,
                        new String[] { userIn });
            }

            // The tenant stripe is required; when it is empty, the error carries the record's
            // JSON.
            final String tenant = doc.getString("nwTenantStripe");

            if (StringUtils.isEmpty(tenant)) {
                throw new NwSysContextException(NwSysContextException.ErrorCode.INVALID_USER_EMPTY_TENANT_STRIPE,
                        doc.toJson());
            }

            final CloudTenants tenants = CloudTenants.createTenants(tenant);

            String zone;
            // Zone precedence: the explicit zoneIn, then the record's DefaultZone, then the tenant
            // default.
            if (StringUtils.isEmpty(zoneIn)) {
                zone = tenants.getDefaultZone();
                if (doc.getString("DefaultZone") != null && !doc.getString("DefaultZone").isEmpty()) {
                    zone = doc.getString("DefaultZone");
                }
            } else {
                zone = zoneIn;
            }

            // Lifecycle: the record's DefaultLifecycle if it is set, otherwise the tenant default.
            String lifeCycle = tenants.getDefaultLifecycle();
            if (doc.getString("DefaultLifecycle") != null && !doc.getString("DefaultLifecycle").isEmpty()) {
                lifeCycle = doc.getString("DefaultLifecycle");
            }

            this.setCloudData(tenant, zone, lifeCycle, userIn, null, true,
                    doc.getString("nwId"), false);

            // Roles are those the record gives for the chosen zone, plus the tenant's assigned
            // roles.
            List<String> roles = JwtTokenHandler.setUserRolesFromUserDoc(doc, zone);
            roles.addAll(this.tenantData.getAssignedRoles());

            this.isSecuredZone = doc.getBoolean("Secured", false);

            if (this.isSys) {
                this.languageTag = tenants.getDefaultLanguageTag();
            } else {
                this.languageTag = JwtTokenHandler.fetchLanguageTag(userIn, tenants);
            }

            // With skipSecurityForStartup, roles, permissions and directory data are not set:
            // roleList stays the initial empty list and permRole stays null.
            if (!skipSecurityForStartup) {
                this.setUserRoles(roles);

                DirectoryUtils dirUtils = new DirectoryUtils(this, doc.getString("nwId"));
                this.dirNwId = dirUtils.getDirectoryId();
                this.primaryOrgUnit = dirUtils.getPrimaryOrgUnit();
                this.overrideOrgUnit = dirUtils.getOverrideOrgUnit();
                this.transactionOrgUnit = dirUtils.getTransactionOrgUnit();
                this.primaryCompany = dirUtils.getPrimaryCompany();
                this.transactionCompany = dirUtils.getTransactionCompany();
                this.overrideCompany = dirUtils.getOverrideCompany();
                this.userOrgs = dirUtils.getUserOrgs();

            }
            if (this.isSys) {
                this.languageTag = tenants.getDefaultLanguageTag();
            } else {
                this.languageTag = JwtTokenHandler.fetchLanguageTag(userIn, tenants);
            }
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Invalid user: " + userIn + " " + ex.getMessage(), ex);
            NwServerLogger.testTrace(() -> "Invalid user: " + userIn + " " + ex.getMessage());
            throw new NwSysContextException(ex, true, NwSysContextException.ErrorCode.INVALID_CONTEXT_USER,
                    userIn);
        }
    }

    /**
     * this(false) registers the self property without tracking. Tracking happens only at the end,
     * through contextTracking, so a constructor that throws leaves nothing registered.
     */
    NwContext(NwUserContextBuilder builder) throws NwException {
        this(false);
        this.requestId = builder.getRequestId();
        if (StringUtils.isEmpty(this.requestId)) {
            this.requestId = UUID.randomUUID().toString();
        }
        NwServerLogger.setRequestId(this.requestId);

        // The engine is stored and handed to the logger only when the builder provides one.
        if (builder.getEngine() != null) {
            this.engine = builder.getEngine();
            NwServerLogger.setEngineContext(this.engine);
        }

        this.isSys = builder.isSys();

        // Branch order: a token wins. Otherwise no user yields a fixed System identity with
        // tracking off, and a user without a tenant goes through createFromUser. A tenant with the
        // user System uses the special builder with empty roles, and any other tenant and user use
        // the complete builder.
        if (builder.getToken() != null) {
            this.createFromToken(builder.getToken());
        } else if (builder.getUser() == null) {
            // setCloudData maps the tenant name System to _base.
            this.setCloudData("System", "System", "System", "System", null, true, "System", false);
            this.skipTracker = true;
        } else if (builder.getTenant() == null) {
            this.createFromUser(builder.getUser(), builder.getZone(), builder.isSys(),
                    builder.isSkipSecurity());
        } else {
            if (StringUtils.equals(builder.getUser(), "System")) {
                this.createContextCompleteSpecialSystemBuilder(builder.getTenant(), builder.getZone(),
                        builder.getLifecycle(), builder.getUser(), builder.getNateId(), builder.isCacheMode());
            } else {
                this.createContextCompleteBuilder(builder.getTenant(), builder.getZone(),
                        builder.getLifecycle(),
                        builder.getUser(), builder.getNateId(), builder.isCacheMode(),
                        builder.isAllowAllZones(), builder.isSkipSecurity());
            }
        }

        // Skipped for untracked contexts, which include the no-user System path; there
        // setCloudData has already taken the tenant default.
        if (StringUtils.isEmpty(this.languageTag) && !this.skipTracker) {
            this.languageTag = this.getTenantData().getDefaultLanguageTag();
        }

        this.locale = Locale.forLanguageTag(this.languageTag);

        // A lifecycle given to the builder overrides the one set by any creation path.
        if (!StringUtils.isEmpty(builder.getLifecycle())) {
            this.life = builder.getLifecycle();
        }
        this.forceLoglevel = builder.isForceLoglevel();
        this.isWorkflowAutoHandler = builder.isWorkflowAutoHandler();
        this.skipAllSecurity = builder.isSkipAllSecurity();
        this.fullAccessRead = builder.isFullAccessRead();
        this.fullAccessUpdate = builder.isFullAccessUpdate();
        this.isSkipRowSecurity = builder.isSkipRowSecurity();
        this.skipMaskEncryptedFields = builder.isSkipMaskEncryptedFields();
        this.isAsync = builder.isAsync();
        this.coreData.object = builder.getObject();
        // The builder's nate id wins here and replaces anything the creation path set; null means
        // live.
        this.nateId = builder.getNateId() == null ? NateRecordType.LIVE_NATE_ID : builder.getNateId();
        this.application = builder.getApplication();
        this.detailApplicationName = builder.getDetailApplication();
        this.cancelLongRunningLb = builder.isCancelLongRunningLb();
        this.txId = builder.getTxId();
        // Every context gets a transaction id, generated when the builder gives none.
        if (this.txId == null) {
            this.txId = DataUtils.getUUID();
        }
        if (builder.getDebugOn() != null) {
            this.debug = builder.getDebugOn();
        }

        if (!StringUtils.isEmpty(this.application)) {
            NwServerLogger.setAppContext(this.application);
        }

        if (!StringUtils.isEmpty(builder.getLanguage())) {
            this.languageTag = builder.getLanguage();
        }

        // make sure the schema name is no longer than the max allowed
        String schema = this.getZoneData().getDbDetls().getDbSchema();
        // The limit is NUMBER_OF_BYTES_FOR_SCHEMA_INFO, 20. A 21-character schema throws
        // SCHEMA_LENGTH_TOO_LONG with 20 as its argument, and a null schema is accepted.
        if (schema != null) {
            int schemaLength = schema.length();
            if (schemaLength > NwContext.NUMBER_OF_BYTES_FOR_SCHEMA_INFO) {
                NwServerLogger.error(
                        () -> String
                                .format("Schema name %s from zone %s is longer than the max "
                                        + "allowed name length of %d",
                                        schema, this.getZone(),
                                        NwContext.NUMBER_OF_BYTES_FOR_SCHEMA_INFO));
                throw new NwSysContextException(
                        NwSysContextException.ErrorCode.SCHEMA_LENGTH_TOO_LONG,
                        String.valueOf(NwContext.NUMBER_OF_BYTES_FOR_SCHEMA_INFO));
            }
        }

        // Read only after a creation path has loaded tenantData; each path loads it through
        // setCloudData or, on a token cache hit, from the cached entry.
        this.isChildOfBaseTenant = tenantData.isChildOfBaseTenant();

        // register the core schema used by this context
        CacheManagement.addUsedCoreSchema(this.getZoneData().getDbDetlsCore().getCoreSchema());

        // Providers may pull properties from a context named by the builder. With no providers or
        // no absorbed context this does nothing.
        final NwContext absorbedContext = builder.getAbsorbedContext();

        if (absorbedContext != null) {
            for (CloneSupport support : CLONE_SUPPORT_PROVIDERS) {
                support.absorbProperties(absorbedContext, this);
            }
        }

        // Runs last, so only a fully built context is registered for leak tracking.
        this.contextTracking();
    }

    /**
     * Records a trimmed stack trace for leak reports, then registers the context in the global map
     * and, if setActiveThreadContexts ran on this thread, in the thread map.
     */
    private void contextTracking() {
        if (!this.isSys && !this.skipTracker) {
            this.callStack = NwUtilities.getStackTrace(3, 10);
            try {
                activeContextRW.readLock().lock();
                activeContexts.put(this, this);
                if (activeThreadContexts.get() != null) {
                    activeThreadContexts.get().put(this, this);
                }
            } finally {
                activeContextRW.readLock().unlock();
            }
        }
    }

    /**
     * Registers the self reference, bypassing the mutation hook. With track true it also records
     * the context in the leak tracking maps.
     */
    NwContext(boolean track) {
        this.setProperty(NW_CONTEXT_KEY, this, true);
        if (track) {
            contextTracking();
        }
    }

    /**
     * Returns null when the tenant has no metadata tenant. Otherwise the clone keeps the same zone
     * data and user but swaps the tenant name and tenant data for the metadata tenant's.
     */
    protected NwContext cloneForMetadataTenant() throws NwException {
        if (!StringUtils.isEmpty(this.getTenantData().getMetadataTenant())) {
            NwContext newCtx = this.cloneForNewTxn();
            newCtx.coreData.tenant = this.getTenantData().getMetadataTenant();
            newCtx.tenantData = CloudTenants.createTenants(this.getTenantData().getMetadataTenant());
            newCtx.isChildOfBaseTenant = this.isChildOfBaseTenant;
            return newCtx;
        }
        return null;
    }

    /**
     * Makes a separate context for an independent transaction; connections and listeners are not
     * carried over to it.
     */
    public NwContext cloneForNewTxn() throws NwException {
        contextAllowsMutation();

        final NwContext cloneCtx = this.cloneHelper();

        // we do not use the clone that has been defined for workflow
        // so, we exclude the workflow clone support
        for (final CloneSupport support : CLONE_SUPPORT_PROVIDERS) {
            if (support instanceof WorkflowOperation.WorkflowOperationCloneSupportProvider) { continue; }
            support.cloneContext(this, cloneCtx);
        }

        // The clone's LB context shares the original's call stack, so running-block checks on
        // either context see the same stack. Calling getLBContext on this creates the original's
        // LB context if it did not exist yet.
        cloneCtx.lbContext = new NwUserContext.NwUserLBContext(this.getLBContext().getLogicBlockCallStack());
        cloneCtx.getLBContext().setLogErrors(this.getLBContext().getLogErrors());
        // Passing this creates and registers the handler on the original when it is missing. The
        // clone receives the same handler without registering it as one of its own listeners.
        cloneCtx.getLBContext().setExtEndpointHandler(this.getLBContext().getExtEndpointHandler(this));
        // Only these five named properties are copied here.
        if (this.properties != null) {
            if (this.properties.containsKey("debugNateCommit")) {
                cloneCtx.setProperty("debugNateCommit",
                        this.properties.get("debugNateCommit"));
            }
            if (this.properties.containsKey("debugHandler")) {
                cloneCtx.setProperty("debugHandler", this.properties.get("debugHandler"));
            }
            if (this.properties.containsKey("username")) {
                cloneCtx.setProperty("username", this.properties.get("username"));
            }
            if (this.properties.containsKey(
                    "_net.sysaza.debugging.batch.DebuggerBatchJob")) {
                cloneCtx.setProperty(
                        "_net.sysaza.debugging.batch.DebuggerBatchJob",
                        this.properties.get("_net.sysaza.debugging.batch.DebuggerBatchJob"));
            }
            if (this.properties.containsKey("logicBlockTestRunId")) {
                cloneCtx.setProperty("logicBlockTestRunId",
                        this.properties.get("logicBlockTestRunId"));
            }
        }
        // The metadata clone gets only cloneHelper's copy; CloneSupport providers and LB state are
        // not applied to it.
        if (nwMetadataContext != null) {
            cloneCtx.nwMetadataContext = nwMetadataContext.cloneHelper();
        }
        return cloneCtx;
    }

    /**
     * Unlike cloneForNewTxn, this runs every provider, the workflow one included, and keeps this
     * context's nate id, which cloneHelper leaves at live. LB state is not copied, so the clone
     * creates a fresh LB context on demand.
     */
    public NwContext cloneForAsyncCommit() throws NwException {
        contextAllowsMutation();

        final NwContext cloneCtx = this.cloneHelper();
        // A failing provider makes this close the half-built clone, which untracks it and releases
        // its connections, before the exception is rethrown.
        try {
            for (final CloneSupport support : CLONE_SUPPORT_PROVIDERS) {
                support.cloneContext(this, cloneCtx);
            }
        } catch (NwException e) {
            cloneCtx.close();
            throw e;
        }
        cloneCtx.nateId = this.nateId;
        if (nwMetadataContext != null) {
            cloneCtx.nwMetadataContext = nwMetadataContext.cloneHelper();
        }
        return cloneCtx;
    }

    /**
     * Builds a fresh NwUserContext, tracked only when this one is, and copies identity, org,
     * security and tenant/zone state field by field. familyList, roleList, userOrgs,
     * orgUnitHierarchy, permRole, tenantData, zoneData and token are shared by reference, so
     * pushFamily/popFamily on a clone also changes the original's family stack. Properties are not
     * copied, except the four access flags set here; listeners, connections and errorDoc start
     * empty.
     */
    private NwContext cloneHelper() {
        final NwContext cloneCtx = new NwUserContext(!this.isSys && !this.skipTracker);
        // When this context has none of these flags set, the clone allows mods and reads and does
        // not skip restrictions.
        cloneCtx.setProperty("AllowMods", this.getProperty(Boolean.class, "AllowMods", true));
        cloneCtx.setProperty("AllowRead", this.getProperty(Boolean.class, "AllowRead", true));
        cloneCtx.setProperty("SkipRestrictions",
                this.getProperty(Boolean.class, "SkipRestrictions", false));
        cloneCtx.setProperty("SkipznwHistoricalRestrictedField",
                this.getProperty(Boolean.class, "SkipznwHistoricalRestrictedField", false));

        cloneCtx.allowSystemCallOut = this.allowSystemCallOut;
        cloneCtx.application = this.application;
        cloneCtx.coreData.tenant = this.coreData.tenant;
        cloneCtx.coreData.user = this.coreData.user;
        cloneCtx.coreData.userId = this.coreData.userId;
        cloneCtx.coreData.zone = this.coreData.zone;
        cloneCtx.coreData.generationZoneKey = this.coreData.generationZoneKey;
        cloneCtx.coreData.object = this.coreData.object;
        cloneCtx.debug = this.debug;
        cloneCtx.dirNwId = this.dirNwId;
        cloneCtx.familyList = this.familyList;
        cloneCtx.identifierField = this.identifierField;
        cloneCtx.forceLoglevel = this.forceLoglevel;
        cloneCtx.isAsync = this.isAsync;
        cloneCtx.isSecuredZone = this.isSecuredZone;
        cloneCtx.isSys = this.isSys;
        cloneCtx.life = this.life;
        cloneCtx.languageTag = this.languageTag;
        cloneCtx.locale = this.locale;
        cloneCtx.primaryOrgUnit = this.primaryOrgUnit;
        cloneCtx.overrideOrgUnit = this.overrideOrgUnit;
        cloneCtx.transactionOrgUnit = this.transactionOrgUnit;
        cloneCtx.primaryCompany = this.primaryCompany;
        cloneCtx.overrideCompany = this.overrideCompany;
        cloneCtx.transactionCompany = this.transactionCompany;
        cloneCtx.userOrgs = this.userOrgs;
        cloneCtx.orgUnitHierarchy = this.orgUnitHierarchy;
        cloneCtx.permRole = this.permRole;
        cloneCtx.isSkipRowSecurity = this.isSkipRowSecurity;
        cloneCtx.fullAccessRead = this.fullAccessRead;
        cloneCtx.fullAccessUpdate = this.fullAccessUpdate;
        cloneCtx.roleList = this.roleList;
        cloneCtx.skipTracker = this.skipTracker;
        cloneCtx.tenantData = this.tenantData;
        cloneCtx.isWorkflowAutoHandler = this.isWorkflowAutoHandler;
        cloneCtx.token = this.token;
        cloneCtx.zoneData = this.zoneData;
        // Derived from the shared zone data rather than copied, so a setDisableAudit on the
        // original does not carry over to the clone.
        cloneCtx.disableAudit = cloneCtx.zoneData.getDisableAudit();
        return cloneCtx;
    }

    /**
     * Special System user: tenant and zone come from the caller, the user id is fixed to System,
     * and roles are an empty list, so the permissions handler is built with no roles.
     */
    private void createContextCompleteSpecialSystemBuilder(String tenantIn, String zoneIn, String lifeIn,
            String userIn, String nateIdIn, boolean cache) throws NwException {
        this.setCloudData(tenantIn, zoneIn, lifeIn, userIn, nateIdIn, cache, "System", false);
        this.setUserRoles(new ArrayList<>());
    }

    /**
     * Looks up the user record even though the tenant is given. The record's nwId becomes the user
     * id, and its roles are combined with the tenant's.
     */
    private void createContextCompleteBuilder(String tenantIn, String zoneIn, String lifeIn, String userIn,
            String nateIdIn, boolean cache,
            boolean allowAllZones, boolean skipSecurityForStartup) throws NwException {
        Document doc;
        try {
            doc = AuthenticationHandler.getUserRecord(userIn.toLowerCase());
        } catch (NwException ex) {
            throw NwException.checkException(ex, NwSysContextException.ErrorCode.INVALID_CONTEXT_USER,
                    new String[] { userIn });
        }

        // Only the record's DefaultZone is consulted here. If that is empty too, setCloudData
        // falls back to the tenant default.
        if (StringUtils.isEmpty(zoneIn)) {
            zoneIn = doc.getString("DefaultZone");
        }

        this.isSecuredZone = doc.getBoolean("Secured", false);

        // Loaded here only to choose the language tag.
        CloudTenants tenants = CloudTenants.createTenants(tenantIn);

        this.setCloudData(tenantIn, zoneIn, lifeIn, userIn, nateIdIn, cache, doc.getString("nwId"),
                allowAllZones);
        List<String> roles = JwtTokenHandler.setUserRolesFromUserDoc(doc, zoneIn);
        roles.addAll(this.tenantData.getAssignedRoles());

        this.languageTag = JwtTokenHandler.fetchLanguageTag(userIn, tenants);

        if (!skipSecurityForStartup) {
            this.setUserRoles(roles);

            DirectoryUtils dirUtils = new DirectoryUtils(this, doc.getString("nwId"));
            this.dirNwId = dirUtils.getDirectoryId();
            this.primaryOrgUnit = dirUtils.getPrimaryOrgUnit();
            this.overrideOrgUnit = dirUtils.getOverrideOrgUnit();
            this.transactionOrgUnit = dirUtils.getTransactionOrgUnit();
            this.primaryCompany = dirUtils.getPrimaryCompany();
            this.overrideCompany = dirUtils.getOverrideCompany();
            this.transactionCompany = dirUtils.getTransactionCompany();
            this.userOrgs = dirUtils.getUserOrgs();

        }
    }

    /**
     * Sets the identity fields, then loads tenant data (cache selects createTenants, otherwise
     * createTenantsNew). After that come zone data, the audit flag, the generation key, the
     * release check, and the lifecycle and language defaults. A failure to load the tenant becomes
     * UNABLE_TO_RETRIEVE_TENANT.
     */
    private void setCloudData(String tenant, String zone, String life, String user, String nateId,
            boolean cache, String userId, boolean allowAllZones)
            throws NwException {
        this.coreData.tenant = tenant;
        this.coreData.user = user;
        this.coreData.userId = userId;
        this.coreData.zone = zone;
        this.nateId = nateId != null ? nateId : NateRecordType.LIVE_NATE_ID;
        this.life = life;
        try {
            if (cache) {
                this.tenantData = CloudTenants.createTenants(tenant);
            } else {
                this.tenantData = CloudTenants.createTenantsNew(tenant);
            }
        } catch (NwException ex) {
            throw NwException.checkException(ex, NwSysContextException.ErrorCode.UNABLE_TO_RETRIEVE_TENANT,
                    new String[] { tenant });
        }

        // A named zone is looked up with allowAllZones; the default-zone fallback uses the
        // one-argument lookup.
        if (!StringUtils.isEmpty(zone)) {
            this.zoneData = this.tenantData.getZoneData(zone, allowAllZones);
        } else {
            // fall back to the tenant's default zone
            this.zoneData = this.tenantData.getZoneData(this.tenantData.getDefaultZone());
        }

        this.disableAudit = this.zoneData.getDisableAudit();
        this.coreData.generationZoneKey = this.zoneData.getGenerationZoneKey();
        // Throws DIFFERENT_ZONE_RELEASE before the lifecycle and language defaults are applied.
        validateRelease(this.zoneData.getRelease());
        if (StringUtils.isEmpty(this.life)) {
            this.life = this.tenantData.getDefaultLifecycle();
        }

        // The tenant data was already loaded under the name System; only the stored tenant name
        // changes to _base.
        if (StringUtils.equals(this.coreData.tenant, "System")) {
            this.coreData.tenant = "_base";
        }
        // Keeps a tag that is already set, for example the one createFromToken stores before it
        // calls this method.
        if (StringUtils.isEmpty(this.languageTag)) {
            this.languageTag = this.tenantData.getDefaultLanguageTag();
        }
    }

    /**
     * Splits on commas and any spaces around them: admin , user,guest gives [admin, user, guest],
     * which is then sorted to [admin, guest, user]. An empty string gives one empty role. The
     * result is copied into a resizable ArrayList.
     */
    private void setUserRoles(String userRoleList) throws NwException {
        this.setUserRoles(new ArrayList<>(Arrays.asList(userRoleList.split("\\s*,\\s*"))));
    }

    /**
     * Stores the caller's list and sorts it in place, so the caller sees the new order. A failure
     * while building permissions is logged and rethrown as ROLE_INITIALIZATION_FAILED, listing the
     * roles.
     */
    private void setUserRoles(List<String> userRoleList) throws NwException {
        try {
            this.roleList = userRoleList;
            Collections.sort(this.roleList);
            this.permRole = PermissionsRoles.createRolesHandler(this, this.roleList);
        } catch (NwException ex) {
            NwServerLogger.error(() -> "Role initialization failed: " + this.roleList + " - not "
                    + "authorized: " + ex.getMessage(), ex);
            throw new NwSysContextException(ex, true, NwSysContextException.ErrorCode.ROLE_INITIALIZATION_FAILED,
                    Arrays.toString(this.roleList.toArray()));
        }
    }

    public String getDirNwId() {
        return dirNwId;
    }

    public String getPrimaryOrgUnit() {
        return primaryOrgUnit;
    }

    public String getOverrideOrgUnit() {
        return overrideOrgUnit;
    }

    public String getTransactionOrgUnit() {
        return transactionOrgUnit;
    }

    public String getPrimaryCompany() {
        return primaryCompany;
    }

    public String getOverrideCompany() {
        return overrideCompany;
    }

    public String getTransactionCompany() {
        return transactionCompany;
    }

    public Set<String> getUserOrgs() {
        return userOrgs;
    }

    public void setPrimaryOrgUnit(String inOrgUnit) {
        contextAllowsMutation();
        this.primaryOrgUnit = inOrgUnit;
    }

    /**
     * Empties the existing hierarchy set in place rather than replacing it. Every other holder of
     * that same set, such as a clone or a cached SimpleContext, sees it empty too.
     */
    public void setUserOrgs(Set<String> userOrgs) {
        contextAllowsMutation();
        if (!io.jsonwebtoken.lang.Collections.isEmpty(orgUnitHierarchy)) {
            this.orgUnitHierarchy.clear();
        }
        this.userOrgs = userOrgs;
    }

    public Set<String> getOrgUnitHierarchy() {
        return this.orgUnitHierarchy;
    }

    /**
     * Stored by reference, without copying.
     */
    public void setOrgUnitHierarchy(Set<String> orgUnitHierarchy) {
        contextAllowsMutation();
        this.orgUnitHierarchy = orgUnitHierarchy;
    }

    /**
     * Logs memory details, then dumps open queries for each tracked context. The write lock keeps
     * contexts from registering or closing during the scan.
     */
    public static void dumpContexts() {
        NwServerLogger.info(NwUtilities::memoryDetails);
        try {
            activeContextRW.writeLock().lock();
            for (final Map.Entry<NwContext, NwContext> entry : activeContexts.entrySet()) {
                singleContextDump(entry.getValue(), false);
            }
        } finally {
            activeContextRW.writeLock().unlock();
        }
    }

    /**
     * Reports, and closes, the contexts still registered for this thread, and returns true when
     * any were found. It needs setActiveThreadContexts earlier on the same thread; otherwise it
     * reports none.
     */
    public static boolean closeThreadContexts() throws NwException {
        NwServerLogger.startup(() -> "-------------------------------------------------");
        NwServerLogger.startup(() -> "Thread Context Leaks Starting");
        Map<NwContext, NwContext> contexts = activeThreadContexts.get();
        boolean hasLeaks = contexts != null && !contexts.isEmpty();
        listAllContexts(contexts, true);
        NwServerLogger.startup(() -> "Thread Context Leaks Done");
        NwServerLogger.startup(() -> "-------------------------------------------------");
        return hasLeaks;
    }

    public static void listAllContexts() throws NwException {
        listAllContexts(activeContexts, false);
    }

    /**
     * Copies the keys under the write lock and closes the contexts outside it, since close removes
     * entries from the same map. closeMust is true only for the thread report; listAllContexts()
     * only logs.
     */
    private static void listAllContexts(Map<NwContext, NwContext> activeContextsIn, boolean closeMust) throws NwException {
        if (activeContextsIn == null || activeContextsIn.isEmpty()) {
            NwServerLogger.startup(() -> "No context leaks found.");
            return;
        }
        if (ConfigProperties.getIsTest()) {
            NwServerLogger.startup(() -> "Closing " + activeContextsIn.size() + " Contexts.");
        }

        // when we start closing contexts, we might have other threads change the collection
        List<NwContext> listToClose;
        try {
            activeContextRW.writeLock().lock();
            listToClose = new ArrayList<NwContext>(activeContextsIn.keySet());
        } finally {
            activeContextRW.writeLock().unlock();
        }

        for (var entry : listToClose) {
            NwServerLogger.startup(() -> "-------------------------------------------------");
            NwServerLogger.startup(() -> String.format("Context Leak: %1s / %2s / %3s %n %4s",
                    entry.getUser(), entry.getZone(), entry.getTenant(),
                    StreamUtils.safeStream(entry.callStack)
                            .map(StackTraceElement::toString)
                            .collect(Collectors.joining("\n"))));
            // Closing also removes the context from both tracking maps and closes its connections.
            if (closeMust) {
                entry.close();
            }
        }
    }

    /**
     * isLeak is passed on to each connection's dumpQueries, and a connection whose dump reports
     * something gets its key logged.
     */
    private static void singleContextDump(NwContext nwCtx, boolean isLeak) {
        boolean hasLeaks = false;
        for (Map.Entry<String, NwDbConnection> conn : nwCtx.connectList.entrySet()) {
            if (conn.getValue() != null) {
                hasLeaks = conn.getValue().dumpQueries(isLeak);
                if (hasLeaks) {
                    NwServerLogger.info(() -> "Active connection for above leak: " + conn.getKey());
                }
            }
        }

        if (hasLeaks) {
            NwServerLogger.info(
                    () -> "Context for above leak - NwContext User: " + nwCtx.getUser() + " Zone: " + nwCtx.getZone());
        }
    }

    /**
     * Falls back to defaultMsg when there are no errors, after close, or when reading the first
     * message throws.
     */
    public String getFirstErrorMessage(String defaultMsg) {
        if (this.errorDoc == null || this.errorDoc.isEmpty()) {
            return defaultMsg;
        }
        try {
            return this.errorDoc.get(0).getErrorMessage();
        } catch (Exception ex) {
            return defaultMsg;
        }
    }

    /**
     * Skipped on a secure processor. A check happens only when both the zone release and the
     * server release are non-empty; they must then match exactly, or DIFFERENT_ZONE_RELEASE is
     * thrown.
     */
    private static void validateRelease(final String zoneRelease) throws NwException {
        if (ConfigProperties.isSecProcessor()) {
            // Ignore different release versions when in secure processor
            return;
        }

        if (!StringUtils.isAnyEmpty(zoneRelease, ConfigProperties.getRelease()) &&
                !StringUtils.equals(zoneRelease, ConfigProperties.getRelease())) {
            NwServerLogger.trace(
                    () -> "Zone release differs from server group release,  zone release: "
                            + zoneRelease + " server release: " + ConfigProperties.getRelease());
            throw new NwSysContextException(
                    NwSysContextException.ErrorCode.DIFFERENT_ZONE_RELEASE, zoneRelease,
                    ConfigProperties.getRelease());
        }
    }

    /**
     * Cache-message hook for USER_CONFIG messages. An empty key clears the whole user cache;
     * otherwise each entry whose tenant+zone+user key contains the name, ignoring case, is
     * removed. For example, the name bob removes both acmeprodBob and acmeprodbobby.
     */
    public static class UserContextCacheMethod implements CacheMethod {

        @Override
        public Set<CacheMessageType> getTypes() {
            return Set.of(CacheMessageType.USER_CONFIG);
        }

        @Override
        public void execute(CacheMessage cacheMessage) {

            final String userName = cacheMessage.getKey();

            if (StringUtils.isEmpty(userName)) {
                NwServerLogger
                        .warning(
                                () -> "UserName is null when trying to clear the userContextCache"
                                        + " - clearing entire cache");
                NwContext.clearCache();
                return;
            }

            for (CacheEntry<String, SoftReference<SimpleContext>> cacheEntry : NwContext.userContextCache
                    .entries()) {
                final String entryKey = cacheEntry.getKey();
                if (StringUtils.containsIgnoreCase(entryKey, userName)) {
                    NwContext.clearCache(entryKey);
                }
            }
        }

        /**
         * Clears all entries whatever clearSys says.
         */
        @Override
        public void clearAll(boolean clearSys) {
            NwContext.clearCache();
        }
    }

    /**
     * Loaded once by ServiceLoader in the static block and wrapped as unmodifiable; provider order
     * follows ServiceLoader discovery.
     */
    private static final Collection<CloneSupport> CLONE_SUPPORT_PROVIDERS;

    static {
        List<CloneSupport> tempSupports = new ArrayList<>();
        ServiceLoader<CloneSupport> loader = ServiceLoader.load(CloneSupport.class);
        Iterator<CloneSupport> iterator = loader.iterator();
        iterator.forEachRemaining(tempSupports::add);
        CLONE_SUPPORT_PROVIDERS = Collections.unmodifiableList(tempSupports);
        // resetCache closes an existing cache only when the field is non-null, so the first build
        // starts from nothing.
        userContextCache = null;
        resetCache();
    }

    /**
     * Instance initializers run before any constructor body, so the value contextTracking stores
     * later is not reset to null by this declaration.
     */
    private List<StackTraceElement> callStack = null;

}
