/*
 * Holds two table names and a field list for each. The constructor validates them, and the getters
 * return the stored values. The lists are kept by reference, so later changes made through the
 * caller's list show up here.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.jdbc.NwSysJDBCRuntimeException;

import org.apache.commons.lang3.StringUtils;

public class SimpleJoinDef {
    private String table1;
    private List<String> table1Fields;
    private String table2;
    private List<String> table2Fields;

    public SimpleJoinDef(String table1, List<String> table1Fields, String table2, List<String> table2Fields) {
        // isAnyEmpty rejects a null or "" name for either table, but a name made only of
        // whitespace, such as " ", still passes.
        if(StringUtils.isAnyEmpty(table1, table2)) throw new NwSysJDBCRuntimeException(NwSysJDBCRuntimeException.ErrorCode.INVALID_INPUT);
        // Both lists must be non-null but may be empty, and nothing checks that they have the same
        // length.
        Objects.requireNonNull(table1Fields, "Error : table1Fields is null in SimpleJoinDef!");
        Objects.requireNonNull(table2Fields, "Error : table2Fields is null in SimpleJoinDef!");
        this.table1 = table1;
        this.table1Fields = table1Fields;
        this.table2 = table2;
        this.table2Fields = table2Fields;
    }

    public String getTable1() {
        return table1;
    }

    public List<String> getTable1Fields() {
        return table1Fields;
    }

    public String getTable2() {
        return table2;
    }

    public List<String> getTable2Fields() {
        return table2Fields;
    }
}
