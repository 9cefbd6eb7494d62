/*
 * Base for text components: a string value with an optional look-up name. With a look-up, the
 * display value is resolved through LogicBlockRunTimeHelpers using the context; without one, the
 * raw value is shown. Any object assigned is stored through toString, and the numeric reading
 * parses the text, yielding null when it cannot.
 */
package net.sysaza.logicblocks.components.text;

import net.sysaza.dataaccess.logicblocks.LogicBlockDataUtils;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.NwLogicBlockComponentException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A class for dealing with Text-type components.
 */
public abstract class Text extends Component {

	protected String value;
	private final String lookupName;
	protected final NwContext nwContext;

	protected Text(final NwContext nwContext, final String lookupName) {
		this.nwContext = nwContext;
		this.lookupName = lookupName;
	}

	@Override
	public String getDisplayValue() {
		// An empty or null look-up name means the stored value is shown as is.
		if (StringUtils.isEmpty(this.lookupName)) {
			return this.value;
		}
		else {
			try {
				return LogicBlockRunTimeHelpers.getLookupDisplayValue(nwContext, this.lookupName, this.value, null);
			}
			catch (final NwException ex) {
				// Look-up failures are rethrown with the component name so the error can be traced
				// to it.
				throw new NwLogicBlockComponentException(ex, LogicBlockExecutionErrorCode.UNABLE_TO_GET_COMPONENT_DISPLAY_VALUE, getName());
			}
		}
	}

	@Override
	public @Nullable String getTextValue() throws NwSysLBRunTimeException {
		return getValue();
	}

	@Override
	public Double getNumericValue() {
		try {
			return LogicBlockDataUtils.getSafeNumber(this.value);
		}
		catch (final NwSysLBRunTimeException e) {
			// Text that cannot be read as a number gives null rather than an error.
			return null;
		}
	}

	@Override
	public String getValue() throws NwSysLBRunTimeException {
		return this.value;
	}

	@Override
	public void setValue(final Object value) throws NwSysLBRunTimeException {
		// For example, Integer 42 is stored as "42", and null stays null.
		this.value = (value == null) ? null : value.toString();
	}

	@Override
	public void setValue(final Component value) throws NwSysLBRunTimeException {
		// This code prevents double conversion when assigning between fields having the same look-up.
		if (value instanceof Text && !StringUtils.isEmpty(((Text) value).lookupName) && StringUtils.equals(((Text) value).lookupName, this.lookupName)) {
			setValue(value.getValue());
		}
		else {
			// Otherwise the source's text form is used, and a null source clears this value.
			setValue((value == null) ? null : value.getTextValue());
		}
	}

}
