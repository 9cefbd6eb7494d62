package net.sysaza.systemvalues;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemEngineContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemEngineKey;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.systemvalues.model.SystemValueDefinition;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The system values manager and utility class, to handle the values of System Values.
 * <p>
 * Each System Value comes with an optional default value, which can be used depending on the requirements of value
 * retrieval through methods of this class. Alternatively, custom logic can be applied which is known to the
 * implementation of the System Values (implementations of the {@link SystemValueProvider} interface).
 * <p>
 * This manager finds all implementations of System Values through the Java SPI Service Loader.
 * <p>
 * System Values whose keys are not represented in {@link SystemValueKey} can still be retrieved, but only through
 * their default values.
 */

public class SystemValueManager {

	// Statically load all System Value Providers, and then create a mapping of each System Value Key to the
	// corresponding provider.

	private static final Map<SystemValueKey, SystemValueProvider> SYSTEM_VALUE_PROVIDERS;
	static {
		// EnumMap keeps one slot per SystemValueKey, so each key maps to at most one provider.
		Map<SystemValueKey, SystemValueProvider> locatedProviders = new EnumMap<>(SystemValueKey.class);
		ServiceLoader.load(SystemValueProvider.class).iterator().forEachRemaining(systemValueProvider -> {
			Collection<SystemValueKey> providedSystemValueKeys = systemValueProvider.getProvidedSystemValues();
			for (SystemValueKey providedSystemValueKey : providedSystemValueKeys) {
				// A second provider claiming a key fails class initialisation, which makes every
				// later use of this class fail too.
				if (locatedProviders.containsKey(providedSystemValueKey)) {
					throw new IllegalStateException(String.format("Multiple providers found for the %s System Value. "
							+ "Only one can exist.", providedSystemValueKey));
				} else {
					locatedProviders.put(providedSystemValueKey, systemValueProvider);
				}
			}
		});
		// Read-only after loading; the provider set is fixed for the life of the class loader.
		SYSTEM_VALUE_PROVIDERS = Collections.unmodifiableMap(locatedProviders);
	}

	// Hidden constructor.

	private SystemValueManager() {}

	/**
	 * Retrieve the values of all System Values which are not engine-specific.
	 * 
	 * @param nwCtx The context to use.
	 * @return The system values.
	 * @throws NwException Any possible exceptions related to execution of the provider during the value retrieval.
	 */
	
	public static Map<String, Object> getMany(@NonNull NwContext nwCtx) throws NwException {
		return getMany(nwCtx, Collections.emptySet());
	}
	
	/**
	 * Retrieve the values of all System Values which are either not engine-specific or pertain to the system engine of
	 * one of the provided engine contexts.
	 * <p>
	 * The engine context matching the engine of an engine-specific System Value is passed to its provider, which is
	 * then able to retrieve any additional information it needs out of it. Engine-specific System Values for which no
	 * engine context is provided are skipped.
	 * <p>
	 * Only one engine context may be provided per system engine.
	 * 
	 * @param nwCtx The context to use.
	 * @param engineContexts A collection of engine-specific engine contexts to use.
	 * @return The system values.
	 * @throws NwException Any possible exceptions related to execution of the provider during the value retrieval.
	 */
	
	public static Map<String, Object> getMany(@NonNull NwContext nwCtx,
			@NonNull Collection<SystemEngineContext> engineContexts) throws NwException {
		Map<String, Object> sysVals = new HashMap<>();
		// Collectors.toMap throws IllegalStateException on a duplicate engine, which enforces one
		// engine context per system engine.
		Map<SystemEngineKey, SystemEngineContext> knownEngineCtxs = engineContexts.stream()
				.collect(Collectors.toMap(SystemEngineContext::getAssociatedSystemEngine, Function.identity()));
		// Definitions are read from the database on every call, so values reflect the current
		// table contents.
		Map<String, SystemValueDefinition> sysValDefs = SystemValueDefinition.getAll(nwCtx);
		for (SystemValueDefinition sysValDef : sysValDefs.values()) {
			SystemEngineKey engine = sysValDef.getEngine();
			
			// Don't retrieve a value if it's engine-specific but no engine context was provided for its engine.

			boolean wrongEngine = sysValDef.isEngineSpecific() && !knownEngineCtxs.containsKey(engine);
			if (wrongEngine) {
				continue;
			}
			
			// Non-engine-specific values always receive a null engine context, even if one was
			// supplied for their engine.
			SystemEngineContext engineCtx = sysValDef.isEngineSpecific() ? knownEngineCtxs.get(engine) : null;
			sysVals.put(sysValDef.getKey(), get(nwCtx, sysValDef, engineCtx));
		}
		return sysVals;
	}

