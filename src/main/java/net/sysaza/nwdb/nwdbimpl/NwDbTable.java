package net.sysaza.nwdb.nwdbimpl;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A table of a statement: its name, its schema and the alias its fields are qualified with. An
 * empty alias means the table is used without one (DDL).
 */
public class NwDbTable {

    private static final String AUDIT_SUFFIX = "_audit";

    private final String tableName;
    private final String schema;
    private final String alias;

    public NwDbTable(@NonNull String tableName, @NonNull String schema, @NonNull String alias) {
        this.tableName = Objects.requireNonNull(tableName, "Error : tableName is null in NwDbTable!");
        this.schema = Objects.requireNonNull(schema, "Error : schema is null in NwDbTable!");
        // A null alias becomes empty, which renders no " AS " part.
        this.alias = alias == null ? "" : alias;
    }

    public @NonNull String getTableName() {
        return tableName;
    }

    public @NonNull String getSchema() {
        return schema;
    }

    public @NonNull String getAlias() {
        return alias;
    }

    /**
     * @return schema.table
     */
    public @NonNull String getTableNameWithSchema() {
        return schema + "." + tableName;
    }

    /**
     * Renders "schema.table AS alias", or "schema.table" without an alias.
     */
    public StringBuilder toPostgresStringBuilder() {
        return toPostgresStringBuilder(false);
    }

    /**
     * With audit set, the audit table is named instead: both the schema and the table get the
     * "_audit" suffix, e.g. main.orders becomes main_audit.orders_audit.
     */
    public StringBuilder toPostgresStringBuilder(boolean audit) {
        StringBuilder result = new StringBuilder();
        if (audit) {
            // appendIfMissing does not double the suffix: main_audit.orders stays main_audit,
            // becoming main_audit.orders_audit.
            result.append(StringUtils.appendIfMissing(schema, AUDIT_SUFFIX)).append('.')
                .append(StringUtils.appendIfMissing(tableName, AUDIT_SUFFIX));
        } else {
            result.append(getTableNameWithSchema());
        }
        if (!alias.isEmpty()) {
            result.append(" AS ").append(alias);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NwDbTable other)) {
            return false;
        }
        // The alias is part of equality, so one table under two aliases counts as two tables.
        return tableName.equals(other.tableName) && schema.equals(other.schema) && alias.equals(other.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, schema, alias);
    }

    @Override
    public String toString() {
        // Leaves out the alias, unlike toPostgresStringBuilder.
        return getTableNameWithSchema();
    }
}
