/*
 * Represents one sort entry of a report query, a field name with ascending or descending order, in
 * a form the data annotations can serialize. toString and fromString convert between these objects
 * and a compact comma-separated text where a leading minus marks descending order, so "-date,name"
 * becomes DESC date then ASC name, and those entries print back as "-date" and "name". Equality
 * and hashing use both the order and the field name.
 */
package net.sysaza.reporting.query;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class NwReportQuerySort {
	/**
	 * Kept as text under "order"; the enum's toString yields "ASC" or "DESC".
	 */
	@NwDataField(key = "order", type = NwDataFieldType.TEXT, required = true)
	private QuerySortOrder sortOrder;

	@NwDataField(key = "field", type = NwDataFieldType.TEXT, required = true)
	private String fieldName;

	public enum QuerySortOrder {
		ASC("ASC"), DESC("DESC");

		private final String order;

		QuerySortOrder(final String inOrder)
		{ order = inOrder; }

		@Override
		public String toString()
		{ return order; }
		}

	public NwReportQuerySort() {
		// Used for JSON Serialization
	}

	public NwReportQuerySort(@NonNull final QuerySortOrder sortOrder, @NonNull final String fieldName) {
		this.sortOrder = sortOrder;
		this.fieldName = fieldName;
	}

	@Override
	public String toString()
	{ return (sortOrder.equals(QuerySortOrder.DESC) ? "-" : "") + fieldName; }

	/**
	 * Returns null for null or empty input. Each comma-separated piece is used as it stands apart
	 * from removing one leading minus, so spaces are not trimmed and a lone "-" gives DESC with an
	 * empty field name.
	 */
	public static @Nullable List<NwReportQuerySort> fromString(@Nullable final String oldStyleSort) {
		if (StringUtils.isEmpty(oldStyleSort))
		{ return null; }

		final String[] sorts = oldStyleSort.split(",");

		// Reached when the input holds only commas, e.g. ",,", since split drops trailing empty
		// strings and leaves an empty array.
		if (sorts.length == 0)
		{ return null; }

		return Arrays.stream(sorts)
					 .map(oldSortStr -> oldSortStr.startsWith("-") ? new NwReportQuerySort(QuerySortOrder.DESC,
																							oldSortStr.substring(1))
																   : new NwReportQuerySort(QuerySortOrder.ASC,
																						   oldSortStr))
					 .collect(Collectors.toList());
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
		{ return true; }

		if (!(o instanceof NwReportQuerySort))
		{ return false; }

		final NwReportQuerySort that = (NwReportQuerySort) o;
		// Enum constants are compared by identity; fieldName is dereferenced here, so it must be
		// non-null.
		return sortOrder == that.sortOrder && fieldName.equals(that.fieldName);
	}

	@Override
	public int hashCode()
	{ return Objects.hash(sortOrder, fieldName); }
}
