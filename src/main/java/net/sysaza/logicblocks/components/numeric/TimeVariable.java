/*
 * Represents a named time variable in a logic block whose value is held as a whole number and read
 * back as a Long. The Factory claims builders whose data type is time and value type is variable,
 * and requires a non-empty name. All other builders are handed down the chain. Unlike a time
 * field, the variable is bound to no document source or data item.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TimeVariable extends Time implements Variable {

	private final String name;

	private TimeVariable(final NwContext nwCtx, final String name) {
		super(nwCtx, null, 0, 0);
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Long getValue() {
		return this.getLongValue();
	}

	@Override
	protected PrecisionNumber initializePrecisionNumber() {
		// Zero data precision makes setValue round half up to whole numbers, so 59.5 becomes 60.
		// Zero display precision prints no decimals.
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
				&& StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType()))
			{
				// A null or empty name stops creation with TIME_VARIABLE_CREATION.
				if (StringUtils.isEmpty(builder.getName())) {
					throw new NwLogicBlockComponentException(
						LogicBlockExecutionErrorCode.TIME_VARIABLE_CREATION);
				}
				else {
					return new TimeVariable(nwCtx, builder.getName());
				}
			}
			else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
