/*
 * Keeps per-server caches of Cube definitions and of lookups derived from them. The lookups cover
 * which cubes a workflow transition or a record mutation on a table affects, the workflow states
 * of cubes that have both trigger kinds, and the fields that cubes restrict for a table in a given
 * state. A lazily created singleton owns five loader-backed caches and one read-write lock. Every
 * public cache lookup calls initialize first, builds a key from the caller's context and
 * arguments, and reads under the read lock; on a miss, the cache's loader runs a metadata or
 * database query. The workflow impact and restricted-fields lookups expand their arguments into
 * permutations with WILDCARD and union the results of every key, while purge takes the write lock
 * so that no lookup reads while entries are cleared or removed.
 */
package net.sysaza.cubes.cache;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.stream.Collectors;

import net.sysaza.cubes.model.Cube;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.exceptions.NwAppLoadException.ErrorCode;
import net.sysaza.managedStructures.NextworldCache;
import net.sysaza.managedStructures.NextworldCacheBuilder;
import net.sysaza.managedStructures.NextworldCacheBuilder.CacheType;
import net.sysaza.managedStructures.NwReadWriteLockBuilder;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.permutations.Permutation;
import net.sysaza.utilities.permutations.PermutationVariable;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * All cache handles live on the single instance, and they are reached only through the static
 * methods below, which call initialize before touching instance.
 */
@SuppressWarnings("nullness")
public class CubeCacheManager {

	/**
	 * Names of the permutation variables used by getImpactedCubes; each name is used to read one
	 * of the four state fields back from a permutation when building a CubeImpactCacheKey.
	 */
	private static final String FROM_STATE_KEY = "fromState";

	private static final String FROM_STATE_TYPE_KEY = "fromStateType";
	
	private static final String TO_STATE_KEY = "toState";
	
	private static final String TO_STATE_TYPE_KEY = "toStateType";
	
	/**
	 * Permutation variable names for getRestrictedFields, read back from each permutation to build
	 * a CubeRestrictedFieldsCacheKey.
	 */
	private static final String STATE_KEY = "state";
	
	private static final String STATE_TYPE_KEY = "stateType";

	/**
	 * Offered as the alternative value beside the caller's value for every permutation variable,
	 * and also passed to each PermutationVariable as its third argument.
	 */
	private static final String WILDCARD = "";

	/**
	 * Entry limit passed to setCacheLimit for the cube definition cache; the three impact caches
	 * share CUBE_IMPACT_CACHE_LIMIT below.
	 */
	private static final long CUBE_CACHE_LIMIT = 10000L;

	private static final String CUBE_CACHE_NAME = "CubeCache";

	private static final long CUBE_IMPACT_CACHE_LIMIT = 10000L;

	private static final String CUBE_WORKFLOW_TRANSITION_IMPACT_CACHE_NAME = "CubeWorkflowTransitionImpactCache";

	private static final String CUBE_MUTATION_IMPACT_CACHE_NAME = "CubeMutationImpactCache";

	private static final String CUBE_MULTI_TYPE_IMPACT_CACHE_NAME = "CubeMultiTypeImpactCache";

	private static final long CUBE_RESTRICTED_FIELDS_CACHE_LIMIT = 10000L;

	private static final String CUBE_RESTRICTED_FIELDS_CACHE_NAME = "CubeRestrictedFieldsCache";

	private static final String CUBE_CACHE_MANAGER_LOCK_NAME = "CubeCacheManagerLock";

	/**
	 * Set once inside the synchronized initialize and never reset here; readers call initialize
	 * first, and that synchronized call makes the constructed fields visible to the calling
	 * thread.
	 */
	private static CubeCacheManager instance = null;

	/**
	 * Cube definitions keyed by context and cube name; a cube with no record is stored as a value
	 * holding null, so repeated lookups of an absent name do not reach the loader again.
	 */
	private NextworldCache<CubeCacheKey,CubeCacheValue> cubeCache;

	/**
	 * Names of cubes affected by a workflow transition, keyed by table and four state fields, any
	 * of which may hold WILDCARD.
	 */
	private NextworldCache<CubeImpactCacheKey,CubeImpactCacheValue> cubeWorkflowTransitionImpactCache;

	/**
	 * Names of active cubes that have a mutation trigger on a table.
	 */
	private NextworldCache<CubeMutationImpactCacheKey,CubeImpactCacheValue> cubeMutationImpactCache;

	/**
	 * Per cube, the state and state-type pairs of its current-load triggers, or a value holding
	 * null when the cube is missing or lacks either trigger kind.
	 */
	private NextworldCache<CubeMultiTypeImpactCacheKey,CubeMultiTypeImpactCacheValue> cubeMultiTypeImpactCache;

	/**
	 * Restricted field names keyed by tenant, table, state and state type.
	 */
	private NextworldCache<CubeRestrictedFieldsCacheKey,CubeRestrictedFieldsCacheValue> cubeRestrictedFieldsCache;

	/**
	 * Lookups on any cache take the read lock, so they run concurrently; purge takes the write
	 * lock, so clearing and removal never interleave with a lookup.
	 */
	private ReadWriteLock cubeCacheManagerLock;

