package net.sysaza.generationrules.buildercontracts.actioncontracts;

import net.sysaza.generationrules.buildercontracts.actioncontracts.query.AbstractQuery;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the fetch of the details of its table (a detail table) of a header detail structure,
 * in its sort and selected by its expressions, each in turn under its doc source name.
 */
@NwDataEnabled
public class QueryHeaderDetail extends AbstractQuery {

    @NwDataField(key = "hdStructureName")
    private String hdStructureName;

    /**
     * May be null. Names the structure a CreateHDStructure action made under its doc source name.
     */
    public @Nullable String getHdStructureName() {
        return hdStructureName;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        // Sort and expressions come from the query base; each detail goes under the doc source
        // name.
        return visitor.visit(this);
    }
}
