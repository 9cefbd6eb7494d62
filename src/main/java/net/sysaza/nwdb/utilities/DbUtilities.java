package net.sysaza.nwdb.utilities;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.nwdbimpl.NwSysQueryException;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PGobject;

/**
 * Static utilities class with common functions for various data operations used across the system.
 */
public class DbUtilities {


    /**
     * Private constructor to prevent instance creation. This is a static utilities class.
     * @throws NwException Static utilities class. Instances cannot be created.
     */
    private DbUtilities() throws NwException {
        // Always throws, so reflection cannot create an instance either; the class is used only
        // through its static methods.
        throw new NwSysQueryException(NwSysQueryException.ErrorCode.DB_UTILS_CREATION_FAILURE);
    }


    /**
     * Generates a new unique ID (UUID) from the DB.
     * @param inConnection Current connection
     * @return Generated UUID
     * @throws NwException Connection type does not implement {@link NwDbJDBCConnection}.
     * @throws NwException DB error generating UUID.
     */
    public static PGobject generateUUID(final NwDbConnection inConnection) throws NwException {
        // Only a JDBC-backed connection exposes the raw SQL connection that the statement below
        // needs.
        if (!(inConnection instanceof NwDbJDBCConnection)) {
            throw new NwSysQueryException(NwSysQueryException.ErrorCode.NOT_NWDBJDBC_CONNECTION);
        }

        // uuid_generate_v1 comes from a database extension, so this fails with an SQLException if
        // that extension is not installed.
        final var sql = "SELECT uuid_generate_v1()"; //NOSONAR

        try (
                var stmt = ((NwDbJDBCConnection) inConnection).getDbConnection().prepareStatement(sql);
        ) {
            var uuidTemp = (String) null;

            try (var rs = stmt.executeQuery()) {
                // The return value of next() is not checked; the single-row SELECT is expected to
                // yield exactly one row.
                rs.next(); //Get the first res/column - it should have the only data we need
                uuidTemp = rs.getString(1);
            }

            // A PGobject typed as uuid lets the value be bound as a uuid parameter rather than as
            // text.
            final var result = new PGobject(); //Convert the individually generated uuid into a uuid (obj) data type

            result.setType("uuid");
            result.setValue(uuidTemp);

            return result;
        } catch (SQLException ex) {
            NwServerLogger.error(() -> "Error generating UUID: " + ex.getMessage(), ex);
            throw new NwSysQueryException(ex, true, NwSysQueryException.ErrorCode.ERROR_GENERATING_UUID);
        }
    }


    /**
     * Checks if a table already exists in the database/schema.
     * @param inConnection Current connection
     * @param inTableSchema The table schema to search in.
     * @param inTablename The table name to check for.
     * @return returns <code>true</code> if the table already exists
     * @throws NwException Connection type does not implement {@link NwDbJDBCConnection}.
     */
    public static boolean tableExists(final NwDbConnection inConnection, final String inTableSchema,
                                      final String inTablename) throws NwException {

        // The pattern binding gives access to dbConnect without a separate cast.
        if (!(inConnection instanceof NwDbJDBCConnection jdbcConnection)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_CONNECTION_TYPE);
        }

        DatabaseMetaData dbm;

        try {
            dbm = jdbcConnection.dbConnect.getMetaData();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.CHECKING_IF_TABLE_EXISTS_FAILED, inTablename);
        }

        // The schema and name are lowercased because unquoted identifiers are stored lowercase.
        // Both must be non-null, or toLowerCase throws before the lookup runs.
        try (var tables = dbm.getTables(null, inTableSchema.toLowerCase(), inTablename.toLowerCase(), null)) {
            // Any matching row means the table exists; the row's contents are not read.
            return tables.next();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.CHECKING_IF_TABLE_EXISTS_FAILED, inTablename);
        }
    }


    /**
     * Determine if an object is empty.
     * @param obj Object to check; NULL allowed
     * @return true if the object is null or STRING_OBJ.isEmpty() or LIST_OBJ.isEmpty()
     */
    public static boolean isObjectEmpty(final @Nullable Object obj) {
        if (obj == null) {
            return true;
        }

        // Empty means null or zero-length. A whitespace-only string counts as non-empty.
        if (obj instanceof String stringVal) {
            return StringUtils.isEmpty(stringVal);
        }

        if (obj instanceof List<?> listVal) {
            return CollectionUtils.isEmpty(listVal);
        }

        // Any other type, such as a Map or an array, never counts as empty, even when it holds
        // nothing.
        return false;
    }


}
