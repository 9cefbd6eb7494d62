/*
 * Stands in for org.bson.Document of the served bson package (org.mongodb:bson), which this file
 * shadows on the class path. It keeps the members that bson's own classes link against (the codecs
 * build and read documents through them) and adds the members the project calls that the served
 * class lacks: getString(key, default), getLong(key, default), getDocument, getDocumentList,
 * getList(key), getDocumentAsMap, getBigDecimal and generateCheckSum. JSON and codec work is
 * handed on to the served bson package.
 */
package org.bson;

import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.bson.codecs.Decoder;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.Encoder;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonReader;
import org.bson.json.JsonWriter;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;

/**
 * A record: an ordered map of keys to values, where values are plain Java values, lists and nested
 * documents.
 */
public class Document implements Map<String, Object>, Serializable, Bson {

    private static final long serialVersionUID = 1L;

    private static final DocumentCodec DEFAULT_CODEC = new DocumentCodec();

    private final LinkedHashMap<String, Object> documentAsMap;

    public Document() {
        documentAsMap = new LinkedHashMap<>();
    }

    public Document(String key, Object value) {
        this();
        documentAsMap.put(key, value);
    }

    public Document(Map<String, ?> map) {
        documentAsMap = new LinkedHashMap<>(map);
    }

    /** Parses a JSON text (extended JSON included) into a document. */
    public static Document parse(String json) {
        return parse(json, DEFAULT_CODEC);
    }

    public static Document parse(String json, Decoder<Document> decoder) {
        // Unlike bson's parse, which returns the document as decoded, this turns every
        // CurrencyBigDecimalValue into a BigDecimal (1.5 gives new BigDecimal("1.5")) and every
        // $Currency…Checksum number into a Long, at any depth.
        return readCurrencyDecimals(decoder.decode(new JsonReader(json), DecoderContext.builder().build()));
    }

