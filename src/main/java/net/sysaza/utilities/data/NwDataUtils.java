package net.sysaza.utilities.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException.ErrorCode;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsRuntimeException;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Maps objects to documents and back through their {@link NwDataField} fields, collected over the
 * whole class hierarchy (and record components). Values are converted by the Java types of the
 * fields: numbers, texts, true/false values, enums (by name, or by the enum's
 * {@link NwDataEnumValueOf}/{@link NwDataEnumValueFrom} methods), dates and times (ISO texts in
 * documents), documents, maps, lists and sets, and nested mapped objects (sub-documents). Objects
 * are built through their no-argument constructor ("Required constructor by NwDataUtils"), records
 * through their canonical constructor, and the class to build may be chosen from the document by
 * an {@link NwDataImplementationClassSupplier}. {@link NwDataPostDeserialization} and
 * {@link NwDataPreSerialization} methods run after reading and before writing, superclass methods
 * first; they receive the extra arguments of the call by type.
 */
public final class NwDataUtils {

    /** A mapped field with its annotation. */
    private record MappedField(Field field, NwDataField annotation) {

        String key() {
            return annotation.key();
        }

        /**
         * Fields were made accessible when collected, so an access failure is not expected and is
         * thrown unchecked.
         */
        Object get(Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private static final ClassValue<List<MappedField>> FIELDS = new ClassValue<>() {
        @Override
        protected List<MappedField> computeValue(Class<?> type) {
            // Superclass fields come first, so documents, type maps and hashes list them before
            // the subclass's own. Keys are not checked for duplicates: on writing, a later field
            // with the same key replaces the earlier one's value.
            final List<MappedField> fields = type.getSuperclass() == null ? new ArrayList<>() : new ArrayList<>(get(type.getSuperclass()));
            for (Field field : type.getDeclaredFields()) {
                final NwDataField annotation = field.getAnnotation(NwDataField.class);
                // Static fields are skipped even when annotated. A record component's annotation
                // reaches its private field, which is how records are mapped.
                if (annotation != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(new MappedField(field, annotation));
                }
            }
            // Immutable, since ClassValue shares the list between all callers and threads.
            return List.copyOf(fields);
        }
    };

    private static final List<Class<? extends Annotation>> METHOD_ANNOTATIONS = List.of(NwDataPostDeserialization.class,
            NwDataPreSerialization.class, NwDataEnumValueOf.class, NwDataEnumValueFrom.class, NwDataImplementationClassSupplier.class);

    /** The methods a class declares with each of the NwData method annotations. */
    private static final ClassValue<Map<Class<? extends Annotation>, List<Method>>> DECLARED_METHODS = new ClassValue<>() {
        @Override
        protected Map<Class<? extends Annotation>, List<Method>> computeValue(Class<?> type) {
            final Map<Class<? extends Annotation>, List<Method>> methods = new HashMap<>();
            for (Method method : type.getDeclaredMethods()) {
                for (Class<? extends Annotation> annotation : METHOD_ANNOTATIONS) {
                    // Bridge methods carry the same annotations, so skipping them keeps a hook or
                    // supplier from being found, and run, twice.
                    if (method.isAnnotationPresent(annotation) && !method.isBridge()) {
                        method.setAccessible(true);
                        methods.computeIfAbsent(annotation, a -> new ArrayList<>()).add(method);
                    }
                }
            }
            return methods;
        }
    };

    /** Readers of the date and time types from document values (ISO texts, dates, epoch milliseconds). */
    private static final Map<Class<?>, Function<Object, Object>> DATE_READERS = Map.of(
            ZonedDateTime.class, NwDateUtils::toZonedDateTime,
            LocalDateTime.class, NwDateUtils::toLocalDateTime,
            LocalDate.class, NwDateUtils::toLocalDate,
            Timestamp.class, NwDateUtils::toSQLDateTime,
            Date.class, NwDateUtils::toDateTime);

    private NwDataUtils() {
    }

    /** @return the table of the class or of its nearest superclass naming one, or null */
    public static @Nullable String getPersistenceTable(@NonNull Class<?> clazz) {
        return enabledAttribute(clazz, NwDataEnabled::table);
    }

    /** @return the unique key of the class or of its nearest superclass naming one, or null */
    public static @Nullable String getPersistenceUniqueKey(@NonNull Class<?> clazz) {
        return enabledAttribute(clazz, NwDataEnabled::uniqueKey);
    }

    private static @Nullable String enabledAttribute(Class<?> clazz, Function<NwDataEnabled, String> attribute) {
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            final NwDataEnabled enabled = type.getAnnotation(NwDataEnabled.class);
            // An empty attribute means the class names none, so the search goes on to the
            // superclass.
            if (enabled != null && !attribute.apply(enabled).isEmpty()) {
                return attribute.apply(enabled);
            }
        }
        return null;
    }

