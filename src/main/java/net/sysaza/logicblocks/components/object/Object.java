/*
 * Base for components whose value is an arbitrary object. On set, a String beginning with "{" is
 * parsed into a BSON Document and anything else is stored as given. There is no numeric reading.
 */
package net.sysaza.logicblocks.components.object;

import java.util.Objects;

import net.sysaza.logicblocks.components.Component;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * This is a class for dealing with Object-type components.
 */
public abstract class Object extends Component {

	protected java.lang.Object value;

	@Override
	public String getDisplayValue() {
		// A null value displays as the text "null", since Objects.toString is called without a
		// default.
		return Objects.toString(this.value);
	}

	@Override
	public Double getNumericValue() {
		return null;
	}

	@Override
	public java.lang.Object getValue() {
		return this.value;
	}

	@Override
	public void setValue(final java.lang.Object value) {
		if (value instanceof String && StringUtils.startsWith((String) value, "{")) {
			this.value = Document.parse((String) value);
		}
		else {
			this.value = value;
		}
	}

}
