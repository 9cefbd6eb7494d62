/*
 * Builds currency components bound to a named data item in a table reached through a document
 * source. The factory resolves the document source to a DSN, uses its table schema as the table
 * name, and decides whether a profile group applies: planner and cube sources get none, all others
 * do. When the inherited decimal logic first needs the profile group,
 * populateAssociatedProfileGroup looks up the data item definition and reads the group from its
 * currency validator. The lookup fails when the item is not of a currency type.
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
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CurrencyField extends Currency implements Field {

	private final String docSourceName;
	/**
	 * Set by the factory from the kind of DSN. When false, no data item lookup happens and the
	 * profile group stays null.
	 */
	private final boolean useProfileGroup;

	protected CurrencyField(final NwContext context, final String docSourceName,
			final String tableName, final String dataItemName, boolean useProfileGroup) {
		super(context);
		this.docSourceName = docSourceName;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
		this.useProfileGroup = useProfileGroup;
	}

	/**
	 * @see net.sysaza.logicblocks.components.Field#getDocSourceName()
	 */
	@Override
	public String getDocSourceName() {
		return docSourceName;
	}

	/**
	 * @see net.sysaza.logicblocks.components.currency.Currency#getTableName()
	 */
	@Override
	public String getTableName() {
		return tableName;
	}

	/**
	 * @see net.sysaza.logicblocks.components.currency.Currency#getDataItemName()
	 */
	@Override
	public String getDataItemName() {
		return dataItemName;
	}

	/**
	 * For Currency Field, we can populate the associated profile group. This could require a call to
	 * the data cache. An exception could be thrown.
	 * 
	 * @see net.sysaza.logicblocks.components.currency.Currency#populateAssociatedProfileGroup()
	 */
	@Override
	public String populateAssociatedProfileGroup() {
		String pgID = null;
		// Without the flag the method returns null. Because the inherited getter caches only
		// non-null values, later requests reach this method again.
		if (this.useProfileGroup) {
			final DataDictBuilder dataItem;
			try {
				// A failed lookup is wrapped with the source and item names, logged at info level
				// and rethrown. The error therefore surfaces in whichever call first needed the
				// profile group, such as setting a code or an amount.
				dataItem = LogicBlockRunTimeHelpers.getDataItemInfo(context,
						tableName, dataItemName);
			} catch (final NwException e) {
				final NwLogicBlockComponentException ex = new NwLogicBlockComponentException(
						e, LogicBlockExecutionErrorCode.CURRENCY_FIELD_CREATION,
						docSourceName, dataItemName);
				NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
				throw ex;
			}
			// A validator other than the currency handler means the item is not a currency field,
			// so creation fails instead of returning a null group.
			if (dataItem.getValidator() instanceof CurrencyTypeHandler) {
				pgID = ((CurrencyTypeHandler) dataItem.getValidator())
						.getAssociatedProfileGroup();
			} else {
				throw new NwLogicBlockComponentException(
						LogicBlockExecutionErrorCode.CURRENCY_FIELD_WRONG_DATA_TYPE,
						docSourceName, dataItemName);
			}
		}
		return pgID;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx,
				final Component.ImmutableBuilder builder,
				@NonNull final LogicBlockDSNProvider dsnProvider,
				final LogicBlockComponentProvider componentProvider) {

			// Only currency field builders without a code or amount sub type are handled here.
			// Every other builder, constants included, goes to the next factory in the chain.
			if (!StringUtils.equalsIgnoreCase(LBDataType.CURRENCY.getDataType(),
					builder.getDataType())
					|| !StringUtils.equalsIgnoreCase(
							ValueType.FIELD.enumValueFrom(), builder.getValueType())
							|| StringUtils.equalsAnyIgnoreCase(builder.getValueSubType(),
									LBValueSubType.CODE.getValueSubType(),
									LBValueSubType.AMOUNT.getValueSubType())) {

				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			} else {
				// The document source selects the DSN and the data item name identifies the field,
				// so both must be non-empty; otherwise creation fails at once.
				if (StringUtils.isNoneEmpty(builder.getDocSourceName(),
						builder.getDataItemName())) {
					try {
						final LogicBlockDSN lbDsn = dsnProvider.getDSN(builder.getDocSourceName());
						if (lbDsn instanceof LogicBlockDSNPlanner || lbDsn instanceof LogicBlockDSNCube) {
							return new CurrencyField(nwCtx, builder.getDocSourceName(),lbDsn.getTableSchema(),
									builder.getDataItemName(), false);
						} else {
							return new CurrencyField(nwCtx, builder.getDocSourceName(),
									lbDsn.getTableSchema(),
									builder.getDataItemName(), true);


						}
					} catch (final NwException ex) {
						final NwLogicBlockComponentException wrappedEx = new NwLogicBlockComponentException(
								ex, LogicBlockExecutionErrorCode.CURRENCY_FIELD_CREATION,
								builder.getDocSourceName(), builder.getDataItemName());
						NwServerLogger.info(() -> "Component creation failed due to an exception.", wrappedEx);
						throw wrappedEx;
					}
				} else {
					throw new NwLogicBlockComponentException(
							LogicBlockExecutionErrorCode.CURRENCY_FIELD_CREATION,
							builder.getDocSourceName(), builder.getDataItemName());
				}
			}
		}
	}

}
