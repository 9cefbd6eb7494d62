/*
 * Renders a table field as alias.column. The column is wrapped in a CAST to its database type
 * unless it is an audit field, and a COLLATE clause follows when the field has a collation.
 * Equality and hashing look only at collation, field name and table name, so instances that differ
 * in type, alias or parent field compare equal.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbDistinctField extends NwDbField {

    /**
     * Field initializers run after the superclass constructor returns, so buildCollate runs
     * against the fully constructed base field. The result is fixed for the object's lifetime.
     */
    private final NwDbConstants.Collate collate = super.buildCollate();
    
    public NwDbDistinctField(@NonNull NwDbField inDbField) throws NwException {
        // The passed field goes through validateNwDbField first, and the table is read from what
        // that returns. The name, type and parent are read from the original field.
        super(validateNwDbField(inDbField).getTable(), inDbField.getNwFieldName(), inDbField.getNwFieldType(), inDbField.getParentField());
    }

    public NwDbDistinctField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName, @NonNull NwDataFieldType inNwFieldType,
            NwDbField inParentField) throws NwException {
        super(inTable, inNwFieldName, inNwFieldType, inParentField);
    }

    @Override
    public StringBuilder toPostgresStringBuilder() {
        // The name is lowercased before the NW_AUDIT_FIELD_LIST lookup. For example, a non-audit
        // field renders as CAST(alias.column AS type), while an audit field renders as plain
        // alias.column.
        final boolean auditField = NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.getNwFieldName().toLowerCase());
        StringBuilder result = new StringBuilder();
        if (!auditField) {
            result.append("CAST(");
        }
        result.append(this.getTable().getAlias());
        result.append(".");
        result.append(this.getDbFieldName());
        if (!auditField) {
            result.append(" AS ");
            result.append(this.getDbFieldType());
            result.append(")");
        }
        if (collate != NwDbConstants.Collate.None) {
            result.append(" COLLATE ");
            result.append(collate);
        }
        return result;
    }
    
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
        NwDbDistinctField disField = (NwDbDistinctField) obj;
        return (this.collate == disField.collate)
                && (super.getNwFieldName().equals(disField.getNwFieldName()))
                && (super.getTable().getTableName().equals(disField.getTable().getTableName()));
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(super.getNwFieldName(), super.getTable().getTableName(), collate);
    }

}
