package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field (or record component) to a key of the object's document.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NwDataField {

    /** How a document value that does not fit the Java type of the field is treated. */
    enum MismatchMode {
        /** The value must fit: numbers may change number type, everything else fails. */
        STRICT,
        /** Texts, numbers and true/false values are converted into one another when possible. */
        ATTEMPT_CONVERSION
    }

    /** Whether a null field value is written to the document. */
    enum PersistMode {
        /** A null value leaves the key out of the document. */
        OMIT_NULL,
        /** A null value is written as a null under the key. */
        ALWAYS_PERSIST_NULL
    }

    /**
     * The key the value is written under and read from first. Failures, toString and component
     * keys name the field by this key, even when the value came from altKey.
     */
    String key();

    /** The field type of the value; left out, it follows from the Java type of the field. */
    NwDataFieldType type() default NwDataFieldType.UNDEFINED;

    /** Read from a document only under this key when the document lacks {@link #key()}. */
    String altKey() default "";

    /** The document must have the key (a missing key fails the mapping). */
    boolean required() default false;

    /**
     * A null in the document is set on the field; otherwise a null leaves the field's initial value,
     * and fails the mapping when the field is required.
     */
    boolean nullable() default false;

    /**
     * Applies to the value, list elements and map values; map keys are always converted.
     * ATTEMPT_CONVERSION is tried only after every direct reading fails.
     */
    MismatchMode mismatch() default MismatchMode.STRICT;

    /**
     * Only affects writing; reading a null is governed by nullable.
     */
    PersistMode persist() default PersistMode.OMIT_NULL;

    /** Texts read into the field are interned (for values that repeat across many objects). */
    boolean intern() default false;

    /** The value may be of any type; it is taken from the document as it is. */
    boolean unknownType() default false;

    /** The field identifies the object when objects are compared. */
    boolean isPartOfKey() default false;

    /** The field counts when objects are compared. */
    boolean useInComparison() default true;

    String description() default "";
}
