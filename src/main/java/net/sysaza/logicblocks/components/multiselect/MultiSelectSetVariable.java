/*
 * Gives a multi-select component a name so logic blocks can use it as a variable. It starts with
 * no values until something is set or added. The Factory claims builders with lookup type MULTIPLE
 * and value type VARIABLE and passes any others down the chain.
 */
package net.sysaza.logicblocks.components.multiselect;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractLookupTypes;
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

public class MultiSelectSetVariable extends MultiSelectSet implements Variable {

	private final String name;

	private MultiSelectSetVariable(final NwContext nwContext, final LBDataType dataType, final String name, String lookupName) {
		super(nwContext, dataType, lookupName);
		this.name = name;
	}

	/**
	 * Returns the variable name, which MultiSelectSet also puts into its display-value error.
	 */
	@Override
	public String getName() {
		return this.name;
	}

	public static class Factory extends BuilderChain {

		@Override
        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(LBContractLookupTypes.MULTIPLE.enumValueFrom(), builder.getLookupType())
					&& StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())) {
				// A null or empty name fails with MSL_VARIABLE_CREATION rather than falling
				// through to other factories.
				if (!StringUtils.isEmpty(builder.getName())) {
                    // only text and number data types are supported
                    if (DataUtils.checkIfTextType(builder.getDataType()) || StringUtils.equalsIgnoreCase(builder.getDataType(), LBDataType.NUMBER.getDataType())) {
                        // The matched LBDataType decides whether values are stored as text or as
                        // Double.
                        return new MultiSelectSetVariable(nwCtx, LBDataType.get(builder.getDataType()), builder.getName(), builder.getLookupName());
                    } else {
                        throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.MSL_DATA_TYPE, builder.getDataType());
                    }
                }
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.MSL_VARIABLE_CREATION);
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

}
