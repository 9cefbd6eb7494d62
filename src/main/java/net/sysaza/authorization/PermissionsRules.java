package net.sysaza.authorization;

/**
 * Marker interface for permission rules.
 */
public interface PermissionsRules {

}
