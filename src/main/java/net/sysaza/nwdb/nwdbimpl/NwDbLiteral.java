/*
 * Wraps one constant comparison value, such as a single id string or a list of ids.
 */
package net.sysaza.nwdb.nwdbimpl;

@SuppressWarnings("unused")
public class NwDbLiteral {

    private Object value;

    public NwDbLiteral(Object inValue) {
        value = inValue;
    }

    public Object getValue() {
        return value;
    }

    protected void setValue(Object value) {
        this.value = value;
    }
}
