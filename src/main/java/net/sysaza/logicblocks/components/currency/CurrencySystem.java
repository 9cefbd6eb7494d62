/*
 * Provides a fixed zero currency for system value builders whose name matches a
 * CurrencySystemType. The constructor fills the inherited currency builder and object with a zero
 * value, zero decimals and an empty code. Because setValue ignores writes, that value cannot
 * change afterwards. The static zeroCurrencyDoc backs both getValue and equalsZeroCurrency, which
 * tests whether a stored document is this zero value.
 */
package net.sysaza.logicblocks.components.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.metadata.dataitemtypes.NwCurrencyObject;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CurrencySystem extends Currency {
	
	/**
	 * Shared by every instance; getValue returns this same document object.
	 */
	private static final Document zeroCurrencyDoc = 
			new Document("CurrencyValue", 0L)
			.append("CurrencyCode", "")
			.append("CurrencyDecimals", 0);
	
	CurrencySystemType type;

	private CurrencySystem(NwContext context, String name) {
		super(context);
		// The Factory calls this only after getTypeName has found a match, so type is not null
		// here.
		type = CurrencySystemType.getTypeName(name);
		nwCurrencyObjectBuilder.setCurrencyValue(zeroCurrencyDoc.getLong("CurrencyValue"));
        nwCurrencyObjectBuilder.setCurrencyBigDecValue(BigDecimal.ZERO);
        nwCurrencyObjectBuilder.setCurrencyDecimals(
        		zeroCurrencyDoc.getInteger("CurrencyDecimals"), RoundingMode.HALF_UP);
        nwCurrencyObjectBuilder.setCurrencyCode(
        		zeroCurrencyDoc.getString("CurrencyCode"));
		nwCurrencyObject = NwCurrencyObject.ZERO;
	}

	@Override
	public String getName() {
		return "Zero Currency";
	}

	@Override
	public Document getValue() {
		return zeroCurrencyDoc;
	}

	@Override
	public void setValue(Object value) {
	    // NOOP
	}
	
	public static boolean equalsZeroCurrency(Document currencyDoc) {
		// A missing CurrencyCode counts as empty and so matches. Decimals and value are compared
		// with Objects.equals on the stored objects, so their types matter: a CurrencyValue of 0L
		// matches while an Integer 0 does not. A null document gives false.
		return (currencyDoc != null 
				&& Objects.equals(zeroCurrencyDoc.getString("CurrencyCode", ""),
						currencyDoc.getString("CurrencyCode", ""))
				&& (Objects.equals(zeroCurrencyDoc.get("CurrencyDecimals"),
						currencyDoc.get("CurrencyDecimals")))
				&& (Objects.equals(zeroCurrencyDoc.get("CurrencyValue"),
						currencyDoc.get("CurrencyValue"))));
	}


	public static enum CurrencySystemType {
		ZeroCurrency("ZeroCurrency");

		private String type;

		private CurrencySystemType(String type) {
			this.type = type;
		}

		public String getType() {
			return this.type;
		}

		@Nullable
		public static CurrencySystemType getTypeName(String typeString) {
			// Matching ignores case, so zerocurrency resolves to ZeroCurrency; no match or a null
			// input gives null.
			for (CurrencySystemType systemType : CurrencySystemType.values()) {
				if (systemType.getType().equalsIgnoreCase(typeString)) {
					return systemType;
				}
			}
			return null;
		}
	}

	@Override
	public String populateAssociatedProfileGroup() {
		// The zero currency has no associated profile group.
		return null;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull NwContext nwCtx, Component.ImmutableBuilder builder,
				@NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
			// Only the value type and the name are tested here, not the data type.
			if (StringUtils.equalsIgnoreCase(ValueType.SYSTEM.enumValueFrom(), builder.getValueType())
					&& (CurrencySystemType.getTypeName(builder.getName()) != null)) {
				return new CurrencySystem(nwCtx, builder.getName());
			} else {
				return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
			}
		}
	}
}
