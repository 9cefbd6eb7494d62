package net.sysaza.dataaccess.logicblocks;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.CurrencyTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.metadata.CurrencyPrecision;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@LogicBlocks
public class LogicBlockRunTimeHelpers
{
	private static @NonNull ZonedDateTime systemDateTimeMath(@NonNull ZonedDateTime inputDateTime, @NonNull final String modType)
			throws NwSysLBRunTimeException
	{
		errorIfValueIsNull("inputDateTime", inputDateTime);
		errorIfValueIsNull("modType", modType);
		// The time is dropped first, so every system modifier returns midnight in the input's
		// zone.
		inputDateTime = inputDateTime.truncatedTo(ChronoUnit.DAYS);
		switch (modType.toLowerCase())
		{
			case "firstdayofmonth":
				return inputDateTime.with(TemporalAdjusters.firstDayOfMonth());
			case "lastdayofmonth":
				return inputDateTime.with(TemporalAdjusters.lastDayOfMonth());
			case "firstdayofyear":
				return inputDateTime.with(TemporalAdjusters.firstDayOfYear());
			case "lastdayofyear":
				return inputDateTime.with(TemporalAdjusters.lastDayOfYear());
			case "firstdayofweek":
				// Weeks run Sunday to Saturday. A Sunday input maps to itself here, and a Saturday
				// input maps to itself for the last day.
				return inputDateTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
			case "lastdayofweek":
				return inputDateTime.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
			case "firstdayofcalendarquarter":
				// Moves to the quarter's first month, then its first day, e.g. 14 Aug maps to 1
				// Jul.
				return inputDateTime.with(inputDateTime.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters.firstDayOfMonth());
			case "lastdayofcalendarquarter":
				ZonedDateTime firstDayOfQuarter = inputDateTime.with(inputDateTime.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters
					.firstDayOfMonth());
				// The last quarter day is the end of the month two months after the quarter start,
				// e.g. 1 Jul gives 30 Sep.
				return firstDayOfQuarter.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth());
			default:
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_SYSTEM_MODIFIER, modType);
		}
	}

	private static @NonNull ZonedDateTime addDateTime(@NonNull final ZonedDateTime inputDateTime, @NonNull final String modType, final long modValue)
			throws NwSysLBRunTimeException
	{
		errorIfValueIsNull("inputDateTime", inputDateTime);
		errorIfValueIsNull("modType", modType);
		switch (modType.toLowerCase())
		{
			case "day":
				return inputDateTime.plusDays(modValue);
			case "week":
				return inputDateTime.plusWeeks(modValue);
			case "month":
				return inputDateTime.plusMonths(modValue);
			case "year":
				return inputDateTime.plusYears(modValue);
			case "duration":
				// "duration" values are milliseconds, not days.
				return inputDateTime.plus(modValue, ChronoUnit.MILLIS);
			default:
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_MODIFIER, modType);
		}
	}

	@LogicBlocks
	public static @NonNull ZonedDateTime dateTimeMath(@NonNull final ZonedDateTime inputDateTime, @NonNull final String mathOperation,
			@NonNull final String modType, @Nullable final Object modValue)
			throws NwException
	{
		errorIfValueIsNull("inputDateTime", inputDateTime);
		errorIfValueIsNull("mathOperation", mathOperation);
		if ("system".equalsIgnoreCase(mathOperation))
		{
			return systemDateTimeMath(inputDateTime, modType);
		}
		else if ("add".equalsIgnoreCase(mathOperation))
		{
			final long safeModValue = LogicBlockDataUtils.getSafeLong(modValue);

			return addDateTime(inputDateTime, modType, safeModValue);
		}
		else if ("subtract".equalsIgnoreCase(mathOperation))
		{
			// Subtraction reuses addition with a negated amount. getSafeLong of Long.MIN_VALUE
			// would stay negative after negation.
			final long safeModValue = LogicBlockDataUtils.getSafeLong(modValue) * -1L;

			return addDateTime(inputDateTime, modType, safeModValue);
		}
		else
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_MATH_OPERATOR, mathOperation);
		}
	}

	// /////
	// Methods associated with the DateTime components and their conversion to and from Strings
	// /////

	@LogicBlocks
	public static @NonNull ZonedDateTime convertDateTimeStringToZonedDateTime(final String dateTime)
			throws NwSysLBRunTimeException
	{
		final ZonedDateTime zonedDateTime = NwDateUtils.toZonedDateTime(dateTime);
		final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
		if (zonedDateTime != null)
		{
			return zonedDateTime;
		}
		else
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATETIME_FORMAT_CORRECT_FORMAT, dateTime,
					dateTimeFormatter.toString());
		}
	}

	@LogicBlocks
	public static String convertZonedDateTimeToDateTimeString(final ZonedDateTime zonedDateTime)
	{
		return NwDateUtils.toISODateTime(zonedDateTime);
	}

	@LogicBlocks
	public static Date dateMath(final Object iDate, @NonNull String mathOperation, @NonNull final String opUnit, Object opValue)
			throws NwSysLBRunTimeException
	{
		errorIfStringIsEmpty("mathOperation", mathOperation);
		errorIfStringIsEmpty("opUnit", opUnit);
		if (iDate == null)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.NULL_DATE_IN_DATE_MATH);
		}
		if (opValue instanceof Component)
		{
			opValue = ((Component) opValue).getValue();
		}
		// This is only a placeholder, since every path either assigns a value or throws. An
		// unknown opUnit falls to default and returns the unchanged date with its time removed.
		Date resultDate = new Date();
		try
		{
			// The time of day is dropped before the arithmetic, so results are whole dates except
			// for "duration".
			final Date workDate = getDateValueNoTime(iDate);
			switch (mathOperation.toLowerCase())
			{
				case "sum":
				case "plus":
				case "add":
					mathOperation = "add";
					break;
				case "subtract":
				case "minus":
				case "sub":
					mathOperation = "sub";
					break;
				case "system":
					// leave mathOperation as system
					mathOperation = "system";
					break;
				default:
					throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_DATE_MATH_OPERATION);
			}
			if ("system".equalsIgnoreCase(mathOperation))
			{
				resultDate = getSystemDate(opUnit, workDate);
			}
			else
			{
				int safeOpValue = LogicBlockDataUtils.getSafeInteger(opValue);
				if ("sub".equals(mathOperation))
				{
					// Negation turns subtraction into addition for all units, "duration" included.
					safeOpValue = safeOpValue * -1;
				}
				switch (opUnit.toLowerCase())
				{
					case "day":
					case "days":
						resultDate = DateUtils.addDays(workDate, safeOpValue);
						break;
					case "month":
					case "months":
						resultDate = DateUtils.addMonths(workDate, safeOpValue);
						break;
					case "week":
					case "weeks":
						resultDate = DateUtils.addWeeks(workDate, safeOpValue);
						break;
					case "year":
					case "years":
						resultDate = DateUtils.addYears(workDate, safeOpValue);
						break;
					case "duration":
						resultDate = DateUtils.addMilliseconds(workDate, safeOpValue);
						break;
					default:
						break;
				}
			}
		}
		catch (final Exception ex)
		{
			// Every failure is wrapped as DATE_MATH_ERROR, including the
			// INVALID_DATE_MATH_OPERATION thrown inside this try block.
			throw new NwSysLBRunTimeException(ex, true, NwSysLBRunTimeException.ErrorCode.DATE_MATH_ERROR);
		}
		return resultDate;
	}

	@LogicBlocks
	public static Object multiSelectFieldActions(final String assignAction, final Object inputObject, final Object outputObject,
			String inputLookupType, String outputLookupType, final String inputDataType, final String outputDataType)
			throws NwSysLBRunTimeException
	{
		// Simple validation of the lookup types and data types; non-array values are allowed
		// on plain text fields.

		// validation occurs on the input field
		if (inputLookupType == null)
		{
			inputLookupType = StringUtils.EMPTY;
		}
		if (outputLookupType == null)
		{
			outputLookupType = StringUtils.EMPTY;
		}
		if (!inputLookupType.isEmpty())
		{
			// If we have a lookup type on the input field, make sure it is a valid one
			if (!("single".equalsIgnoreCase(inputLookupType) || "multiple".equalsIgnoreCase(inputLookupType)))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_LOOKUP_TYPE_INPUT,
						inputLookupType);
			}
		}
		else if (!("text".equalsIgnoreCase(inputDataType) || "number".equalsIgnoreCase(inputDataType)))
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_DATA_TYPE_INPUT, inputDataType);
		}

		if (!outputLookupType.isEmpty())
		{
			// if we have a lookup type on the output field, make sure it is a valid one
			if (!("single".equalsIgnoreCase(outputLookupType) || "multiple".equalsIgnoreCase(outputLookupType)))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_LOOKUP_TYPE_OUTPUT,
						outputLookupType);
			}
		}
		else if (!("text".equalsIgnoreCase(outputDataType) || "number".equalsIgnoreCase(outputDataType)))
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_ASSIGN_INVALID_DATA_TYPE_OUTPUT, outputDataType);
		}

		final List<Object> resultMS = multiSelectFieldActions(assignAction, inputObject, outputObject);

		// plain text or number outputs without lookups, and single lookups, only get the first value
		if (StringUtils.isEmpty(outputLookupType) &&
				StringUtils.equalsAnyIgnoreCase(outputDataType, "text", "number") ||
				StringUtils.equalsIgnoreCase(outputLookupType, "single"))
		{
			if (resultMS.isEmpty())
			{
				return null;
			}
			return resultMS.get(0);
		}
		return resultMS;
	}

	/**
	 * Constantly return a ArrayList of the combination, regardless of parameter type.
	 */
	@LogicBlocks
	public static List<Object> multiSelectFieldActions(final String assignAction, final Object inputObject, final Object outputObject)
			throws NwSysLBRunTimeException
	{
		List<Object> inputValues;
		List<Object> outputValues;
		try
		{
			if (inputObject == null)
			{
				inputValues = new ArrayList<>();
			}
			else if (inputObject instanceof Number)
			{
				inputValues = new ArrayList<>();
				inputValues.add(inputObject);
			}
			else if (inputObject instanceof String)
			{
				inputValues = new ArrayList<>();
				inputValues.addAll(LogicBlockRunTimeHelpers.plainTextToMultiselect(inputObject.toString()));
			}
			else
			{
				// Any input other than null, Number or String must be an ArrayList, or the cast
				// fails and becomes MULTI_SELECT_UNCONVERTABLE_TO_ARRAYLIST. The caller's list is
				// used directly, not copied.
				final ArrayList<Object> in = (ArrayList<Object>) inputObject;
				inputValues = in;
			}

			if (outputObject == null)
			{
				outputValues = new ArrayList<>();
			}
			else if (outputObject instanceof String || outputObject instanceof Number)
			{
				outputValues = new ArrayList<>();
				outputValues.add(outputObject);
			}
			else
			{
				// The output list is used in place, so "clear", "add" and "remove" change the
				// caller's ArrayList as well as the returned value.
				final ArrayList<Object> ou = (ArrayList<Object>) outputObject;
				outputValues = ou;
			}
		}
		catch (final Exception ex)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MULTI_SELECT_UNCONVERTABLE_TO_ARRAYLIST);
		}

		switch (assignAction)
		{
			case "clear":
				outputValues.clear();
				break;
			case "add":
				for (final Object inputValue : inputValues)
				{
					// "add" skips values already present, but duplicates inside the input itself
					// are only added once because each added value is then found by contains.
					if (!outputValues.contains(inputValue))
					{
						outputValues.add(inputValue);
					}
				}
				break;
			case "remove":
				for (final Object inputValue : inputValues)
				{
					// remove(Object) drops only the first equal element per input value. Number
					// inputs are boxed, so the Object overload is used rather than removal by
					// index.
					outputValues.remove(inputValue);
				}
				break;
			// "set" falls through to default, so any unknown action also replaces the output with
			// a fresh copy of the inputs. A null action throws NullPointerException from the
			// switch.
			case "set":

			default:
				outputValues = new ArrayList<>();
				outputValues.addAll(inputValues);
				break;
		}
		return outputValues;
	}

	@LogicBlocks
	public static String objectToString(Object iString)
			throws NwSysLBRunTimeException
	{
		if (iString instanceof Component)
		{
			iString = ((Component) iString).getValue();
		}
		if (iString == null)
		{
			return null;
		}

		try
		{
			final String isoString = String.valueOf(iString);
			return isoString;
		}
		catch (final Exception ex)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_STRING_CONVERSION);
		}
	}

	@LogicBlocks
	public static String multiselectToPlainText(Object iString) throws NwSysLBRunTimeException
	{
		if (iString instanceof Component)
		{
			iString = ((Component) iString).getValue();
		}
		if (iString == null)
		{
			return null;
		}

		String isoString;
		if (iString instanceof List)
		{
			try
			{
				isoString = String.valueOf(iString);
			}
			catch (final Exception ex)
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_STRING_CONVERSION);
			}
			// Drops the brackets from List.toString, so [a, b] becomes "a, b". An empty list gives
			// "".
			isoString = isoString.substring(1, isoString.length() - 1);
		}
		else
		{
			isoString = objectToString(iString);
		}

		return isoString;
	}

	@LogicBlocks
	public static List<String> plainTextToMultiselect(final @Nullable String iString)
	{
		final List<String> multiselectValues = new ArrayList<>();
		if (iString == null)
		{
			return multiselectValues;
		}

		// Empty pieces are skipped before trimming, so whitespace-only pieces still produce ""
		// entries, e.g. "a, ,b" gives a, "", b.
		final String[] subStrings = iString.split(",");
		for (String subString : subStrings)
		{
			if (StringUtils.isNotEmpty(subString))
			{
				subString = subString.trim();
				multiselectValues.add(subString);
			}
		}
		return multiselectValues;
	}

	@LogicBlocks
	public static String convertCurrencyToStringFormat(final NwContext context, Object currency, Object subType)
			throws NwSysLBRunTimeException
	{
		if (currency instanceof Currency)
		{
			currency = ((Currency) currency).getValue();
		}

		if (currency == null)
		{
			return NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "NO_DISPLAY_CURRENCY");
		}

		String valueSubType = "";
		if (subType instanceof String)
		{
			valueSubType = (String) subType;
		}

		if (StringUtils.isEmpty(valueSubType))
		{
			valueSubType = "";
		}

		if (valueSubType.equalsIgnoreCase("code"))
		{
			final String prefix = NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "CURRENCY_CODE");
			String currencyCode;
			if (currency instanceof String)
			{
				// A bare String is treated as the currency code itself.
				return prefix + " " + currency;
			}
			if (currency instanceof Document)
			{
				currencyCode = ((Document) currency).getString("CurrencyCode", "");
				return prefix + " " + currencyCode;
			}
		}

		// If the subtype is "code" but the value is neither a String nor a Document, we fall
		// through and report INVALID_CURRENCY.
		if (!(currency instanceof Document))
		{
			return NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "INVALID_CURRENCY");
		}

		final Document currencyVal = (Document) currency;
		if (!currencyVal.containsKey("CurrencyValue"))
		{
			return NwMessageUtils.getLocalizedMessage(context.getLocale(), "logicblock", "NO_CURRENCY");
		}

		// -999 marks a value that could not be read as a number
		final long currencyValue = LogicBlockDataUtils
				.getSafeNumber(currencyVal.get("CurrencyValue"), Double.valueOf(-999.0))
				.longValue();
		final int currencyDecimal = currencyVal.getInteger("CurrencyDecimals", 0);
		final String currencyCode = currencyVal.getString("CurrencyCode", "");

		final StringBuilder outputValue = new StringBuilder();

		// The -999 sentinel leaves the digit buffer empty, so the decimal handling below then
		// produces only zeros, e.g. "0.00" for 2 decimals.
		if (currencyValue != -999L)
		{
			outputValue.insert(0, currencyValue);
		}

		if (currencyDecimal != 0)
		{
			// The reverse, append, reverse sequence pads on the left, since StringBuilder only
			// appends at the end. A negative value keeps its '-' inside the padded digits.
			if (outputValue.length() < currencyDecimal)
			{
				outputValue.reverse();
				while (outputValue.length() < currencyDecimal)
				{
					outputValue.append('0');
				}
				outputValue.reverse();
			}
			// Splits the unscaled value into integer and fraction, e.g. 12345 with 2 decimals
			// gives "123.45". Shorter digit strings are first left-padded with zeros, so 5 with 3
			// decimals becomes "005", then ".005".
			outputValue.insert(outputValue.length() - currencyDecimal, ".");

			// A value with no integer digits gets a leading zero, turning ".005" into "0.005".
			if (outputValue.charAt(0) == '.')
			{
				outputValue.insert(0, "0");
			}
		}

		if (valueSubType.equalsIgnoreCase("value"))
		{
			return outputValue.toString();
		}
		// Puts the currency code in front. The trim removes the leading space when the code is
		// empty.
		outputValue.insert(0, " ").insert(0, currencyCode);

		return outputValue.toString().trim();
	}

	@LogicBlocks
	public static String getTypeAheadValue(final NwContext nwCtx, final String compositeControl)
			throws NwException
	{
		final LogicBlockBasicQueryExecutionWrapper queryWrapper = new LogicBlockBasicQueryExecutionWrapper(nwCtx, "TableSchemas");
		queryWrapper.addStandardQueryFilter("TableSchema", compositeControl);
		try
		{
			final List<Document> resultList = queryWrapper.fetchNext();
			if (resultList.isEmpty())
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TABLESCHEMA, compositeControl);
			}
			// should really be only a single item
			final Document compControl = resultList.get(0);
			if (!compControl.containsKey("LookupField"))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.MISSING_TYPEAHEAD, compositeControl);
			}
			final String lookAhead = compControl.getString("LookupField");
			if (StringUtils.isEmpty(lookAhead))
			{
				throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_TYPEAHEAD_WITHCC, compositeControl);
			}
			return lookAhead;
		}
		finally
		{
			// The wrapper is closed on both the return path and the error paths.
			queryWrapper.close();
		}
	}

	/**
	 * Retrieves the storedDecimals for a table / data item without requiring
	 * document construction.
	 */
	private static int getCurrencyDecimals(final NwContext nwCtx, final String currencyCode, final String table, final String dataItem)
			throws NwException
	{
		CurrencyPrecision decimals = null;
		if (!StringUtils.isAnyEmpty(table, dataItem))
		{
			final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
			final DataDictBuilder dataDictBuilder = bdm.getDataItem(dataItem);

			if (dataDictBuilder != null)
			{
				if (dataDictBuilder.getValidator() instanceof CurrencyTypeHandler)
				{
					decimals = CurrencyPrecision.getDecimalPrecision(nwCtx, currencyCode,
							((CurrencyTypeHandler) dataDictBuilder.getValidator()).getAssociatedProfileGroup());
				}
			}
		}
		if (decimals == null)
		{ // Could not retrieve table or dataitem information, look up without a profile group
			// This is the fallback when the table or data item is blank, unknown, or not a
			// currency field.
			decimals = CurrencyPrecision.getDecimalPrecision(nwCtx, currencyCode, null);
		}

		return decimals.getStoredDecimals();
	}

	@LogicBlocks
	public static String convertNameAddressToString(Object value, final String typeAhead)
			throws NwSysLBRunTimeException
	{
		if (StringUtils.isEmpty(typeAhead))
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.EMPTY_TYPEAHEAD);
		}
		if (value instanceof Component)
		{
			value = ((Component) value).getValue();
		}
		if (value == null)
		{
			return null;
		}
		if (value instanceof Document)
		{
			return ((Document) value).getString(typeAhead, "");
		}
		throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.INVALID_TYPE);
	}

	@LogicBlocks
	public static double getSafeDivisor(final double input)
			throws NwSysLBRunTimeException
	{
		// BigDecimal comparison treats 0.0 and -0.0 both as zero, so either is rejected.
		final BigDecimal inputValue = BigDecimal.valueOf(input);
		if (inputValue.compareTo(BigDecimal.ZERO) == 0)
		{
			throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DIVIDE_BY_ZERO);
		}
		return inputValue.doubleValue();
	}

	@LogicBlocks
	public static boolean isHeaderDetail(String docSourceName, final String hdHeaderSchemaName,
			final String hdDetailSchemaName, final String logicBlockArchetype)
	{
		if (docSourceName == null || hdHeaderSchemaName == null ||
				hdDetailSchemaName == null || logicBlockArchetype == null)
		{
			return false;
		}

		// This is true only for the "hd" archetype when the source matches the header or detail
		// schema name, ignoring case.
		return (logicBlockArchetype.equalsIgnoreCase("hd")) && (
				docSourceName.equalsIgnoreCase(hdDetailSchemaName) ||
						docSourceName.equalsIgnoreCase(hdHeaderSchemaName));
	}

}
