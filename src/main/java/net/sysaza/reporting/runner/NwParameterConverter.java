/*
 * Converts report parameter values to the Java type each parameter declares, using a fixed table
 * keyed by that type. Targets not in the table, and values a converter does not recognise, pass
 * through unchanged.
 */
package net.sysaza.reporting.runner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.Function;

import org.bson.Document;

/**
 * Component to manage parameter conversion
 */
final class NwParameterConverter {
    
    private NwParameterConverter() {}
    
    /**
     * Requires an offset, with an optional bracketed zone id. A local date-time string without an
     * offset fails to parse.
     */
    private static final DateTimeFormatter TIMESTAMP_PARAM_FORMAT = DateTimeFormatter.ISO_ZONED_DATE_TIME;
    
    private static final Map<Class<?>, Function<Object, Object>> CONVERTERS = Map.of(
        Date.class, (Function<Object, Object>) (param) -> {
            if (param instanceof String) {
                // Expects the form yyyy-[m]m-[d]d; any other string throws
                // IllegalArgumentException.
                return Date.valueOf((String) param);
            }
            return param;
        },
        Timestamp.class, (Function<Object, Object>) (param) -> {
            if (param instanceof String) {
                final Instant instant = Instant.from(TIMESTAMP_PARAM_FORMAT.parse((String) param));
                return Timestamp.from(instant);
            }
            return param;
        },
        Long.class, (Function<Object, Object>) (param) -> {
            if (param instanceof Number) {
                // Narrowing truncates, so a Double 3.9 becomes 3.
                return (param instanceof Long) ? param : ((Number)param).longValue();
            }
            return param;
        },
        Double.class, (Function<Object, Object>) (param) -> {
            if (param instanceof Number) {
                return (param instanceof Double) ? param : ((Number)param).doubleValue();
            }
            return param;
        },
        BigDecimal.class, (Function<Object, Object>) (param) -> {
            // Going through toString keeps the decimal text, so a Double 0.1 becomes 0.1 rather
            // than its exact binary expansion.
            return (!(param instanceof BigDecimal) && param instanceof Number) ? new BigDecimal(param.toString()) : param;
        },
        BigInteger.class, (Function<Object, Object>) (param) -> {
            // Only Long and Integer are converted; a Short or a Double is returned unchanged.
            return (param instanceof Long || param instanceof Integer) ? new BigInteger(param.toString()) : param;
        },
        String.class, (Function<Object, Object>) (param) -> {
            if (param instanceof Document) {
                return ((Document)param).toJson();
            }
            // A Document is rendered as JSON, null stays null, and any other value uses its
            // toString.
            return (param == null) ? null : String.valueOf(param);
        }
    );
    
    /**
     * The lookup is by exact class, so a subclass of a listed type gets no conversion.
     */
    static Object convertParameter(Class<?> targetClass, Object parameterValue) {
        Function<Object, Object> converter = CONVERTERS.get(targetClass);
        return (converter != null) ? converter.apply(parameterValue) : parameterValue;
    }
}
