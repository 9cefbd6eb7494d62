/*
 * Binds an object- or picture-typed component to a data item of a doc source. The factory resolves
 * the table name from the doc source's DSN when the component is built, and the getters then
 * report the three names. The value itself is held and parsed by the Object base class.
 */
package net.sysaza.logicblocks.components.object;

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

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a class for dealing with Object-Field-type components.
 */
public class ObjectField extends Object implements Field {

	/**
	 * All three names are fixed after construction.
	 */
	private final String docSourceName;
	private final String tableName;
	private final String dataItemName;

	protected ObjectField(final String docSourceName, final String tableName, final String dataItemName) {
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			if (StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
				if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(), LBDataType.OBJECT.getDataType(), LBDataType.PICTURE.getDataType())) {
					// Once the value and data types match, both names must be non-empty; otherwise
					// the factory throws instead of passing down the chain, so no later factory
					// gets a chance.
					if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
						try {
							// The data item is stored from getDataItemName(), the name checked
							// above. The table name comes from the schema of the doc source's DSN.
							return new ObjectField(builder.getDocSourceName(), dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),  builder.getDataItemName());
						}
						catch (final NwSysLBRunTimeException e) {
							// A failed DSN lookup is wrapped with the doc source and data item
							// names so the error identifies the field.
							throw new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.OBJECT_FIELD_CREATION,  builder.getDocSourceName(), builder.getDataItemName());
						}
					}
					// Reached when either name is null or empty, for example a doc source "orders"
					// with an empty data item name.
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.OBJECT_FIELD_CREATION,  builder.getDocSourceName(), builder.getDataItemName());
				}
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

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

}
