package net.sysaza.datagenerator.model.listlookups;

/**
 * Defines the type of generator for a Table Lookup Value field.
 */
@SuppressWarnings("nullness")
public enum FieldValueGeneratorType {
	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes any value derived
	 * from ordinal().
	 */
	CONSTANT,
	RANDOM_LL,
	RANDOM_CUSTOM_DIST,
	RANDOM_IN_RANGE,
	TABLE_LOOKUP_QUERY,
	TABLE_LOOKUP_INSERT,
}
