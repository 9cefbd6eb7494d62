/*
 * Metadata object description bound to Cube that adds nothing to its base class.
 */
package net.sysaza.cubes.model;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

public class CubeTypeDescription extends MetadataObjectDescriptionBase<Cube> {
}
