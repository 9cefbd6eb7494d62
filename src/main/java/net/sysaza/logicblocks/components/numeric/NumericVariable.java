/*
 * Builds and holds a named number variable for logic blocks, whose rounding precision may come
 * from a data item. The nested Factory is one link of a builder chain: it claims builders whose
 * data type is number and value type is variable, and passes every other builder to the next link.
 * A variable built with a document source and a data item stores the table schema found through
 * the DSN provider. initializePrecisionNumber then asks getPrecision for that item's data and
 * display precision. Without a source and item, both precisions are -1, which PrecisionNumber
 * treats as no rounding.
 */
package net.sysaza.logicblocks.components.numeric;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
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
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NumericVariable extends Numeric implements Variable {

	private final LogicBlockDSNProvider dsnProvider;
	private final String                name;
	private final String                tableName;
	private final String                dataItemName;
	private final String                docSourceName;

	private NumericVariable(
		final NwContext nwCtx,
		final String name,
		final String tableName,
		final String docSourceName,
		final String dataItemName,
		final LogicBlockDSNProvider dsnProvider,
		final String lookupName)
	{
		super(nwCtx, lookupName);
		this.name = name;
		this.tableName = tableName;
		this.dataItemName = dataItemName;
		this.dsnProvider = dsnProvider;
		this.docSourceName = docSourceName;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	protected PrecisionNumber initializePrecisionNumber() {
		// If either the table name or the data item name is empty, no precision lookup is made.
		// Both precisions become -1, so assigned values are not rounded and display uses the value
		// as given.
		if (StringUtils.isAnyEmpty(this.tableName, this.dataItemName)) {
			return new PrecisionNumber(null, -1, -1);
		}

		try {
			final Pair<Integer, Integer> precisionPair = getPrecision(
				this.nwContext,
				this.dataItemName,
				this.docSourceName,
				this.dsnProvider);

			// The left element of the pair becomes the data precision and the right element the
			// display precision. The value itself starts out null.
			return new PrecisionNumber(
				null,
				precisionPair.getLeft(),
				precisionPair.getRight());
		}
		catch (NwException ex) {
			// A failed precision lookup is rethrown as a component error that names the document
			// source and the data item.
			throw new NwLogicBlockComponentException(
				ex,
				LogicBlockExecutionErrorCode.NUMERIC_VARIABLE_DI_CREATION,
				this.docSourceName,
				this.dataItemName);
		}
	}

	public static class Factory extends BuilderChain {
		@Override
		public Component createComponent(
			@NonNull final NwContext nwCtx,
			final Component.ImmutableBuilder builder,
			@NonNull final LogicBlockDSNProvider dsnProvider,
			final LogicBlockComponentProvider componentProvider)
		{
			if (StringUtils.equalsIgnoreCase(Component.LBDataType.NUMBER.getDataType(), builder.getDataType())
				&& StringUtils.equalsIgnoreCase(ValueType.VARIABLE.enumValueFrom(), builder.getValueType()))
			{
				// A variable must have a name. A null or empty name stops creation with
				// NUMERIC_VARIABLE_CREATION.
				if (StringUtils.isEmpty(builder.getName())) {
					throw new NwLogicBlockComponentException(
						LogicBlockExecutionErrorCode.NUMERIC_VARIABLE_CREATION);
				}
				else if (StringUtils.isAnyEmpty(builder.getDocSourceName(), builder.getDataItemName())) {
					// A missing document source or data item still yields a variable, but its
					// table, source and item are all null. initializePrecisionNumber then takes
					// its no-rounding branch.
					return new NumericVariable(
						nwCtx,
						builder.getName(),
						null,
						null,
						null,
						dsnProvider,
						builder.getLookupName());
				}
				else {
					try {
						// The table schema of the source's DSN is stored as the table name. If
						// that DSN lookup fails, the error is reported with the source and item
						// names.
						return new NumericVariable(
							nwCtx,
							builder.getName(),
							dsnProvider.getDSN(builder.getDocSourceName()).getTableSchema(),
							builder.getDocSourceName(),
							builder.getDataItemName(),
							dsnProvider,
							builder.getLookupName());
					}
					catch (NwException e) {
						throw new NwLogicBlockComponentException(
							e,
							LogicBlockExecutionErrorCode.NUMERIC_VARIABLE_DI_CREATION,
							builder.getDocSourceName(),
							builder.getDataItemName());
					}
				}
			}
			else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
