package net.sysaza.generationrules.buildercontracts.actioncontracts.query;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the fetch of cube data; its table names the cube.
 */
@NwDataEnabled
public class FetchCube extends AbstractQuery {

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
