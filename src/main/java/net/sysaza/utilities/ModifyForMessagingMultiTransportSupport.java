package net.sysaza.utilities;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that handles a single messaging transport (e.g. email only) and must change when
 * messages can go over several transports.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface ModifyForMessagingMultiTransportSupport {

    /**
     * @return what has to change, and why
     */
    String reason();
}
