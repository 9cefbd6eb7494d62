package net.sysaza.logicblocks.components.numeric;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.generationrules.actiontype.exception.NwAppLBActionLeafException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractDataTypes;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.nestedinput.ComponentWithNestedInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwTimeUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base for time components. Values are numbers, and the display text depends on the data item's
 * format.
 */
public abstract class Time extends Numeric {

	protected Time(
		final NwContext context,
		final Double value,
		final int dataPrecision,
		final int displayPrecision)
	{
		super(context, value, dataPrecision, displayPrecision, null);
	}

	/**
	 * Returns the text representation of a time value.
	 * 
	 * @param context
	 *            The context.
	 * @param tableName
	 *            The table of the data item.
	 * @param dataItemName
	 *            The name of the data item of the displayed value.
	 * @param value
	 *            The time value.
	 * @return The value formatted with the data item's time pattern if the
	 *         data item is not a duration, the plain number otherwise, or an
	 *         empty string if there is no value.
	 * @throws NwException
	 */
	public static @NonNull String getDisplayValue(
		final NwContext context,
		final String tableName,
		final String dataItemName,
		final Long value) throws NwException
	{
		// Data-item formatting needs a value and both names. Otherwise a value falls back to its
		// plain number.
		if (value != null && !StringUtils.isAnyEmpty(tableName, dataItemName)) {
			final DataDictBuilder dataItem =
				LogicBlockRunTimeHelpers.getDataItemInfo(
					context,
					tableName,
					dataItemName);

			final String timePattern = dataItem.getDateTimeFormatPattern(context.getLocale());
			// Durations skip the time pattern and are shown as the plain number below.
			if (!dataItem.isDuration()) {
				return NwDateUtils.parseTime(value, timePattern, context.getLocale());
			}
		}

		if (value != null) {
			return String.valueOf(value);
		}

		// Return empty text because no data is available yet.
		return "";
	}

	/**
	 * Sets the value.
	 * <p>
	 * When given a non-empty datetime value, its time part in the time zone
	 * given by the nested input is used.
	 * 
	 * @param value
	 *            The value to set.
	 * @throws NwSysLBRunTimeException
	 *             if the nested input is missing or is not a valid time zone.
	 */
	@Override
	public void setValue(@Nullable final Component value) throws NwSysLBRunTimeException {

		// Only a non-null datetime that carries a nested input is converted here. Every other
		// value goes to the superclass.
		if (value != null
			&& LBContractDataTypes.DATETIME.enumValueFrom()
				.equalsIgnoreCase(value.getComponentInfo().getDataType())
			&& value.getValue() != null
			&& value instanceof ComponentWithNestedInput)
		{
			final ComponentWithNestedInput valueWithNestedInput = (ComponentWithNestedInput) value;
			final Component nestedInput = valueWithNestedInput.getNestedInput();
			if (nestedInput == null) {
				throw new NwSysLBRunTimeException(
					NwAppLBActionLeafException.ErrorCode.ASSIGNMENT_MISSING_TIME_ZONE,
					Component.LBDataType.DATETIME.getDataType(),
					Component.LBDataType.TIME.getDataType());
			}
			final String timeZone = nestedInput.getTextValue();
			// Checking against the known zone ids first means ZoneId.of below cannot fail on an
			// unknown id.
			if (timeZone == null || !ZoneId.getAvailableZoneIds().contains(timeZone)) {
				throw new NwSysLBRunTimeException(
					NwSysLBRunTimeException.ErrorCode.INVALID_TIME_ZONE,
					timeZone);
			}

			// Parse the date time
			final String dateTime = NwDateUtils.toISODateTime(valueWithNestedInput.getValue());
			// The datetime is turned into ISO text first so it can be parsed into a zoned instant.
			ZonedDateTime zonedDateTime = NwDateUtils.toZonedDateTime(dateTime);

			// Change time zone to selected time zone
			zonedDateTime = zonedDateTime.withZoneSameInstant(
				ZoneId.of(nestedInput.getTextValue()));
			// Only the local clock time in the chosen zone is kept; the date is discarded.
			final LocalTime localTime = zonedDateTime.toLocalTime();
			this.getPrecisionNumber()
				.setValue(NwTimeUtils.getTimeValueFromLocalTime(localTime));
		}
		else {
			super.setValue(value);
		}
	}
}