    public static @NonNull List<NwDataField> getNwDataFields(@NonNull Class<?> clazz) {
        return FIELDS.get(clazz).stream().map(MappedField::annotation).collect(Collectors.toList());
    }

    /** @return the document key of the Java field of the given name */
    public static @NonNull String getKeyOfField(@NonNull Class<?> clazz, @NonNull String javaFieldName)
            throws NwSysDataUtilsException {
        // The first field of that name wins, so a superclass field is found before a subclass
        // field hiding it.
        return FIELDS.get(clazz).stream().filter(field -> field.field().getName().equals(javaFieldName)).findFirst()
                .map(MappedField::key)
                .orElseThrow(() -> new NwSysDataUtilsException(ErrorCode.REFLECTION_FAILED, clazz.getName() + "." + javaFieldName));
    }

    /** @return the field type of every document key of the class, in field order */
    public static @NonNull Map<String, NwDataFieldType> getFieldsTypeMap(@NonNull Class<?> clazz) {
        return getFieldsTypeMap(clazz, false);
    }

    /**
     * @param includeComponents also give the fields of nested mapped objects and subtable rows, under
     *            the component keys "key:nestedKey" that queries use for them
     */
    public static @NonNull Map<String, NwDataFieldType> getFieldsTypeMap(@NonNull Class<?> clazz, boolean includeComponents) {
        final Map<String, NwDataFieldType> types = new LinkedHashMap<>();
        // A null path turns off the descent into nested classes.
        addFieldTypes(types, "", clazz, includeComponents ? new HashSet<>() : null);
        return types;
    }

    private static void addFieldTypes(Map<String, NwDataFieldType> types, String prefix, Class<?> clazz,
            @Nullable Set<Class<?>> componentPath) {
        for (MappedField field : FIELDS.get(clazz)) {
            final NwDataFieldType type = fieldType(field);
            types.put(prefix + field.key(), type);
            final Type javaType = field.field().getGenericType();
            // For a subtable the row class is the list's element type, e.g. List<Row> gives Row. A
            // raw list gives Object, which has no fields and is not descended into.
            final Class<?> nested = rawClass(type == NwDataFieldType.SUBTABLE ? typeArgument(javaType, 0) : javaType);
            // The path holds the classes being expanded, so a cycle stops at its first repeat. The
            // root class is not on it: with Order.customer and Customer.order, the keys reach
            // "customer:order:customer" before stopping.
            if (componentPath != null && (type == NwDataFieldType.OBJECT || type == NwDataFieldType.SUBTABLE)
                    && !FIELDS.get(nested).isEmpty() && componentPath.add(nested)) {
                addFieldTypes(types, prefix + field.key() + ":", nested, componentPath);
                // Removed again so that sibling fields of the same class are still expanded.
                componentPath.remove(nested);
            }
        }
    }

    private static NwDataFieldType fieldType(MappedField field) {
        final NwDataFieldType type = field.annotation().type();
        return type == NwDataFieldType.UNDEFINED ? typeOf(field.field().getGenericType()) : type;
    }

