/*
 * Manages PostgreSQL DDL for one schema-qualified JSONB record table: the table itself, its audit
 * table and audit trigger, its schemas, and reporting views with their ViewMappings rows. The
 * constructor resolves the schema once through SchemaFinder and stores the bare and qualified
 * names, and every later statement is built from them. Most operations open a short-lived
 * NwDbJDBCConnection from the shared one, turn on autocommit so each DDL statement commits by
 * itself, and turn it off again before closing. Metadata checks, truncation and mapping writes use
 * the shared connection directly. Drops of ordinary tables and schemas are soft by default: they
 * rename with a drop_ prefix or a timestamp, so a later call can remove them for real.
 */
package net.sysaza.nwdb.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDataDefinition;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTable;
import net.sysaza.nwdb.utilities.ViewQueryBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Each instance is tied to one table name and one shared connection. The constructor fixes the
 * names. Later DDL calls read createTrigger, overrideFunction and maxWait, which setters can
 * change, and the two maps exposed by getters.
 */
public class NwDbJDBCDataDefinition implements NwDbDataDefinition {

    // true if an audit table and audit trigger are maintained for this table
    private boolean createTrigger = true;

    /**
     * BDM type given to the constructor. SchemaFinder maps it to the table's schema, and
     * getAuditType() on it picks the schema named in the audit trigger's argument.
     */
    private BdmType schemaType;
    /**
     * When non-empty, this name replaces auditFunction in the trigger statement, so the trigger
     * calls a different procedure; null or empty keeps auditFunction. Only trigger creation reads
     * it, so it must be set before createTable or createAuditTrigger.
     */
    private String overrideFunction = null;
    private static final String nwCreate = "CREATE TABLE ";
    /**
     * Column list appended after the qualified table name. Each record is a JSONB document with an
     * optional JSONB custom part plus created and modified stamps. Rows are keyed by tenant
     * stripe, nwNateId and nwId together, so one nwId may recur under another stripe or nwNateId.
     * Example: for sales.orders this gives CREATE TABLE sales.orders (nwId UUID not null, ...
     * PRIMARY KEY (nwTenantStripe, nwNateId, nwId));
     */
    private static final String nwCreate2 = " (nwId UUID not null, nwData jsonb not null, "
            + "nwCustom jsonb, " + "nwTenantStripe text not null, "
            + "nwCreatedDate timestamp with time zone not null, nwCreatedByUser text not null, "
            + "nwLastModifiedDate timestamp with time zone not null, nwLastModifiedByUser text not null, "
            + "nwNateId UUID not null, " + "PRIMARY KEY (nwTenantStripe, nwNateId, nwId));";
    /**
     * Appended after '<schema>_audit.<table>', so the audit copy sits in a sibling schema under
     * the name <table>_audit. It repeats the record columns and adds its own AuditNwId plus
     * Application, Action, Status, nwTransactionId and nwDiff. It is keyed on tenant stripe and
     * AuditNwId, so one record can have many audit rows.
     */
    private static final String nwCreateAudit = "_audit (AuditNwId UUID not null, nwId UUID not null,"
            + " nwData jsonb not null, nwCustom jsonb," + " nwTenantStripe text not null,"
            + " nwCreatedDate timestamp with time zone not null, nwCreatedByUser text not null,"
            + " nwLastModifiedDate timestamp with time zone not null, nwLastModifiedByUser text not null,"
            + " nwNateId UUID not null," + " Application text not null, Action text not null,"
            + " Status text not null, nwTransactionId text, nwDiff text,"
            + " PRIMARY KEY (nwTenantStripe, AuditNwId))";
    private static final String nwDrop = "DROP TABLE ";
    /**
     * The three trigger fragments wrap the bare and qualified table names. The trigger fires after
     * every insert, update or delete, once per row, and passes the audit table name to the
     * procedure as a quoted string; the caller closes it with "');".
     */
    private static final String nwCreateTrigger1 = "CREATE TRIGGER ";
    private static final String nwCreateTrigger2 = "_trigger AFTER INSERT OR UPDATE OR DELETE ON ";

    private static final String nwCreateTrigger3 = " FOR EACH ROW EXECUTE PROCEDURE auditFunction('";
    /**
     * Drop uses IF EXISTS, so dropping a trigger that was never created is not an error. The
     * trigger name <table>_trigger matches the one the create fragments build.
     */
    private static final String nwDropTrigger1 = "DROP TRIGGER IF EXISTS ";
    private static final String nwDropTrigger2 = "_trigger ON ";

    /**
     * Schema DDL fragments. Drops add CASCADE so tables and views inside go with the schema, and
     * IF EXISTS so a missing schema is not an error.
     */
    private static final String nwCreateSchema = "CREATE SCHEMA ";
    private static final String nwDropSchema = "DROP SCHEMA IF EXISTS ";
    private static final String nwCascade = " CASCADE";

    // TODO: may need to rename _audit schema, same with _archive
    private static final String nwAlterSchema = "ALTER SCHEMA ";
    /**
     * Schema and table renames both put RENAME TO between the old and new names; the soft drops
     * are built from them.
     */
    private static final String nwAlterSchema2 = " RENAME TO ";

    private static final String nwAlterTable = "ALTER TABLE ";
    private static final String nwAlterTable2 = " RENAME TO ";
    private static final String nwTruncate = "TRUNCATE ";
    /**
     * Suffixes that form companion names: schema sales gives sales_audit and sales_archive, and
     * table orders gives orders_audit.
     */
    private static final String nwAuditTag = "_audit";
    private static final String nwArchiveTag = "_archive";

    /**
     * Views are named _v_<table> by getViewNameFromTableName; getViewPrefix exposes the bare
     * prefix to other code.
     */
    private static final String VIEW_PREFIX = "_v";

    public static String getViewPrefix() {
        return VIEW_PREFIX;
    }

    /**
     * Bare table name as given, its resolved schema, and the two joined as schema.table. The
     * constructor sets all three, and every statement below is built from them.
     */
    private String table = "";
    private String tableNoSchema = "";
    private String nwSchema = "";

    /**
     * getIndexesMap returns this reference directly, so callers read and change the map in place.
     */
    private Map<String, List<Document>> indexes = new HashMap<>();

    /**
     * getTypeMap returns this reference directly, so callers read and change the map in place.
     */
    private Map<String, List<Boolean>> type = new HashMap<>();

    /**
     * Shared connection passed in. Its schema fields feed SchemaFinder, its database and test flag
     * open each short-lived connection, and some calls run on it directly. It is never closed
     * here.
     */
    private NwDbJDBCConnection inConn = null;
    /**
     * Context from the four-argument constructor, null through the three-argument one. The view
     * methods open connections with it and call inCtx.getTenant(), so they need a non-null
     * context. The table methods use inConn.getCtx() instead.
     */
    private NwContext inCtx = null;

    /**
     * Passed to the index processor when a soft drop removes the table's indexes.
     */
    private boolean maxWait = false;

