/*
 * Builds named currency variables for logic blocks and, for variables bound to a data item, looks
 * up that item's profile group. The Factory decides the binding. A variable is bound when both its
 * document source and data item are given and the source is neither a planner nor a cube; it then
 * keeps the source name, table schema and data item, and the lookup is turned on. Every other
 * variable is created unbound, with the lookup off. populateAssociatedProfileGroup then reads the
 * data item definition and requires a CurrencyTypeHandler validator.
 */
package net.sysaza.logicblocks.components.currency;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNCube;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNPlanner;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.schemavalidate.CurrencyTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrencyVariable extends Currency implements Variable {
	private final String name;
	private final String docSourceName;
	private final boolean useProfileGroup;
	private final NwContext nwContext;

	/**
	 * tableName and dataItemName are inherited fields; the unbound case passes null for them and
	 * for docSourceName.
	 */
	protected CurrencyVariable(NwContext context, String name, String docSourceName, String tableName, 
			String dataItemName, boolean useProfileGroup) {
		super(context);
		this.name = name;
		this.docSourceName = docSourceName;
		this.dataItemName = dataItemName;
		this.tableName = tableName;
		this.useProfileGroup = useProfileGroup;
		nwContext = context;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String populateAssociatedProfileGroup() {
		// When the variable is unbound this returns null without any lookup.
		if (useProfileGroup) {
			try {
				DataDictBuilder dataItem = LogicBlockRunTimeHelpers.getDataItemInfo(nwContext, tableName, dataItemName);
				// A data item with any other validator is not a currency item, so it is reported
				// with the variable, source and data item names.
				if (dataItem.getValidator() instanceof CurrencyTypeHandler) {
					return ((CurrencyTypeHandler) dataItem.getValidator()).getAssociatedProfileGroup();
				} else {
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.CURRENCY_WRONG_DATA_TYPE,
							name, docSourceName, dataItemName);
				}
			} catch (NwException e) {
				// Lookup failures are wrapped with the source and data item names.
				throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.CURRENCY_VARIABLE_DATA_ITEM,
						docSourceName, dataItemName);
			}
		} else {
			return null;
		}
	}

	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
			// The code and amount sub types are excluded, so those builders are passed down the
			// chain instead of becoming variables.
			if (StringUtils.equalsIgnoreCase(LBDataType.CURRENCY.getDataType(), builder.getDataType())
					&& StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType())
					&& !StringUtils.equalsAnyIgnoreCase(builder.getValueSubType(),
							LBValueSubType.CODE.getValueSubType(), LBValueSubType.AMOUNT.getValueSubType())) {
				if (StringUtils.isEmpty(builder.getName())) {
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.CURRENCY_VARIABLE_CREATION);
				}
				// For example, a builder with a name and a doc source but an empty data item gives
				// an unbound variable.
				if (StringUtils.isAnyEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
					return new CurrencyVariable(nwCtx, builder.getName(), null, null, null, false);
				} else {
					try {
						LogicBlockDSN lbDsn = dsnProvider.getDSN(builder.getDocSourceName());
						// Planner and cube sources still produce a variable, but an unbound one;
						// for other sources the table field takes the DSN's table schema.
						if (!(lbDsn instanceof LogicBlockDSNPlanner) && !(lbDsn instanceof LogicBlockDSNCube)) {
							return new CurrencyVariable(nwCtx, builder.getName(), lbDsn.getDocSourceName(), lbDsn.getTableSchema(),
								builder.getDataItemName(), true);
						} else {
							return new CurrencyVariable(nwCtx, builder.getName(), null, null, null, false);
						}
					} catch (NwException e) {
						// A failure to resolve the document source is wrapped with the names taken
						// from the builder.
						throw new NwLogicBlockComponentException(e,
								LogicBlockExecutionErrorCode.CURRENCY_VARIABLE_DATA_ITEM, builder.getDocSourceName(),
								builder.getDataItemName());
					}
				}
			} else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
