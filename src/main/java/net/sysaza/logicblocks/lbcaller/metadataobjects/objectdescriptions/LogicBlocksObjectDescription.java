/*
 * Describes LogicBlock metadata objects and reads the maximum cache size from the LBCache
 * configuration property, with 25000 supplied as the fallback value and the Integer widened to
 * long.
 */
package net.sysaza.logicblocks.lbcaller.metadataobjects.objectdescriptions;

import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;
import net.sysaza.utilities.ConfigProperties;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlocksObjectDescription extends MetadataObjectDescriptionBase<LogicBlock> {

	@NonNull
	public long getMaxCacheSize() {
		return ConfigProperties.getProperty(Integer.class, "LBCache", Integer.valueOf(25000)); 
	}
}
