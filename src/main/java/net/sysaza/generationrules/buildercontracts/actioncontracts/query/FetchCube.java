package net.sysaza.generationrules.buildercontracts.actioncontracts.query;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contract of the fetch of cube data; its table names the cube, whose records it reads with the
 * dimensions named rolled up or empty.
 */
@NwDataEnabled
public class FetchCube extends AbstractQuery {

    /** The dimensions read rolled up. */
    @NwDataField(key = "rollups")
    private List<String> rollups;

    /** The dimensions read empty. */
    @NwDataField(key = "empties")
    private List<String> empties;

    /**
     * Never null, because an unset list reads as empty. The stored list itself is returned, not a
     * copy.
     */
    public @NonNull List<String> getRollups() {
        return rollups == null ? List.of() : rollups;
    }

    /**
     * Same empty fallback as getRollups, so callers can iterate without a null check.
     */
    public @NonNull List<String> getEmpties() {
        return empties == null ? List.of() : empties;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
