/*
 * Message-creation contract whose merge text template name comes from MessageCreationActionBaseV2;
 * it adds no fields and only routes itself to its visitor overload.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts.createmessagev2;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the create message action with an interpolated message.
 */
@NwDataEnabled
public class CreateInterpolatedMessage extends MessageCreationActionBaseV2 {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // The static type of this selects visit(CreateInterpolatedMessage), and the visitor's
        // result is returned unchanged.
        return visitor.visit(this);
    }
}
