package net.sysaza.metadata.shared;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.exceptions.NwAppValidationException;
import net.sysaza.utilities.data.NwDataField;

/**
 * An object that can check that its contents are valid.
 */
public interface NwValidatableObject {

    /**
     * Checks that every field marked {@code @NwDataField(required = true)} in the object's class and
     * its superclasses has a value (not null, not an empty text). Implementations add their own rules.
     *
     * @throws NwAppValidationException naming the required fields that have no value.
     */
    default void validate() throws NwAppValidationException {
        List<String> missing = new ArrayList<>();
        // Walks up to Object so that required fields declared in superclasses are checked too.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                NwDataField nwDataField = field.getAnnotation(NwDataField.class);
                if (nwDataField != null && nwDataField.required()) {
                    // The fields are private; without this call, get would throw
                    // IllegalAccessException.
                    field.setAccessible(true);
                    try {
                        Object value = field.get(this);
                        // Only null or an empty String counts as missing. Blank text and empty
                        // lists pass, and a required primitive field boxes to a non-null value, so
                        // it always passes.
                        if (value == null || "".equals(value)) {
                            missing.add(nwDataField.key());
                        }
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        if (!missing.isEmpty()) {
            throw NwAppValidationException.forMissingOrEmptyFields(getClass().getSimpleName(), missing);
        }
    }
}
