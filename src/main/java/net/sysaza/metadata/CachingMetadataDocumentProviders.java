/*
 * Fixed registry of the five metadata cache providers, keyed by each provider's table name. It is
 * built once when the class is initialized and used by the base class for lookups and bulk
 * clearing.
 */
package net.sysaza.metadata;

import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class CachingMetadataDocumentProviders {

	/**
	 * toUnmodifiableMap throws if two providers report the same table name, which would fail class
	 * initialization.
	 */
	private static final Map<String, CachingMetadataDocumentProviderBase> PROVIDERS = Stream.of(new PermissionProvider(),
			new RoleProvider(), new RestrictedFieldsProvider(), new WorkflowSecurityProvider(),
			new WorkflowRestrictedFieldsProvider()).collect(Collectors.toUnmodifiableMap(
					CachingMetadataDocumentProviderBase::getTableName, prov -> prov));

	private CachingMetadataDocumentProviders() {
		// sole constructor
	}

	/**
	 * Returns null when no provider is registered for the table; callers check for this.
	 */
	static @Nullable CachingMetadataDocumentProviderBase getProvider(@NonNull String tableName) {
		return PROVIDERS.get(tableName);
	}

	static void forEach(@NonNull Consumer<CachingMetadataDocumentProviderBase> consumer) {
		PROVIDERS.values().forEach(consumer);
	}

}
