/*
 * Builds a multi-select component from a fixed value written into the logic block definition. The
 * nested Factory claims builders whose lookup type is MULTIPLE and whose value type is CONSTANT,
 * compared ignoring case. It hands every other builder down the chain.
 */
package net.sysaza.logicblocks.components.multiselect;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractLookupTypes;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MultiSelectSetConstant extends MultiSelectSet implements Constant {

	private MultiSelectSetConstant(final NwContext nwContext, final LBDataType dataType, String value, String lookupName) throws NwSysLBRunTimeException {
		super(nwContext, dataType, lookupName);
		// Every square bracket is stripped wherever it appears, so "[a]" reaches the parser as
		// "a". A null value stays null, and setValue turns it into an empty list.
		if (value != null) {
			value = value.replace("[", "");
			value = value.replace("]", "");
		}
		this.setValue(value);
	}

	public static class Factory extends BuilderChain {

		@Override
        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(LBContractLookupTypes.MULTIPLE.enumValueFrom(), builder.getLookupType())
					&& StringUtils.equalsIgnoreCase(ValueType.CONSTANT.enumValueFrom(), builder.getValueType())) {
				//identify data type
				if (DataUtils.checkIfTextType(builder.getDataType()) || StringUtils.equalsIgnoreCase(builder.getDataType(), LBDataType.NUMBER.getDataType())) {
					// Only text data types and NUMBER reach this point. Parse errors raised by
					// setValue in the constructor are reported as MSL_PARSE_FAILURE together with
					// the raw builder value.
					try {
						return new MultiSelectSetConstant(nwCtx, LBDataType.get(builder.getDataType()), builder.getValue(), builder.getLookupName());
					} catch (NwSysLBRunTimeException e) {
						throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.MSL_PARSE_FAILURE, builder.getValue());
					}
				} else {
					// Any other data type fails here instead of being passed down the chain.
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.MSL_DATA_TYPE, builder.getDataType());
				}
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

}
