/*
 * Text component bound to a data item of a doc source, passing the optional look-up name to the
 * Text base. Its factory first checks for a text data type and then a field value type, and
 * resolves the table name from the doc source's DSN. It throws when names are missing or the DSN
 * lookup fails; other builders go down the chain.
 */
package net.sysaza.logicblocks.components.text;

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
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a class for dealing with Text-Field-type components.
 */
public class TextField extends Text implements Field {

	private final String docSourceName;
	private final String tableName;
	private final String dataItemName;

	/**
	 * Private, so instances come only from Factory.
	 */
	private TextField(final NwContext nwCtx, final String docSourceName, final String tableName, final String dataItemName, final String lookupName) {
		super(nwCtx, lookupName);
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			if (DataUtils.checkIfTextType(builder.getDataType())) {
				if (StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
					// Both the doc source and data item names must be non-empty; otherwise the
					// exception below is thrown instead of passing down.
					if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
						try {
							// The look-up name may be null, in which case Text shows the raw
							// value.
							return new TextField(nwCtx, builder.getDocSourceName(), dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(), builder.getDataItemName(), builder.getLookupName());
						}
						catch (final NwSysLBRunTimeException e) {
							// The wrapped exception is logged at info level before it is thrown,
							// so the failure is recorded even if the caller handles it.
							final NwLogicBlockComponentException ex = new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.TEXT_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
							NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
							throw ex;
						}
					}
					// Reached when either name is null or empty.
					throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.TEXT_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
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
