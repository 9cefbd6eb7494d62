/*
 * Base for boolean logic-block components: it stores a Boolean and exposes it as text, as 1.0 or
 * 0.0, or as the value itself.
 */
package net.sysaza.logicblocks.components.truefalse;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.components.Component;

public abstract class TrueFalse extends Component {
	protected Boolean value;
	
	@Override
	public String getDisplayValue() {
		return Boolean.toString(value);
	}
	
	@Override
	public Double getNumericValue() {
		return value.booleanValue() ? 1.0 : 0.0;
	}
	
	@Override
	public Boolean getValue() throws NwSysLBRunTimeException {
		return this.value;
	}
	
	@Override
	public void setValue(Object value) throws NwSysLBRunTimeException {
		// Null becomes false, and any other non-Boolean is parsed from its string form, so only
		// "true" in any case gives true: "TRUE" gives true, "yes" gives false.
		if (value == null) {
			this.value = false;
		} else if (value instanceof Boolean) {
			this.value = (Boolean) value;
		} else {
			this.value = Boolean.parseBoolean(value.toString());
		}
	}
}