    /**
     * Table entry and field types for the ViewMappings table, handed to the low-level delete and
     * insert builders in viewMappings. The type map tells the delete builder how to treat each
     * filter field.
     */
    private static final Map.Entry<String, BdmType> viewMappingsTableEntry = new AbstractMap.SimpleEntry<>(
            "ViewMappings", BdmType.TENANTCORE);
    private static final Map<String, NwDataFieldType> viewMappingsFieldTypeMap = Map.of("ViewName",
            NwDataFieldType.TEXT, "ReportFieldMappings", NwDataFieldType.SUBTABLE, "TableSchemaName",
            NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT, "nwTenantStripe", NwDataFieldType.TEXT);

    @Override
    public void setMaxWait(boolean maxWait) {
        this.maxWait = maxWait;
    }

    public void setOverrideFunction(String overrideFunction) {
        this.overrideFunction = overrideFunction;
    }

    /**
     * SchemaFinder may throw NwException when no schema fits the type, and then no instance is
     * built. Example: table orders resolving to schema sales gives tableNoSchema orders and table
     * sales.orders. createTrigger stays true here for every name except natetransactions, matched
     * in any case.
     */
    public NwDbJDBCDataDefinition(NwContext inCtx, NwDbConnection conn, String table,
            BdmType type) throws NwException {

        this.inCtx = inCtx;

        // If we're working with natetransactions table there should never be an audit trigger
        // associated with the table.
        if (StringUtils.equalsIgnoreCase(table, "natetransactions")) {
            createTrigger = false;
        }

        // The cast requires the JDBC implementation of NwDbConnection; any other kind fails here
        // with ClassCastException.
        inConn = (NwDbJDBCConnection) conn;
        schemaType = type;
        nwSchema = SchemaFinder.getSchema(inConn.cloudAuthSchema, inConn.cloudSchema,
                inConn.mainDbSchema, inConn.coreDbSchema,
                inConn.cloudCentralSchema, type);
        tableNoSchema = table;
        this.table = nwSchema + "." + table;

    }

    /**
     * Leaves inCtx null. That is enough for table and schema DDL but not for the view methods,
     * which read the context.
     */
    public NwDbJDBCDataDefinition(NwDbConnection conn, String table, BdmType type)
            throws NwException {
        this(null, conn, table, type);

    }

    public Map<String, List<Document>> getIndexesMap() {
        return indexes;
    }

    public Map<String, List<Boolean>> getTypeMap() {
        return type;
    }

    @Override
    public void createTable() throws NwException {
        createTable(false);
    }

    @Override
    public void createTable(boolean refreshTriggers) throws NwException {
        NwServerLogger.trace(() -> String.format("Creating table %s", table));

        // A fresh connection to the same database keeps this DDL out of the shared connection's
        // transaction. try-with-resources closes it even when a step throws.
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                // With autocommit on, each DDL statement commits as soon as it runs.
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            // create the table itself
            StringBuilder query = new StringBuilder(nwCreate).append(table).append(nwCreate2);
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                create.execute();
            } catch (SQLException ex) {
                // PostgreSQL state 42P07 (relation already exists) is tolerated so the call can be
                // repeated, and 25P02 is passed over too. Any other failure is logged and thrown.
                if (!StringUtils.equals(ex.getSQLState(), "25P02")
                        && !StringUtils.equals(ex.getSQLState(), "42P07")) {
                    NwServerLogger.error("CREATE TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.CREATE_TABLE_FAILED);
                }
            }
            if (createTrigger) {
                // When refreshing triggers, drop the existing trigger first unless the DropTriggers property
                // turns this off.
                if (refreshTriggers && ConfigProperties.getProperty(Boolean.class, "DropTriggers", true)) {
                    dropAuditTrigger(connection);
                }

                // create the audit table for the current table
                query = new StringBuilder(nwCreate).append(nwSchema).append(nwAuditTag).append(".")
                        .append(tableNoSchema).append(nwCreateAudit);
                try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                    // create audit table
                    create.execute();
                } catch (SQLException ex) {
                    // Only an existing audit table is tolerated here; any other state is thrown
                    // without logging.
                    if (!ex.getSQLState().equals("42P07")) {
                        throw new NwSysJDBCException(ex, true,
                                NwSysJDBCException.ErrorCode.CREATE_AUDIT_TABLE_FAILED);
                    }
                }
                createAuditTrigger(connection);

            } else {
                // With auditing off, any trigger left from before is removed. IF EXISTS makes this
                // a no-op when there is none, but any other SQL failure still throws.
                dropAuditTrigger(connection);
            }

