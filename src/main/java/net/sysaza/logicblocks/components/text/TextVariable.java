/*
 * Named text variable with an optional look-up name. Its factory accepts text data types with the
 * variable value type, requires a non-empty name, and otherwise passes the builder down the chain.
 * The value itself is held, set and displayed by the Text base class.
 */
package net.sysaza.logicblocks.components.text;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a class for dealing with Text-Variable-type components.
 */
public class TextVariable extends Text implements Variable {

	private String name;

	private TextVariable(final NwContext nwCtx, final String name, final String lookupName) {
		super(nwCtx, lookupName);
		this.name = name;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			// The data type is checked before the value type, in the same order as TextField.
			if (DataUtils.checkIfTextType(builder.getDataType())) {
				if (StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())) {
					// A matching builder without a name throws instead of falling through, so no
					// later factory sees it.
					if (StringUtils.isEmpty(builder.getName())) {
						throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.TEXT_VARIABLE_CREATION);
					}
					// The look-up name may be null or empty, in which case display shows the raw
					// value.
					return new TextVariable(nwCtx, builder.getName(), builder.getLookupName());
				}
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

	@Override
	public String getName() {
		return this.name;
	}

}