    /** @return the field type that values of the Java type have */
    private static NwDataFieldType typeOf(Type javaType) {
        // Primitives count as their wrappers, so an int field is NUMBER.
        final Class<?> type = NwDataConversionUtils.wrapperOf(rawClass(javaType));
        // Enums are written as texts, so they count as TEXT.
        if (type == String.class || type.isEnum()) {
            return NwDataFieldType.TEXT;
        }
        if (type == Boolean.class) {
            return NwDataFieldType.TRUEFALSE;
        }
        if (Number.class.isAssignableFrom(type)) {
            return NwDataFieldType.NUMBER;
        }
        // Checked before the date readers, which also contain LocalDate, so a LocalDate field is
        // DATE rather than DATETIME.
        if (type == LocalDate.class) {
            return NwDataFieldType.DATE;
        }
        if (DATE_READERS.containsKey(type)) {
            return NwDataFieldType.DATETIME;
        }
        if (Collection.class.isAssignableFrom(type)) {
            // Examples: List<String> is MULTISELECT_TEXT and Set<Integer> is MULTISELECT_NUMBER.
            // List<Row>, List<Boolean> and a raw List are SUBTABLE.
            final NwDataFieldType elementType = typeOf(typeArgument(javaType, 0));
            return elementType == NwDataFieldType.TEXT ? NwDataFieldType.MULTISELECT_TEXT
                    : elementType == NwDataFieldType.NUMBER ? NwDataFieldType.MULTISELECT_NUMBER : NwDataFieldType.SUBTABLE;
        }
        return NwDataFieldType.OBJECT;
    }

    /**
     * Builds an object of the class (or of the class its implementation class supplier picks) from
     * the document.
     *
     * @param hookArgs handed by type to the post-deserialization methods, e.g. the context and the
     *            document
     * @return the object, or null for a null document
     * @throws NwSysDataUtilsException required keys are missing (DESERIALIZATION__MISSING_FIELD),
     *             required values are null (DESERIALIZATION__ILLEGALLY_NULL_FIELD) or values do not
     *             fit their fields (DESERIALIZATION__UNSUPPORTED_DATA_TYPE), naming all such
     *             fields; or the object cannot be built or a hook fails
     */
    public static <T> @Nullable T documentToObject(@NonNull Class<T> clazz, @Nullable Document doc, Object... hookArgs)
            throws NwSysDataUtilsException {
        if (doc == null) {
            return null;
        }
        // Chosen first, so the fields of the supplied class are the ones read.
        final Class<? extends T> type = implementationClass(clazz, doc);
        final Map<ErrorCode, List<String>> failures = new EnumMap<>(ErrorCode.class);
        final Map<MappedField, Object> values = new LinkedHashMap<>();
        for (MappedField field : FIELDS.get(type)) {
            final NwDataField annotation = field.annotation();
            // altKey is used only when key is absent. A key present with a null value is read as
            // null and does not fall back.
            final String key = doc.containsKey(annotation.key()) ? annotation.key()
                    : !annotation.altKey().isEmpty() && doc.containsKey(annotation.altKey()) ? annotation.altKey() : null;
            final Object value = key == null ? null : doc.get(key);
            if (value != null) {
                // Failures are collected rather than thrown, so one exception names every bad
                // field. A nested object's failure is a checked exception and aborts the mapping
                // at once.
                try {
                    values.put(field, readValue(field, value, hookArgs));
                } catch (IllegalArgumentException | ClassCastException | DateTimeException | ArithmeticException ex) {
                    failures.computeIfAbsent(ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE, c -> new ArrayList<>()).add(annotation.key());
                }
            } else if (key == null ? annotation.required() : annotation.required() && !annotation.nullable()) {
                // A missing key fails only a required field. A present null fails a required field
                // that is not nullable.
                failures.computeIfAbsent(key == null ? ErrorCode.DESERIALIZATION__MISSING_FIELD
                        : ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD, c -> new ArrayList<>()).add(annotation.key());
            } else if (key != null && annotation.nullable() && !field.field().getType().isPrimitive()) {
                // Only a nullable reference field is set to null, overwriting its initial value. A
                // primitive or non-nullable field keeps its initial value, and a missing key never
                // sets null.
                values.put(field, null);
            }
        }
        if (!failures.isEmpty()) {
            // Only the first code in ErrorCode order is reported; fields failing with the other
            // codes are left out of the exception.
            final Map.Entry<ErrorCode, List<String>> failure = failures.entrySet().iterator().next();
            throw new NwSysDataUtilsException(failure.getKey(), failure.getValue(), type);
        }
        // The object is built only after every value was read, and hooks run once all fields are
        // set.
        final T object = newObject(type, values);
        runHooks(object, NwDataPostDeserialization.class, hookArgs);
        return object;
    }

