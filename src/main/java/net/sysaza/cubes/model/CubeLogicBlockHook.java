/*
 * Adds a hook type to the base hook's fields, read from the required CubeLogicBlockTriggerType
 * text. Equality and hashing build on the base class's and then add the type.
 */
package net.sysaza.cubes.model;

import java.util.Objects;

import net.sysaza.cubes.model.lookups.CubeLogicBlockHookType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A logic block hook that runs before adding or before subtracting an event's values.
 */
@NwDataEnabled
public class CubeLogicBlockHook extends CubeLogicBlockHookBase {

    @NwDataField(key = "CubeLogicBlockTriggerType", type = NwDataFieldType.TEXT, required = true)
    private CubeLogicBlockHookType type;

    public CubeLogicBlockHookType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && type == ((CubeLogicBlockHook) o).type;
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the type, matching equals.
        return Objects.hash(super.hashCode(), type);
    }
}
