/*
 * Ties the shared metadata description base to MergeText, adding nothing.
 */
package net.sysaza.textinterpolation;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

public class MergeTextObjectDescription extends MetadataObjectDescriptionBase<MergeText> {

}