    /** documentToObject for a document given as JSON text. */
    public static <T> @Nullable T documentToObject(@NonNull Class<T> clazz, @Nullable String json, Object... hookArgs)
            throws NwSysDataUtilsException {
        // Malformed JSON fails in Document.parse, before any mapping.
        return documentToObject(clazz, json == null ? null : Document.parse(json), hookArgs);
    }

    /** documentToObject for mappings that cannot fail: a failure is thrown unchecked. */
    public static <T> @Nullable T documentToObjectUnchecked(@NonNull Class<T> clazz, @Nullable Document doc) {
        try {
            // No hook arguments are passed, so hook parameters receive null.
            return documentToObject(clazz, doc);
        } catch (NwSysDataUtilsException ex) {
            throw new NwSysDataUtilsRuntimeException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> implementationClass(Class<T> clazz, Document doc) throws NwSysDataUtilsException {
        Class<? extends T> type = clazz;
        // Only suppliers declared on the requested class itself are asked. A null answer keeps the
        // current class, and the last non-null answer wins. The supplied class's own suppliers are
        // not consulted.
        for (Method supplier : DECLARED_METHODS.get(clazz).getOrDefault(NwDataImplementationClassSupplier.class, List.of())) {
            final Class<? extends T> supplied = (Class<? extends T>) invoke(supplier, null, doc);
            type = supplied == null ? type : supplied;
        }
        return type;
    }

    /**
     * Builds the object through its no-argument constructor and sets the values, or for a record
     * passes the values to its canonical constructor (absent ones as null, or zero/false).
     */
    private static <T> T newObject(Class<T> type, Map<MappedField, Object> values) throws NwSysDataUtilsException {
        final RecordComponent[] components = type.isRecord() ? type.getRecordComponents() : new RecordComponent[0];
        final Class<?>[] types = Arrays.stream(components).map(RecordComponent::getType).toArray(Class<?>[]::new);
        final Object[] arguments = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            // The default of the primitive type, taken from a one-element array: 0 for int, false
            // for boolean. A record constructor cannot take null for it.
            arguments[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            for (Map.Entry<MappedField, Object> value : values.entrySet()) {
                // Matched by name, since a record's fields are named like its components. A null
                // value keeps the default.
                if (value.getKey().field().getName().equals(components[i].getName()) && value.getValue() != null) {
                    arguments[i] = value.getValue();
                }
            }
        }
        try {
            // The component types in order select the canonical constructor. A plain class has
            // none, which selects the no-argument constructor.
            final Constructor<T> constructor = type.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            final T object = constructor.newInstance(arguments);
            if (!type.isRecord()) {
                for (Map.Entry<MappedField, Object> value : values.entrySet()) {
                    // Set after the constructor ran, so mapped values replace what it assigned.
                    // Fields without a value keep theirs.
                    value.getKey().field().set(object, value.getValue());
                }
            }
            return object;
        } catch (InvocationTargetException ex) {
            // The constructor's own exception becomes the cause, not the reflection wrapper.
            throw new NwSysDataUtilsException(ex.getCause(), ErrorCode.INSTANTIATION_FAILED, type.getName());
        } catch (ReflectiveOperationException | IllegalArgumentException ex) {
            throw new NwSysDataUtilsException(ex, ErrorCode.INSTANTIATION_FAILED, type.getName());
        }
    }

    private static Object readValue(MappedField field, Object value, Object[] hookArgs) throws NwSysDataUtilsException {
        final NwDataField annotation = field.annotation();
        final Object read = annotation.unknownType() ? value
                : fromDocValue(value, field.field().getGenericType(), annotation.mismatch() == NwDataField.MismatchMode.ATTEMPT_CONVERSION, hookArgs);
        // Interned after conversion, so a number converted to text is interned too.
        return annotation.intern() && read instanceof String ? ((String) read).intern() : read;
    }

    /**
     * Converts a document value to the Java type; a value that does not fit fails with an
     * IllegalArgumentException (or a ClassCastException, DateTimeException or ArithmeticException).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromDocValue(Object value, Type javaType, boolean convert, Object[] hookArgs)
            throws NwSysDataUtilsException {
        final Class<?> type = NwDataConversionUtils.wrapperOf(rawClass(javaType));
        if (value == null || type == Object.class) {
            return value;
        }
        // Comes before the map branch, since a Document is a Map. A map is copied into a Document
        // and a text is parsed as JSON.
        if (type == Document.class) {
            return value instanceof Map ? (value instanceof Document ? value : new Document((Map<String, ?>) value))
                    : Document.parse((String) value);
        }
        if (Collection.class.isAssignableFrom(type)) {
            // The declared type picks the collection. List or Collection gets an ArrayList, Set or
            // HashSet a LinkedHashSet keeping document order, and SortedSet a TreeSet, whose
            // elements must be comparable. Any other type needs a no-argument constructor.
            final Collection<Object> collection = type.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
                    : type.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<>()
                    : type.isAssignableFrom(TreeSet.class) ? new TreeSet<>() : (Collection<Object>) newObject(type, Map.of());
            // Reached before the instance check, so even a fitting list is copied and each element
            // converted. A non-list value fails with ClassCastException.
            for (Object element : (Collection<?>) value) {
                collection.add(fromDocValue(element, typeArgument(javaType, 0), convert, hookArgs));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(type)) {
            // Map and HashMap fields get a LinkedHashMap; other map types need a no-argument
            // constructor.
            final Map<Object, Object> map = type.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap<>() : (Map<Object, Object>) newObject(type, Map.of());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are written as texts, so they are always converted back to the key type.
                map.put(fromDocValue(entry.getKey(), typeArgument(javaType, 0), true, hookArgs),
                        fromDocValue(entry.getValue(), typeArgument(javaType, 1), convert, hookArgs));
            }
            return map;
        }
        // A value already of the field's type is kept as it is, not copied.
        if (type.isInstance(value)) {
            return value;
        }
        if (type.isEnum()) {
            final List<Method> valueOf = DECLARED_METHODS.get(type).get(NwDataEnumValueOf.class);
            // Only the first NwDataEnumValueOf method is used. The value's text is looked up, so
            // an unknown name fails as unsupported, and a custom method returning null sets null.
            return valueOf == null ? Enum.valueOf((Class<Enum>) type, value.toString()) : invoke(valueOf.get(0), null, value.toString());
        }
        // Decimal128 is not a Number but is accepted here. Every number passes through BigDecimal,
        // so this holds in STRICT mode too.
        if (Number.class.isAssignableFrom(type) && (value instanceof Number || value instanceof Decimal128)) {
            return NwDataConversionUtils.toNumber(type, NwDataConversionUtils.toBigDecimal(value));
        }
        if (type == String.class && (value instanceof Number || value instanceof Boolean)) {
            return value.toString();
        }
        // A reader returning null falls through to the later rules; a DateTimeException marks the
        // field unsupported.
        final Object date = DATE_READERS.containsKey(type) ? DATE_READERS.get(type).apply(value) : null;
        if (date != null) {
            return date;
        }
        // Nested objects are read with the same hook arguments. Their failures are thrown as they
        // are, not added to this object's list.
        if (value instanceof Map && isMapped(type)) {
            return documentToObject(type, value instanceof Document ? (Document) value : new Document((Map<String, ?>) value), hookArgs);
        }
        // Conversion is the last resort, tried only after every direct rule.
        if (convert) {
            try {
                return NwDataConversionUtils.attemptConversion(type, value);
            } catch (NwSysDataUtilsException ex) {
                // Reported like any value that does not fit its field, naming the field.
                throw new IllegalArgumentException(ex);
            }
        }
        throw new IllegalArgumentException(value.getClass().getName() + " for " + type.getName());
    }

    /**
     * Writes the object's mapped fields to a new document: null values only for fields with
     * PersistMode.ALWAYS_PERSIST_NULL.
     *
     * @param hookArgs handed by type to the pre-serialization methods that take parameters
     * @return the document, or null for a null object
     */
    public static @Nullable Document objectToDocument(@Nullable Object object, Object... hookArgs) throws NwSysDataUtilsException {
        if (object == null) {
            return null;
        }
        // Runs before the fields are read, so a hook can still change them.
        runHooks(object, NwDataPreSerialization.class, hookArgs);
        final Document doc = new Document();
        for (MappedField field : FIELDS.get(object.getClass())) {
            final Object value = field.get(object);
            if (value != null || field.annotation().persist() == NwDataField.PersistMode.ALWAYS_PERSIST_NULL) {
                doc.put(field.key(), toDocValue(value, hookArgs));
            }
        }
        return doc;
    }

    /** objectToDocument for mappings that cannot fail: a failure is thrown unchecked. */
    public static @Nullable Document objectToDocumentUnchecked(@Nullable Object object) {
        try {
            return objectToDocument(object);
        } catch (NwSysDataUtilsException ex) {
            throw new NwSysDataUtilsRuntimeException(ex);
        }
    }

    private static Object toDocValue(Object value, Object[] hookArgs) throws NwSysDataUtilsException {
        // Documents and numbers of any type, such as BigDecimal, go in unchanged. Document is
        // checked before Map, so documents are not copied.
        if (value == null || value instanceof Document || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            final Map<Class<? extends Annotation>, List<Method>> methods = DECLARED_METHODS.get(((Enum<?>) value).getDeclaringClass());
            final List<Method> valueFrom = methods.get(NwDataEnumValueFrom.class);
            // An enum read by its own valueOf method and marked with no writing method is written as its toString.
            return valueFrom != null ? invoke(valueFrom.get(0), value)
                    : methods.get(NwDataEnumValueOf.class) != null ? value.toString() : ((Enum<?>) value).name();
        }
        // Checked before Temporal, so a date is written without a time.
        if (value instanceof LocalDate) {
            return NwDateUtils.toISOSimpleDate(value);
        }
        if (value instanceof Temporal || value instanceof Date) {
            return NwDateUtils.toISODateTime(value);
        }
        if (value instanceof Map) {
            final Document doc = new Document();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become texts through String.valueOf, so a null key is written as "null" and
                // keys with the same text collapse into one.
                doc.put(String.valueOf(entry.getKey()), toDocValue(entry.getValue(), hookArgs));
            }
            return doc;
        }
        // Every collection, a set too, becomes a list in iteration order.
        if (value instanceof Collection) {
            final List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(toDocValue(element, hookArgs));
            }
            return list;
        }
        // Values of any other type, arrays included, go into the document as they are, for the
        // driver to encode.
        return isMapped(value.getClass()) ? objectToDocument(value, hookArgs) : value;
    }

