/*
 * Describes one field inside an index. It adds sort order, collation, a lower-case flag, a
 * text-pattern flag and a null-ordering flag to the base field. The first constructor derives
 * these values and may coerce the column type. The second takes every value as given. Equality
 * combines the base class's database comparison with these index attributes, and a second
 * comparison ignores the null-ordering flag.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbIndexField extends NwDbField {
    private final NwDbConstants.SortOrder order;
    private final NwDbConstants.Collate collate;
    private final boolean lower;
    private final boolean textPatternOps;
    private final boolean sortNullOrderSpecified;

    public NwDbIndexField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName, @NonNull NwDataFieldType inNwFieldType, NwDbField inParentField,
                          NwDbConstants.@NonNull SortOrder inOrder, boolean inLower, boolean inTextPatternOps) throws NwException {
        super(inTable, inNwFieldName, inNwFieldType, inParentField);
        Objects.requireNonNull(inOrder, "Error : inOrder is null in NwDbIndexField!");
        this.order = inOrder;
        this.collate = buildCollate();
        // Fields named in NW_AUDIT_FIELD_LIST always get false for both flags, whatever the caller
        // passed.
        this.lower = buildLowerAndTextPatternOps(inLower);
        this.textPatternOps = buildLowerAndTextPatternOps(inTextPatternOps);
        // This runs after the audit filtering, so only a surviving flag forces TEXT. For example,
        // a non-audit numeric field with inLower true becomes a TEXT column.
        if ((this.lower || this.textPatternOps) && super.getDbFieldType() != NwDbConstants.DbFieldType.TEXT) {
            super.setDbFieldType(NwDbConstants.DbFieldType.TEXT); // lower and text_pattern_ops should be applied for TEXT fields only
        }

        // This check must follow the TEXT coercion above, because it reads the possibly updated
        // type. The flag is true only when the handler enables nulls-first indexing and the column
        // is BOOLEAN or TEXT.
        SortNullOptionHandler sortNull = new SortNullOptionHandler();
        if (sortNull.isIndexNullFirstEnabled() && (super.getDbFieldType().equals(NwDbConstants.DbFieldType.BOOLEAN) || (super.getDbFieldType().equals(NwDbConstants.DbFieldType.TEXT)))) {
            this.sortNullOrderSpecified = true;
        } else {
            this.sortNullOrderSpecified = false;
        }
    }

    /**
     * Nothing is derived here: the database type, collation and every flag are stored exactly as
     * passed, with no audit-field filtering or TEXT coercion.
     */
    public NwDbIndexField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName, @NonNull NwDataFieldType inNwFieldType,
                          NwDbConstants.@NonNull DbFieldType inDbFieldType, NwDbField inParentField, NwDbConstants.@NonNull SortOrder inOrder, boolean inLower,
                          boolean inTextPatternOps, NwDbConstants.@NonNull Collate inCollate, boolean inSortNullOrderSpecified) throws NwException {
        super(inTable, inNwFieldName, inNwFieldType, inDbFieldType, inParentField);
        Objects.requireNonNull(inOrder, "Error : inOrder is null in NwDbIndexField!");
        Objects.requireNonNull(inCollate, "Error : inCollate is null in NwDbIndexField!");
        this.order = inOrder;
        this.collate = inCollate;
        this.lower = inLower;
        this.textPatternOps = inTextPatternOps;
        this.sortNullOrderSpecified = inSortNullOrderSpecified;
    }

    public NwDbConstants.@NonNull SortOrder getOrder() {
        return order;
    }

    public NwDbConstants.@NonNull Collate getCollate() {
        return collate;
    }

    public boolean isLower() {
        return lower;
    }

    public boolean isTextPatternOps() {
        return textPatternOps;
    }

    /**
     * The field name is lower-cased before the lookup, so audit names match regardless of case.
     */
    private boolean buildLowerAndTextPatternOps(boolean inFlag) {
        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(getNwFieldName().toLowerCase())) {
            return false;
        }
        return inFlag;
    }

    @Override
    public int hashCode() {
        // Only index attributes are hashed. Objects equal under equals compare all of these, so
        // they still hash alike.
        return Objects.hash(order, collate, lower, textPatternOps, sortNullOrderSpecified);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final NwDbIndexField dbIndexField = (NwDbIndexField) obj;
        return super.isEqualInDataBase(dbIndexField) && order == dbIndexField.order &&
                collate == dbIndexField.collate && lower == dbIndexField.lower &&
                textPatternOps == dbIndexField.textPatternOps && sortNullOrderSpecified == dbIndexField.sortNullOrderSpecified;
    }

    /**
     * Same as equals but skips sortNullOrderSpecified, so two fields differing only in null
     * ordering count as equal.
     */
    public boolean equalsIgnoreSortNull(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final NwDbIndexField dbIndexField = (NwDbIndexField) obj;
        return super.isEqualInDataBase(dbIndexField) && order == dbIndexField.order &&
                collate == dbIndexField.collate && lower == dbIndexField.lower &&
                textPatternOps == dbIndexField.textPatternOps;
    }
}
