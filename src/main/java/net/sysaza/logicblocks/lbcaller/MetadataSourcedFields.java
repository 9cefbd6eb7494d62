package net.sysaza.logicblocks.lbcaller;

import net.sysaza.generationrules.main.LogicBlockType;

/**
 * Contains the fields of a LogicBlock that users of the {@link LogicBlockProcessor} should have
 * access to.
 */
public interface MetadataSourcedFields {
	String getFamily();

	boolean isPublic();

	LogicBlockType getBlockType();

	boolean isSpecialization();

	boolean isAllowMods();

	boolean isAllowRead();

	boolean isSecured();

	boolean isForceSecured();

	String getSecurityGroup();

	String getName();

	String getTableSchema();

	boolean isHandThrown();

	String getFullyQualifiedName();

	/**
	 * Null means the block sets no preference, so callers must not unbox this without a null
	 * check.
	 */
	Boolean getRequireNewTxn();

	Boolean getUseNATEContainer();
}