    /** @return whether the class is mapped: marked NwDataEnabled or having NwDataField fields */
    private static boolean isMapped(Class<?> type) {
        // NwDataEnabled alone is enough, so such a class with no fields is written as an empty
        // document.
        return type.isAnnotationPresent(NwDataEnabled.class) || !FIELDS.get(type).isEmpty();
    }

    /** @return true when both are null, or of the same class with equal mapped field values */
    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        if (a == b) {
            return true;
        }
        // The classes must match exactly, so a subclass object never equals a superclass object.
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        // deepEquals compares array values by content, matching deepHashCode in hashCode.
        return FIELDS.get(a.getClass()).stream().allMatch(field -> Objects.deepEquals(field.get(a), field.get(b)));
    }

    /** @return a hash of the mapped field values, consistent with {@link #equals(Object, Object)} */
    public static int hashCode(@Nullable Object object) {
        // A field value that changes also changes the hash.
        return object == null ? 0 : Arrays.deepHashCode(FIELDS.get(object.getClass()).stream().map(field -> field.get(object)).toArray());
    }

    /** @return the simple class name and the mapped fields by key, e.g. Role{RoleName=Admin, Active=true} */
    public static @NonNull String toString(@Nullable Object object) {
        return object == null ? "null" : object.getClass().getSimpleName() + FIELDS.get(object.getClass()).stream()
                .map(field -> field.key() + "=" + field.get(object)).collect(Collectors.joining(", ", "{", "}"));
    }

