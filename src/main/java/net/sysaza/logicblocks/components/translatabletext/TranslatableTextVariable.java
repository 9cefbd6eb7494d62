/*
 * Represents a named logic-block variable that holds translatable text. The nested Factory creates
 * it in the builder chain when the value type is variable and the data type is one of the three
 * translatable text types. All value reads and writes come from the parent class, and the name is
 * the only state added here.
 */
package net.sysaza.logicblocks.components.translatabletext;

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

public class TranslatableTextVariable extends TranslatableText implements Variable {
	/**
	 * Comes from the builder and is checked to be non-empty before construction.
	 */
	private final String name;
	
	private TranslatableTextVariable(NwContext nwContext, String name) {
		super(nwContext);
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
				net.sysaza.logicblocks.components.Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {
			
			if (StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())
					&& StringUtils.equalsAnyIgnoreCase(
							builder.getDataType(),
							LBDataType.TRANSLATABLE_TEXT.getDataType(),
							LBDataType.TRANSLATABLE_TEXT_AREA.getDataType(),
							LBDataType.TRANSLATABLE_TEXT_EDITOR.getDataType())) {
				// A matching builder with a null or empty name stops the chain with an error
				// instead of falling through.
				if (StringUtils.isEmpty(builder.getName())) {
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.TRANSLATABLE_TEXT_VARIABLE_CREATION);
				} else {
					return new TranslatableTextVariable(nwCtx, builder.getName());
				}
			}
			
			// Any other combination of value type and data type is left to later factories.
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}
	}
}
