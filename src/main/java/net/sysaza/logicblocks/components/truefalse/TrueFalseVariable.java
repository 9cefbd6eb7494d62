/*
 * Named boolean variable for logic blocks. The Factory builds one when the builder has the
 * true/false data type and the variable value type, and it requires a non-empty name. Other
 * builders pass to the next link, and value handling lives in the parent class.
 */
package net.sysaza.logicblocks.components.truefalse;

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

public class TrueFalseVariable extends TrueFalse implements Variable {
	/**
	 * Set only by the constructor, though it is not declared final.
	 */
	private String name;
	
	private TrueFalseVariable(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
				@NonNull NwContext nwCtx,
				Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(builder.getDataType(), LBDataType.TRUEFALSE.getDataType())
					&& StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())) {
				// A null or empty name ends the chain with a creation error.
				if (StringUtils.isEmpty(builder.getName())) {
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.TRUEFALSE_VARIABLE_CREATION);
				} else {
					return new TrueFalseVariable(builder.getName());
				}
			}
			
			// Non-matching builders continue down the chain.
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}
	}
}
