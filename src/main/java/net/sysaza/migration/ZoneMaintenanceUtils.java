package net.sysaza.migration;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.migration.metadata.MigrationUtilityMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Utilities to maintain the zone.
 */

public class ZoneMaintenanceUtils {

  /**
   * The migration job record is written to the MigrationUtility table in the cloud tenant admin
   * database.
   */
  private static final NwDbTableTypeEntry MIGRATION_ENTRY =
      new NwDbTableTypeEntry("MigrationUtility", BdmType.CLOUDTENANTADMIN);

  private ZoneMaintenanceUtils() {
    throw new AssertionError("Class not instantiable.");
  }

  /**
   * Insert the migration document for the current migration job
   * in the zone.
   *
   * @param nwCtx the  context.
   * @param mig   the migration.
   * @return the id of the inserted migration document.
   * @throws NwException when a database error is encountered.
   */
  static String insertMigration(final NwContext nwCtx, MigrationUtilityMain mig)
      throws NwException {
    final Document migDoc = mig.toDoc();
    // try-with-resources closes the connection, so nothing is committed unless the line below is
    // reached.
    try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDTENANTADMIN)) {
      NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(nwCtx,
          MIGRATION_ENTRY, migDoc).build().execute(conn);
      String jobId = insertResult.getNwId();
      // The insert is committed before the id is returned, so the job row exists once this method
      // returns.
      conn.commit();
      return jobId;
    }
  }
}
