/*
 * Holds a fixed object value taken from the builder's value when the builder is marked constant
 * and has an object or picture data type. Its factory passes every other builder to the next
 * factory in the chain.
 */
package net.sysaza.logicblocks.components.object;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a class for dealing with Object-Constant-type components.
 */
public class ObjectConstant extends Object implements Constant {

	/**
	 * Assigns the field directly, so a string starting with "{" stays a plain string here rather
	 * than being parsed as in Object.setValue.
	 */
	private ObjectConstant(final java.lang.Object value) {
		this.value = value;
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {
			// Both the value type and the data type must match; a constant with any other data
			// type falls through to passDownChain.
			if (StringUtils.equalsIgnoreCase(ValueType.CONSTANT.enumValueFrom(), builder.getValueType())) {
				if (StringUtils.equalsAnyIgnoreCase(builder.getDataType(), LBDataType.OBJECT.getDataType(), LBDataType.PICTURE.getDataType())) {
					return new ObjectConstant(builder.getValue());
				}
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

	@Override
	public void setValue(final java.lang.Object value) {
		// Nope, no change is allowed, since this is a Constant.
	}

}
