/*
 * Represents a name held in a named logic block variable rather than a data source field; its
 * value handling comes from Name. The Factory builds one for name data of variable value type
 * without a recognised subtype, and requires a non-empty variable name.
 */
package net.sysaza.logicblocks.components.name;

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

public class NameVariable extends Name implements Variable {
	/**
	 * Returned by getName, which NameAttribute uses as the prefix of its qualified part names.
	 */
	private String name;

	protected NameVariable(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public static class Factory extends BuilderChain {

		public Factory() {
			super();
		}

		@Override
		public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {

			// Same routing as NameField.Factory: requests with a recognised subtype are left for
			// NameAttribute.Factory, other kinds go down the chain.
			if (!StringUtils.equalsIgnoreCase(Component.LBDataType.NAME.getDataType(), builder.getDataType())
					|| !StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())
							|| NameAttribute.NameSubType.getNameSubType(builder.getValueSubType()) != null) {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}

			// A null or empty variable name raises NAME_VARIABLE_CREATION.
			if (!StringUtils.isEmpty(builder.getName())) {
				return new NameVariable(builder.getName());
			} else {
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.NAME_VARIABLE_CREATION);
			}
		}
	}

}