    /**
     * A currency object's CurrencyBigDecimalValue, which toJson writes as a plain JSON number and the
     * reader gives back as a Double or an integer, as the BigDecimal of that number; its checksums,
     * longs that the reader gives back as an Integer when they are small enough, as longs.
     */
    @SuppressWarnings("unchecked")
    private static <T> T readCurrencyDecimals(T value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((key, element) -> !(element instanceof Number) ? readCurrencyDecimals(element)
                    : key.equals("CurrencyBigDecimalValue") ? new BigDecimal(element.toString())
                    : key.startsWith("$Currency") && key.endsWith("Checksum") ? ((Number) element).longValue() : element);
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Document::readCurrencyDecimals);
        }
        return value;
    }

    @Override
    public <C> BsonDocument toBsonDocument(Class<C> documentClass, CodecRegistry codecRegistry) {
        return new BsonDocumentWrapper<>(this, codecRegistry.get(Document.class));
    }

    public Document append(String key, Object value) {
        documentAsMap.put(key, value);
        return this;
    }

    public <T> T get(Object key, Class<T> clazz) {
        return clazz.cast(documentAsMap.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object value = documentAsMap.get(key);
        return value == null ? defaultValue : (T) value;
    }

    public Integer getInteger(Object key) {
        return (Integer) get(key);
    }

    public int getInteger(Object key, int defaultValue) {
        return get(key, defaultValue);
    }

    public Long getLong(Object key) {
        return (Long) get(key);
    }

    /** The value as a long, whatever its number type, or the default when absent or null. */
    public long getLong(Object key, long defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : ((Number) value).longValue();
    }

    public Double getDouble(Object key) {
        return (Double) get(key);
    }

    public String getString(Object key) {
        return (String) get(key);
    }

    public String getString(Object key, String defaultValue) {
        return get(key, defaultValue);
    }

    public Boolean getBoolean(Object key) {
        return (Boolean) get(key);
    }

    public boolean getBoolean(Object key, boolean defaultValue) {
        return get(key, defaultValue);
    }

    public Date getDate(Object key) {
        return (Date) get(key);
    }

    /** The value as a BigDecimal, from a BigDecimal, a Decimal128, another number or a numeric text. */
    public BigDecimal getBigDecimal(Object key) {
        Object value = get(key);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Decimal128) {
            return ((Decimal128) value).bigDecimalValue();
        }
        return new BigDecimal(value.toString());
    }

    public Document getDocument(Object key) {
        return (Document) get(key);
    }

    public List<Document> getDocumentList(Object key) {
        return getList(key, Document.class);
    }

    public List<?> getList(Object key) {
        return (List<?>) get(key);
    }

    /** The list under the key, checking that every element is of the given class. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(Object key, Class<T> clazz) {
        List<?> list = getList(key);
        if (list != null) {
            list.forEach(element -> clazz.cast(element));
        }
        return (List<T>) list;
    }

    public <T> List<T> getList(Object key, Class<T> clazz, List<T> defaultValue) {
        List<T> list = getList(key, clazz);
        return list == null ? defaultValue : list;
    }

    /** The map behind this document, in key order; changes to it change the document. */
    public LinkedHashMap<String, Object> getDocumentAsMap() {
        return documentAsMap;
    }

    /** Checksum of a long value, as kept next to a stored value to tell later whether it changed. */
    public static long generateCheckSum(long value) {
        return checkSum(Long.toString(value));
    }

    /** Checksum of a decimal value; trailing zeros do not count, so 1.50 and 1.5 give the same sum. */
    public static long generateCheckSum(BigDecimal value) {
        return checkSum(value.stripTrailingZeros().toPlainString());
    }

    public static long generateCheckSum(Number value) {
        return value instanceof BigDecimal ? generateCheckSum((BigDecimal) value) : generateCheckSum(value.longValue());
    }

    private static long checkSum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /**
     * Relaxed extended JSON, with a decimal as a plain JSON number: records are stored with it and
     * the stored SQL reads their amounts as numbers.
     */
    private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED)
            .decimal128Converter((value, writer) -> writer.writeNumber(value.toString())).build();

    public String toJson() {
        // bson's own toJson() writes a Decimal128 as {"$numberDecimal": "1.50"}; this one writes
        // the plain number 1.50, which parse reads back as a Double unless its key is
        // CurrencyBigDecimalValue.
        return toJson(RELAXED);
    }

    public String toJson(JsonWriterSettings writerSettings) {
        return toJson(writerSettings, DEFAULT_CODEC);
    }

    public String toJson(Encoder<Document> encoder) {
        // Decimals are written as plain numbers here too, where bson's toJson(encoder) writes them
        // as $numberDecimal.
        return toJson(RELAXED, encoder);
    }

    public String toJson(JsonWriterSettings writerSettings, Encoder<Document> encoder) {
        JsonWriter writer = new JsonWriter(new StringWriter(), writerSettings);
        encoder.encode(writer, this, EncoderContext.builder().build());
        return writer.getWriter().toString();
    }

    @Override
    public int size() {
        return documentAsMap.size();
    }

    @Override
    public boolean isEmpty() {
        return documentAsMap.isEmpty();
    }

    @Override
    public boolean containsValue(Object value) {
        return documentAsMap.containsValue(value);
    }

    @Override
    public boolean containsKey(Object key) {
        return documentAsMap.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        return documentAsMap.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return documentAsMap.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return documentAsMap.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        documentAsMap.putAll(map);
    }

    @Override
    public void clear() {
        documentAsMap.clear();
    }

    @Override
    public Set<String> keySet() {
        return documentAsMap.keySet();
    }

    @Override
    public Collection<Object> values() {
        return documentAsMap.values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return documentAsMap.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Document && documentAsMap.equals(((Document) o).documentAsMap));
    }

    @Override
    public int hashCode() {
        return documentAsMap.hashCode();
    }

    @Override
    public String toString() {
        return "Document{" + documentAsMap + "}";
    }
}
