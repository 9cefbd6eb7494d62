package net.sysaza.customization.deltaengine.objectschemas;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Defines how the object schema is looked up during delta calculation.
 *
 */
public interface ObjectSchema {

	/**
	 * Check if object contains field.
	 */
	boolean contains(@NonNull String field);

	/**
	 * Check whether object or subtable contains field, e.g. whether
	 * subtable -> field is in schema.
	 */
	boolean contains(@Nullable String subtable, @NonNull String field);

	/**
	 * Provides set of translatable field names for this object.
	 *
	 * @return translatable fields of object
	 */
	Set<String> getTranslatableFields();
}
