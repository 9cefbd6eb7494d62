package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class (or record, interface) that NwDataUtils maps to and from documents through its
 * {@link NwDataField} fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NwDataEnabled {

    /** The table the objects are stored in, if any. */
    String table() default "";

    /** The document key that identifies an object of the table by name, if any. */
    String uniqueKey() default "";
}
