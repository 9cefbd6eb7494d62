/*
 * Text constant whose value comes from the builder and is unescaped once at construction. Its
 * factory takes any text data type with a constant or workflow value type, and other builders go
 * down the chain.
 */
package net.sysaza.logicblocks.components.text;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Constant;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This is a class for dealing with Text-Constant-type components.
 */
public class TextConstant extends Text implements Constant {

	private TextConstant(final NwContext nwCtx, final String value, final String lookupName) {
		super(nwCtx, lookupName);
		// Java escapes are turned into characters; for example, the two characters backslash and n
		// become a newline.
		this.value = StringEscapeUtils.unescapeJava(value);
	}

	public static class Factory extends BuilderChain {

		@Override
		public Component createComponent(@NonNull final NwContext nwCtx, final ImmutableBuilder builder, @NonNull final LogicBlockDSNProvider dsnProvider, final LogicBlockComponentProvider componentProvider) {

			// Unlike the other factories here, a workflow value type is also accepted and treated
			// as a constant.
			if (DataUtils.checkIfTextType(builder.getDataType()) && StringUtils.equalsAnyIgnoreCase(builder.getValueType(), ValueType.CONSTANT.enumValueFrom(), ValueType.WORKFLOW.enumValueFrom())) {
				return new TextConstant(nwCtx, builder.getValue(), builder.getLookupName());
			}
			return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
		}

	}

	/**
	 * Text.setValue(Component) delegates to this method, so assignments from another component are
	 * ignored as well.
	 */
	@Override
	public void setValue(final Object value) {
		// Nope, no change is allowed, since this is a Constant.
	}

}
