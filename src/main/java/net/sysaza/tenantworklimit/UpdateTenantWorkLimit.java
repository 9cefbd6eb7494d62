/*
 * System library operation that changes the limit and active flag of one tenant work limit row,
 * identified by its record ID. It validates the input, reads the row with a for-update query on a
 * new connection, applies only the values that differ, and writes the whole object back only if
 * something changed. The resulting document is returned whether or not a write happened.
 */
package net.sysaza.tenantworklimit;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Allow for updating the 'active' and/or 'limit' values. The 'inUse' count is reset to 0 when the 'active' value is toggled. Only
 * non-null values are set on update.
 */
public final class UpdateTenantWorkLimit implements SystemLibraryMethod {

  static final String TWID_KEY = "TWId";

  @Override
  public Collection<MethodType> getTypes() {
    return List.of(MethodType.UPDATE_TENANT_WORK_LIMIT);
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
    // A missing key defaults to the empty string, so absent, empty and blank IDs all end in the
    // same exception.
    String twId = inDoc.getString(TWID_KEY, "").trim();
    if (twId.isEmpty()) {
      throw new IllegalArgumentException(TWID_KEY + " cannot be empty");
    }

    // getInteger yields null when the key is absent, which means the limit is left unchanged; zero
    // is accepted.
    Integer newLimit = inDoc.getInteger(TenantWorkLimit.LIMIT_KEY);
    if (newLimit != null && newLimit < 0) {
      throw new IllegalArgumentException(
          String.format("%s must be >= 0. twLimit = %d", TenantWorkLimit.LIMIT_KEY, newLimit));
    }
    Boolean newActive = inDoc.getBoolean(TenantWorkLimit.ACTIVE_KEY);

    // Validate TWId
    NwDbQueryStatement queryStatement =
        new NwDbQueryStatementLowLevelBuilder(nwCtx, TenantWorkLimit.TABLE_ENTRY).setNwIdFilterCriteria(twId)
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .setForUpdate(true)
            .setSkipLocked(false)
            .build();
    // The locking query and the later update run on this one connection, so the write applies to
    // the row the for-update read returned.
    try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwCtx, TenantWorkLimit.BDM_TYPE);
        NwDbQueryResultSet resultSet = queryStatement.execute(nwDbConn)) {
      if (!resultSet.hasNext()) {
        throw new IllegalArgumentException(String.format("Tenant work limit not found. twId = %s", twId));
      }

      TenantWorkLimit twLimit = NwDataUtils.documentToObject(TenantWorkLimit.class, resultSet.next());

      StringBuilder message = new StringBuilder(String.format("Tenant work limit updated. tenantId = %s, serverName = %s",
          twLimit.getTenantId(), twLimit.getServerName()));
      boolean updated = false;

      if (newLimit != null) {
        int oldLimit = twLimit.getLimit();
        // Unboxes newLimit for the comparison; an equal value, such as 5 against 5, leaves updated
        // false and adds nothing to the message.
        if (newLimit != oldLimit) {
          twLimit.setLimit(newLimit);
          message.append(String.format(", oldLimit = %d, newLimit = %d", oldLimit, newLimit));
          updated = true;
        }
      }

      if (newActive != null) {
        boolean oldActive = twLimit.isActive();
        if (newActive != oldActive) {
          twLimit.setActive(newActive);
          // Toggling active restarts the in-use count; 0 always passes setInUse because the limit
          // is never negative.
          twLimit.setInUse(0);
          message.append(String.format(", oldActive = %b, newActive = %b", oldActive, newActive));
          updated = true;
        }
      }

      Document outDoc = NwDataUtils.objectToDocument(twLimit);

      if (updated) {
        // The filter targets the live record with this ID, and the full object, not just the
        // changed fields, is written.
        new NwDbUpdateStatementLowLevelBuilder(nwCtx, TenantWorkLimit.TABLE_ENTRY, outDoc).setSkipNateProcessing(true)
            .setFilterCriteriaAndFieldMap(
                new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append("nwId", twId),
                TenantWorkLimit.FIELD_TYPE_MAP)
            .build()
            .execute(nwDbConn);

        NwServerLogger.info(() -> message.append(".").toString());
      }

      return outDoc;
    }
  }
}
