/*
 * Fetch contract that adds a list of distinct field names to the table, sort and doc source it
 * inherits from AbstractQuery; accept routes it to the visitor's QueryDistinct overload.
 */
package net.sysaza.generationrules.buildercontracts.actioncontracts.query;

import java.util.List;

import net.sysaza.generationrules.buildercontracts.actioncontracts.ActionVisitor;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contract of the fetch of the distinct values of fields.
 */
@NwDataEnabled
public class QueryDistinct extends AbstractQuery {

    @NwDataField(key = "distinctFields")
    private List<String> distinctFields;

    /**
     * Returns null when the list was never set, unlike FetchCube's getters, which substitute an
     * empty list, so callers must check.
     */
    public @Nullable List<String> getDistinctFields() {
        return distinctFields;
    }

    @Override
    public <T> T accept(@NonNull ActionVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
