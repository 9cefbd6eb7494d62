/*
 * Represents a system-supplied time that is worked out on each read rather than stored. The type
 * string is mapped to a TimeSystemType, and getValue supports only NOW, returning the server time
 * in the tenant's time zone through NwTimeUtils.getServerTime. getTextValue and getDisplayValue
 * both render that Long as plain digits, and display wraps any failure in a runtime error that
 * names the component. setValue ignores its argument. The Factory creates a component only for
 * system time builders whose name matches a known TimeSystemType.
 */
package net.sysaza.logicblocks.components.numeric;

import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwSysUtilException;
import net.sysaza.utilities.NwTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TimeSystem extends Time {

	final TimeSystemType type;

	protected TimeSystem(final NwContext context, final String type) {
		super(context, null, -1, -1);

		// getEnum matches names without regard to case and returns null for null or unknown names.
		// A null type is kept here and reported only when getValue runs.
		this.type = TimeSystemType.getEnum(type);
	}

	@Override
	public void setValue(final Object value) {
		// Prevent setting system value
	}

	@Override
	public Long getValue() throws NwSysLBRunTimeException {
		// A null type fails with TIME_SYSTEM_INVALID, and Objects.toString gives the text null for
		// the message.
		if (this.type == null) {
			throw new NwLogicBlockComponentException(
				LogicBlockExecutionErrorCode.TIME_SYSTEM_INVALID,
				Objects.toString(this.type));
		}

		if (this.type == TimeSystemType.NOW) {
			final String timeZone = LogicBlockRunTimeHelpers.getTenantTimeZone(this.nwContext);
			try {
				// The clock is read again on every call, so two reads of the same component can
				// return different values.
				return NwTimeUtils.getServerTime(timeZone);
			}
			catch (final NwSysUtilException e) {
				throw new NwLogicBlockComponentException(
					LogicBlockExecutionErrorCode.FAILURE_RETRIEVING_TIME_NOW);
			}
		}
		else {
			throw new NwLogicBlockComponentException(
				LogicBlockExecutionErrorCode.TIME_SYSTEM_INVALID,
				Objects.toString(this.type));
		}
	}

	@Override
	public @Nullable String getTextValue() throws NwSysLBRunTimeException {
		// The number is rendered as plain digits, not with a time pattern.
		return Long.toString(this.getValue().longValue());
	}

	@Override
	public String getDisplayValue() {
		try {
			return this.getTextValue();
		}
		catch (final NwSysLBRunTimeException e) {
			throw new NwLBRuntimeException(
				e,
				LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_DISPLAY_VALUE,
				this.getName());
		}
	}

	@Override
	protected PrecisionNumber initializePrecisionNumber() {
		return new PrecisionNumber(null, -1, -1);
	}

	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
			@NonNull final NwContext nwCtx,
			final Component.ImmutableBuilder builder,
			@NonNull final LogicBlockDSNProvider dsnProvider,
			final LogicBlockComponentProvider componentProvider)
		{
			// Because of the name check, unknown system names are not claimed here and continue
			// down the chain.
			if (StringUtils.equalsIgnoreCase(ValueType.SYSTEM.enumValueFrom(), builder.getValueType())
				&& StringUtils.equalsIgnoreCase(Component.LBDataType.TIME.getDataType(), builder.getDataType())
				&& TimeSystemType.getEnum(builder.getName()) != null)
			{
				return new TimeSystem(
					nwCtx,
					builder.getName());
			}
			else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
