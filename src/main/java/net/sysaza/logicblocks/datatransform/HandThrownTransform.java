package net.sysaza.logicblocks.datatransform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sysaza.metadata.listlookups.Release;

/**
 * Indicates that this Data Transform is hand thrown.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface HandThrownTransform {
    /** The Release this transform is added in. */
    Release release();
    /** The table this transform targets. */
    String table();
}
