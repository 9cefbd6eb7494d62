/*
 * Deletes one object from a lifecycle table through release management after a chain of checks.
 * execute requires an nwId and opens a connection for the table's BDM type and zone. It queries
 * the row by nwId, checks delete permission and that the row exists, then applies the lock,
 * status, parent and lifecycle-user checks in isAbleToDelete. The row is handed to
 * ReleaseManagementDelete, and the workbench is told about the delete unless SkipWorkbenchUpdate
 * is true.
 */
package net.sysaza.dataaccess.objectlifecycle;

import java.util.AbstractMap;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ReleaseManagement.ReleaseManagementDelete;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.objectlifecycle.workbench.WorkbenchHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysObjectLifecycleException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ObjectLifecycleDelete extends ObjectLifecycle {

	public ObjectLifecycleDelete(NwContext nwCtx, Document doc, String tableSchema) throws NwException {
		super(nwCtx, tableSchema, doc);
	}

	/**
	 * Deletes an object from a lifecycle table.
	 * 
	 */

	@Override
	public void execute() throws NwException {
		// An empty or missing nwId is rejected before any connection is opened.
		if (StringUtils.isEmpty(this.doc.getString("nwId", ""))) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.DELETE_NOT_ALLOWED, new String[0]);
		}

		BdmProcessor bdm = BdmProcessor.createBdmProcessor(this.nwCtx, this.tableSchema);
		try (NwDbConnection conn = NwDbConnection.getConnection(this.nwCtx, bdm.getBdmType(), this.nwCtx.getZoneData())) {
			try (NwDbQueryResultSet nwDbQuery = new NwDbQueryStatementLowLevelBuilder(this.nwCtx,
					new AbstractMap.SimpleEntry<>(this.tableSchema, bdm.getBdmType()))
							.setNwIdFilterCriteria(this.doc.getString("nwId")).setStreamMode(true).build().execute(conn)) {
				// The delete check runs after the query is opened, but an unauthorized caller still
				// gets NOT_AUTHORIZED before any row is read.
				boolean access = this.nwCtx.getPermRole().hasAnyDeleteAccess(this.nwCtx, bdm);
				if (!access) {
					throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.NOT_AUTHORIZED, new String[0]);
				} else if (!nwDbQuery.hasNext()) {
					// The not-found error is written to the log as well as thrown.
					throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.ORIGINAL_NOT_FOUND_FOR_DELETE, new String[0])
							.writeToLog();
				}
				// Only the first matching row is checked and deleted.
				Document row = nwDbQuery.next();
				this.isAbleToDelete(row);
				ReleaseManagementDelete rmDelete = new ReleaseManagementDelete(this.nwCtx);
				rmDelete.runDeleteReleaseManagement(bdm.getBdmType(), row);
			}
			// A null or false SkipWorkbenchUpdate both lead to tracking; only an explicit true
			// skips it.
			if (this.doc.getBoolean("SkipWorkbenchUpdate") == null || !this.doc.getBoolean("SkipWorkbenchUpdate")) {
				new WorkbenchHandler(this.nwCtx, SystemLibraryMethod.MethodType.OBJECT_LIFECYCLE_DELETE, this.doc.getString("nwId"),
						this.doc.getString("nwId"), this.doc, this.tableSchema).trackObjectChange();
			}
		}
	}

	private void isAbleToDelete(Document row) throws NwSysObjectLifecycleException {
		String status = row.getString("ObjectStatus");
		String userLock = row.getString("UserLock");
		// Since && binds tighter than ||, deletion is refused when a different user holds the
		// lock, when the status is CHECK, or when the parent field is set. For example, an empty
		// UserLock, status OPEN and an empty parent field pass on to the lifecycle-user check.
		if (!StringUtils.isEmpty(userLock) && !StringUtils.equals(this.nwCtx.getUser(), userLock) || StringUtils.equals(status, "CHECK")
				|| !StringUtils.isEmpty(row.getString(this.parentField))) {
			throw new NwSysObjectLifecycleException(NwSysObjectLifecycleException.ErrorCode.DELETE_CHECKED_NOT_ALLOWED, new String[0]);
		} else {
			ObjectLifecycleUtils.userLifecycleMatchCheck(this.nwCtx, row, this.tableSchema);
		}
	}
}
