/*
 * Represents a name stored in a data source field, identified by document source, table and data
 * item. Value handling comes from Name; this class adds the field coordinates. Its Factory builds
 * one only for name data of field value type without a recognised subtype, taking the table schema
 * from the DSN provider.
 */
package net.sysaza.logicblocks.components.name;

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

public class NameField extends Name implements Field {
	/**
	 * Fixed at construction; tableName holds the table schema of the document source's DSN, not a
	 * name from the builder.
	 */
	private final String docSourceName;
	private final String tableName;
	private final String dataItemName;

	protected NameField(String docSourceName, String tableName, String dataItemName) {
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
	}

	@Override
	public String getDocSourceName() {
		return docSourceName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public String getDataItemName() {
		return dataItemName;
	}

	public static class Factory extends BuilderChain {

		public Factory() {
			super();
		}

		@Override
		public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider,
				LogicBlockComponentProvider componentProvider) {

			// Requests with a recognised subtype are left for NameAttribute.Factory; other data or
			// value types go down the chain.
			if (!StringUtils.equalsIgnoreCase(Component.LBDataType.NAME.getDataType(), builder.getDataType())
					|| !StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())
							|| NameAttribute.NameSubType.getNameSubType(builder.getValueSubType()) != null) {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}

			// Both the document source and data item names must be non-empty; if either is null or
			// empty, NAME_FIELD_CREATION is raised with both values.
			if (!StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
				throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.NAME_FIELD_CREATION,
						builder.getDocSourceName(), builder.getDataItemName());
			}

			try {
				// The stored data item name is the builder's checked getDataItemName.
				return new NameField(builder.getDocSourceName(),
						dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),
						builder.getDataItemName());
			} catch (NwSysLBRunTimeException e) {
				// A DSN lookup failure is wrapped with the source and item names, logged at info
				// level, then rethrown.
				NwLogicBlockComponentException ex = new NwLogicBlockComponentException(e,
						LogicBlockExecutionErrorCode.NAME_FIELD_CREATION,
						builder.getDocSourceName(),
						builder.getDataItemName());
				NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
				throw ex;
			}
		}
	}


}
