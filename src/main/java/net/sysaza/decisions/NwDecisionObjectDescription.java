/*
 * Binds the generic metadata description base to NwDecision, adding nothing.
 */
package net.sysaza.decisions;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

public class NwDecisionObjectDescription
		extends MetadataObjectDescriptionBase<NwDecision> {
}
