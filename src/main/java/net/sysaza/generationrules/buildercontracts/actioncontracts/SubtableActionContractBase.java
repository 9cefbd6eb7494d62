package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract base of the actions on a subtable: the subtable is the field of a parent record held by
 * a doc source.
 */
@NwDataEnabled
public abstract class SubtableActionContractBase extends LBActionContractBase {

    /**
     * Together with parentFieldName, this names the subtable. Either one is null when the stored
     * definition lacks it.
     */
    @NwDataField(key = "parentDocSourceName")
    private String parentDocSourceName;

    @NwDataField(key = "parentFieldName")
    private String parentFieldName;

    public @Nullable String getParentDocSourceName() {
        return parentDocSourceName;
    }

    public @Nullable String getParentFieldName() {
        return parentFieldName;
    }
}
