/*
 * Extends a table field with what filter comparisons need: an optional LOWER() wrapper and a
 * collation taken from buildCollate. It renders the field as a comparison operand, with an
 * optional forced TEXT cast. It also builds IS NULL and IS NOT NULL tests that, for non-audit text
 * fields, treat empty strings and empty JSON arrays as empty. Equality and hashing use the field
 * name, the table name, the collation and the lower flag.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.nwdb.nwdbimpl.NwDbConstants.Collate;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.DbFieldType;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbFilterField extends NwDbField {

    /**
     * Field initializers run after the super constructor returns, so buildCollate already sees
     * nwFieldName; as shown it yields Collate.None, so no COLLATE clause is emitted.
     */
    private final Collate collate = super.buildCollate();
    private boolean lower;

    /**
     * Rebuilds a field from another field's table, name, type and parent, and the database type is
     * derived again rather than copied. validateNwDbField null-checks the source before any of its
     * getters are called.
     */
    protected NwDbFilterField(@NonNull NwDbField inDbField) throws NwException {
        super(NwDbField.validateNwDbField(inDbField).getTable(), inDbField.getNwFieldName(), inDbField.getNwFieldType(),
                inDbField.getParentField());
    }

    protected NwDbFilterField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName,
            @NonNull NwDataFieldType inNwFieldType, NwDbField inParentField) throws NwException {

        super(inTable, inNwFieldName, inNwFieldType, inParentField);
    }

    // wrap the field in LOWER() in comparisons
    protected void setLower(boolean inLower) {
        this.lower = inLower;
    }

    /**
     * Audit columns stay bare, and other fields are cast to their database type.
     */
    private StringBuilder buildCastString() {
        StringBuilder result = new StringBuilder();

        boolean auditField = (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.getNwFieldName().toLowerCase()));

        if (!auditField) {
            result.append("CAST(");
            result.append(this.getTable().getAlias());
            result.append(".");
            result.append(this.getDbFieldName());
            result.append(" AS ");
            result.append(this.getDbFieldType());
            result.append(")");
        } else {
            result.append(this.getTable().getAlias());
            result.append(".");
            result.append(this.getDbFieldName());
        }

        return (result);
    }

    /**
     * For a non-audit text field name under alias t with notEmpty false, this gives (X IS NULL OR
     * X = '' OR X = '[]'), where X is CAST(t.nwData->>'name' AS type); with notEmpty true, OR
     * becomes AND, = becomes != and IS NULL becomes IS NOT NULL.
     */
    protected StringBuilder toEmptyPostgresStringBuilder(boolean notEmpty) {
        StringBuilder result = new StringBuilder();

        result.append("(");
        result.append(buildCastString());
        result.append(" IS");
        if (notEmpty) {
            result.append(" NOT");
        }
        result.append(" NULL");

        //
        // Text fields also treat '' and '[]' as empty
        //
        if ((this.getDbFieldType() == DbFieldType.TEXT)
                && !NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.getNwFieldName().toLowerCase())) {

            result.append(buildEmptyComparisonStatement("''", notEmpty));
            result.append(buildEmptyComparisonStatement("'[]'", notEmpty));
        }

        result.append(")");

        return (result);
    }

    /**
     * A CAST is added for a non-audit field, or when lower or forceTextCast is set. Its target is
     * TEXT when lowering or forcing, otherwise the database type. An audit field with neither flag
     * stays bare, and lower gives LOWER(CAST(t.col AS TEXT)).
     */
    public StringBuilder toPostgresStringBuilder(boolean forceTextCast) {
        boolean auditField = NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.getNwFieldName().toLowerCase());
        StringBuilder result = new StringBuilder();

        if (lower) {
            result.append("LOWER(");
        }

        if (!auditField || lower || forceTextCast) {
            result.append("CAST(");
        }

        result.append(this.getTable().getAlias());
        result.append(".");
        result.append(this.getDbFieldName());

        if (!auditField || lower || forceTextCast) {
            result.append(" AS ");

            if (lower || forceTextCast) {
                result.append("TEXT");
            } else {
                result.append(this.getDbFieldType());
            }

            result.append(")");
        }

        if (lower) {
            result.append(")");
        }

        if (collate != Collate.None) {
            result.append(" COLLATE ");
            result.append(collate);
        }

        return (result);
    }

    /**
     * Returns one extra clause, joined by OR for an emptiness test or by AND for a non-emptiness
     * test.
     */
    private StringBuilder buildEmptyComparisonStatement(String value, boolean notEmpty) {
        StringBuilder result = new StringBuilder();

        if (notEmpty) {
            result.append(" AND ");
        } else {
            result.append(" OR ");
        }

        result.append(buildCastString());

        if (notEmpty) {
            result.append(" != ");
        } else {
            result.append(" = ");
        }

        result.append(value);

        return (result);
    }

    @Override
    public StringBuilder toPostgresStringBuilder() {
        return (toPostgresStringBuilder(false));
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // Tables are matched by name only, and the database type and parent field are not
        // compared; hashCode uses the same four values.
        NwDbFilterField filterField = (NwDbFilterField) obj;
        return ((this.collate == filterField.collate) && (this.lower == filterField.lower)
                && (super.getNwFieldName().equals(filterField.getNwFieldName()))
                && (super.getTable().getTableName().equals(filterField.getTable().getTableName())));
    }

    @Override
    public int hashCode() {
        return (Objects.hash(super.getNwFieldName(), super.getTable().getTableName(), this.collate, this.lower));
    }
}
