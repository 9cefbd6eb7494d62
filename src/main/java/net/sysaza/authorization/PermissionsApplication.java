/*
 * Wraps one mutable, initially empty set of form types, reachable from subclasses and the package.
 */
package net.sysaza.authorization;

import java.util.HashSet;
import java.util.Set;

public class PermissionsApplication {
	protected Set<String> formType = new HashSet<String>();

}