    /** Runs the hook methods of the class hierarchy, superclass methods first; overridden ones run once. */
    private static void runHooks(Object object, Class<? extends Annotation> hook, Object[] hookArgs) throws NwSysDataUtilsException {
        final List<Method> hooks = new ArrayList<>();
        final Set<String> overridable = new HashSet<>();
        // Walks up from the object's class. Each class's hooks go in front of those found so far,
        // so superclass hooks run first. Order within one class follows getDeclaredMethods, which
        // is unspecified.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            final List<Method> own = new ArrayList<>();
            for (Method method : DECLARED_METHODS.get(type).getOrDefault(hook, List.of())) {
                // A non-private method whose signature was already seen lower down is overridden.
                // Invoking it would dispatch to the override, so it is skipped to keep that from
                // running twice. Private methods are never overridden and always run.
                if (Modifier.isPrivate(method.getModifiers()) || overridable.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    own.add(method);
                }
            }
            hooks.addAll(0, own);
        }
        for (Method method : hooks) {
            // Each parameter gets the first hook argument of its type, else null, and two
            // parameters of one type get the same argument. A primitive parameter receiving null
            // makes Method.invoke throw IllegalArgumentException.
            final Object[] arguments = Arrays.stream(method.getParameterTypes())
                    .map(parameter -> Arrays.stream(hookArgs).filter(parameter::isInstance).findFirst().orElse(null)).toArray();
            invoke(method, object, arguments);
        }
    }

    /**
     * Invokes a hook, supplier or enum method. Unchecked exceptions of the method pass; checked ones
     * are wrapped as HOOK_FAILED.
     */
    private static Object invoke(Method method, @Nullable Object target, Object... arguments) throws NwSysDataUtilsException {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException ex) {
            // Passed unwrapped, so an IllegalArgumentException from an enum valueOf method is
            // reported as an unsupported value of the field.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            if (ex.getCause() instanceof Error) {
                throw (Error) ex.getCause();
            }
            throw new NwSysDataUtilsException(ex.getCause(), ErrorCode.HOOK_FAILED, method.toString());
        } catch (IllegalAccessException ex) {
            // Methods were made accessible when collected, so this is not expected.
            throw new NwSysDataUtilsException(ex, ErrorCode.REFLECTION_FAILED, method.toString());
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        // A wildcard counts as its upper bound: ? extends Number gives Number, and ? super X gives
        // Object.
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        // Other types, such as generic arrays, give Object, so their values are taken as they are.
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        // A raw type gives Object, so its elements or entries are taken as they are.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