	/**
	 * Retrieve the value of the system value specified by the provided key.
	 * 
	 * @param nwCtx The context to use.
	 * @param sysValKey The case-sensitive key of the system value.
	 * @return The system value's object value (of Java Class Object).
	 * @throws NwException Any possible exceptions related to execution of the provider during the value retrieval.
	 */
	
	public static Object get(@NonNull NwContext nwCtx, @NonNull SystemValueKey sysValKey) throws NwException {
		return get(nwCtx, sysValKey.toString());
	}
	
	/**
	 * @see #get(NwContext, SystemValueKey)
	 */
	
	public static Object get(@NonNull NwContext nwCtx, @NonNull String sysValKey) throws NwException {
		return get(nwCtx, sysValKey, null);
	}
	
	/**
	 * @see #getMany(NwContext, Collection)
	 */

	public static Object get(@NonNull NwContext nwCtx, @NonNull SystemValueKey sysValKey,
			@Nullable SystemEngineContext engineCtx) throws NwException {
		return get(nwCtx, sysValKey.toString(), engineCtx);
	}
	
	/**
	 * @see #getMany(NwContext, Collection)
	 */
	
	public static Object get(@NonNull NwContext nwCtx, @NonNull String sysValKey,
			@Nullable SystemEngineContext engineCtx) throws NwException {
		// Lookup is case-sensitive and loads the whole definitions table only to pick one entry.
		Map<String, SystemValueDefinition> sysValDefs = SystemValueDefinition.getAll(nwCtx);
		SystemValueDefinition sysValDef = sysValDefs.get(sysValKey);
		if (sysValDef == null) {
			throw new SystemValueImplementationRuntimeException(
					SystemValueImplementationRuntimeException.ErrorCode.UNKNOWN_SYSTEM_VALUE, sysValKey);
		}
		return get(nwCtx, sysValDef, engineCtx);
	}
	
	/**
	 * @see #getMany(NwContext, Collection)
	 */

	public static Object get(@NonNull NwContext nwCtx, @NonNull SystemValueDefinition sysValDef,
			@Nullable SystemEngineContext engineCtx) throws NwException {
		NwDebugUtils.requireNonEmpty(nwCtx, "A context is required.");
		NwDebugUtils.requireNonEmpty(sysValDef, "A system value definition is required.");
		
		// Keys with no enum constant, or with a constant that no provider claims, fall through to
		// the default value.
		SystemValueKey formalSysValKey = SystemValueKey.valueOfOrNull(sysValDef.getKey());
		if (formalSysValKey != null && SYSTEM_VALUE_PROVIDERS.containsKey(formalSysValKey)) {
			
			// Exception if the engine context should be present but isn't, or should be for a certain engine but for a
			// different engine.
			
			if (sysValDef.isEngineSpecific() && engineCtx == null) {
				throw new SystemValueImplementationRuntimeException(
					SystemValueImplementationRuntimeException.ErrorCode.ABSENT_ENGINE_CONTEXT, sysValDef.getKey(),
						sysValDef.getEngine().toString());
			}
			// Compared by identity, which is correct here because engines are enum constants.
			if (sysValDef.isEngineSpecific() && engineCtx != null
					&& engineCtx.getAssociatedSystemEngine() != sysValDef.getEngine()) {
				throw new SystemValueImplementationRuntimeException(
					SystemValueImplementationRuntimeException.ErrorCode.INCORRECT_ENGINE_CONTEXT, sysValDef.getKey(),
						sysValDef.getEngine().toString(), engineCtx.getAssociatedSystemEngine().toString());
			}
			
			// Return the value returned by the provider.
			
			return SYSTEM_VALUE_PROVIDERS.get(formalSysValKey).getValue(formalSysValKey, nwCtx, engineCtx);
			
		} else {
		
			// Fetch the default value of the System Value by default.
			
			Object val = null;
			if (sysValDef.getDefVal() != null) {
				val = sysValDef.getDefVal().getValue();
			}
			// Empty strings and empty collections are reported as null, so callers see one "no
			// value" form. For example, a default of "" returns null.
			if (val instanceof String && StringUtils.isEmpty((String)val) || val instanceof Collection
					&& ((Collection) val).isEmpty()) {
				val = null;
			}
			return val;
		}
	}

	/**
	 * Returns debug information about the located System Value Providers.
	 * 
	 * @return A String with the debug information.
	 */

	public static String getDebugString() {
		// Wrapping the map in an array makes join print the map's own toString.
		return String.format("Sys. Val. Providers:  %s", StringUtils.join(new Map[] { SYSTEM_VALUE_PROVIDERS }));
	}
}
