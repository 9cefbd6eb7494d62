/*
 * A boolean fixed when the builder creates it; later writes are ignored. Its Factory matches the
 * true/false data type together with a constant or system value type, and parses the builder's
 * value text.
 */
package net.sysaza.logicblocks.components.truefalse;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TrueFalseConstant extends TrueFalse {
	private TrueFalseConstant(Boolean value) {
		this.value = value;
	}
	
	/**
	 * The empty override leaves the constant unchanged on assignment and raises no error.
	 */
	@Override
	public void setValue(Object value) {}
	
	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
				@NonNull NwContext nwCtx,
				Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(builder.getDataType(), LBDataType.TRUEFALSE.getDataType())
					&& StringUtils.equalsAnyIgnoreCase(
							builder.getValueType(),
							ValueType.CONSTANT.enumValueFrom(),
							ValueType.SYSTEM.enumValueFrom())) {
				// Boolean.valueOf gives true only for "true" ignoring case; null, empty or any
				// other text yields false.
				return new TrueFalseConstant(Boolean.valueOf(builder.getValue()));
			}
			
			// Other data types or value types are handed to the next link of the chain.
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}
	}
}
