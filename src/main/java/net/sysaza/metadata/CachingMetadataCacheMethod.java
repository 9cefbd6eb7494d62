/*
 * Receives cache-invalidation messages for permissions, roles, restricted fields and workflow
 * security or headers. It maps the message's type string to an internal enum, evicts the matching
 * entry from the sparse metadata document cache, and then clears the matching in-memory cache in
 * the permissions or roles handler. Any type string that is not recognized falls through to a
 * no-op.
 */
package net.sysaza.metadata;

import java.util.Set;

import net.sysaza.authorization.PermissionsHandler;
import net.sysaza.authorization.PermissionsRoles;
import net.sysaza.dataaccess.CacheMessage;
import net.sysaza.dataaccess.CacheMessageType;
import net.sysaza.dataaccess.CacheMethod;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;

public class CachingMetadataCacheMethod implements CacheMethod {

	/**
	 * When a message's secondary key equals this value, the sparse cache reloads the evicted
	 * record from the database instead of only removing it.
	 */
	public static final String RELOAD_KEY = "reload";

	public static final String PERMISSION_CLEAR_KEY ="Permissions";
	public static final String WORKFLOW_SEC_CLEAR_KEY = "WorkflowSecurity";
	public static final String WORKFLOW_FIELD_KEY = "WorkflowField";
	public static final String WORKFLOW_HEADER_KEY = "WorkflowHeader";

	/**
	 * Message types this method is registered for. Dispatch itself uses the message's type string,
	 * not these enum values.
	 */
	private static final Set<CacheMessageType> CACHE_MESSAGES_TYPES = Set.of(
			CacheMessageType.PERMISSIONS,
			CacheMessageType.ROLES,
			CacheMessageType.RESTRICTED_FIELDS,
			CacheMessageType.WORKFLOW_FIELD_SECURITY,
			CacheMessageType.WORKFLOW_SECURITY,
			CacheMessageType.WORKFLOW_HEADER);

	/**
	 * Maps the raw type strings carried by cache messages to handling branches. DEFAULT, whose
	 * string is empty, is the fallback for every unknown string.
	 */
	private enum CacheType {
		PERMISSIONS("Permissions"),
		RESTRICTED_FIELDS("RestrictedField"),
		ROLES("Roles"),
		WORKFLOW_FIELDS("WorkflowField"),
		WORKFLOW_SECURITY("WorkflowSecurity"),
		WORKFLOW_HEADER("WorkflowHeader"),
		DEFAULT("");

		private final String type;

		CacheType(final String typeName) {
			this.type = typeName;
		}

		/**
		 * Linear scan with a null-safe comparison. For example, "RestrictedField" maps to
		 * RESTRICTED_FIELDS, while a null or unknown string maps to DEFAULT.
		 */
		private static CacheType getEnum(final String type) {
			for(var cacheType : CacheType.values()) {
				if (StringUtils.equals(cacheType.getType(), type)) {
					return cacheType;
				}
			}
			return CacheType.DEFAULT;
		}

		private String getType() {
			return this.type;
		}
	}

	@Override
	public Set<CacheMessageType> getTypes() {
		return CachingMetadataCacheMethod.CACHE_MESSAGES_TYPES;
	}

	@Override
	public void execute(final CacheMessage cacheMessage) {
		final var type = cacheMessage.getTypeString();
		// The message key serves two purposes: it names the record for the sparse cache and it is
		// passed to each handler's clear method.
		final var cacheType = CacheType.getEnum(type);
		final var key = cacheMessage.getKey();
		NwServerLogger.trace(
				() -> String.format("CachingMetadataCacheMethod received a cache message for type: %s, key: %s, "
						+ "secondaryKey: %s.", type, key, cacheMessage.getSecondaryKey()));
		switch (cacheType) {
			case PERMISSIONS -> {
				NwServerLogger.trace(() -> "Clearing Permissions via CacheMethod.");
				// The second argument is a table name used to find the sparse provider. If no
				// provider is registered under that name, this step does nothing.
				CachingMetadataDocumentProviderSparse.clearCache(cacheMessage, PERMISSION_CLEAR_KEY);
				PermissionsHandler.clearCache(key);
			}
			case ROLES -> {
				NwServerLogger.trace(() -> "Clearing Roles via CacheMethod.");
				CachingMetadataDocumentProviderSparse.clearCache(cacheMessage, "Roles");
				PermissionsRoles.clearCache(key);
			}
			case RESTRICTED_FIELDS -> {
				NwServerLogger.trace(() -> "Clearing RestrictedFields via CacheMethod.");
				// Restricted fields are cached by both the roles and the permissions handlers, so
				// both are cleared.
				CachingMetadataDocumentProviderSparse.clearCache(cacheMessage, "RestrictedFields");
				PermissionsRoles.clearRestrictedFields(key);
				PermissionsHandler.clearRestrictedFields(key);
			}
			case WORKFLOW_FIELDS -> {
				NwServerLogger.trace(() -> "Clearing Workflow Restricted Fields via CacheMethod.");
				CachingMetadataDocumentProviderSparse.clearCache(cacheMessage, "WorkflowRestrictedFields");
				PermissionsHandler.clearWorkflowFieldSecurity(key);
			}
			case WORKFLOW_SECURITY -> {
				NwServerLogger.trace(() -> "Clearing Workflow Security via CacheMethod.");
				CachingMetadataDocumentProviderSparse.clearCache(cacheMessage, WORKFLOW_SEC_CLEAR_KEY);
				PermissionsHandler.clearWorkflowSecurity(key);
			}
			case WORKFLOW_HEADER -> {
				NwServerLogger.trace(() -> "Clearing Workflow Header via CacheMethod.");
				CachingMetadataDocumentProviderSparse.clearCache(cacheMessage, WORKFLOW_HEADER_KEY);
				PermissionsHandler.clearWorkflowDefinition(key);
			}
			default -> {
				// do nothing
			}
		}
	}

	@Override
	public void clearAll(final boolean clearSys) {
		// deliberately left empty
	}

	@Override
	public boolean requiresSyncClearing() {
		// Always requests synchronous clearing.
		return true;
	}
	
}
