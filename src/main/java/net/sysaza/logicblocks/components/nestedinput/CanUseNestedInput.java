/*
 * Contract for components whose reads and writes depend on a second, nested component. Each call
 * receives that nested input next to the value, so the implementer can resolve its target through
 * it.
 */
package net.sysaza.logicblocks.components.nestedinput;

import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.components.Component;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface CanUseNestedInput {
    String getDisplayValue(Component nestedInput);

    Double getNumericValue(Component nestedInput) throws NwSysLBRunTimeException;

    Object getValue(Component nestedInput) throws NwSysLBRunTimeException;

    void setValue(Component nestedInput, @Nullable Object value) throws NwSysLBRunTimeException;

    void setValue(Component nestedInput, @Nullable Component value) throws NwSysLBRunTimeException;
}