	// Controlled access to a singleton.
	private CubeCacheManager() {
		NwServerLogger.trace(() -> "Cache Cube Manager is being created as a singleton instance.");
		NwServerLogger.trace(() -> String.format("Cube Cache Manager is using Cube object version %d.", Cube.CLASS_VERSION));
		// Caches are built before the lock; callers cannot reach any of them until the constructor
		// returns and initialize publishes instance.
		initializeCubeCache();
		initializeCubeWorkflowTransitionImpactCache();
		initializeCubeMutationImpactCache();
		initializeCubeMultiTypeImpactCache();
		initializeCubeRestrictedFieldsCache();
		initializeCubeCacheManagerLock();
	}

	/** Initialize the Cube Cache Manager, creating the singleton instance and the {@link NextworldCache}
	 *  instances it will operate.<br><br>
	 *  It may be called multiple times without causing problems. Once it has initialized the
	 *  Cache Cube Manager, subsequent calls will do nothing. This makes it safe to call from
	 *  static methods.
	 */
	public static synchronized void initialize() {
		// Synchronized on the class, so threads racing here still construct at most one instance;
		// static purge shares the same monitor.
		if(instance == null) {
			instance = new CubeCacheManager();
		} else {
			NwServerLogger.trace(() -> String.format("Cube Cache Manager is already initialized."));
		}
	}

	@SuppressWarnings("serial")
	private void initializeCubeCache() {
		// The loader lambda casts the key to the type this cache is used with and delegates to
		// cubeCacheLoader on a miss.
		cubeCache = new NextworldCacheBuilder(
				CacheType.LOCAL,
				CUBE_CACHE_NAME,
				Cube.CLASS_VERSION,
				false)
				.setCacheLimit(CUBE_CACHE_LIMIT)
				.setCacheLoader(
						(cacheKey) -> cubeCacheLoader((CubeCacheKey) cacheKey)
						)
				.buildOrGetExisting();
		NwServerLogger.trace(() -> String.format("Cube Cache Manager has initialized the Cube Cache."));
	}

	@SuppressWarnings("serial")
	private void initializeCubeWorkflowTransitionImpactCache() {
		cubeWorkflowTransitionImpactCache = new NextworldCacheBuilder(
				CacheType.LOCAL,
				CUBE_WORKFLOW_TRANSITION_IMPACT_CACHE_NAME,
				Cube.CLASS_VERSION,
				false)
				.setCacheLimit(CUBE_IMPACT_CACHE_LIMIT)
				.setCacheLoader(
						(cacheKey) -> cubeWorkflowTransitionImpactCacheLoader((CubeImpactCacheKey) cacheKey)
						)
				.buildOrGetExisting();
		NwServerLogger.trace(() -> String.format("Cube Cache Manager has initialized the Cube Workflow Transition Impact Cache."));	
	}

	@SuppressWarnings("serial")
	private void initializeCubeMutationImpactCache() {
		cubeMutationImpactCache = new NextworldCacheBuilder(
				CacheType.LOCAL,
				CUBE_MUTATION_IMPACT_CACHE_NAME,
				Cube.CLASS_VERSION,
				false)
				.setCacheLimit(CUBE_IMPACT_CACHE_LIMIT)
				.setCacheLoader(
						(cacheKey) -> cubeMutationImpactCacheLoader((CubeMutationImpactCacheKey) cacheKey)
						)
				.buildOrGetExisting();
		NwServerLogger.trace(() -> String.format("Cube Cache Manager has initialized the Cube Mutation Impact Cache."));	
	}
    
    @SuppressWarnings("serial")
    private void initializeCubeMultiTypeImpactCache() {
        // This cache's loader reads cubeCache through instance, which is already assigned by the
        // time any get runs, so a miss here can also trigger a cube load.
        cubeMultiTypeImpactCache = new NextworldCacheBuilder(
                CacheType.LOCAL,
                CUBE_MULTI_TYPE_IMPACT_CACHE_NAME,
                Cube.CLASS_VERSION,
				false)
                .setCacheLimit(CUBE_IMPACT_CACHE_LIMIT)
                .setCacheLoader((cacheKey) -> cubeMultiTypeImpactCacheLoader((CubeMultiTypeImpactCacheKey) cacheKey))
                .buildOrGetExisting();
        NwServerLogger.trace(() -> String.format("Cube Cache Manager has initialized the Cube Multi-Type Impact Cache."));    
    }

	@SuppressWarnings("serial")
	private void initializeCubeRestrictedFieldsCache() {
		cubeRestrictedFieldsCache = new NextworldCacheBuilder(
				CacheType.LOCAL,
				CUBE_RESTRICTED_FIELDS_CACHE_NAME,
				Cube.CLASS_VERSION,
				false)
				.setCacheLimit(CUBE_RESTRICTED_FIELDS_CACHE_LIMIT)
				.setCacheLoader(
						(cacheKey) -> cubeRestrictedFieldsCacheLoader((CubeRestrictedFieldsCacheKey) cacheKey)
						)
				.buildOrGetExisting();
		NwServerLogger.trace(() -> String.format("Cube Cache Manager has initialized the Cube Restricted Fields Cache."));	
	}

