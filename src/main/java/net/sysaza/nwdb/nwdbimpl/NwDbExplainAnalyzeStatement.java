/*
 * Runs EXPLAIN ANALYZE on a given SQL string and returns the plan as text, one line per result
 * row. In PostgreSQL, EXPLAIN ANALYZE actually executes the statement, so the wrapped SQL also
 * takes effect.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

public class NwDbExplainAnalyzeStatement {

    private final String sqlString;

    public NwDbExplainAnalyzeStatement(final String sqlString) {
        this.sqlString = sqlString;
    }

    /**
     * The connection type is checked before the SQL string, so when both are bad, the connection
     * error is the one thrown.
     */
    public String execute(NwDbConnection connection) throws NwException {
        if (!(connection instanceof NwDbJDBCConnection)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.CONNECTION_NOT_TYPE_NWDB_JDBCC_CONNECTION);
        }
        if (StringUtils.isEmpty(sqlString)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.EXPLAIN_MISSING_INPUT);
        }
        NwDbJDBCConnection jdbcConnection = (NwDbJDBCConnection) connection;
        StringBuilder result = new StringBuilder();
        String explainString = "explain analyze " + sqlString;
        try(  PreparedStatement statement = jdbcConnection.getDbConnection().prepareStatement(explainString); 
            ResultSet rs = statement.executeQuery() ) {
        	// Only the first column of each row is read, and each is followed by a newline, so the
        	// output ends with a newline. A result with no rows gives an empty string.
        	while(rs.next()) {
        		result.append(rs.getString(1)).append('\n');
        	}
        } catch (SQLException ex) {
	        throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.EXPLAIN_FAILED);
    	}
        return result.toString();
    }
}
