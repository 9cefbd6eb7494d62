/*
 * Static null, emptiness and fullness checks plus a numeric conversion for calendaring code. Each
 * failure is reported as a CalendaringRuntimeException with an error code, and the private
 * constructor stops the class from being instantiated.
 */
package net.sysaza.calendaring.utilities;

import java.util.Collection;
import java.util.Objects;

import net.sysaza.calendaring.exceptions.CalendaringRuntimeException;
import net.sysaza.calendaring.model.CalendarTimePeriod;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class CalendaringDataUtilities {

    private CalendaringDataUtilities() {
    }

    /**
     * Null throws NullPointerException. An empty String or empty Collection throws EMPTY_OBJECT. A
     * whitespace string such as " " passes, as do all other non-null types.
     */
    public static void requireNonNullAndNonEmpty(@NonNull Object object) {
        Objects.requireNonNull(object);
        if (object instanceof String && StringUtils.isEmpty((String)object) ||
                (object instanceof Collection && ((Collection<?>)object).isEmpty())) {
            throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.EMPTY_OBJECT);
        }
    }

    /**
     * Null throws NullPointerException; a period that is not full throws FULL_TIME_REQUIRED.
     */
    public static void requireNonNullAndFull(@NonNull CalendarTimePeriod object) {
        Objects.requireNonNull(object);
        if (!object.isFull()) {
            throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.FULL_TIME_REQUIRED);
        }
    }

    /**
     * Long is returned as is, Integer is widened, and String is parsed, so "42" gives 42 and "4.2"
     * throws NumberFormatException. Any other type, such as Double, throws CONVERSION_UNKNOWN with
     * its class name.
     */
    public static Long objectToLong(@NonNull Object object) {
        Objects.requireNonNull(object);
        if (object instanceof Long) {
            return (Long)object;
        } else if (object instanceof Integer) {
            return (long)(Integer)object;
        } else if (object instanceof String) {
            return Long.valueOf((String)object);
        }
        throw new CalendaringRuntimeException(CalendaringRuntimeException.ErrorCode.CONVERSION_UNKNOWN, object.getClass().getCanonicalName());
    }

}
