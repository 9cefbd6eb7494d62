/*
 * Describes a database index: its ordered fields, a uniqueness flag, an index type, and its
 * database and internal names, all checked as non-empty when the index is built. Equality treats
 * the internal name case-insensitively. Field lists are compared loosely for GIN indexes and by
 * full field equality for other index types, and hashCode is kept consistent with both
 * comparisons.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbIndex {
    private final List<NwDbIndexField> fieldList;
    private final boolean unique;
    private final NwDbConstants.IndexType indexType;
    private final String dbIndexName;
    private final String nwIndexName;

    public NwDbIndex(@NonNull List<NwDbIndexField> inFieldList, boolean inUnique,
                     NwDbConstants.@NonNull IndexType inIndexType, @NonNull String inDbIndexName, @NonNull String inNwIndexName) throws NwException {
        Objects.requireNonNull(inFieldList, "Error : inFieldList is null in NwDbIndex!");
        // An index with no fields is rejected rather than stored.
        if (inFieldList.isEmpty()) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "inFieldList", "NwDbIndex");
        }
        Objects.requireNonNull(inIndexType, "Error : inIndexType is null in NwDbIndex!");
        // StringUtils.isEmpty rejects both null and "", so each name holds at least one character.
        if (StringUtils.isEmpty(inDbIndexName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "inDbIndexName", "NwDbIndex");
        }
        if (StringUtils.isEmpty(inNwIndexName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "inNwIndexName", "NwDbIndex");
        }
        fieldList = inFieldList;
        unique = inUnique;
        indexType = inIndexType;
        dbIndexName = inDbIndexName;
        nwIndexName = inNwIndexName;
    }

    public @NonNull List<NwDbIndexField> getFieldList() {
        return fieldList;
    }

    public boolean isUnique() {
        return unique;
    }

    public NwDbConstants.@NonNull IndexType getIndexType() {
        return indexType;
    }

    public @NonNull String getDbIndexName() {
        return dbIndexName;
    }

    public @NonNull String getNwIndexName() {
        return nwIndexName;
    }

    @Override
    public int hashCode() {
        // The name is hashed in one fixed case, so "IDX_A" and "idx_a" hash alike, matching
        // equalsIgnoreCase in equals. Only the field count is hashed, because GIN comparison
        // ignores per-field attributes that element hashes would include.
        return Objects.hash(unique, indexType, nwIndexName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT), fieldList.size());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final NwDbIndex dbIndex = (NwDbIndex) obj;
        return unique == dbIndex.isUnique() &&
                indexType == dbIndex.getIndexType() &&
                nwIndexName.equalsIgnoreCase(dbIndex.getNwIndexName()) &&
                compareFieldLists(dbIndex.getFieldList());
    }

    /**
     * GIN indexes match when both lists hold the same internal and database field names, compared
     * case-insensitively position by position. Sort order, collation and flags are ignored. Other
     * types rely on List.equals, which calls NwDbIndexField.equals on each pair.
     */
    private boolean compareFieldLists(List<NwDbIndexField> comparingList) {
        if (indexType == NwDbConstants.IndexType.GIN) {
            // Checking sizes first keeps the loop from indexing past the end of the shorter list.
            if (fieldList.size() != comparingList.size()) {
                return false;
            }
            int fieldListSize = fieldList.size();
            for (int i = 0; i < fieldListSize; i++) {
                if (!fieldList.get(i).getNwFieldName().equalsIgnoreCase(comparingList.get(i).getNwFieldName())) {
                    return false;
                }
                if (!fieldList.get(i).getDbFieldName().equalsIgnoreCase(comparingList.get(i).getDbFieldName())) {
                    return false;
                }
            }
            return true;
        } else {
            return fieldList.equals(comparingList);
        }
    }
}
