package net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2;

import net.sysaza.generationrules.buildercontracts.actioncontracts.createmessage.MessageCreationActionBase;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract base of the message actions whose new message is a merge text template filled with the
 * values of their insert inputs, rather than the help text of a data item.
 */
@NwDataEnabled
public abstract class MessageCreationActionBaseV2 extends MessageCreationActionBase {

    /** The name of the merge text template. */
    @NwDataField(key = "mergeTextTemplate")
    private String mergeTextTemplate;

    /**
     * Null when the field was never set. No default template is supplied here, so callers must
     * handle null.
     */
    public @Nullable String getMergeTextTemplate() {
        return mergeTextTemplate;
    }
}
