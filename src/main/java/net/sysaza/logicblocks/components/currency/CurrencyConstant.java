/*
 * Builds currency components whose value is fixed when the logic block is assembled. The nested
 * factory is one link in a builder chain. It claims builders with the currency data type, the
 * constant value type and a sub type other than code or amount. It hands the stored value to the
 * private constructor, which parses it as a JSON currency document into the inherited builder.
 * After that, setValue cannot replace it.
 */
package net.sysaza.logicblocks.components.currency;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObjectBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a currency LBDataType that is constant.
 * 
 */
public class CurrencyConstant extends Currency implements Constant {

	/**
	 * Constructor. Uses the factory builder model
	 * 
	 * @param context The context
	 * @param value A JSON representation of a {@link NwCurrencyObjectBuilder} object or NULL
	 * @throws NwSysLBRunTimeException Indicates an invalid value
	 */
	private CurrencyConstant(NwContext context, String value)
	    throws NwSysLBRunTimeException {
		super(context);
		// A null or empty value skips parsing and keeps the default builder created by the
		// superclass.
		if (!StringUtils.isEmpty(value)) {
			nwCurrencyObjectBuilder = NwDataUtils
			    .documentToObjectUnchecked(NwCurrencyObjectBuilder.class,
			        Document.parse(value));
		}
	}

	/**
	 * @param value Ignored for a constant
	 */
	@Override
  public void setValue(Object value) {
		// Do nothing
	}

	/**
	 * @see net.sysaza.logicblocks.components.currency.Currency#populateAssociatedProfileGroup()
	 */
	@Override
  public String populateAssociatedProfileGroup() {
		// A constant has no profile group. The inherited getter caches only non-null results, so
		// this runs on every request, and decimal lookups receive a null group.
		return null;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx,
		    final Component.ImmutableBuilder builder,
		    @NonNull final LogicBlockDSNProvider dsnProvider,
		    final LogicBlockComponentProvider componentProvider) {

			// A null value sub type passes this test, so builders without any sub type are handled
			// by this factory.
			if (!StringUtils.equalsIgnoreCase(
			    LBDataType.CURRENCY.getDataType(),
			    builder.getDataType())
			    || !StringUtils.equalsIgnoreCase(
			        ValueType.CONSTANT.enumValueFrom(),
			        builder.getValueType())
			    || StringUtils.equalsAnyIgnoreCase(
			        builder.getValueSubType(),
			        LBValueSubType.CODE.getValueSubType(),
			        LBValueSubType.AMOUNT.getValueSubType())) {

				return passDownChain(nwCtx, builder, dsnProvider,
				    componentProvider);
			} else {
				try {
					// The stored value is Java-escaped text, so it is unescaped first; an escaped
					// quote, for example, becomes a plain quote that Document.parse accepts.
					return new CurrencyConstant(nwCtx,
					    StringEscapeUtils.unescapeJava(builder.getValue()));
				} catch (final NwSysLBRunTimeException ex) {
					throw new NwLogicBlockComponentException(ex,
					    LogicBlockExecutionErrorCode.DATETIME_PARSE_FAILURE,
					    builder.getValue());
				}
			}
		}
	}

}
