package net.sysaza.logicblocks.lbcaller;

import java.net.URLClassLoader;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.cache.DependencyTracker;
import net.sysaza.cache.DocumentSupplier;
import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.ObjectBuilder;
import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheKey;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.extensions.SpecializationTableUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides the "LogicBlock" specific lookups for LogicBlockGeneration records.
 */
public final class LogicBlockGenerationSupplier {

    private LogicBlockGenerationSupplier() {

    }

    // Generation records built inline are parked here so that the cache's document supplier
    // can hand them to the cache on the next lookup; entries are removed once consumed.
    private static final ConcurrentHashMap<LBGenKey, LogicBlockGeneration> LB_GEN_MAP = new ConcurrentHashMap<>();

    // Multi-key names for LogicBlockGeneration cache entries
    private static final List<String> LB_GEN_CACHE_KEYS = List.of("LogicBlock", "Zone");

    // Looks up a LogicBlockGeneration record by name.  Throws when it cannot be loaded.
    public static LogicBlockGeneration getLogicBlockGeneration(NwContext nwContext, String lbTableSchemaName, String logicBlockName) {
        LogicBlockGeneration lbGen;
        try {
            lbGen = getAndPrepareGenRecord(nwContext, lbTableSchemaName, logicBlockName);
            return lbGen;
        } catch (NwException ex) {
            NwServerLogger.trace(() -> "Failed to load logic block: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
            NwServerLogger.testTrace(() -> String.format(
                "Failed to load Logic Block (%s) (during 1st attempt). Exception = %s",
                logicBlockName, ex));
            throw new RuleProcessorException(
                ex,
                RuleProcessorException.ErrorCode.LOAD_FAILED,
                lbTableSchemaName,
                logicBlockName);
        } catch (Exception ex) {
            NwServerLogger.error(() -> "Failed to load logic block: " + ex.getMessage(), ex);
            NwServerLogger.testTrace(() -> String.format(
                "Failed to load Logic Block (%s) (during 1st attempt, 2nd catch). Exception = %s",
                logicBlockName, ex));
            throw new RuleProcessorException(
                ex,
                RuleProcessorException.ErrorCode.LOAD_FAILED,
                lbTableSchemaName,
                logicBlockName);
        }
    }

    // Loads the generation record, generating it inline when it is missing or stale, and
    // checks that the logic block belongs to the requested table schema.
    private static LogicBlockGeneration getAndPrepareGenRecord(NwContext nwCtxIn, String lbTableSchemaName, String logicBlockName) throws NwException {

        NwContext nwCtx = nwCtxIn.getNwMetadataContext();

        LogicBlockGeneration priorGen;
        try {
            priorGen = loadGenerationRecord(nwCtx, logicBlockName);
            String priorGenChecksum = priorGen.getChecksum();
            // A record generated before the zone's block stamp is discarded when the zone flags
            // generation failures, and in test runs with forced generation a checksum that differs
            // from the configured snippet checksum also forces regeneration. Setting priorGen to
            // null routes both cases into inline generation below.
            if (nwCtx.getZoneData().isBlockGenFail() && priorGen.getGenDate() < nwCtx.getZoneData().getBlockStamp() ||
                ConfigProperties.getIsTest() && ConfigProperties.getForceGenForServerInstance() && !StringUtils.equals(ConfigProperties.getLbSnippetChecksum(), priorGenChecksum)) {
                priorGen = null;
            }
        } catch (NwCacheRuntimeException | RuleProcessorException e) {
            // The key is built only for the trace message and mirrors the tenant, zone, lifecycle
            // and name that identify a cached record.
            NwContext metadataCtx = nwCtx.getNwMetadataContext();
            final String cacheKey = metadataCtx.getTenant() +
                metadataCtx.getZoneData().getGenerationZoneKey() +
                metadataCtx.getLifecycle() +
                logicBlockName;
            NwServerLogger.trace(() -> "Attempted to load Logic Block with key: " + cacheKey + System.lineSeparator() +
                "It was not found, so will attempt to generate on logic block on the fly: " + logicBlockName);
            priorGen = null;
        }

        if (priorGen == null) {
            // No usable generation record: generate one inline, then pass it through the cache
            // via LB_GEN_MAP so the cached instance is the one returned.
            priorGen = inlineGenerate(nwCtx, logicBlockName);

            // The old entry is invalidated first so the following lookup misses the cache and asks
            // the document supplier, which then finds the freshly generated record in LB_GEN_MAP.
            clearCacheEntry(nwCtx, logicBlockName, priorGen.getZone());
            // The key is built from the record's own tenant, zone, lifecycle and rule name, so it
            // must match the key the supplier rebuilds from the cache key; any mismatch leaves the
            // entry parked in the map and the lookup returns nothing.
            LB_GEN_MAP.put(new LBGenKey(priorGen), priorGen);
            // The instance returned is the one the cache built through LogicBlockGenBuilder, not
            // the inline record, so later callers share the same prepared object.
            priorGen = getCacheWithSupplier(nwCtx).findMultiKey(nwCtx, buildMultiKey(logicBlockName, priorGen.getZone()));
        }

        MetadataSourcedFields logicBlock = getMetadataSourcedFields(nwCtx, priorGen.getRuleName(), priorGen);
        // The table check passes when the block's schema matches the requested one, is
        // "nwGeneric", the request names no schema (null or empty), or the requested schema is in
        // the specialization hierarchy of the block's schema.
        if (!StringUtils.equalsAny(logicBlock.getTableSchema(), lbTableSchemaName, "nwGeneric")
            && !StringUtils.isEmpty(lbTableSchemaName)
            && !SpecializationTableUtils.isInSpecializationHierarchy(nwCtx, lbTableSchemaName, logicBlock.getTableSchema())) {
            throw new RuleProcessorException(
                RuleProcessorException.ErrorCode.LB_TABLE_MISMATCH,
                logicBlockName,
                logicBlock.getTableSchema(),
                lbTableSchemaName);
        }

        return priorGen;
    }

    // This method obtains the logic block generation record for the given context and name,
    // and prepares it for execution. If it is unable to load an active record, it will throw a run
    // time exception which the calling rule processor can handle.
    static LogicBlockGeneration loadGenerationRecord(NwContext nwCtx, String logicBlockName) {

        LogicBlockGeneration logicBlockGeneration = loadGenRecordByName(nwCtx, logicBlockName);

        // Only "Active" records are prepared; a null or inactive record falls through to
        // MISSING_LB_BUILD, which getAndPrepareGenRecord catches to trigger inline generation.
        if (logicBlockGeneration != null && logicBlockGeneration.getGenStatus().equals("Active")) {
            prepLogicBlockForExecution(nwCtx, logicBlockGeneration);
            return logicBlockGeneration;
        }

        // If we got here, we didn't find it.
        throw new RuleProcessorException(RuleProcessorException.ErrorCode.MISSING_LB_BUILD, logicBlockName);

    }

    /**
     * Looks a record up by name in the metadata context's generation zone. Returns null when the
     * cache has none; throws ORPHAN_GENERATION_FOUND when the hit comes from another lifecycle
     * that does not contain the named logic block.
     */
    public static @Nullable LogicBlockGeneration loadGenRecordByName(NwContext nwUserCtx, String logicBlockName) {
        NwContext nwCtx = nwUserCtx.getNwMetadataContext();
        String genZone = nwCtx.getZoneData().getGenerationZoneKey();
        ObjectCache<LogicBlockGeneration> objectCache = getCacheWithSupplier(nwUserCtx);
        LogicBlockGeneration logicBlockGeneration = objectCache.findMultiKey(nwCtx, buildMultiKey(logicBlockName, genZone));
        if (logicBlockGeneration != null) {
            String tenant = logicBlockGeneration.getTenantStripe();
            String lifecycle = logicBlockGeneration.getLifecycle();
            if (!StringUtils.equals(lifecycle, nwCtx.getZoneData().getBaseLife())) {
                //Fetched from another lifecycle. Validate the logic block is actually in this lifecycle
                String nwId = LogicBlockGetUtilities.getLbNwidGivenLbName(nwCtx, logicBlockName, lifecycle);
                if (nwId == null) {
                    //This Lifecycle does not have this record, do not expose the generation
                    RuleProcessorException ex = new RuleProcessorException(
                        RuleProcessorException.ErrorCode.ORPHAN_GENERATION_FOUND,
                        logicBlockName,
                        lifecycle,
                        tenant,
                        genZone);
                    NwServerLogger.error(ex::getErrorCode, ex);
                    throw ex;
                }
            }
        }
        return logicBlockGeneration;
     }

    // Builds a generation record from a freshly generated document and prepares it for execution.
    private static LogicBlockGeneration buildGenerationRecordFromExisting(NwContext nwCtx, Document lbGenDocument)
        throws NwException {

        LogicBlockGeneration logicBlockGeneration = NwDataUtils.documentToObject(LogicBlockGeneration.class, lbGenDocument);
        prepLogicBlockForExecution(nwCtx, logicBlockGeneration);

        return logicBlockGeneration;
    }

    // This method is to be called once a generation record has been obtained. It will massage
    // the attributes of the LogicBlockGeneration record supplied to it.
    private static void prepLogicBlockForExecution(NwBasicContext nwCtx, LogicBlockGeneration logicBlockGeneration) {

        // If we have already prepped the logic block, we are done.
        if(logicBlockGeneration.getLoadedMyClass() != null) {
            return;
        }

        // Set the tenantName to our passed in tenant name; records not built for the base
        // tenant may not call out to the system.
        logicBlockGeneration.setTenantName(nwCtx.getTenant());
        // Only the tenant name is overwritten; the tenant stripe keeps the tenant the record was
        // built for and decides whether system call-outs stay allowed.
        if (!StringUtils.equals(nwCtx.getBaseTenant(), logicBlockGeneration.getTenantStripe())) {
            logicBlockGeneration.setAllowsSystemCallOut(false);
        }

        // Now load the logic block whether hand thrown or not
        MetadataSourcedFields logicBlock = getMetadataSourcedFields(nwCtx, logicBlockGeneration.getRuleName(), logicBlockGeneration);

        // Generated blocks need class bytes to be loaded, while hand-thrown blocks are loaded by
        // fully qualified name and need none.
        if (logicBlockGeneration.getClassBytes() == null && !logicBlock.isHandThrown()) {
            throw new RuleProcessorException(
                RuleProcessorException.ErrorCode.LB_PREP_ERROR,
                logicBlock.getName());
        }

        try {
            // Generated class bytes handed to the class loader, keyed by class name.
            Map<String, byte[]> classes = new HashMap<>();
            String loadName;
            //There are two ways to load the code based on whether the LB is hand thrown or not
            if (!logicBlock.isHandThrown()) {
                // Now get the driver class out of that logic block. Need to put together the name
                // and decode it from the string.
                Objects.requireNonNull(logicBlockGeneration.getClassBytes());
                Base64.Decoder decoder = Base64.getDecoder();
                byte[] decoded = decoder.decode(logicBlockGeneration.getClassBytes());
                loadName = "net.sysaza.br." + logicBlock.getName();
                classes.put(loadName, decoded);
            } else {
                loadName = logicBlock.getFullyQualifiedName();
                Objects.requireNonNull(loadName);
            }

            // With an empty map the loader holds no generated classes, which is the case for
            // hand-thrown blocks loaded by name.
            try (URLClassLoader classLdr = new RuleClassLoader(classes)) {

                //  And load the class itself.
                Class<?> loadedClass = classLdr.loadClass(loadName);

                // Make sure that actually the right thing...
                if (LogicBlockBase.class.isAssignableFrom(loadedClass)) {

                    // This cast is unchecked but guarded by the isAssignableFrom check above it.
                    logicBlockGeneration.setLoadedMyClass((Class<LogicBlockBase>) loadedClass);
                } else {

                    if (!logicBlock.isHandThrown()) {
                        throw new RuleProcessorException(
                            RuleProcessorException.ErrorCode.LB_DOES_NOT_IMPLEMENT_LOGICBLOCKBASE,
                            logicBlock.getName());
                    } else {
                        handleHandThrownLogicBlockWithInvalidPath(logicBlock.getFullyQualifiedName(), logicBlockGeneration);
                    }
                }
            }
        } catch (ClassNotFoundException ex) {
            // A hand-thrown class that is missing is not fatal; the block falls back to
            // EmptyLogicBlock, while a generated block fails preparation.
            if (!logicBlock.isHandThrown()) {
                throw new RuleProcessorException(
                    ex,
                    RuleProcessorException.ErrorCode.LB_PREP_ERROR_MSG,
                    logicBlock.getName());
            } else {
                handleHandThrownLogicBlockWithInvalidPath(logicBlock.getFullyQualifiedName(), logicBlockGeneration);
            }
        } catch (Exception ex) {
            throw new RuleProcessorException(
                ex,
                RuleProcessorException.ErrorCode.LB_PREP_ERROR_MSG,
                logicBlock.getName());
        }
    }

    // Generates the logic block on the fly when automatic generation is enabled for the zone.
    private static LogicBlockGeneration inlineGenerate(NwContext nwCtx, String logicBlockName) throws NwSysLBRunTimeException {
        // Without automatic generation for the zone, a missing or stale record cannot be recovered
        // here and GENERATION_NEEDED is thrown.
        if (nwCtx.getZoneData().isBlockGenAuto()) {
            String originalNateID = nwCtx.getNateId();
            long generationStart = 0;
            long priorMax = 0;
            // generationStart stays 0 outside tests, which is how the finally block knows whether
            // to restore the limit.
            if (ConfigProperties.getIsTest()) {
                // During tests, we will track and limit the time used.
                generationStart = System.currentTimeMillis();
                priorMax = RuleProcessor.getMaximumLogicBlockExecutionTime(nwCtx);
                // Remove the limit during inline generation
                RuleProcessor.setMaximumLogicBlockExecutionTime(nwCtx, Long.MAX_VALUE);
            }
            try {
                // Generate under the live NateId; the original NateId is restored afterwards.
                NwServerLogger.testTrace(() -> "Auto-genning logic block " + logicBlockName + " for tenant " + nwCtx.getTenant() + " and lifecycle " + nwCtx.getLifecycle() + " and zone " + nwCtx.getZone());
                nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
                GenerationDriver genDriver = new GenerationDriver();
                Document genDoc = genDriver.processBlockGen(nwCtx, new Document("nwId",
                    LogicBlockGetUtilities.getLbNwidGivenLbName(nwCtx, logicBlockName)), true);
                LogicBlockGeneration priorGen;
                // A null document from the driver means no new document came back, so the stored
                // generation record is loaded instead.
                if (genDoc == null) {
                    priorGen = loadGenerationRecord(nwCtx, logicBlockName);
                } else {
                    priorGen = buildGenerationRecordFromExisting(nwCtx, genDoc);
                }
                return priorGen;
            } catch (NwException ex) {
                NwServerLogger.trace(
                    () -> "Failed to load logic block - 2nd attempt: " + ex.getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                NwServerLogger.testTrace(() -> String.format(
                    "Failed to load Logic Block (%s) (during 2nd attempt). Exception = %s",
                    logicBlockName, ex));
                throw new NwSysLBRunTimeException(
                    ex,
                    true,
                    NwSysLBRunTimeException.ErrorCode.REGENERATE_ERROR,
                    logicBlockName);
            } finally {
                if (generationStart > 0) {
                    // The old limit is extended by the generation time so that time spent
                    // generating does not count against execution. For example, a prior max of
                    // 5000 ms plus 1200 ms of generation gives 6200 ms. Math.max keeps the limit
                    // from dropping below the prior value if the clock steps back.
                    long newMax = priorMax + (System.currentTimeMillis() - generationStart);
                    RuleProcessor.setMaximumLogicBlockExecutionTime(nwCtx, Math.max(newMax, priorMax));
                }
                // The NateId is restored even on failure, so the caller's context is not left on
                // the live NateId.
                nwCtx.setNateId(originalNateID);
            }
        } else {
            throw new NwSysLBRunTimeException(
                NwSysLBRunTimeException.ErrorCode.GENERATION_NEEDED,
                logicBlockName);
        }
    }

    // This method handles the case where a hand-thrown logic block's class cannot be loaded or does not extend LogicBlockBase.
    private static void handleHandThrownLogicBlockWithInvalidPath(String fullyQualifiedName,LogicBlockGeneration logicBlockGeneration) {
        NwServerLogger.warning(
            () ->"Attempting to run a hand-thrown logic block whose class could not be loaded or does not " +
                "extend LogicBlockBase.\n" +
                "Logic block: " + logicBlockGeneration.getRuleName() + "\n" +
                "FullyQualifiedName: " + fullyQualifiedName);

        //set to an empty LB for keeping legacy behavior for hand-thrown problems (return the original content)
        logicBlockGeneration.setLoadedMyClass(EmptyLogicBlock.class);
    }

    public static MetadataSourcedFields getMetadataSourcedFields(NwBasicContext context, String logicBlockName, LogicBlockGeneration gen) {
        //Obtains metadata of an LB from the generation if the metadata exists from replicated
        //metadata records. Otherwise, it obtains metadata data from LogicBlock object.
        if (ConfigProperties.getProperty(Boolean.class, "LBGenReplicationEnabled", true) &&
            gen.getMetadataSourcedFields().getBlockType() != null
        ) {
            return gen.getMetadataSourcedFields();
        } else {
            return MetadataService.getFetchingService().getObjectByName(context, LogicBlock.class, logicBlockName);
        }
    }

    /* The empty class is used instead of null classes so that a hand-thrown logic block
     * whose class could not be loaded returns the original content unchanged.*/
    public static class EmptyLogicBlock extends LogicBlockBase {
        @Override
        public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
            //keep the original content and dont do anything
            return new LogicBlockOutputDefault.Builder()
                .setOutputRecordData(logicBlockInput.getInputRecordData())
                .build();
        }
    }

    // Builds cached generation records, preparing them and dropping their class bytes.
    private static class LogicBlockGenBuilder implements ObjectBuilder<LogicBlockGeneration> {

        @Override
        public LogicBlockGeneration build(NwBasicContext ctx, Document document, DependencyTracker tracker) throws NwException {
            LogicBlockGeneration logicBlockGeneration = NwDataUtils.documentToObject(LogicBlockGeneration.class, document);
            // Preparation failures are swallowed so that the record is still cached. Class bytes
            // are dropped only after a successful preparation, because once the class is loaded
            // they are no longer needed.
            try {
                prepLogicBlockForExecution(ctx, logicBlockGeneration);
                logicBlockGeneration.clearClassBytes();
            } catch (Exception ignored) {
            }
            return logicBlockGeneration;
        }
    }

    /**
     * Function to produce cache object
     *
     * @param ctx client context
     * @return cache loaded
     */
    private static ObjectCache<LogicBlockGeneration> getCacheWithSupplier(NwContext ctx) {
        // The cache is looked up each time by its canonical name; attachOrCreateCache reuses an
        // existing cache of that name. The "LBCache" property sets the maximum size, with a
        // default of 25,000 entries.
        ObjectCacheConfig<LogicBlockGeneration> descriptor = new ObjectCacheConfig.Builder()
            .setType(LogicBlockGeneration.class)
            .setCacheName(LogicBlockGeneration.class.getCanonicalName())
            .setObjectBuilder(new LogicBlockGenBuilder())
            .setDocumentSupplier(new LogicBlockGenerationDocSupplier())
            .setTableName("LogicBlocksGenerations")
            .setMultiKeys(LB_GEN_CACHE_KEYS)
            .setMaxSize(ConfigProperties.getProperty(Integer.class, "LBCache", 25_000))
            .build();

        return ObjectCacheService.getService().attachOrCreateCache(ctx, descriptor);
    }

    public static void clearCacheEntry(NwContext nwContext, String logicBlockName, String zone){
        ObjectCache<LogicBlockGeneration> objectCache = getCacheWithSupplier(nwContext);
        objectCache.invalidateMultiKey(nwContext, buildMultiKey(logicBlockName, zone));
    }

    /**
     * The key names must match LB_GEN_CACHE_KEYS, and the supplier reads the same names back.
     */
    private static Map<String, String> buildMultiKey(String logicBlockName, String zone) {
        Map<String, String> keys = new HashMap<>();
        keys.put("LogicBlock", logicBlockName);
        keys.put("Zone", zone);
        return keys;
    }

    private static class LogicBlockGenerationDocSupplier implements DocumentSupplier {

        LogicBlockGenerationDocSupplier() {
        }

        @Override
        public @Nullable Document getDocument(NwBasicContext ctx, ObjectCacheKey key) {
            //Use the inserted Gen record if multikeys are being used.
            if (key.getMultiKeys() != null) {
                LBGenKey lbGenKey = new LBGenKey(
                    key.getTenantId(),
                    key.getMultiKeys().get("Zone"),
                    key.getLifecycle(),
                    key.getMultiKeys().get("LogicBlock"));
                LogicBlockGeneration gen = LB_GEN_MAP.get(lbGenKey);
                if (gen != null) {
                    // The entry is removed on use so each parked record feeds the cache once and
                    // the map does not grow.
                    LB_GEN_MAP.remove(lbGenKey);
                    try {
                        return NwDataUtils.objectToDocument(gen);
                    } catch (NwException ex) {
                        throw new NwLBRuntimeException(ex, true, LogicBlockExecutionErrorCode.UNABLE_TO_CONVERT_LBGEN_TO_DOCUMENT);
                    }
                }
            }
            return null;
        }
    }

    private static class LBGenKey {
        private final String tenant;
        private final String zone;
        private final String lifecycle;
        private final String name;

        private LBGenKey(LogicBlockGeneration lbGen) {
            this.tenant = lbGen.getTenant();
            this.zone = lbGen.getZone();
            this.lifecycle = lbGen.getLifecycle();
            this.name = lbGen.getRuleName();
        }

        private LBGenKey(String tenant, String zone, String lifecycle, String name) {
            this.tenant = tenant;
            this.zone = zone;
            this.lifecycle = lifecycle;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Null and class checks run first, so the identity shortcut is only reached for
            // non-null objects of the same class.
            if (this == o) return true;
            LBGenKey that = (LBGenKey) o;
                return StringUtils.equals(tenant, that.tenant) &&
                    StringUtils.equals(zone, that.zone) &&
                    StringUtils.equals(lifecycle, that.lifecycle) &&
                    StringUtils.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            // All four fields are hashed, matching the fields compared in equals; null fields are
            // allowed.
            return Objects.hash(tenant,
                zone,
                lifecycle,
                name);
        }
    }

}
