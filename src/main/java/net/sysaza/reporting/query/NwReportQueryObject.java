package net.sysaza.reporting.query;

import java.util.List;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class NwReportQueryObject {
	public static final String DATA_SHAPE_KEY = "dataShape";

	public static final String FILTER_KEY = "nwFilter";

	public static final String SORT_KEY = "nwSort";

	/**
	 * The only field flagged required; filter and sort are declared nullable and may stay unset.
	 */
	@NwDataField(key = DATA_SHAPE_KEY, type = NwDataFieldType.OBJECT, required = true)
	private NwReportDataShape dataShape;

	@NwDataField(key = FILTER_KEY, type = NwDataFieldType.OBJECT, nullable = true)
	private Document filter;

	/**
	 * Stored under nwSort as a subtable whose rows are NwReportQuerySort entries.
	 */
	@NwDataField(key = SORT_KEY, type = NwDataFieldType.SUBTABLE, nullable = true)
	private List<NwReportQuerySort> sort;

	public NwReportQueryObject() {
		// This constructor should be used from deserialization from JSON
	}

	public NwReportQueryObject(@NonNull final NwReportDataShape dataShape, @Nullable final Document filter,
							   @Nullable final List<NwReportQuerySort> sort) {
		this.dataShape = dataShape;
		this.filter = filter;
		this.sort = sort;
	}

	public NwReportDataShape getDataShape()
	{ return dataShape; }

	public Document getFilter()
	{ return filter; }

	public List<NwReportQuerySort> getSort()
	{ return sort; }

	/**
	 * @return Note that this is a bson Document not a java.util.Map
	 */
	public Document toDocument() {
		try {
			return NwDataUtils.objectToDocument(this);
		}
		catch (final NwSysDataUtilsException ex) {
			// The error carries the data shape's name, which is read from dataShape at this point.
			throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_SERIALIZING_QUERY_OBJECT,
												  dataShape.getName());
		}
	}

	@Override
	public String toString() {
		try {
			return NwDataUtils.objectToDocument(this).toJson();
		}
		catch (final NwSysDataUtilsException ex) {
			NwServerLogger.error("Error serializing NwQueryObject: " + NwExceptionUtils.prettyStackTrace(ex));

			throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_SERIALIZING_QUERY_OBJECT);
		}
		}
}