	/**
	 * Loads one cube by name for the cube cache. loadFromDatabaseViaName raises a NO_SUCH_RECORD
	 * failure when the metadata service finds nothing, and this method turns that failure into a
	 * value holding null; every other error is passed on to the caller of the cache get.
	 */
	@SuppressWarnings({"unused","RedundantSuppression"})
	private static CubeCacheValue cubeCacheLoader(@NonNull CubeCacheKey key) throws NwException {
		NwServerLogger.trace(() -> String.format("Cube Cache missed (%s). Will attempt to load Cube into cache.", key.toString()));
		try {
			Cube cube = loadFromDatabaseViaName(key.getNwContext(), key.getCubeName());
			NwServerLogger.trace(() -> String.format(
					"Cube Cache loaded cube %s (owner %s) with key %s and status %s.",
					cube.getName(),
					cube.getTenantStripe(),
					key.toString(),
					cube.getActivationStatus().getStatus().toString()
			));
			return new CubeCacheValue(cube);
		} catch(NwAppLoadException e) {
			// Rethrowing other codes keeps a failed load from being returned as an absent cube.
			if(e.getErrorCode() != ErrorCode.NO_SUCH_RECORD) {
				throw e;
			}
			NwServerLogger.trace(() -> String.format("Cube Cache could not load Cube (%s) as it does not appear to exist. Null will be cached.", key.toString()));
			return new CubeCacheValue(null);
		}
	}