            // Only tables named in AUTO_VACUUM_CUSTOM_SETTINGS_LIST get the vacuum settings.
            // Failures there are logged, not thrown.
            if (tableIsCustomAutoVacuum()) {
                resetVacuumParametersOnTable(connection);
            }
            try {
                // Autocommit is turned off before try-with-resources closes the connection. A
                // failure here is reported as a connection error even though the DDL above has
                // already committed.
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            NwServerLogger.trace(() -> String.format("Finished creating table %s", table));
        }
    }

    /**
     * Opens its own autocommit connection. An existing trigger is left untouched, so call
     * dropAuditTrigger first to replace one.
     */
    public void createAuditTrigger() throws NwException {
        modifyAuditTrigger(true);
    }

    /**
     * Opens its own autocommit connection. IF EXISTS in the statement makes a missing trigger
     * harmless.
     */
    public void dropAuditTrigger() throws NwException {
        modifyAuditTrigger(false);
    }

    /**
     * Shared by both public trigger methods: opens a short-lived connection, turns on autocommit,
     * runs the create or drop helper on it, and turns autocommit off again before the connection
     * closes.
     */
    private void modifyAuditTrigger(boolean isCreate) throws NwException {
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            if (isCreate) {
                createAuditTrigger(connection);
            } else {
                dropAuditTrigger(connection);
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }
    }

    /**
     * Build and run SQL to create the audit trigger on the table.
     *
     * @param connection
     *            a jdbc connection
     * @throws NwException
     *             if trigger can't be created
     */
    private void createAuditTrigger(NwDbJDBCConnection connection) throws NwException {
        // Example: overrideFunction myAudit turns the fragment into "... EXECUTE PROCEDURE
        // myAudit('". replaceOnce changes only the first occurrence, and the fragment holds just
        // one.
        String trigger3Part = nwCreateTrigger3;
        if (!StringUtils.isEmpty(overrideFunction)) {
            trigger3Part = StringUtils.replaceOnce(nwCreateTrigger3, "auditFunction", overrideFunction);
        }

        // Example for sales.orders: CREATE TRIGGER orders_trigger AFTER INSERT OR UPDATE OR DELETE
        // ON sales.orders FOR EACH ROW EXECUTE PROCEDURE auditFunction('<audit
        // schema>.orders_audit'); The audit schema comes from SchemaFinder with the type's audit
        // type, not from nwSchema plus a suffix.
        StringBuilder query = new StringBuilder(nwCreateTrigger1).append(tableNoSchema)
                .append(nwCreateTrigger2).append(table).append(trigger3Part)
                .append(SchemaFinder.getSchema(inConn.cloudAuthSchema, inConn.cloudSchema,
                inConn.mainDbSchema, inConn.coreDbSchema,
                inConn.cloudCentralSchema, schemaType.getAuditType()))
                .append(".").append(tableNoSchema).append("_audit');");
        try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
            // create trigger
            create.execute();
        } catch (SQLException ex) {
            // Ignore if the trigger already exists, but fail on all other exceptions.
            if (!ex.getSQLState().equals("42710")) {
                NwServerLogger.error(
                        "CREATE TRIGGER failed: SQL state is " + ex.getSQLState()
                                + " and message is " + ex.getMessage(),
                        ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.CREATE_TRIGGER_FAILED);
            }
        }
    }

    /**
     * Build and run SQL to drop the audit trigger on the table.
     *
     * @param connection
     *            a jdbc connection
     * @throws NwException
     *             if trigger can't be dropped
     */
    private void dropAuditTrigger(NwDbJDBCConnection connection) throws NwException {
        // Example: DROP TRIGGER IF EXISTS orders_trigger ON sales.orders, naming the same trigger
        // the create builds.
        StringBuilder query = new StringBuilder(nwDropTrigger1).append(tableNoSchema)
                .append(nwDropTrigger2).append(table);

        // In an async context the index statement timeout is set on the connection before the drop
        // runs. A connection without a context skips this step.
        if (connection.getCtx() != null && connection.getCtx().isAsync()) {
            connection.setIndexStatementTimeout();
        }

        try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
            // drop trigger
            create.execute();
        } catch (SQLException ex) {
            // Unlike creation, every SQL failure here is logged with its state and thrown.
            NwServerLogger.error("Drop trigger failed: " + ex.getSQLState(), ex);
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.DROP_TRIGGER_FAILED);
        }
    }

    /**
     * Check if table is in defined list of tables
     *
     * @return true if table is defined to have custom auto-vacuum settings
     */
    public boolean tableIsCustomAutoVacuum() {
        // Matches the bare table name without regard to case, so Orders and orders are treated
        // alike.
        return NwDbConstants.AUTO_VACUUM_CUSTOM_SETTINGS_LIST.stream()
                .anyMatch(tableNoSchema::equalsIgnoreCase);
    }

    /**
     * Create query strings to alter auto vacuum parameters.
     *
     * @return a set of query strings to execute to alter the vacuum parameters
     */
    public Set<String> generateVacuumParameterQueryStrings() {

        // parameters in postgres to change
        String analyzeScale = "autovacuum_analyze_scale_factor";
        // Four PostgreSQL storage parameters: the scale factor and threshold for both autoanalyze
        // and autovacuum.
        String analyzeThreshold = "autovacuum_analyze_threshold";
        String vacuumScale = "autovacuum_vacuum_scale_factor";
        String vacuumThreshold = "autovacuum_vacuum_threshold";

        String setValue = " SET (%s = %s);";

        // Both settings are read as integers, so the scale factor can only be whole. The defaults
        // of 0 and 100 make the trigger point a flat 100 changed rows, because the scale factor
        // adds nothing.
        int scaleFactor = ConfigProperties.getProperty(Integer.class,
                "TableVacuumAnalyzeScaleFactor", 0);
        int threshold = ConfigProperties.getProperty(Integer.class,
                "TableVacuumAnalyzeThreshold", 100);

        // Example with the defaults: " SET (autovacuum_analyze_scale_factor = 0);" and " SET
        // (autovacuum_analyze_threshold = 100);" and the same pair for vacuum.
        String setAnalyzeScale = String.format(setValue, analyzeScale, scaleFactor);
        String setAnalyzeThreshold = String.format(setValue, analyzeThreshold, threshold);
        String setVacuumScale = String.format(setValue, vacuumScale, scaleFactor);
        String setVacuumThreshold = String.format(setValue, vacuumThreshold, threshold);

        // A HashSet gives no defined order. The four statements are independent, so their order
        // does not matter.
        Set<String> vacuumQueries = new HashSet<>();

        // Example: "ALTER TABLE sales.orders SET (autovacuum_analyze_scale_factor = 0);"
        vacuumQueries.add(new StringBuilder("ALTER TABLE ").append(table).append(setAnalyzeScale)
                .toString());

        vacuumQueries.add(new StringBuilder("ALTER TABLE ").append(table)
                .append(setAnalyzeThreshold).toString());

        vacuumQueries.add(new StringBuilder("ALTER TABLE ").append(table).append(setVacuumScale)
                .toString());

        vacuumQueries.add(new StringBuilder("ALTER TABLE ").append(table)
                .append(setVacuumThreshold).toString());

        return vacuumQueries;
    }

    /**
     * Build and run SQL to alter the table's auto vacuum settings.
     *
     * @param connection
     *            a jdbc connection
     */
    public void resetVacuumParametersOnTable(NwDbJDBCConnection connection) {

        NwServerLogger.trace(() -> "Resetting Vacuum settings");

        // Runs each statement on the caller's connection. A failing statement is logged and the
        // rest still run, so the table can end with only some settings changed. No commit is
        // issued here, so the caller's autocommit setting decides when they take effect.
        Iterable<String> vacuumQueries = generateVacuumParameterQueryStrings();

        // execute all the query strings
        for (String query : vacuumQueries) {
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query);) {
                create.execute();
                NwServerLogger.trace(() -> "Executed vacuum reset: " + query);
            } catch (SQLException ex) {
                NwServerLogger.error("Error altering auto vacuum parameters on " + table + " - "
                        + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void createSchema(String schema) throws NwException {
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            StringBuilder query = new StringBuilder(nwCreateSchema).append(schema);
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // create the schema
                create.execute();
            } catch (SQLException ex) {
                if (!ex.getSQLState().equals("42P06")) {
                    NwServerLogger.error("CREATE SCHEMA failed - " + ex.getMessage(), ex);
                    // A failed main schema create is thrown without the SQLException attached;
                    // only the log line above carries its message.
                    throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.CREATE_SCHEMA_FAILED);
                }
            }
            if (createTrigger) {
                query = new StringBuilder(nwCreateSchema).append(schema).append(nwAuditTag);
                try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                    // create the schema
                    create.execute();
                } catch (SQLException ex) {
                    if (!ex.getSQLState().equals("42P06")) {
                        throw new NwSysJDBCException(ex, true,
                                NwSysJDBCException.ErrorCode.CREATE_AUDIT_SCHEMA_FAILED);
                    }
                }
            }

            query = new StringBuilder(nwCreateSchema).append(schema).append(nwArchiveTag);

            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // create the schema
                create.execute();
            } catch (SQLException ex) {
                if (!ex.getSQLState().equals("42P06")) {
                    NwServerLogger.error("CREATE archive SCHEMA failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.CREATE_ARCHIVE_SCHEMA_FAILED);
                }
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }
    }

    /**
     * Truncate the table.
     */
    @Override
    public void truncateTable() throws NwException {
        // Runs on the shared connection rather than a fresh autocommit one, so the TRUNCATE takes
        // effect under that connection's own commit handling.
        StringBuilder sql = new StringBuilder(nwTruncate).append(table);
        try (PreparedStatement create = inConn.dbConnect.prepareStatement(sql.toString())) {
            create.execute();
        } catch (SQLException ex) {
            NwServerLogger.error("TRUNCATE " + table + " failed - " + ex.getMessage(), ex);
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.TRUNCATE_TABLE_FAILED, table);
        }
    }

    @Override
    public boolean tableExists() throws NwException {

        DatabaseMetaData dbm;
        try {
            dbm = inConn.dbConnect.getMetaData();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.CHECKING_IF_TABLE_EXISTS_FAILED, tableNoSchema);
        }

        try (ResultSet tables = dbm.getTables(null,
                nwSchema.toLowerCase(), tableNoSchema.toLowerCase(),
                null);) {
            return tables.next();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.CHECKING_IF_TABLE_EXISTS_FAILED, tableNoSchema);
        }

    }

    /**
     * Adds the _audit suffix to the schema and the name only where it is not already present. That
     * makes it work whether this object names the base table or its audit table: sales.orders and
     * sales_audit.orders_audit both look up sales_audit and orders_audit.
     */
    public boolean auditTableExists() throws NwException {

        DatabaseMetaData dbm;
        try {
            dbm = inConn.dbConnect.getMetaData();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.CHECKING_IF_TABLE_EXISTS_FAILED, tableNoSchema);
        }

        String auditSchema = nwSchema;
        String auditTableNoSchema = tableNoSchema;

        if (!auditSchema.endsWith(nwAuditTag)) {
            auditSchema = auditSchema + nwAuditTag;
        }

        if (!auditTableNoSchema.endsWith(nwAuditTag)) {
            auditTableNoSchema = auditTableNoSchema + nwAuditTag;
        }

        try (ResultSet tables = dbm.getTables(null, auditSchema.toLowerCase(),
                auditTableNoSchema.toLowerCase(), null);) {
            return tables.next();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.CHECKING_IF_TABLE_EXISTS_FAILED, tableNoSchema);
        }

    }

    @Override
    public boolean schemaExists(String schema) throws NwException {
        DatabaseMetaData dbm;
        try {
            dbm = inConn.dbConnect.getMetaData();
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.CHECKING_IF_SCHEMA_EXISTS_FAILED, schema);
        }

        try (ResultSet schemas = dbm.getSchemas();) {
            while (schemas.next()) {
                if (StringUtils.equalsIgnoreCase(schemas.getString(1), schema)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            throw new NwSysJDBCException(ex, true,
                    NwSysJDBCException.ErrorCode.CHECKING_IF_SCHEMA_EXISTS_FAILED, schema);
        }
    }

    @Override
    public long dropTable() throws NwException {
        return dropTable(false);
    }

    /**
     * Drop this table. If not running test suites, this actually just renames the thing and returns the
     * archive name. These archive tables need to be cleaned out periodically and the cleanup job needs to know about
     * these. The archive tables MUST BE renamed BEFORE THEY ARE DROPPED!
     * 
     * @return 0 for no archive record to drop, or a long integer of the timestamp of the archive table
     * @throws NwException
     *             if table can't be dropped
     */
    @Override
    public long dropTable(boolean forReal) throws NwException {
        // A real drop happens when asked for, when the table already has the drop_ prefix, or
        // under tests; otherwise the table is archived by renaming. Example: orders outside tests
        // is renamed and its timestamp returned, while drop_orders is dropped and 0 returned.
        if (forReal || StringUtils.startsWith(tableNoSchema, "drop_") || isTest()) {
            return dropTableReal();
        } else {
            return renameTableForDrop();
        }
    }

    /**
     * This is the handler for dropping the audit table for the parent table.
     *
     * @throws NwException
     *             if the audit table can't be dropped
     */
    public long dropAuditTable() throws NwException {
        // Always a real drop, with no rename path. It removes the qualified name held in table and
        // tolerates one that is already gone.
        return dropAuditTableReal();
    }

    // for testing
    boolean isTest() {
        return ConfigProperties.getIsTest();
    }

    /**
     * Drops the current table for real, including the audit table
     *
     * @return long
     *
     * @throws NwException
     */
    private long dropTableReal() throws NwException {
        // Drops sales.orders and, when auditing is on, sales_audit.orders_audit on the same
        // autocommit connection. State 42P01 on either is tolerated so a half-finished drop can be
        // rerun. It returns 0 because nothing is archived.
        StringBuilder query = new StringBuilder(nwDrop).append(table);
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // drop table
                create.execute();
            } catch (SQLException ex) {
                if (!StringUtils.equals(ex.getSQLState(), "42P01")) {
                    // 42P01 = table already dropped
                    NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                }
            }

            if (createTrigger) {
                query = new StringBuilder(nwDrop).append(nwSchema).append(nwAuditTag).append(".")
                        .append(tableNoSchema).append(nwAuditTag);

                try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                    // drop audit table
                    create.execute();
                } catch (SQLException ex) {
                    if (!StringUtils.equals(ex.getSQLState(), "42P01")) {
                        // 42P01 = table already dropped
                        NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                        throw new NwSysJDBCException(ex, true,
                                NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                    }
                }
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }

        return 0L;
    }

    private long dropAuditTableReal() throws NwException {

        // Drops only the qualified name in table, with no companion table, and returns 0.
        StringBuilder query = new StringBuilder(nwDrop).append(table);

        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // drop audit table
                create.execute();
            } catch (SQLException ex) {
                if (!StringUtils.equals(ex.getSQLState(), "42P01")) {
                    // 42P01 = table already dropped
                    NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                }
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }

        return 0L;
    }

    /**
     * This renames (and doesn't actually drop) the table and related audit table.
     */
    private long renameTableForDrop() throws NwException {

        // Get the current system time to use as suffix for archive table name.
        long time = new Date().getTime();

        // Drop all indexes to allow renaming table
        NwDbTable dbTable = new NwDbTable(tableNoSchema, nwSchema, "");

        // The index processor gets an empty list and the shared connection. The next line reads
        // the locale from inConn's context, so this path needs a non-null context on the shared
        // connection.
        NwDbJDBCIndexProcessor dropAllIndexes = new NwDbJDBCIndexProcessor(dbTable,
                new ArrayList<>(), inConn, maxWait);

        dropAllIndexes.dropAllIndexesOnTable(inConn.getCtx().getLocale());

        // name of the renamed table
        String dropTableName = nwSchema + "_" + tableNoSchema + "_" + time;

        // Example with schema sales, table orders and time T: ALTER TABLE sales.orders RENAME TO
        // sales_orders_T. The schema is folded into the new name, so archives from different
        // schemas do not share names once they are moved into the one trash schema.
        StringBuilder query = new StringBuilder(nwAlterTable).append(table)
                .append(nwAlterTable2).append(dropTableName);

        // rename table
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // rename table
                create.execute();
            } catch (SQLException ex) {
                if (!StringUtils.equals(ex.getSQLState(), "42P01")) {
                    // 42P01 = table already dropped
                    NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                }
            }
            if (createTrigger) {
                // The audit archive follows a different pattern: sales_audit.orders_audit becomes
                // drop_orders_T_audit and stays in sales_audit. Its drop_ prefix means a later
                // dropTable on that name takes the real-drop path.
                query = new StringBuilder(nwAlterTable).append(nwSchema).append(nwAuditTag)
                        .append(".").append(tableNoSchema).append(nwAuditTag)
                        .append(nwAlterTable2).append("drop_").append(tableNoSchema).append("_")
                        .append(time).append(nwAuditTag);

                try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                    // rename audit table
                    create.execute();
                } catch (SQLException ex) {
                    if (!StringUtils.equals(ex.getSQLState(), "42P01")) {
                        // 42P01 = table already dropped
                        NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                        throw new NwSysJDBCException(ex, true,
                                NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                    }
                }
            }

            // The rename left the table in its own schema; this moves it, for example
            // sales.sales_orders_T into trash. The trash schema must already exist or this step
            // throws.
            query = new StringBuilder(nwAlterTable).append(nwSchema).append(".")
                    .append(dropTableName).append(" SET SCHEMA trash");

            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // move renamed table to the trash schema
                create.execute();
            } catch (SQLException ex) {
                if (!StringUtils.equals(ex.getSQLState(), "42P01")) {
                    // 42P01 = table already dropped
                    NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                }
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }

        // The timestamp is returned so callers can find the archived names, which all carry it.
        return time;
    }

    @Override
    public void dropSchema(String schema) throws NwException {
        // Example: dropSchema("sales") renames sales to drop_sales and, with auditing on,
        // sales_audit to drop_sales_audit. A later dropSchema("drop_sales") then runs DROP SCHEMA
        // IF EXISTS drop_sales CASCADE and the same for drop_sales_audit, which matches the
        // renamed audit schema.
        if (StringUtils.startsWith(schema, "drop_")) {
            dropSchemaReal(schema);
        } else {
            renameSchemaForDrop(schema);
        }
    }

    private void renameSchemaForDrop(String schema) throws NwException {
        // Every failure renaming the main schema is thrown, a missing schema included. For the
        // audit schema, state 42P01 ends the method at once. The _archive schema made by
        // createSchema is not renamed here.
        StringBuilder query = new StringBuilder(nwAlterSchema).append(schema)
                .append(nwAlterSchema2).append("drop_").append(schema);

        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // rename schema
                create.execute();
            } catch (SQLException ex) {
                NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
            }

            if (createTrigger) {
                query = new StringBuilder(nwAlterSchema).append(schema).append(nwAuditTag)
                        .append(nwAlterSchema2).append("drop_").append(schema).append(nwAuditTag);

                try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                    // rename audit schema
                    create.execute();
                } catch (SQLException ex) {
                    if (StringUtils.equals(ex.getSQLState(), "42P01")) {
                        return;
                    }
                    NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                }
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }
    }

    private void dropSchemaReal(String schema) throws NwException {

        // CASCADE removes everything inside the schema and IF EXISTS lets a missing schema pass;
        // any other SQL failure is thrown.
        StringBuilder query = new StringBuilder(nwDropSchema).append(schema).append(nwCascade);

        // DROP schema
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inConn.getCtx(),
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                // drop schema
                create.execute();
            } catch (SQLException ex) {
                NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
            }

            if (createTrigger) {
                query = new StringBuilder(nwDropSchema).append(schema).append(nwAuditTag)
                        .append(nwCascade);

                try (PreparedStatement create = connection.dbConnect.prepareStatement(query.toString());) {
                    // drop audit schema
                    create.execute();
                } catch (SQLException ex) {
                    if (StringUtils.equals(ex.getSQLState(), "42P01")) {
                        return;
                    }
                    NwServerLogger.error("DROP TABLE failed - " + ex.getMessage(), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.DROP_TABLE_FAILED);
                }
            }
            try {
                connection.setAutoCommit(false);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
        }
    }

    /**
     * Nothing is held open between calls: each operation closes its own connection, and the shared
     * one belongs to the caller.
     */
    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public void setCreateTrigger(boolean create) {
        // natetransactions is never audited, in any case of its name. Any other table is audited
        // only when the caller asks and the connection's context does not disable audit, so
        // inConn.getCtx() must be non-null. The new value affects later createTable, createSchema
        // and drop calls, not earlier ones.
        if (StringUtils.equalsIgnoreCase(tableNoSchema, "natetransactions")) {
            createTrigger = false;
        } else {
            createTrigger = create && !inConn.getCtx().getDisableAudit();
        }
    }

    @Override
    public String getViewNameFromTableName(String tableName) throws NwException {
        // Example: orders gives _v_orders. Null and empty names are rejected; no other check is
        // made.
        if (StringUtils.isEmpty(tableName)) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_TABLE_NAME, tableName);
        }
        return VIEW_PREFIX + "_" + tableName;
    }

    /**
     * Create a view, for the given table, of the set of fields.
     *
     * @param bdm
     *            BDM object reflecting the table.
     * @param viewName
     *            the name of the view to create.
     * @param fields
     *            the set of fields to include in the view.
     * @param mappingOnly
     *            setting to true will create just the mapping and not the view
     * @param rowSecurity
     *            the row security filter criteria
     * @param fieldSecurity
     *            the field security to use for the view
     * @param isFlat
     *            true if view is to be flat
     * @throws NwException
     *             if there is a problem creating the view
     * @return the view query if the rowSecurity or fieldSecurity is not null
     */
    @Override
    public String createView(BdmProcessor bdm, String viewName, Map<String, String> fields,
            boolean mappingOnly, Map<String, Document> rowSecurity,
            Map<String, Set<RestrictedField>> fieldSecurity, boolean isFlat) throws NwException {

        // need to create field mask if we are enforcing field security
        if (fieldSecurity != null) {

            // connection for creating function
            try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inCtx,
                    inConn.dbDataBase, inConn.isTest)) {
                try {
                    connection.setAutoCommit(true);
                } catch (NwException ex) {
                    NwServerLogger.error("Unable to get connection " + ex
                            .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                    throw new NwSysJDBCException(ex, true,
                            NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

                }

                // Field security needs FieldMask in the table's schema before the view can be
                // built, so the function is created once per schema and then reused. The outer
                // catch rewraps any NwException here as a field-mask error, a connection failure
                // included.
                String schema = SchemaFinder.getSchema(inConn.cloudAuthSchema,
                        inConn.cloudSchema, inConn.mainDbSchema,
                        inConn.coreDbSchema, inConn.cloudCentralSchema, schemaType);

                // Check if FieldMask function exists
                if (!viewExists("?fieldmask(input text)")) {

                    // if FieldMask function does not exist, create it
                    String function = "CREATE FUNCTION " + schema
                            + ".FieldMask (input text) RETURNS text as $input$ begin IF CHAR_LENGTH(input) > 4 then input := CONCAT('*', SUBSTRING(input, CHAR_LENGTH(input) - 3)); end if; return input; END; $input$ Language plpgsql;";
                    // FieldMask keeps the last four characters of longer values behind one
                    // asterisk. For '123456789' the length is 9, SUBSTRING from position 6 gives
                    // '6789', and the result is '*6789'. Values of four characters or fewer come
                    // back unchanged. The unquoted name is stored as fieldmask, the name
                    // viewExists searches for.
                    try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(function)) {
                        nwStmt.executeUpdate();
                        connection.setRequiresCommit(schema, NwDbConnectionOperations.DDL);
                    } catch (SQLException ex) {
                        throw new NwSysJDBCException(ex, true,
                                NwSysJDBCException.ErrorCode.ERROR_CREATING_FIELD_MASK_FUNCTION);
                    }

                    // Grant permission of FieldMask function to special role
                    String grantSql = "GRANT EXECUTE ON FUNCTION " + schema
                            + ".FieldMask(input TEXT) TO views_read_only";

                    // The views_read_only role must already exist; this grant lets it run the new
                    // function.
                    try (PreparedStatement nwPermStmt = connection.dbConnect.prepareStatement(grantSql)) {
                        nwPermStmt.executeUpdate();
                    } catch (SQLException ex) {
                        throw new NwSysJDBCException(ex, true,
                                NwSysJDBCException.ErrorCode.ERROR_CREATING_FIELD_MASK_FUNCTION, grantSql);
                    }

                }

            } catch (NwException ex) {
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.ERROR_CREATING_FIELD_MASK_FUNCTION);
            }

        }

        // Security views reach the helper only after the mask function is in place; plain views go
        // there directly.
        return createViewHelper(bdm, viewName, fields, mappingOnly, rowSecurity, fieldSecurity, isFlat);
    }

    /**
     * Create a view, for the given table, of the set of fields.
     *
     * @param bdm
     *            BDM object reflecting the table.
     * @param viewName
     *            the name of the view to create.
     * @param fields
     *            the set of fields to include in the view.
     * @param mappingOnly
     *            setting to true will create just the mapping and not the view
     * @param rowSecurity
     *            the row security filter criteria
     * @param fieldSecurity
     *            the field security to use for the view
     * @param isFlat
     *            true if view is to be flat
     * @throws NwException
     *             if there is a problem creating the view
     * @return the view query if the rowSecurity or fieldSecurity is not null
     */
    private String createViewHelper(BdmProcessor bdm, String viewName, Map<String, String> fields,
            boolean mappingOnly, Map<String, Document> rowSecurity,
            Map<String, Set<RestrictedField>> fieldSecurity, boolean isFlat) throws NwException {

        // A plain view that already exists is an error; security views only return their query
        if (viewExists(viewName) && rowSecurity == null && fieldSecurity == null) {
            throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.VIEW_ALREADY_EXISTS);
        }

        // connection for creating view
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inCtx,
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            // get the select portion of the CREATE VIEW statement and
            // subtable definition
            ViewQueryBuilder viewQueryBuilder = new ViewQueryBuilder(inCtx, bdm, inConn, schemaType, false, true, isFlat);
            // getViewQuery builds the SELECT. getSubtableDoc is read only after it has run, here
            // and in createViewMappings.
            String viewSql = viewQueryBuilder.getViewQuery(fields, rowSecurity, fieldSecurity);

            // with row or field security only the view query is returned; no view or mapping is created
            if (rowSecurity != null || fieldSecurity != null) {
                // Nothing is created, no mapping is written and nothing is granted on this path;
                // the caller gets the SQL to use itself.
                return viewSql;
            }

            String schema = SchemaFinder.getSchema(inConn.cloudAuthSchema,
                    inConn.cloudSchema, inConn.mainDbSchema,
                    inConn.coreDbSchema, inConn.cloudCentralSchema, schemaType);

            // The view name is double-quoted so its case is kept, as in CREATE VIEW
            // sales."_v_orders" AS SELECT ...; viewExists and deleteView must use the same exact
            // name.
            StringBuilder sql = new StringBuilder("CREATE VIEW ").append(schema).append(".\"")
                    .append(viewName).append("\" AS ").append(viewSql);

            NwServerLogger.info(() -> "View SQL = " + sql);

            try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sql.toString())) {
                // With mappingOnly the statement is prepared but never run; only the mapping row
                // is written, and the grant below is skipped because no view exists.
                if (!mappingOnly) {
                    nwStmt.executeUpdate();
                }
            } catch (SQLException ex) {
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.ERROR_CREATING_VIEW, sql.toString());
            }

            // create/insert mapping
            Document viewMappingsDoc = new Document();
            // The mapping row records the view name, the qualified source table and the subtable
            // documents. It is written even when mappingOnly skips the view itself.
            viewMappingsDoc.put("ViewName", viewName);
            viewMappingsDoc.put("TableSchemaName",
                    table);
            viewMappingsDoc.put("ReportFieldMappings",
                    viewQueryBuilder.getSubtableDoc());
            viewMappings(viewName, viewMappingsDoc);

            // Grant permissions for view
            String grantSql = "GRANT SELECT ON " + schema + ".\"" + viewName + "\" TO views_read_only";
            try (PreparedStatement nwPermStmt = connection.dbConnect.prepareStatement(grantSql)) {
                if (!mappingOnly) {
                    nwPermStmt.executeUpdate();
                }
            } catch (SQLException ex) {
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.ERROR_GRANTING_VIEW_PERM, grantSql);
            }

        }

        // Plain and mapping-only views return an empty string; only the security path returns SQL.
        return "";
    }

    /**
     * Insert or delete a mapping document into the ViewMappings table.
     *
     * @param viewName
     *            the view name that this mapping belongs to
     * @param dataDoc
     *            a Document containing view mappings
     * @throws NwException
     *             if any exceptions occur
     */
    private void viewMappings(String viewName, Document dataDoc) throws NwException {

        // Context text attached to the log line and to the exceptions on both the delete and the
        // insert paths.
        String ctxString = "ViewName [" + viewName + "]; Tenant [" + inCtx.getTenant()
                + "]; Zone [" + inCtx.getZone() + "]; Tenant schema [" + inConn.mainDbSchema
                + "]; Core schema [" + inConn.coreDbSchema + "]";

        // always delete first
        try {
            // Any mapping for this view, tenant and lifecycle is removed first, so repeated calls
            // do not pile up rows. setSkipTenancy is paired with the explicit nwTenantStripe
            // filter.
            Document deleteDoc = new Document()
                    .append("ViewName", viewName)
                    .append("nwTenantStripe", inCtx.getTenant())
                    .append("Lifecycle", inCtx.getLifecycle());
            new NwDbDeleteStatementLowLevelBuilder(inConn.getCtx(), NwDbJDBCDataDefinition.viewMappingsTableEntry)
                    .setSkipTenancy(true)
                    .setFilterCriteriaAndFieldTypeMap(deleteDoc, NwDbJDBCDataDefinition.viewMappingsFieldTypeMap).build().execute(inConn);
        } catch (NwException e) {
            NwServerLogger.info(() -> "Could not delete view mappings: "
                    + e.getTranslatedMessage(NwConstants.DEFAULT_LOCALE) + " ; doc = "
                    + ctxString);
            throw NwException.checkException(e,
                    NwDbJDBCDataDefinitionException.ErrorCode.VIEW_MAPPINGS_FAILURE, ctxString);
        }

        // A null document means delete only, which is how deleteView calls this. The delete is
        // committed on the shared connection before returning.
        if (dataDoc == null) {
            inConn.commit();
            return;
        }

        // insert new one
        try {
            // Tenant and lifecycle are added to the caller's document in place. They match the
            // delete filter, so the next call finds and replaces this row.
            dataDoc.append("nwTenantStripe", inCtx.getTenant());
            dataDoc.append("Lifecycle", inCtx.getLifecycle());
            NwDbInsertResult nwDbInsert = new NwDbInsertStatementLowLevelBuilder(inConn.getCtx(), NwDbJDBCDataDefinition.viewMappingsTableEntry, dataDoc).build().execute(inConn);
            // An insert that reports zero rows is raised as an error, with the context text
            // attached.
            if (nwDbInsert.getNumberOfRecordsInserted() == 0) {
                throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.FAILED_TO_INSERT_VIEW_MAPPING, ctxString);
            }
            // A single commit on the shared connection follows both the delete and the insert.
            inConn.commit();
        } catch (NwException e) {
            throw NwException.checkException(e,
                    NwDbJDBCDataDefinitionException.ErrorCode.MAPPING_CREATION_FAILURE, ctxString);
        }
    }

    /**
     * Build the view mappings for the given table and grant read permissions on the tables it uses.
     *
     * @param bdm
     *            the BDM
     * @param reloadFields
     *            true if contains (defined in the boms) are to be reloaded ONLY
     * @param ignoreTypeAheadOnly
     *            true if contains (defined in the boms that are 'typeAheadOnly') are to be ignored
     * @throws NwException
     *             if there is a problem creating the view
     * @return containment joins
     */
    @Override
    public List<Document> createViewMappings(BdmProcessor bdm, boolean reloadFields,
            boolean ignoreTypeAheadOnly) throws NwException {
        // connection for granting permissions
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inCtx,
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            // get the select portion of the CREATE VIEW statement and subtable definition
            ViewQueryBuilder viewQueryBuilder = new ViewQueryBuilder(inCtx, bdm, inConn,
                    schemaType, reloadFields, ignoreTypeAheadOnly, false);
            // Run only to fill the subtable documents; the SQL it returns is discarded.
            viewQueryBuilder.getViewQuery(null, null, null);

            // grant select on tables, but only if we're not reloading
            if (!reloadFields) {
                // grant schema permissions for view
                String grantSql = new StringBuilder("GRANT USAGE ON SCHEMA ")
                        .append(inConn.getMainDbSchema()).append(" TO views_read_only").toString();

                // On this path a failed grant is logged at info and skipped, so one failure does
                // not stop the remaining grants.
                try (PreparedStatement nwPermStmt = connection.dbConnect.prepareStatement(grantSql)) {
                    nwPermStmt.executeUpdate();
                } catch (SQLException e) {
                    String sqlForEx = grantSql;
                    NwServerLogger.info(() -> "Error granting view permissions: "
                            + e.getMessage() + " " + sqlForEx);
                }

                // also core schema
                grantSql = new StringBuilder("GRANT USAGE ON SCHEMA ")
                        .append(inConn.getCoreDbSchema()).append(" TO views_read_only").toString();

                try (PreparedStatement nwPermStmt = connection.dbConnect.prepareStatement(grantSql)) {
                    nwPermStmt.executeUpdate();
                } catch (SQLException e) {
                    String sqlForEx = grantSql;
                    NwServerLogger.info(() -> "Error granting view permissions: "
                            + e.getMessage() + " " + sqlForEx);
                }

                // grant select on tables
                Set<String> tables = new HashSet<>();
                // Distinct table names from the subtable documents, with tableNoSchema used for a
                // document that has no TableSchemaName. The set removes duplicates, so each table
                // is granted once.
                for (Document d : viewQueryBuilder.getSubtableDoc()) {
                    tables.add(d.getString("TableSchemaName", tableNoSchema));
                }

                for (String tableName : tables) {
                    // Each table's own BDM gives its type and name, so its schema is resolved per
                    // table rather than assumed to be this table's schema.
                    BdmProcessor viewTableBdm = BdmProcessor.createBdmProcessor(inCtx, tableName);
                    String viewTableSchema = SchemaFinder.getSchema(inConn.cloudAuthSchema,
                            inConn.cloudSchema, inConn.getMainDbSchema(), inConn.getCoreDbSchema(),
                            inConn.cloudCentralSchema, viewTableBdm.getBdmType());

                    grantSql = new StringBuilder(
                            "GRANT SELECT ON " + viewTableSchema + "." + viewTableBdm.getbdmName()
                                    + " TO views_read_only").toString();

                    try (PreparedStatement nwPermStmt = connection.dbConnect.prepareStatement(grantSql)) {
                        nwPermStmt.executeUpdate();
                    } catch (SQLException e) {
                        String sqlForEx = grantSql;
                        NwServerLogger.info(() -> "Error granting view permissions: "
                                + e.getMessage() + " " + sqlForEx);
                    }
                }

                // grant select on Lookups table
                BdmProcessor lookupBdm = BdmProcessor.createBdmProcessor(inCtx, "Lookups");
                // Lookups is granted in every call that is not a reload, whether or not the
                // subtables refer to it.
                String lookupSchema = SchemaFinder.getSchema(inConn.cloudAuthSchema,
                        inConn.cloudSchema, inConn.getMainDbSchema(), inConn.getCoreDbSchema(),
                        inConn.cloudCentralSchema, lookupBdm.getBdmType());

                grantSql = new StringBuilder("GRANT SELECT ON " + lookupSchema + "."
                        + lookupBdm.getbdmName() + " TO views_read_only")
                        .toString();
                try (PreparedStatement nwPermStmt = connection.dbConnect.prepareStatement(grantSql)) {
                    nwPermStmt.executeUpdate();
                } catch (SQLException e) {
                    String sqlForEx = grantSql;
                    NwServerLogger.info(() -> "Error granting view permissions: "
                            + e.getMessage() + " " + sqlForEx);
                }
            }

            // Returns the subtable documents from the builder whether or not the grants ran.
            return viewQueryBuilder.getSubtableDoc();
        }
    }

    /**
     * Delete a view, for the given table and zone/tenant.
     *
     * @param viewName
     *            the name of the view to delete.
     * @throws NwException
     *             if there is a problem deleting the view
     * @return true if an existing view was deleted
     */
    @Override
    public boolean deleteView(String viewName) throws NwException {
        // result values
        final boolean DELETE_OCCURRED = true;
        final boolean DELETE_DID_NOT_OCCUR = false;

        // connection for dropping view
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inCtx,
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            String schema;
            try {

                // The schema is resolved up front so a failure can be reported with the tenant,
                // the zone and both schema names.
                schema = SchemaFinder.getSchema(inConn.cloudAuthSchema, inConn.cloudSchema,
                        inConn.mainDbSchema, inConn.coreDbSchema,
                        inConn.cloudCentralSchema, schemaType);

            } catch (NwException e) {

                String err = "Error getting schema for view: " + viewName + "; tenant ["
                        + inCtx.getTenant() + "]; zone [" + inCtx.getZone() + "]; tenant schema ["
                        + inConn.mainDbSchema + "]; core schema [" + inConn.coreDbSchema
                        + "]";
                NwServerLogger.error(err);
                throw NwException.checkException(e,
                        NwDbJDBCDataDefinitionException.ErrorCode.ERROR_GETTING_SCHEMA, viewName,
                        inCtx.getTenant(), inCtx.getZone(), inConn.mainDbSchema,
                        inConn.coreDbSchema);
            }
            // If the view doesn't exist, no need to drop it
            if (!viewExists(viewName)) {

                NwServerLogger.trace(() -> "Not deleting view b/c it doesn't exist: " + viewName
                        + "; tenant [" + inCtx.getTenant() + "]; zone [" + inCtx.getZone()
                        + "]; tenant schema [" + inConn.mainDbSchema + "]; core schema ["
                        + inConn.coreDbSchema + "]; view delete schema [" + schema + "]");

                // A missing view returns false without touching ViewMappings, so any mapping row
                // for it is left as it is.
                return DELETE_DID_NOT_OCCUR;
            }

            // Example: DROP VIEW sales."_v_orders". Without CASCADE, a view that other objects
            // depend on fails to drop and is reported as a deletion error.
            StringBuilder sql = new StringBuilder("DROP VIEW ").append(schema).append(".\"")
                    .append(viewName).append("\"");

            NwServerLogger.info(() -> "Deleting view; SQL: " + sql);

            try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sql.toString())) {
                nwStmt.executeUpdate();
                // Mappings are removed only after the drop succeeds. An NwException from this step
                // propagates as is, because only SQLException is caught below.
                viewMappings(viewName, null);
            } catch (SQLException ex) {
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.ERROR_DELETING_VIEW, sql.toString());
            }

        }
        return DELETE_OCCURRED;
    }

    /**
     * @param viewName
     *            the view to check
     * @return true if view exists
     * @throws NwException
     *             if there is a problem checking for the view
     */
    @Override
    public boolean viewExists(String viewName) throws NwException {

        // connection for executing query
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inCtx,
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }

            String schema = SchemaFinder.getSchema(inConn.cloudAuthSchema, inConn.cloudSchema,
                    inConn.mainDbSchema, inConn.coreDbSchema,
                    inConn.cloudCentralSchema, schemaType);

            // The literal '?fieldmask(input text)' is a marker, not a view name. It switches the
            // lookup to pg_proc for a function named fieldmask in the schema, whatever its
            // arguments.
            boolean isFieldMask = viewName.equals("?fieldmask(input text)");
            StringBuilder sql;
            if (isFieldMask) {
                // Search for the FieldMask function
                sql = new StringBuilder(
                        "SELECT * FROM pg_catalog.pg_proc "
                                + "LEFT JOIN pg_catalog.pg_namespace ON pg_catalog.pg_proc.pronamespace = pg_catalog.pg_namespace.oid "
                                + "WHERE pg_catalog.pg_proc.proname = 'fieldmask' AND pg_catalog.pg_namespace.nspname = ?"
                                + " LIMIT 1");
            } else {
                // Schema and view name are compared exactly, so the name must match the quoted
                // case used when the view was created.
                sql = new StringBuilder(
                        "SELECT * FROM pg_catalog.pg_views WHERE schemaname = ?"
                                + " AND viewname = ? LIMIT 1");
            }

            try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sql.toString())) {
                // Both queries bind the schema first; only the view query has a second parameter.
                nwStmt.setString(1, schema);
                if (!isFieldMask) {
                    nwStmt.setString(2, viewName);
                }
                try (ResultSet nwRSet = nwStmt.executeQuery()) {
                    // LIMIT 1 returns at most one row, and whether there is a row is the answer.
                    return nwRSet.next();
                }
            } catch (SQLException ex) {
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql.toString());
            }

        }
    }

    /**
     * Get all the columns that in a view.
     *
     * @param viewName
     *            the view to get all table columns
     * @return list of table columns
     * @throws NwException
     *             if there is a problem querying the view
     */
    @Override
    public List<String> getAllColumnsInView(String viewName) throws NwException {
        // The schema comes from this object's type, so the view must be in the same schema as the
        // table.
        String schema = SchemaFinder.getSchema(inConn.cloudAuthSchema, inConn.cloudSchema,
                inConn.mainDbSchema, inConn.coreDbSchema,
                inConn.cloudCentralSchema, schemaType);

        // Run a limitless query (don't know if that is ok)
        String sqlQuery = new StringBuilder("SELECT * FROM ").append(schema).append(".\"")
                .append(viewName).append("\"").toString();

        // connection for executing query
        try (NwDbJDBCConnection connection = new NwDbJDBCConnection(inCtx,
                inConn.dbDataBase, inConn.isTest)) {
            try {
                connection.setAutoCommit(true);
            } catch (NwException ex) {
                NwServerLogger.error("Unable to get connection " + ex
                        .getTranslatedMessage(NwConstants.DEFAULT_LOCALE), ex);
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.UNABLE_TO_GET_CONNECTION);

            }
            // The query runs only for its result metadata; no rows are read.
            try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sqlQuery);ResultSet nwRSet = nwStmt.executeQuery()) {

                ResultSetMetaData meta = nwRSet.getMetaData();
                List<String> columns = new ArrayList<>();

                // For every column in the result set, add the column header to the List
                for (int i = 0; i < meta.getColumnCount(); i++) {
                    // JDBC numbers columns from 1, hence i + 1. Labels keep the view's column
                    // order, and an empty view still yields them.
                    columns.add(meta.getColumnLabel(i + 1));
                }

                return columns;
            } catch (SQLException ex) {
                throw new NwSysJDBCException(ex, true,
                        NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sqlQuery);
            }

        }
    }

    /**
     * Get only the columns that are in the table but are not bom fields (removes znwSystemFields and their Desc
     * fields).
     *
     * @param viewName
     *            the view to get table columns from
     * @return list of the remaining table columns
     * @throws NwException
     *             some exceptions
     */
    @Override
    public List<String> getTableColumnsFromView(String viewName) throws NwException {
        List<String> columnsInView = getAllColumnsInView(viewName);
        List<String> nwList = new ArrayList<>();

        // The exclusion list is every field name in the znwSystemInfo dictionary, plus name_Desc
        // for fields with a single lookup. Example: a single-lookup field Status removes Status
        // and Status_Desc, while a multiple-lookup field removes only its name.
        BdmProcessor znwSystemTable = BdmProcessor.createBdmProcessor(inCtx, "znwSystemInfo");
        for (DataDictBuilder znwSystemField : znwSystemTable.getDictItems().values()) {
            nwList.add(znwSystemField.getName());
            if (znwSystemField.getHasLookup() && !znwSystemField.getMultipleLookup()){
                nwList.add(znwSystemField.getName() + "_Desc");
            }
        }

        // Remove the fields that are in the list of znwSystemFields
        columnsInView.removeIf(nwList::contains);

        return columnsInView;
    }
}
