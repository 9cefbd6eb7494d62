/*
 * Binds a boolean to a data item of a document source, recording the source name, the resolved
 * table schema and the item name. Its Factory, a link in the builder chain, creates the field only
 * for the true/false data type with a field value type; other builders go down the chain. Storage
 * and conversion come from the parent class.
 */
package net.sysaza.logicblocks.components.truefalse;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TrueFalseField extends TrueFalse implements Field {
	private final String docSourceName;
	/**
	 * Resolved from the DSN provider when the field is built.
	 */
	private final String tableName;
	private final String dataItemName;
	
	private TrueFalseField(String docSourceName, String tableName, String dataItemName) {
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
	}
	
	@Override
	public String getDocSourceName() {
		return this.docSourceName;
	}
	
	@Override
	public String getTableName() {
		return this.tableName;
	}
	
	@Override
	public String getDataItemName() {
		return this.dataItemName;
	}
	
	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
				@NonNull NwContext nwCtx,
				Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(LBDataType.TRUEFALSE.getDataType(), builder.getDataType())
					&& StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
				// Both names must be non-null and non-empty; otherwise the matched builder fails
				// instead of being passed down.
				if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
					try {
						return new TrueFalseField(builder.getDocSourceName(), dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(), builder.getDataItemName());
					} catch (NwSysLBRunTimeException e) {
						NwLogicBlockComponentException ex = new NwLogicBlockComponentException(e,
								LogicBlockExecutionErrorCode.TRUEFALSE_FIELD_CREATION,
								builder.getDocSourceName(),
                                builder.getDataItemName());
                        // Logged at info level before the rethrow, so the wrapped cause is
                        // recorded whatever the caller does with it.
                        NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
						throw ex;
					}
				} else {
					throw new NwLogicBlockComponentException(
							LogicBlockExecutionErrorCode.TRUEFALSE_FIELD_CREATION,
							builder.getDocSourceName(),
                            builder.getDataItemName());
				}
			}
			// Only builders that fail the type checks reach the next factory.
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}
	}
}
