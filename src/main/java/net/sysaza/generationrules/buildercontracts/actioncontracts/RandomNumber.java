package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the action that draws a random number between its two inputs into its output.
 */
@NwDataEnabled
public class RandomNumber extends OutputActionContractBase {

    /**
     * The two bounds are inputs and the drawn value goes to the inherited output.
     */
    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
