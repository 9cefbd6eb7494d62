/*
 * Holds a keyed, typed property value attached to an event definition, mapped to stored fields
 * through the data annotations. An instance is either created with the no-argument constructor and
 * filled later, or built with all three parts checked as non-empty. Instances compare and hash by
 * key, type and value together.
 */
package net.sysaza.calendaring.model;

import java.util.Objects;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CalendarEventDefinitionExtendedProperty {
	@NwDataField(key = "CalendarEventDefinitionExtendedPropertyKey", type = NwDataFieldType.TEXT, required = true)
	private String key;
	
	@NwDataField(key = "CalendarEventDefinitionExtendedPropertyType", type = NwDataFieldType.TEXT, required = true)
	private String type;
	
	@NwDataField(key = "CalendarEventDefinitionExtendedPropertyValue", type = NwDataFieldType.OBJECT, required = true)
	private NwChameleonObject value;

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public NwChameleonObject getValue() {
		return value;
	}
	
	/**
	 * Leaves all three fields null. equals dereferences them, so they must be set before instances
	 * are compared.
	 */
	public CalendarEventDefinitionExtendedProperty() {
		
	}
	
	public CalendarEventDefinitionExtendedProperty(@NonNull String key, @NonNull String type, @NonNull NwChameleonObject value) {
		NwDebugUtils.requireNonEmpty(key, "A property key must be specified.");
		NwDebugUtils.requireNonEmpty(type, "A property type (a.k.a. a data item) must be specified.");
		NwDebugUtils.requireNonEmpty(value, "A value must be specified.");
		
		this.key = key;
		this.type = type;
		this.value = value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.key, this.type, this.value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals an instance of this
		// class, even when all fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CalendarEventDefinitionExtendedProperty other = (CalendarEventDefinitionExtendedProperty) obj;
		return this.key.equals(other.key)
				&& this.type.equals(other.type)
				&& this.value.equals(other.value);
	}
	
	
}
