/*
 * Maps report-query join types to lowercase text values and to SQL join clauses. A static map
 * keyed by each constant's value is built once at class load, so getEnum can resolve text back to
 * a constant while getSqlValue gives the SQL keywords.
 */
package net.sysaza.reporting.query;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum NwReportQueryJoinType {
	INNER("inner"),
	LEFT_OUTER("leftouter");

	private final String joinType;
	private static final Map<String , NwReportQueryJoinType> ENUM_MAP;

	/**
	 * Keys are each constant's getValue(), so two constants sharing a value would make
	 * toUnmodifiableMap throw while the class initialises.
	 */
	private static Map<String , NwReportQueryJoinType> createMap()
	{ return Stream.of(values()).collect(Collectors.toUnmodifiableMap(NwReportQueryJoinType::getValue, e -> e)); }

	static { ENUM_MAP = createMap(); }

	NwReportQueryJoinType()
	{ this.joinType = name(); }

	NwReportQueryJoinType(final String inJoinType)
	{ joinType = inJoinType; }

	/**
	 * The input is lowercased before lookup, so "INNER" or "Inner" both give INNER; an unknown
	 * name such as "left_outer" gives null rather than an exception.
	 */
	@NwDataEnumValueOf
	public static NwReportQueryJoinType getEnum(@NonNull final String name)
	{ return ENUM_MAP.get(name.toLowerCase()); }

	public static String getSqlValue(@NonNull final NwReportQueryJoinType type) {
		if (type == INNER) { return "INNER JOIN"; }
		if (type == LEFT_OUTER) { return "LEFT OUTER JOIN"; }

		throw new IllegalArgumentException("Invalid type:" + type);
	}

	public String getValue()
	{ return joinType; }

	@Override
	public String toString()
	{ return getValue(); }
}
