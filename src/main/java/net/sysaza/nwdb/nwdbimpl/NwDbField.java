/*
 * Models one field of a table and renders it as PostgreSQL expressions for selects, filters and
 * joins. The constructors validate input, derive or accept the database type, and compute the
 * database-side name once. A field whose lowercased name is in NW_AUDIT_FIELD_LIST is used as a
 * plain column. Other top-level fields become keys of the nwData JSON column, and fields with a
 * parent chain become JSON path lookups. That stored name feeds equality, hashing and the SQL
 * builders, while static helpers match fields, sort fields and aggregates by table, name and
 * aggregate operation.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.Collate;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants.DbFieldType;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NwDbField {
    private final NwDbTable table;
    private final String nwFieldName;
    /**
     * Computed by buildDbFieldName at the end of construction and never changed; for a nested
     * field it encodes the whole parent chain.
     */
    private final String dbFieldName;
    private final NwDataFieldType nwFieldType;
    /**
     * The only non-final field; setDbFieldType can replace it after construction, and it takes
     * part in equals and hashCode.
     */
    private DbFieldType dbFieldType;
    private final NwDbField parentField;

    /**
     * Returns its argument after a null check, so a subclass constructor can validate a source
     * field inside its super(...) argument list, where no statement may run before the call.
     */
    static protected NwDbField validateNwDbField(NwDbField dbField) {
        Objects.requireNonNull(dbField, "inNwDbField is null in NwDbField constructor!");

        return (dbField);
    }

    /**
     * Derives the database type from the data type, and the parent may be null for a top-level
     * field. A null table or type throws NullPointerException, and an empty name throws
     * FIELD_EMPTY.
     */
    public NwDbField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName, @NonNull NwDataFieldType inNwFieldType,
            NwDbField inParentField) throws NwException {

        Objects.requireNonNull(inTable, "Error : table is null in NwDbField!");

        if (StringUtils.isEmpty(inNwFieldName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "inNwFieldName", "NwDbField");
        }

        Objects.requireNonNull(inNwFieldType, "Error : inNwFieldType is empty in NwDbField!");

        this.table = inTable;
        this.nwFieldName = inNwFieldName;
        this.nwFieldType = inNwFieldType;
        this.parentField = inParentField;
        this.dbFieldType = NwDbConstants.buildDbFieldType(this.nwFieldType);

        // Audit names are matched case-insensitively by lowercasing before the lookup, and an
        // audit field may not use either multiselect type, so such a field throws
        // AUDIT_FIELD_COMPARISON_ERROR.
        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.getNwFieldName().toLowerCase())) {
            if ((this.nwFieldType == NwDataFieldType.MULTISELECT_NUMBER)
                    || (this.nwFieldType == NwDataFieldType.MULTISELECT_TEXT)) {
                throw new NwSysDBException(NwSysDBException.ErrorCode.AUDIT_FIELD_COMPARISON_ERROR);
            }
        }

        // Must run after nwFieldName and parentField are assigned, since the name is built from
        // both.
        this.dbFieldName = buildDbFieldName();
    }

    /**
     * Makes the same checks as the public constructor, but the caller supplies the database type
     * instead of having it derived, and that type may not be null.
     */
    protected NwDbField(@NonNull NwDbTable inTable, @NonNull String inNwFieldName, @NonNull NwDataFieldType inNwFieldType,
            @NonNull DbFieldType inDbFieldType, NwDbField inParentField) throws NwException {

        Objects.requireNonNull(inTable, "Error : table is null in NwDbField!");

        if (StringUtils.isEmpty(inNwFieldName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "fieldName", "NwDbField");
        }

        Objects.requireNonNull(inNwFieldType, "Error : inNwFieldType is empty in NwDbField!");

        Objects.requireNonNull(inDbFieldType, "Error : inDbFieldType is empty in NwDbField!");

        this.table = inTable;
        this.nwFieldName = inNwFieldName;
        this.nwFieldType = inNwFieldType;
        this.parentField = inParentField;
        this.dbFieldType = inDbFieldType;

        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.getNwFieldName().toLowerCase())) {
            if ((this.nwFieldType == NwDataFieldType.MULTISELECT_NUMBER)
                    || (this.nwFieldType == NwDataFieldType.MULTISELECT_TEXT)) {
                throw new NwSysDBException(NwSysDBException.ErrorCode.AUDIT_FIELD_COMPARISON_ERROR);
            }
        }

        this.dbFieldName = buildDbFieldName();
    }

    protected void setDbFieldType(DbFieldType dbFieldType) {
        this.dbFieldType = dbFieldType;
    }

    public @NonNull NwDbTable getTable() {
        return (this.table);
    }

    public @NonNull String getNwFieldName() {
        return (this.nwFieldName);
    }

    public @NonNull String getDbFieldName() {
        return (this.dbFieldName);
    }

    public @NonNull NwDataFieldType getNwFieldType() {
        return (this.nwFieldType);
    }

    public @NonNull DbFieldType getDbFieldType() {
        return (this.dbFieldType);
    }

    public NwDbField getParentField() {
        return (this.parentField);
    }

    /**
     * Produces the text form used in comparisons: a top-level non-audit field named price gives
     * nwData->>'price', an audit field returns its name unchanged, and a nested field goes through
     * buildNestedDbField with the text operator #>>.
     */
    private String buildDbFieldName() throws NwException {
        if (StringUtils.isEmpty(nwFieldName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "nwFieldName", "setDbFieldName");
        }

        // The parent check comes first, so a nested field is rendered as a JSON path even when its
        // own name is an audit name.
        if (parentField != null) {
            return buildNestedDbField(false);
        }

        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.nwFieldName.toLowerCase())) {
            return nwFieldName;
        }

        return ("nwData->>'" + this.nwFieldName + "'");
    }

    /**
     * Follows the same rules as buildDbFieldName but selects JSON rather than text, so price
     * becomes nwData->'price' and a nested field uses the #> operator.
     */
    public String buildDbColumnName() throws NwException {
        if (StringUtils.isEmpty(nwFieldName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "nwFieldName", "setDbFieldName");
        }

        if (parentField != null) {
            return buildNestedDbField(true);
        }

        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.nwFieldName.toLowerCase())) {
            return nwFieldName;
        }

        return ("nwData->'" + this.nwFieldName + "'");
    }

    /**
     * Builds the path from the root parent down to this field, then closes it. With parent a and
     * child b the helper yields nwData#>>'{a, b, followed by a comma and a space, and the tail fix
     * turns that into nwData#>>'{a, b}'.
     */
    private String buildNestedDbField(boolean selectJson) throws NwException {
        if (StringUtils.isEmpty(nwFieldName)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.FIELD_EMPTY, "nwFieldName", "buildNestedDbField");
        }

        StringBuilder result = buildNestDbFieldHelper(new StringBuilder(), this, selectJson);

        // Every name is appended with a following comma and space, so the last two characters are
        // always that separator and are dropped before the closing brace.
        result = result.delete(result.length() - 2, result.length());
        result = result.append("}'");
        return result.toString();
    }

    /**
     * Recurses to the top of the parent chain before appending anything, so the operator prefix is
     * written first and the names follow from the outermost parent down to this field. An empty
     * name anywhere in the chain throws NW_FIELD_NAME_EMPTY_PARENT_FIELD.
     */
    static private StringBuilder buildNestDbFieldHelper(StringBuilder inNestedField, NwDbField fieldToExpand,
            boolean selectJson) throws NwException {

        Objects.requireNonNull(inNestedField, "inNestedField is null in buildNestDbFieldHelper!");

        // The null parent of the outermost field ends the recursion and writes the operator
        // prefix: #> when selectJson is true, #>> otherwise.
        if (fieldToExpand == null) {
            return selectJson ? inNestedField.append("nwData#>'{") : inNestedField.append("nwData#>>'{");
        }

        if (StringUtils.isEmpty(fieldToExpand.getNwFieldName())) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.NW_FIELD_NAME_EMPTY_PARENT_FIELD);
        }

        return buildNestDbFieldHelper(inNestedField, fieldToExpand.getParentField(), selectJson)
                .append(fieldToExpand.getNwFieldName()).append(", ");
    }

    /**
     * Both branches return Collate.None, so no field, audit or not, gets a collation.
     */
    @SuppressWarnings({ "REC_CATCH_EXCEPTION", "PMD.NPathComplexity" })
    protected @NonNull Collate buildCollate() {
        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.nwFieldName.toLowerCase())) {
            return Collate.None;
        }

        // Collate is disabled for all fields
        return Collate.None;
    }

    @Override
    public int hashCode() {
        return (importantFieldsHashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return (false);
        }
        // Requiring the exact class means a base field never equals a subclass instance that holds
        // the same values.
        if (getClass() != obj.getClass()) {
            return (false);
        }

        NwDbField dbIndexField = (NwDbField) obj;
        return (importantFieldsEqual(dbIndexField));
    }

    /**
     * Hashes the same four values that importantFieldsEqual compares, which keeps equals and
     * hashCode consistent.
     */
    protected int importantFieldsHashCode() {
        return (Objects.hash(this.nwFieldName, this.dbFieldName, this.nwFieldType, this.dbFieldType));
    }

    /**
     * The table is not compared, and the parent chain counts only through dbFieldName, which
     * embeds it.
     */
    protected boolean importantFieldsEqual(NwDbField dbIndexField) {
        return (this.nwFieldName.equals(dbIndexField.nwFieldName)
                && this.dbFieldName.equals(dbIndexField.dbFieldName) && this.nwFieldType.equals(dbIndexField.nwFieldType)
                && this.dbFieldType.equals(dbIndexField.dbFieldType));
    }

    /**
     * Looser than equals: any NwDbField subclass is accepted, the data type is ignored, and only
     * the two names and the database type must match.
     */
    protected boolean isEqualInDataBase(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return (false);
        }
        if (!(obj instanceof NwDbField dbIndexField)) {
            return (false);
        }

        // Audit field names are compared ignoring case
        return (isFieldNameEqualInDataBase(nwFieldName, dbIndexField.nwFieldName)
                && isFieldNameEqualInDataBase(dbFieldName, dbIndexField.dbFieldName)
                && dbFieldType.equals(dbIndexField.dbFieldType));
    }

    static private boolean isFieldNameEqualInDataBase(String ownedFieldName, String comparingFieldName) {
        // Case is ignored only when the receiver's own name is an audit name; otherwise the names
        // must match exactly, as PostgreSQL JSON keys are case-sensitive.
        if (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(ownedFieldName.toLowerCase())) {
            return (ownedFieldName.equalsIgnoreCase(comparingFieldName));
        }

        return (ownedFieldName.equals(comparingFieldName));
    }

    /**
     * Always casts to TEXT whatever the field's type, so alias t and field price give
     * CAST(t.nwData->>'price' AS TEXT), and join sides of different types compare as text.
     */
    public StringBuilder toJoinPostgresStringBuilder() {
        StringBuilder fieldStringBuilder = new StringBuilder();
        fieldStringBuilder.append("CAST(");
        fieldStringBuilder.append(this.getTable().getAlias());
        fieldStringBuilder.append(".");
        fieldStringBuilder.append(this.getDbFieldName());
        fieldStringBuilder.append(" AS ");
        fieldStringBuilder.append("TEXT");
        fieldStringBuilder.append(")");
        return fieldStringBuilder;
    }

    /**
     * Gives the bare alias-qualified name, for example t.nwData->>'price', with no cast.
     */
    public StringBuilder toSimpleJoinPostgresStringBuilder() {
        StringBuilder fieldStringBuilder = new StringBuilder();
        fieldStringBuilder.append(this.getTable().getAlias());
        fieldStringBuilder.append(".");
        fieldStringBuilder.append(this.getDbFieldName());
        return fieldStringBuilder;
    }

    /**
     * Always applies the top-level JSON operator to nwFieldName and ignores both the parent chain
     * and audit status, so alias t and field tags give t.nwData->'tags'.
     */
    public StringBuilder toMultiPostgresStringBuilder() {
        StringBuilder result = new StringBuilder();

        result.append(this.getTable().getAlias());
        result.append(".");
        result.append("nwData->'");
        result.append(this.getNwFieldName());
        result.append("'");

        return (result);
    }

    /**
     * Audit columns are emitted bare. Other fields are wrapped as CAST(alias.name AS type), where
     * type is the string form of the database type, because ->> and #>> return text.
     */
    public StringBuilder toPostgresStringBuilder() {
        StringBuilder fieldStringBuilder = new StringBuilder();

        boolean auditField = (NwDbConstants.NW_AUDIT_FIELD_LIST.contains(this.nwFieldName.toLowerCase()));

        if (!auditField) {
            fieldStringBuilder.append("CAST(");
        }

        fieldStringBuilder.append(this.getTable().getAlias());
        fieldStringBuilder.append(".");
        fieldStringBuilder.append(this.getDbFieldName());

        if (!auditField) {
            fieldStringBuilder.append(" AS ");
            fieldStringBuilder.append(this.dbFieldType);
            fieldStringBuilder.append(")");
        }

        return fieldStringBuilder;
    }

    /**
     * Two nulls match and a single null does not. Otherwise only table equality and field name are
     * checked, and the database type and parent are ignored.
     */
    static public boolean compareDbFields(NwDbField dbField1, NwDbField dbField2) {
        if ((dbField1 == null) && (dbField2 == null)) {
            return true;
        }

        if (dbField1 == null) {
            return false;
        }

        if (dbField2 == null) {
            return false;
        }

        return ((dbField1.getTable().equals(dbField2.getTable())
                && StringUtils.equals(dbField1.getNwFieldName(), dbField2.getNwFieldName())));
    }

    /**
     * A sort field matches a group-by field only when it has the same table and name and carries
     * no aggregate operation.
     */
    static public boolean compareSortFieldWithGroupByField(NwDbField groupByField, NwDbSortField sortField) {
        if ((groupByField == null) && (sortField == null)) {
            return true;
        }

        if (groupByField == null) {
            return false;
        }

        if (sortField == null) {
            return false;
        }

        return ((groupByField.getTable().equals(sortField.getTable())
                && StringUtils.equals(groupByField.getNwFieldName(), sortField.getNwFieldName())
                && sortField.getAggregateOperation() == null));
    }

    /**
     * Aggregate operations are compared by identity, so two null operations also count as equal
     * here.
     */
    static public boolean compareSortFieldsWithAggregates(NwDbAggregateField aggregateField, NwDbSortField sortField) {
        if ((aggregateField == null) && (sortField == null)) {
            return true;
        }

        if (aggregateField == null) {
            return false;
        }

        if (sortField == null) {
            return false;
        }

        return ((aggregateField.getTable().equals(sortField.getTable())
                && StringUtils.equals(aggregateField.getNwFieldName(), sortField.getNwFieldName())
                && aggregateField.getAggregateOperation() == sortField.getAggregateOperation()));
    }
}
