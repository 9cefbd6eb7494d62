package net.sysaza.generationrules.buildercontracts.utilitycontracts.logicquerycontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Reuses the elements of a dynamic sort built earlier in the logic block, by its name.
 */
@NwDataEnabled
public class DynamicSort extends LogicQuery<DynamicSort> {

    /**
     * Read from the "Name" key; null when the stored element has none.
     */
    @NwDataField(key = "Name")
    private String name;

    public String getName() {
        return name;
    }
}
