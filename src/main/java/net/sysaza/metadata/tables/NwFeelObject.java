/*
 * Exposes the "ExpressionFormula" text of an Expression field value; the class has no setter, so
 * the annotated field is its only way in.
 */
package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The value of an Expression field: a FEEL formula.
 */
@NwDataEnabled
public class NwFeelObject {

    @NwDataField(key = "ExpressionFormula", type = NwDataFieldType.TEXT)
    private String formula;

    /**
     * Returns null while the field is unset.
     */
    public @Nullable String getFormula() {
        return formula;
    }
}
