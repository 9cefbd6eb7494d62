/*
 * Names the fields of a data mapper object, both as string constants in FIELDS and as an enum that
 * pairs each name with its data field type. A name lookup falls back to UNSUPPORTED for unknown
 * names. Neither the outer class nor FIELDS can be instantiated.
 */
package net.sysaza.customization.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.utilities.data.NwDataFieldType;

public class DataMapperObject {

	public static final String DATA_MAPPER_OBJECT = "DataMapperObject";

	public static final class FIELDS {
		public static final String SOURCE_DRIVER = "sourceDriver";
		public static final String SOURCE_REGION = "sourceRegion";
		public static final String SOURCE_TYPE = "sourceType";
		public static final String SOURCE_VALUE = "sourceValue";
		public static final String SOURCE_VALUE_RELATED = "sourceValueRelated";
		public static final String DESTINATION_REGION = "destinationRegion";
		public static final String DESTINATION_TYPE = "destinationType";
		public static final String DESTINATION_VALUE = "destinationValue";
		public static final String DESTINATION_VALUE_RELATED = "destinationValueRelated";
		public static final String DESTINATION_FILTER_PREFIX = "destinationFilterPrefix";
		public static final String MODULE_SETTING_OBJECT = "moduleSettingObject";

		private FIELDS() {
			// Throws even if a constructor is invoked through reflection.
			throw new AssertionError("Class not instantiable.");
		}
	}

	public enum FIELD {
		SOURCE_DRIVER(FIELDS.SOURCE_DRIVER, NwDataFieldType.TEXT),
		SOURCE_REGION(FIELDS.SOURCE_REGION, NwDataFieldType.TEXT),
		SOURCE_TYPE(FIELDS.SOURCE_TYPE, NwDataFieldType.TEXT),
		SOURCE_VALUE(FIELDS.SOURCE_VALUE, NwDataFieldType.TEXT),
		SOURCE_VALUE_RELATED(FIELDS.SOURCE_VALUE_RELATED, NwDataFieldType.TEXT),
		DESTINATION_REGION(FIELDS.DESTINATION_REGION, NwDataFieldType.TEXT),
		DESTINATION_TYPE(FIELDS.DESTINATION_TYPE, NwDataFieldType.TEXT),
		DESTINATION_VALUE(FIELDS.DESTINATION_VALUE, NwDataFieldType.TEXT),
		DESTINATION_VALUE_RELATED(FIELDS.DESTINATION_VALUE_RELATED, NwDataFieldType.TEXT),
		DESTINATION_FILTER_PREFIX(FIELDS.DESTINATION_FILTER_PREFIX, NwDataFieldType.TEXT),
		MODULE_SETTING_OBJECT(FIELDS.MODULE_SETTING_OBJECT, NwDataFieldType.OBJECT),
		/**
		 * Returned by getField for null or unknown names. Its name "Unsupported" is also a key in
		 * FIELD_MAP, so getFields lists it.
		 */
		UNSUPPORTED("Unsupported", NwDataFieldType.TEXT);

		/**
		 * toUnmodifiableMap throws on a duplicate key, so if two constants share a name, enum
		 * initialization fails.
		 */
		private static final Map<String, FIELD> FIELD_MAP = Stream.of(values()).collect(Collectors.toUnmodifiableMap(FIELD::getName, e -> e));
		private final String name;
		private final NwDataFieldType type;

		FIELD(String name, NwDataFieldType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public NwDataFieldType getType() {
			return type;
		}

		/**
		 * This is an instance method, so it must be called on some constant, but the receiver does
		 * not affect the result. The null check is needed because the unmodifiable map throws on a
		 * null key instead of returning the default.
		 */
		public FIELD getField(String name) {
			if (name == null) {
				return UNSUPPORTED;
			}
			return FIELD_MAP.getOrDefault(name, UNSUPPORTED);
		}

		public static List<String> getFields() {
			// Returns a fresh mutable copy in the map's iteration order, not in declaration order.
			return new ArrayList<>(FIELD_MAP.keySet());
		}
	}

	private DataMapperObject() {
		throw new AssertionError("Class not instantiable.");
	}

}
