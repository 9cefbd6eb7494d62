package net.sysaza.dataaccess;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The {@link CompositeField} represents a field within an embedded document. For example, if the field
 * <code>Parent.Child</code> resolves to a value of <code>"Bart"</code> then:
 * 
 * <pre>
 * {@code new CompositeField("Parent", new FlatField("Child")).getValue(nwCtx, jsonData)}
 * </pre>
 * 
 * will return the string {@code "Bart"}.
 */
public class CompositeField implements Field {
    private final String fieldName;
    private final Field innerField;

    /**
     * Create a new instance of the {@link CompositeField} that retrieves a <code>fieldName.innerField</code>
     * value from a document
     * 
     * @param fieldName
     *        The field's parent name.
     * @param innerField
     *        The representation of the field within the document.
     */
    public CompositeField(String fieldName, Field innerField) {
        this.fieldName = fieldName;
        this.innerField = innerField;
    }

    @Override
    public String getKey() {
        // Builds the dotted path recursively, so nested composites give keys such as "A.B.C".
        return fieldName + "." + innerField.getKey();
    }

    @Override
    public Object getValue(NwContext nwCtx, Document jsonData) throws NwException {
        Object value = jsonData.get(fieldName);
        // A missing parent field, or one holding null, yields null rather than an error.
        if (value == null) {
            return null;
        }
        // Any non-document parent value, including a list or a scalar, is rejected instead of
        // being passed to the inner field.
        if (!(value instanceof Document compositeDoc)) {
            throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.INVALID_COMPOSITE_VALUE, fieldName);
        }

        return innerField.getValue(nwCtx, compositeDoc);
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }
}
