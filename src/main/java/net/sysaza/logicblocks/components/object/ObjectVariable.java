/*
 * Named object variable. Its factory accepts builders marked variable with an object or picture
 * data type, requires a non-empty name, and otherwise defers to the next factory in the chain. The
 * value is stored and parsed through the Object base class, and getName returns the name.
 */
package net.sysaza.logicblocks.components.object;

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

/**
 * This is a class for dealing with Object-Variable-type components.
 */
public class ObjectVariable extends Object implements Variable {

	/**
	 * Only set in the constructor; there is no setter.
	 */
	private String name;

	private ObjectVariable(final String name) {
		this.name = name;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())) {
				if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(), LBDataType.OBJECT.getDataType(), LBDataType.PICTURE.getDataType())) {
					// A matching builder without a name is an error rather than a fall-through, so
					// a later factory never sees it.
					if (StringUtils.isEmpty(builder.getName())) {
						throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.OBJECT_VARIABLE_CREATION);
					}
					// The name is kept exactly as the builder gives it.
					return new ObjectVariable(builder.getName());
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
