package net.sysaza.generationrules.buildercontracts.actioncontracts;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the action that hides, shows, enables or disables fields of its table in the user
 * interface.
 */
@NwDataEnabled
public class HideShowEnableDisableFields extends LBActionContractBase {

    /** HideField, ShowField, EnableField or DisableField. */
    @NwDataField(key = "hintType")
    private String hintType;

    /** The fields of its table the hint is for. */
    @NwDataField(key = "fields")
    private List<String> fields;

    /**
     * May be null. A single hint type per action applies to every listed field.
     */
    public @Nullable String getHintType() {
        return hintType;
    }

    public @NonNull List<String> getFields() {
        // Empty when unset, so the action then touches no field.
        return fields == null ? List.of() : fields;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
