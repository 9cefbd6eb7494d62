/*
 * Gathers the string values shared by the generation handler code, including names, status texts
 * and message texts, so every caller uses the same spelling.
 */
package net.sysaza.generationhandler;

public class GenerationConstants {
	
	/**
	 * The private constructor keeps this holder of static constants from being instantiated.
	 */
	private GenerationConstants() {}
	
	public static final String APPGENTABLE = "ApplicationsGeneration";
	public static final String LBGENTABLE = "LogicBlocksGenerations";
	public static final String APPLICATIONNAME = "ApplicationName";
	public static final String APPLICATIONTABLE = "Applications";
	public static final String LOGICBLOCKSTABLE = "LogicBlocks";
	public static final String LIFECYCLETABLE = "Lifecycles";
	public static final String LIFECYCLE = "Lifecycle";
	public static final String TENANTS = "nwTenantStripe";
	public static final String SECURITYGROUP = "SecurityGroup";
	public static final String APPTYPE = "ApplicationType";
	public static final String LOGICBLOCK = "LogicBlock";
	public static final String NWID = "nwId";
	public static final String UNKNOWN = "Unknown";
	/**
	 * Values are matched as exact strings, case included; UNKNOWNLB and UNKNOWNAPP even differ in
	 * capitalisation, so these constants should be used instead of retyped literals.
	 */
	public static final String UNKNOWNLB = "Unknown LogicBlock";
	public static final String UNKNOWNAPP = "unknown Application";
	public static final String GENALLMSGLB = "Generate all LogicBlocks";
	public static final String GENALLMSGAPP = "Generate all Applications";
	public static final String SUCCESS = "Success";
	public static final String FAILED = "Failed";
	public static final String INCLUDEGEN = "IncludeGen";
	public static final String LIFECYCLETYPE = "LifecycleType";
	public static final String BASE = "Base";
	public static final String ZONE = "Zone";
	public static final String LBGENTEXT = "LogicBlock Generation";
	public static final String APPGENTEXT = "Application Generation";
	public static final String SYSTEM_GROUP = "SystemGroup";
	public static final String PLAYPEN = "Playpen";
	public static final String ENABLE_SEQUENCING = "EnableSequencing";
}
