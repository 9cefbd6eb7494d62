/*
 * Holds a fixed time value for logic blocks, read back as a whole-number Long. The Factory claims
 * builders whose data type is time and value type is constant, and turns the builder's value into
 * a number with getSafeNumber. All other builders go down the chain. setValue is overridden to do
 * nothing, so the value given at build time cannot be reassigned through it.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TimeConstant extends Time implements Constant {

	private TimeConstant(final Double value) {
		super(null, value, -1, -1);
	}

	@Override
	public void setValue(final Object value) {
		// prevent setting constant value
	}

	@Override
	public Long getValue() {
		// getLongValue truncates the stored double toward zero, so 3600.9 gives 3600. A null value
		// stays null.
		return this.getLongValue();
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
			if (StringUtils.equalsIgnoreCase(Component.LBDataType.TIME.getDataType(), builder.getDataType())
				&& StringUtils.equalsIgnoreCase(ValueType.CONSTANT.enumValueFrom(), builder.getValueType()))
			{
				try {
					// If getSafeNumber cannot parse the builder value, creation fails with
					// TIME_PARSE_FAILURE, and the parse error itself is not attached.
					return new TimeConstant(LogicBlockDataUtils.getSafeNumber(builder.getValue()));
				}
				catch (NwSysLBRunTimeException e) {
					// Could not parse time constant
					throw new NwLogicBlockComponentException(
						LogicBlockExecutionErrorCode.TIME_PARSE_FAILURE);
				}
			}
			else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
