/*
 * Wraps one mutable, initially empty set of app setting names, reachable from subclasses and the
 * package.
 */
package net.sysaza.authorization;

import java.util.HashSet;
import java.util.Set;

public class PermissionsAppSetting {
	protected Set<String> appSettings = new HashSet<String>();
}
