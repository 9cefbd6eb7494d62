package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Carries a NwSysDataUtilsException unchecked, for mapping done where checked exceptions cannot
 * be declared.
 */
public class NwSysDataUtilsRuntimeException extends NwRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Only a NwSysDataUtilsException can be carried, so its error code and field keys travel with
     * it.
     */
    public NwSysDataUtilsRuntimeException(@NonNull NwSysDataUtilsException cause) {
        super(cause);
    }
}
