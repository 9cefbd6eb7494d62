/*
 * Binds a multi-select component to a data item of a document source and keeps the source, table
 * and item names that it reports through the Field interface. Its Factory claims builders with
 * lookup type MULTIPLE and value type FIELD. It checks the names and the data type, then confirms
 * that the item exists in the source's table schema before building the component. Other builders
 * pass down the chain.
 */
package net.sysaza.logicblocks.components.multiselect;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractLookupTypes;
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
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MultiSelectSetField extends MultiSelectSet implements Field {

	private final String docSourceName;
	/**
	 * Taken from the table schema of the document source's DSN, not from the builder.
	 */
	private final String tableName;
	private final String dataItemName;

	private MultiSelectSetField(final NwContext nwContext,final LBDataType dataType, final String docSourceName, final String tableName, final String dataItemName, String lookupName) {
		super(nwContext, dataType, lookupName);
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
        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
			// Once the lookup and value types match, this factory never passes the builder down
			// the chain: it either returns a component or throws.
			if (StringUtils.equalsIgnoreCase(LBContractLookupTypes.MULTIPLE.enumValueFrom(), builder.getLookupType())
					&& StringUtils.equalsIgnoreCase(ValueType.FIELD.enumValueFrom(), builder.getValueType())) {
				// if a field reference is missing key data, we throw an exception
                if (StringUtils.isNoneEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
                    // identify data type
                    if (DataUtils.checkIfTextType(builder.getDataType()) || StringUtils.equalsIgnoreCase(builder.getDataType(), LBDataType.NUMBER.getDataType())) {
                        // Resolves the document source's DSN and loads its table schema, so the
                        // named data item can be checked for existence.
                        try {
                            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema());
                            // tests if DataItem exists
                            final DataDictBuilder dataItem = bdm.getDataItem(builder.getDataItemName());
                            // A null item skips the return and falls through to the
                            // MSL_FIELD_CREATION throw below, the same error used when a name is
                            // missing.
                            if (dataItem != null) {
                                return new MultiSelectSetField(nwCtx, LBDataType.get(builder.getDataType()), builder.getDocSourceName(),
                                        dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(), builder.getDataItemName(), builder.getLookupName());
                            }
                        } catch (final NwException e) {
                            // Data-access errors are wrapped with the source and item names,
                            // logged at info level, then rethrown.
                            final NwLogicBlockComponentException ex = new NwLogicBlockComponentException(e, LogicBlockExecutionErrorCode.MSL_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
                            NwServerLogger.info(() -> "Component creation failed due to an exception.", ex);
                            throw ex;
                        }
                    } else {
                        // Data types other than text and NUMBER fail with MSL_DATA_TYPE.
                        throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.MSL_DATA_TYPE, builder.getDataType());
                    }
                }
                // Reached when the document source name or the data item name is null or empty, or
                // when the data item was not found.
                throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.MSL_FIELD_CREATION, builder.getDocSourceName(), builder.getDataItemName());
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

}
