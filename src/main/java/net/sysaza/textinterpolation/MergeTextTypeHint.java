package net.sysaza.textinterpolation;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * This class represents the MergeText's type hint.
 */
@NwDataEnabled(table = "MergeTextTemplateTypeHints")
public class
MergeTextTypeHint {

    /**
     * Matched against input names in the template, including dotted names such as "a.b".
     */
    @NwDataField(key = "MergeTextTemplateTypeHintInput", required = true, type = NwDataFieldType.TEXT)
    private String input;
    @NwDataField(key = "MergeTextTemplateTypeHintInputType", required = true, type = NwDataFieldType.TEXT)
    private MergeTextTemplateInputType type;

    /**
     * @return the name of the input.
     */
    public String getInput() {
        return input;
    }

    /**
     * @return the type for the given input.
     */
    public MergeTextTemplateInputType getType() {
        return type;
    }
}
