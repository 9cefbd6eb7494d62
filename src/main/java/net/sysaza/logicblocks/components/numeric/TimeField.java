/*
 * Represents a time stored in a data item of a document source, identified by source, table and
 * data item names. Its number is kept with zero decimals, and getValue reads it as a Long. Text
 * and display forms both go through Time.getDisplayValue, which applies the data item's time
 * pattern unless the item is a duration. When that data item lookup fails, getDisplayValue falls
 * back to the plain precision number, while getTextValue raises a runtime error instead. The
 * Factory claims time field builders and takes the table from the source's DSN.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TimeField extends Time implements Field {

	private final String docSourceName;
	private final String tableName;
	private final String dataItemName;

	private TimeField(
		final NwContext context,
		final String docSourceName,
		final String tableName,
		final String dataItemName)
	{
		super(context, null, 0, 0);
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
	}

	@Override
	public Long getValue() {
		return this.getLongValue();
	}

	@Override
	public String getDisplayValue() {
		try {
			return getDisplayValue(
				this.nwContext,
				this.tableName,
				this.dataItemName,
				this.getLongValue());
		}
		catch (final NwException e) {
			// The lookup failure is only traced, together with the logic block call stack, so a
			// display value is still returned.
			NwServerLogger.trace(
				() -> "Unable to get DataDictBuilder for " + this.dataItemName
					+ " in table " + this.tableName
					+ ". Logic block stack "
					+ this.nwContext.getLBContext().getLogicBlockCallStack().getStackTraceForLogging());
			// The fallback is PrecisionNumber's own formatting, which rounds to the zero-decimal
			// display precision.
			return this.getPrecisionNumber().getDisplayValue();
		}
	}

	@Override
	public @Nullable String getTextValue() throws NwSysLBRunTimeException {
		try {
			return getDisplayValue(
				this.nwContext,
				this.tableName,
				this.dataItemName,
				this.getLongValue());
		}
		catch (final NwException e) {
			// Text conversion has no fallback, unlike display: the lookup error becomes
			// TIME_TO_TEXT.
			throw new NwSysLBRunTimeException(e, LogicBlockExecutionErrorCode.TIME_TO_TEXT);
		}
	}

	@Override
	public String getDocSourceName() {
		return this.docSourceName;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	@Override
	public String getDataItemName() {
		return this.dataItemName;
	}

	@Override
	protected PrecisionNumber initializePrecisionNumber() {
		// Zero data precision makes PrecisionNumber.setValue round every assigned value half up to
		// a whole number, so 45.5 becomes 46.
		return new PrecisionNumber(null, 0, 0);
	}

	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
			@NonNull final NwContext nwCtx,
			final Component.ImmutableBuilder builder,
			@NonNull final LogicBlockDSNProvider dsnProvider,
			final LogicBlockComponentProvider componentProvider)
		{
			if (StringUtils.equalsIgnoreCase(Component.LBDataType.TIME.getDataType(), builder.getDataType())
				&& StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType()))
			{
				try {
					// The table name stored on the field is the table schema of the builder's
					// document source DSN.
					return new TimeField(
						nwCtx,
						builder.getDocSourceName(),
						dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),
						builder.getDataItemName());
				}
				catch (final NwSysLBRunTimeException e) {

					// Only an NwSysLBRunTimeException from the DSN lookup is caught here. The
					// wrapped error is logged at info level and then thrown.
					final NwLogicBlockComponentException ex = new NwLogicBlockComponentException(
						e,
						LogicBlockExecutionErrorCode.TIME_FIELD_CREATION,
						builder.getDocSourceName(),
						builder.getDataItemName());

					NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);

					throw ex;
				}
			}
			else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