	/**
	 * Finds cubes whose workflow triggers match one key. The database query narrows the Cube table
	 * with one $like criterion per non-empty key field, and each returned cube is then checked in
	 * memory with specifiesTriggerFor before its name is kept. The connection and the result
	 * stream are closed by try-with-resources, and when nothing matches an empty set is returned.
	 */
	@SuppressWarnings({"unused","RedundantSuppression"})
	private static CubeImpactCacheValue cubeWorkflowTransitionImpactCacheLoader(CubeImpactCacheKey key) throws NwException {
		try (
				NwDbConnection conn = NwDbConnection.getConnection(key.getNwContext(), Cube.TABLE_TYPE)){
			Set<String> impactedCubeNames = new HashSet<>();
			Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<>(NwDataUtils.getPersistenceTable(Cube.class),
					Cube.TABLE_TYPE);
			NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(
					key.getNwContext(),
					tableEntry);
			// Build filter criteria
			org.bson.Document filterCriteria = new org.bson.Document();
			// The list is appended to filterCriteria before it is filled; the Document keeps a
			// reference to the list, so later add calls still land under $and.
			List<Document> filterCriteriaTriggerFields = new ArrayList<>();
			filterCriteria.append("$and", filterCriteriaTriggerFields);

			// Subtable: CubeWorkflowTriggersST
			filterCriteriaTriggerFields.add(
					buildSubtableFilterCriteria(
							"CubeWorkflowTriggersST",
							"CubeDataSourceTable",
							key.getTableName()));
			// Each state field adds its own criterion only when non-empty. Each criterion is a
			// separate substring match on the whole subtable text, so together they do not require
			// one trigger to match all of them, which is why each result is re-checked below.
			if(StringUtils.isNotEmpty(key.getFromState()) && !key.getFromState().equalsIgnoreCase("")) {
				filterCriteriaTriggerFields.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST", 
								"WorkflowFromState",
								key.getFromState()));
			}
			if(StringUtils.isNotEmpty(key.getFromStateType()) && !key.getFromStateType().equalsIgnoreCase("")) {
				filterCriteriaTriggerFields.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST", "WorkflowFromStateType", key.getFromStateType()));
			}
			if(StringUtils.isNotEmpty(key.getToState()) && !key.getToState().equalsIgnoreCase("")) {
				filterCriteriaTriggerFields.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST", "WorkflowToState", key.getToState()));
			}
			if(StringUtils.isNotEmpty(key.getToStateType()) && !key.getToStateType().equalsIgnoreCase("")) {
				filterCriteriaTriggerFields.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST", "WorkflowToStateType", key.getToStateType()));
			}
			query.setFilterCriteria(filterCriteria);
			query.setFieldTypeMap(Cube.FIELD_TYPE_MAP);
			query.setStreamMode(true);
			// Every row costs one CubeActivationStatus.load through loadViaDocument, whether or
			// not the cube is kept.
			try (NwDbQueryResultSet results = query.build().execute(conn)) {
				while (results.hasNext()) {
					Document record = results.next();
					Cube cube = loadViaDocument(key.getNwContext(), record);
					// We need to check the potential triggers that may actually have
					// caused this query result.  Otherwise, we may cache information about
					// impacted cubes when really not a single cube should actually be impacted.
					boolean cubeSpecifiesTrigger = cube.specifiesTriggerFor(
							key.getTableName(),
							key.getFromState(),
							key.getFromStateType(),
							key.getToState(),
							key.getToStateType());
					if (cubeSpecifiesTrigger) {
						impactedCubeNames.add(cube.getName());
					}
				}
			}
			// Only cube names are stored, so the value holds no Cube objects.
			return new CubeImpactCacheValue(impactedCubeNames);
		}
	}

	/**
	 * Follows the workflow loader's query pattern but is keyed only by table. It matches
	 * CubeDataSourceTable inside CubeMutationTriggersST, skips cubes whose activation status is
	 * not active, and keeps a name only when specifiesMutationTriggerFor confirms the table.
	 */
	@SuppressWarnings({"unused","RedundantSuppression"})
	private static CubeImpactCacheValue cubeMutationImpactCacheLoader(@NonNull CubeMutationImpactCacheKey key) throws NwException {
		try (
				NwDbConnection conn = NwDbConnection.getConnection(key.getNwContext(), Cube.TABLE_TYPE)){
			Set<String> impactedCubeNames = new HashSet<>();
			Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<>(NwDataUtils.getPersistenceTable(Cube.class),
					Cube.TABLE_TYPE);
			NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(
					key.getNwContext(),
					tableEntry);
			// Build filter criteria
			org.bson.Document filterCriteria = new org.bson.Document();
			List<Document> filterCriteriaTriggerFields = new ArrayList<>();
			filterCriteria.append("$and", filterCriteriaTriggerFields);

			// Subtable: CubeMutationTriggersST
			filterCriteriaTriggerFields.add(
					buildSubtableFilterCriteria(
							"CubeMutationTriggersST",
							"CubeDataSourceTable",
							key.getTableName()));
			query.setFilterCriteria(filterCriteria);
			query.setFieldTypeMap(Cube.FIELD_TYPE_MAP);
			query.setStreamMode(true);
			try (NwDbQueryResultSet results = query.build().execute(conn)) {
				while (results.hasNext()) {
					Document record = results.next();
					Cube cube = loadViaDocument(key.getNwContext(), record);
					// Check the Cube activation status
					if(!cube.getActivationStatus().getStatus().isActive()) {
						continue;
					}
					boolean cubeSpecifiesTrigger = cube.specifiesMutationTriggerFor(key.getTableName());
					if (cubeSpecifiesTrigger) {
						impactedCubeNames.add(cube.getName());
					}
				}
			}
			return new CubeImpactCacheValue(impactedCubeNames);
		}
	}

    /**
     * Derives a cube's workflow states from the cube cache rather than the database, so this may
     * itself run cubeCacheLoader. A missing cube, or one lacking either mutation triggers or
     * workflow transition triggers, yields a value holding null. Otherwise each current-load
     * trigger becomes an unordered two-element set of its current state and state type, so
     * position does not tell which is which. Set.of rejects duplicate and null elements, so a
     * trigger whose state equals its type, or whose state or type is null, throws here.
     */
    @SuppressWarnings({ "unused", "RedundantSuppression" })
    private static CubeMultiTypeImpactCacheValue cubeMultiTypeImpactCacheLoader(@NonNull CubeMultiTypeImpactCacheKey key)
            throws NwException {
        CubeCacheValue cubeEntry = instance.cubeCache.get(new CubeCacheKey(key.getNwContext(), key.getCubeName()));
        Cube cube = cubeEntry.getCube();
        if (cube == null) {
            return new CubeMultiTypeImpactCacheValue(null);
        }

        // If the Cube is not a "multi-type" Cube (i.e., a cube that specifies both mutation and
        // workflow transition triggers), then simply cache a value holding null
        if (cube.getMutationTriggers().isEmpty() || cube.getWorkflowTransitionTriggers().isEmpty()) {
            return new CubeMultiTypeImpactCacheValue(null);
        }

        //Construct a set of states and state types that trigger events in this Cube
        Set<Set<String>> workflowStates = cube.getWorkflowCurrentLoadTriggers().stream()
                .map(trigger -> Set.of(trigger.getCurrentState(), trigger.getCurrentStateType())).collect(Collectors.toSet());

        return new CubeMultiTypeImpactCacheValue(workflowStates);
    }

    /**
     * Loader method for the Restricted Fields Cache.
     * 
     * @param key The key for the impact to load.
     * @return The populated cache entry for the load key.
     * @throws NwException If something goes wrong.
     */
	@SuppressWarnings({"unused","RedundantSuppression"})
	private static CubeRestrictedFieldsCacheValue cubeRestrictedFieldsCacheLoader(CubeRestrictedFieldsCacheKey key) throws NwException {
		try (
				NwDbConnection conn = NwDbConnection.getConnection(key.getNwContext(), Cube.TABLE_TYPE)){
			Set<String> restrictedFields = new HashSet<>();
			Map.Entry<String, BdmType> tableEntry = new AbstractMap.SimpleEntry<>(NwDataUtils.getPersistenceTable(Cube.class),
					Cube.TABLE_TYPE);
			NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(
					key.getNwContext(),
					tableEntry);
			// Build filter criteria
			org.bson.Document filterCriteria = new org.bson.Document();
			// The two lists are filled below and wrapped as the two arms of an $or; each arm
			// starts with the table criterion, so every match requires the table.
			List<Document> fromStateFilterCriteria = new ArrayList<>();
			List<Document> toStateFilterCriteria = new ArrayList<>();
			// getRestrictedFields fills the tenant from nwCtx.getTenant(), so entries never mix
			// tenants.
			filterCriteria.append("nwTenantStripe", key.getTenant());
			filterCriteria.append(
					"$and", List.of(
							new org.bson.Document(
									"$or", List.of(
											new org.bson.Document(
													"$and", fromStateFilterCriteria),
											new org.bson.Document(
													"$and", toStateFilterCriteria)))));

			// Subtable: CubeWorkflowTriggersST
			fromStateFilterCriteria.add(
					buildSubtableFilterCriteria(
							"CubeWorkflowTriggersST",
							"CubeDataSourceTable",
							key.getTableName()));
			toStateFilterCriteria.add(
					buildSubtableFilterCriteria(
							"CubeWorkflowTriggersST",
							"CubeDataSourceTable",
							key.getTableName()));
			// The state and the state type each go into both arms, as From fields in one arm and
			// To fields in the other; an empty value leaves both arms without that criterion.
			if(StringUtils.isNotEmpty(key.getState()) && !key.getState().equalsIgnoreCase("")) {

				fromStateFilterCriteria.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST", 
								"WorkflowFromState",
								key.getState()));
				toStateFilterCriteria.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST", 
								"WorkflowToState",
								key.getState()));
			}
			if(StringUtils.isNotEmpty(key.getStateType()) && !key.getStateType().equalsIgnoreCase("")) {
				fromStateFilterCriteria.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST",
								"WorkflowFromStateType",
								key.getStateType()));

				toStateFilterCriteria.add(
						buildSubtableFilterCriteria(
								"CubeWorkflowTriggersST",
								"WorkflowToStateType",
								key.getStateType()));
			}
			query.setFilterCriteria(filterCriteria);
			query.setFieldTypeMap(Cube.FIELD_TYPE_MAP);
			query.setStreamMode(true);
			try (NwDbQueryResultSet results = query.build().execute(conn)) {
				if(results.getTotalRecordCount() > 0) {
					while (results.hasNext()) {
						Document record = results.next();
						Cube cube = loadViaDocument(key.getNwContext(), record);
						// Inactive cubes contribute nothing; for the rest, hasRecordsInState
						// decides whether the cube's restricted fields for this table apply in the
						// requested state.
						if(!cube.getActivationStatus().getStatus().isActive()) {
							continue;
						}
						boolean cubeHasRecordsInState = cube.hasRecordsInState(
								key.getTableName(),
								key.getState(),
								key.getStateType()
								);
						if (cubeHasRecordsInState) {
							// Fields from several matching cubes are merged into one set, so
							// duplicates collapse.
							restrictedFields.addAll(cube.getRestrictedFieldsByTable(key.getTableName()));
						}
					}
				}
			}
			CubeRestrictedFieldsCacheValue value = new CubeRestrictedFieldsCacheValue(
					restrictedFields
					);
			NwServerLogger.trace(() -> String.format(
					"Cube Restricted Fields Cache loaded entry ~> %s = %s",
					key,
					value)
					);
			return value;
		}
	}

	/**
	 * Created last in the constructor; every lookup and every purge goes through this one lock.
	 */
	private void initializeCubeCacheManagerLock() {
		cubeCacheManagerLock = new NwReadWriteLockBuilder(
				CUBE_CACHE_MANAGER_LOCK_NAME,
				Cube.CLASS_VERSION)
				.buildOrGetExisting();
	}

	/**
	 * Purges every cube-related cache by passing all three arguments as null.
	 */
	static void purge() {
		purge(null, null, null);
	}

	/**
	 * Static and synchronized on the class, so it never overlaps initialize or another purge, and
	 * the write lock blocks lookups meanwhile. All-null clears all five caches. Three non-empty
	 * names clear both impact caches and the restricted fields cache entirely, and remove cube and
	 * multi-type entries whose cube name matches, whatever their zone or tenant; zoneName and
	 * tenantName are only logged. Any other mix, such as ("Orders", null, null) or an empty
	 * string, logs at fatal and throws IllegalArgumentException without clearing anything.
	 */
	static synchronized void purge(@Nullable String cubeName, @Nullable String zoneName, @Nullable String tenantName) {
		// Calling initialize first lets a purge work even before any lookup has created the
		// instance.
		initialize();
		Lock writeLock = instance.cubeCacheManagerLock.writeLock();
		try {
			writeLock.lock();
			if(cubeName == null && zoneName == null && tenantName == null) {
				NwServerLogger.trace(() -> String.format("Purging all entries from the Cube Cache and the Cube Impact Cache."));
				instance.cubeWorkflowTransitionImpactCache.clear();
				instance.cubeCache.clear();
				instance.cubeRestrictedFieldsCache.clear();
				instance.cubeMutationImpactCache.clear();
                instance.cubeMultiTypeImpactCache.clear();
			} else if(StringUtils.isNotEmpty(cubeName) && StringUtils.isNotEmpty(zoneName) && StringUtils.isNotEmpty(tenantName)) {
				NwServerLogger.trace(() -> String.format("Purging entries relevant to the %s Cube from the Cube Cache and the Cube Impact Cache (zone = %s, tenant = %s).", cubeName, zoneName, tenantName));
				// Clear out all workflow transition and mutation impact cache entries.
				instance.cubeWorkflowTransitionImpactCache.clear();
				instance.cubeMutationImpactCache.clear();
				// Both impact caches are cleared whole because their values are sets of cube names
				// keyed by table, so entries naming this cube cannot be found by key; cube
				// entries, by contrast, are matched on cube name alone.
				Iterator<CubeCacheKey> it = instance.cubeCache.getKeys();
				while(it.hasNext()){
					CubeCacheKey key = it.next();
					if(cubeName.equals(key.getCubeName())) {
						instance.cubeCache.remove(key);
					}
				}
				// A multi-type entry depends on a single cube's definition, so only entries keyed
				// by this cube name are removed.
				Iterator<CubeMultiTypeImpactCacheKey> multiTypeKeys = instance.cubeMultiTypeImpactCache.getKeys();
                while (multiTypeKeys.hasNext()) {
                    CubeMultiTypeImpactCacheKey key = multiTypeKeys.next();
                    if (cubeName.equals(key.getCubeName())) {
                        instance.cubeMultiTypeImpactCache.remove(key);
                    }
                }
				// We also need to clear out the restricted fields cache completely.
				instance.cubeRestrictedFieldsCache.clear();
			} else {
				NwServerLogger.fatal(() -> String.format("A purge of the Cube Caches was attempted with invalid arguments (cubeName = %s, zoneName = %s, tenantName = %s). Either all must be null, or all must be specified. Cube-related caches are now in a potentially corrupt state on this server.", cubeName, zoneName, tenantName));
				throw new IllegalArgumentException();
			}
		} finally {
			// Runs even when the invalid-argument branch throws, so the write lock is never left
			// held.
			writeLock.unlock();
		}
	}

	/**
	 * A cube with no record yields a cached value holding null, so this returns null for it rather
	 * than throwing.
	 */
	public static @Nullable Cube getCube(@NonNull NwContext nwCtx, @NonNull String cubeName) {
		NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
		NwDebugUtils.requireNonEmpty(cubeName, "The name of a Cube must be provided.");
		CubeCacheValue entry;
		initialize();
		Lock readLock = instance.cubeCacheManagerLock.readLock();
		try {
			readLock.lock();
			entry = instance.cubeCache.get(new CubeCacheKey(nwCtx, cubeName));
		} finally {
			readLock.unlock();
		}
		return entry.getCube();
	}

	/**
	 * Unions the cached impact sets for every permutation of the four state fields, each of which
	 * takes either its argument or WILDCARD. If generatePermutations yields the full cross
	 * product, one call looks up 2×2×2×2 = 16 keys, and cubes found under any of them are returned
	 * together; the tenant comes from nwCtx.
	 */
	public static @NonNull Set<String> getImpactedCubes(
			@NonNull NwContext nwCtx,
			@NonNull String tableName,
			@NonNull String fromState,
			@NonNull String fromStateType,
			@NonNull String toState,
			@NonNull String toStateType) {
		NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
		NwDebugUtils.requireNonEmpty(tableName, "The name of a Table must be provided.");
		NwDebugUtils.requireNonEmpty(fromState, "A From State must be provided.");
		NwDebugUtils.requireNonEmpty(fromStateType, "A From State Type must be provided.");
		NwDebugUtils.requireNonEmpty(toState, "A To State must be provided.");
		NwDebugUtils.requireNonEmpty(toStateType, "A To State Type must be provided.");

		initialize();
		Set<String> impactedCubes = new HashSet<>();
		// Create the necessary permutation variables from the passed in arguments
		PermutationVariable<String, String> fromStateVar = new PermutationVariable<>(
				FROM_STATE_KEY, 
				new HashSet<>(Arrays.asList(WILDCARD, fromState)), 
				WILDCARD);
		PermutationVariable<String, String> fromStateTypeVar = new PermutationVariable<>(
				FROM_STATE_TYPE_KEY, 
				new HashSet<>(Arrays.asList(WILDCARD, fromStateType)), 
				WILDCARD);
		PermutationVariable<String, String> toStateVar = new PermutationVariable<>(
				TO_STATE_KEY, 
				new HashSet<>(Arrays.asList(WILDCARD, toState)), 
				WILDCARD);
		PermutationVariable<String, String> toStateTypeVar = new PermutationVariable<>(
				TO_STATE_TYPE_KEY, 
				new HashSet<>(Arrays.asList(WILDCARD, toStateType)), 
				WILDCARD);
		Set<Permutation<String,String>> permutations = Permutation.generatePermutations(
				Set.of(fromStateVar, fromStateTypeVar, toStateVar, toStateTypeVar));
		Lock readLock = instance.cubeCacheManagerLock.readLock();
		// Timing starts before the lock is taken, so the logged nanoseconds include any wait for a
		// purge and any loader queries run on misses.
		long startNanos = System.nanoTime();
		try {
			readLock.lock();
			for(Permutation<String,String> permutation : permutations) {
				final CubeImpactCacheKey key = new CubeImpactCacheKey(
						nwCtx, 
						tableName, 
						permutation.getVariable(FROM_STATE_KEY).getValue(),
						permutation.getVariable(FROM_STATE_TYPE_KEY).getValue(),
						permutation.getVariable(TO_STATE_KEY).getValue(),
						permutation.getVariable(TO_STATE_TYPE_KEY).getValue(),
						nwCtx.getTenant());
				CubeImpactCacheValue value = instance.cubeWorkflowTransitionImpactCache.get(key);
				// A null value is tolerated and adds nothing to the union.
				if (value != null) {
					impactedCubes.addAll(value.getImpactedCubeNames());
				}
			}
		} finally {
			readLock.unlock();
		}
		long endNanos = System.nanoTime();
		NwServerLogger.trace(() -> String.format(
				"Cube Cache Manager spent %d nanoseconds finding Cubes impacted by the Workflow Transition of a record in the %s table (fromState = %s, fromStateType = %s, toState = %s, toStateType = %s).",
				endNanos - startNanos,
				tableName,
				StringUtils.trimToNull(fromState),
				StringUtils.trimToNull(fromStateType),
				StringUtils.trimToNull(toState),
				StringUtils.trimToNull(toStateType)
				));
		return impactedCubes;

	}

	/**
	 * Only one key is looked up, because mutation impact has no state fields to vary; the tenant
	 * again comes from nwCtx.
	 */
	public static @NonNull Set<String> getMutationImpactedCubes(
			@NonNull NwContext nwCtx,
			@NonNull String tableName) {
		NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
		NwDebugUtils.requireNonEmpty(tableName, "The name of a Table must be provided.");

		initialize();
		Set<String> impactedCubes = new HashSet<>();
		Lock readLock = instance.cubeCacheManagerLock.readLock();
		long startNanos = System.nanoTime();
		try {
			readLock.lock();
			final CubeMutationImpactCacheKey key = new CubeMutationImpactCacheKey(
					nwCtx, 
					tableName,
					nwCtx.getTenant());
			CubeImpactCacheValue value = instance.cubeMutationImpactCache.get(key);
			if (value != null) {
				impactedCubes.addAll(value.getImpactedCubeNames());
			}
		} finally {
			readLock.unlock();
		}
		long endNanos = System.nanoTime();
		NwServerLogger.trace(() -> String.format(
				"Cube Cache Manager spent %d nanoseconds finding Cubes impacted by the Mutation of a record in the %s table.",
				endNanos - startNanos,
				tableName
				));
		return impactedCubes;

	}

    /**
     * This method returns a {@link Set} of {@link Set} of cube workflow states and their types.
     * For a multi-type Cube (one that specifies both mutation and workflow transition triggers),
     * these are the workflow states and state types of its workflow current load triggers.
     * 
     * @param nwCtx The NW context.
     * @param cubeName The name of the Cube.
     * @return A {@link Set} of {@link Set} of {@link String}, of workflow states and state types
     *         that trigger workflow transitions for the {@link Cube}.
     */
    public static Set<Set<String>> getMultiTypeCubeWorkflowStates(@NonNull NwContext nwCtx, @NonNull String cubeName) {
        NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
        NwDebugUtils.requireNonEmpty(cubeName, "The name of a Cube must be provided.");

        initialize();

        // Stays an empty immutable set when the cache returns null; otherwise it becomes whatever
        // the cached value holds, and the loader builds that value with null for missing or
        // non-multi-type cubes.
        Set<Set<String>> states = Set.of();
        Lock readLock = instance.cubeCacheManagerLock.readLock();
        long startNanos = System.nanoTime();
        try {
            readLock.lock();
            final CubeMultiTypeImpactCacheKey key = new CubeMultiTypeImpactCacheKey(nwCtx, cubeName, nwCtx.getTenant());
            CubeMultiTypeImpactCacheValue value = instance.cubeMultiTypeImpactCache.get(key);
            if (value != null) {
                states = value.getWorkflowStates();
            }
        } finally {
            readLock.unlock();
        }
        long endNanos = System.nanoTime();
        NwServerLogger.trace(() -> String.format(
                "Cube Cache Manager spent %d nanoseconds getting the workflow states and state types that trigger workflow transitions for multi-type cube %s.",
                endNanos - startNanos,
                cubeName));
        return states;
    }

	/**
	 * When state and stateType are both empty or null, returns an empty set without touching the
	 * lock or any cache. Otherwise both values go through requireNonEmpty, and if
	 * generatePermutations yields every combination, 2×2 = 4 keys pairing state or WILDCARD with
	 * stateType or WILDCARD are looked up and their fields unioned.
	 */
	public static @NonNull Set<String> getRestrictedFields(
			@NonNull NwContext nwCtx,
			@NonNull String tableName,
			@Nullable String state,
			@Nullable String stateType) {
		NwDebugUtils.requireNonEmpty(nwCtx, "A Context must be provided.");
		NwDebugUtils.requireNonEmpty(tableName, "The name of a Table must be provided.");

		initialize();
		// isAllEmpty is true only when both values are empty or null; a value given without the
		// other reaches the requireNonEmpty checks below.
		if(StringUtils.isAllEmpty(state, stateType)) {
			return Collections.emptySet();
		} else {
			NwDebugUtils.requireNonEmpty(state, "Either both a State and State Type must be provided, or neither.");
			NwDebugUtils.requireNonEmpty(stateType, "Either both a State Type and a State must be provided, or neither.");
		}

		Set<String> restrictedFields = new HashSet<>();
		// Create the necessary permutation variables from the passed in arguments
		PermutationVariable<String, String> stateVar = new PermutationVariable<>(
				STATE_KEY, 
				new HashSet<>(Arrays.asList(WILDCARD, state)), 
				WILDCARD);
		PermutationVariable<String, String> stateTypeVar = new PermutationVariable<>(
				STATE_TYPE_KEY, 
				new HashSet<>(Arrays.asList(WILDCARD, stateType)), 
				WILDCARD);
		Set<Permutation<String,String>> permutations = Permutation.generatePermutations(
				Set.of(stateVar, stateTypeVar));
		Lock readLock = instance.cubeCacheManagerLock.readLock();
		long startNanos = System.nanoTime();
		try {
			readLock.lock();			
			for(Permutation<String,String> permutation : permutations) {
				// The tenant is taken from nwCtx, which matches the nwTenantStripe filter that the
				// loader applies.
				final CubeRestrictedFieldsCacheKey key = new CubeRestrictedFieldsCacheKey(
						nwCtx, 
						nwCtx.getTenant(),
						tableName,
						permutation.getVariable(STATE_KEY).getValue(),
						permutation.getVariable(STATE_TYPE_KEY).getValue());
				CubeRestrictedFieldsCacheValue value = instance.cubeRestrictedFieldsCache.get(key);
				if (value != null) {
					restrictedFields.addAll(value.getRestrictedFields());
				}
			}
		} finally {
			readLock.unlock();
		}
		long endNanos = System.nanoTime();
		NwServerLogger.trace(() -> String.format(
				"Cube Cache Manager spent %d nanoseconds finding Cube Restricted Fields for the record in the %s table (state = %s, stateType = %s).",
				endNanos - startNanos,
				tableName,
				StringUtils.trimToNull(state),
				StringUtils.trimToNull(stateType)
				));
		return restrictedFields;
	}

	/**
	 * Fetches through the metadata service and throws NO_SUCH_RECORD on null, which
	 * cubeCacheLoader turns into a cached null. The activation status is set on the result of
	 * copyCubeObject, not on the object that the metadata service returned.
	 */
	public static Cube loadFromDatabaseViaName(@NonNull NwContext nwContext, @NonNull String name) throws NwException {
		MetadataFetchingService fetchService = MetadataService.getFetchingService();
		Cube originalCube = fetchService.findObjectByName(nwContext, Cube.class, name);
		if (originalCube == null) {
			String tableName = NwDataUtils.getPersistenceTable(Cube.class);
			throw NwAppLoadException.forNoSuchRecord(tableName,
					String.format("%s = %s", "Cube", name));
		}
		Cube cube = copyCubeObject(originalCube);
		// Add in the activation status
		CubeActivationStatus status = CubeActivationStatus.load(nwContext, cube.getName());
		cube.setActivationStatus(status);
		return cube;
	}


	/**
	 * Checks existence only: no copy is made and no activation status is loaded.
	 */
	public static boolean isCubeInDatabase(@NonNull NwContext nwContext, @NonNull String name) throws NwException {
		MetadataFetchingService fetchService = MetadataService.getFetchingService();
		Cube cube = fetchService.findObjectByName(nwContext, Cube.class, name);
		return (cube != null);
	}

	/**
	 * Turns a query row into a Cube and loads its activation status by name; the impact and
	 * restricted-fields loaders call it once per returned row.
	 */
	private static Cube loadViaDocument(@NonNull NwContext nwContext, @NonNull Document doc) throws NwException {
		Cube cube = NwDataUtils.documentToObject(Cube.class, doc);
		// Add in the activation status
		CubeActivationStatus status = CubeActivationStatus.load(nwContext, cube.getName());
		cube.setActivationStatus(status);
		return cube;
	}


	/**
	 * Builds a $like criterion on a subtable's serialized text. %% in the format yields a literal
	 * percent sign, so field WorkflowToState with value Approved gives the pattern
	 * %"WorkflowToState": "Approved"%. Because the closing quote is part of the pattern, a value
	 * such as ApprovedLate does not match.
	 */
	private static org.bson.Document buildSubtableFilterCriteria(
			@NonNull String subtableName,
			@NonNull String subtableField,
			@NonNull String subtableFieldValue) {
		org.bson.Document filterCriteria = new org.bson.Document();
		String filterValue = String.format("%%\"%s\": \"%s\"%%",subtableField, subtableFieldValue);
		filterCriteria.put(subtableName, new org.bson.Document().append("$like", filterValue));
		return filterCriteria;
	}

	/**
	 * Builds a new Cube from the JSON text of the argument's Document, so later changes such as
	 * setActivationStatus are made on a separately parsed object.
	 */
	private static Cube copyCubeObject(Cube cube) {
		org.bson.Document cubeDoc = NwDataUtils.objectToDocumentUnchecked(cube);
		org.bson.Document parsedDoc = org.bson.Document.parse(cubeDoc.toJson());
		return NwDataUtils.documentToObjectUnchecked(Cube.class, parsedDoc);
	}

}
