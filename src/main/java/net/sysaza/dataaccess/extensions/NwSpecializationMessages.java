/*
 * Marker type grouping specialization message codes under the ErrorCodeBase contract.
 */
package net.sysaza.dataaccess.extensions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;

public interface NwSpecializationMessages extends ErrorCodeBase {
}
