/*
 * Copies a table schema's security group onto the logic blocks and applications tied to that
 * schema in the caller's tenant. syncGroup first checks that TableSecurityGroup is non-empty and
 * that the document's Lifecycle matches the context. It then streams matching LogicBlocks and then
 * Applications over one tenant-core connection, setting each record's group field and saving it
 * through NwUpdate by nwId. Records whose NoSyncSec is false or empty are updated, and those with
 * NoSyncSec true are left alone.
 */
package net.sysaza.dataaccess.utilities;

import java.util.Arrays;
import java.util.Map;
import java.util.Map.Entry;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class SecurityGroupSync {
	private static final String TABLE_SECURITY_GROUP = "TableSecurityGroup";
	private static final String NO_SYNC_SEC = "NoSyncSec";
	private static final String TABLE_SCHEMA = "TableSchema";
	private static final String TENANT_STRIPE = "nwTenantStripe";
	private static final Entry<String, BdmType> logicBlocksEntry = Map.entry("LogicBlocks", BdmType.TENANTCORE);
	private static final Entry<String, BdmType> applicationsEntry = Map.entry("Applications", BdmType.TENANTCORE);
	/**
	 * Field types for the filter fields, so that NoSyncSec is compared as a boolean in both
	 * queries.
	 */
	private static final Map<String, NwDataFieldType> NO_SYNC_MAP = Map.of(TABLE_SCHEMA, NwDataFieldType.TEXT,
		TENANT_STRIPE, NwDataFieldType.TEXT,
		NO_SYNC_SEC, NwDataFieldType.TRUEFALSE);

	private SecurityGroupSync() {
	}

	//In the case of overriding the security, we need to pass the top level security group to any logic blocks and applications
	// that are using the security group from the table schema parent
	public static void syncGroup(NwContext nwCtx, Document doc) throws NwException {
		//	Validate security group is not empty
		if (StringUtils.isEmpty(doc.getString(TABLE_SECURITY_GROUP))) {
			// A missing or empty group is rejected before any database work.
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.EMPTY_SECURITY_GROUP);
		}

		//	Validate lifecycle argument matches request
		if (!StringUtils.equals(nwCtx.getLifecycle(), doc.getString("Lifecycle"))) {
			// The lifecycle comparison is null-tolerant, so a null context lifecycle passes only
			// with a null document Lifecycle.
			throw new NwSysAuthorizationException(NwSysAuthorizationException.ErrorCode.NON_MATCHING_LIFECYLE);
		}

		// Both queries share this connection, and all logic blocks are updated before any
		// application is read.
		try (NwDbConnection securitySyncConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE)) {
			//	Look up the logic blocks that apply
			try (NwDbQueryResultSet logicBlockQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, logicBlocksEntry)
				.setStreamMode(true)
				.setFilterCriteria(new Document(TENANT_STRIPE, nwCtx.getTenant())
					.append(TABLE_SCHEMA, doc.getString(TABLE_SCHEMA))
					.append("$or", Arrays.asList(new Document(NO_SYNC_SEC, false), new Document(NO_SYNC_SEC, new Document("$empty", ""))))
				).setFieldTypeMap(NO_SYNC_MAP).build().execute(securitySyncConnection)) {
				//	Update them
				while (logicBlockQuery.hasNext()) {
					Document block = logicBlockQuery.next();
					// Sets the group field on the fetched record itself, then saves the whole
					// record.
					block.put("LogicBlockSecurityGroup", doc.getString(TABLE_SECURITY_GROUP));
					NwUpdate logicBlockUpdate = new NwUpdate(nwCtx, "LogicBlocks", block.getString("nwId"), block, true);
					logicBlockUpdate.update();
				}
			}

			//	Look up the applications that apply
			try (NwDbQueryResultSet applicationQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, applicationsEntry)
				.setStreamMode(true)
				.setFilterCriteria(new Document(TENANT_STRIPE, nwCtx.getTenant())
					.append(TABLE_SCHEMA, doc.getString(TABLE_SCHEMA))
					.append("$or", Arrays.asList(new Document(NO_SYNC_SEC, false), new Document(NO_SYNC_SEC, new Document("$empty", ""))))
				).setFieldTypeMap(NO_SYNC_MAP).build().execute(securitySyncConnection);
				) {
				while (applicationQuery.hasNext()) {
					Document app = applicationQuery.next();
					// Same pattern as for logic blocks, applied to the ApplicationSecurityGroup
					// field.
					app.put("ApplicationSecurityGroup", doc.getString(TABLE_SECURITY_GROUP));
					NwUpdate appUpdate = new NwUpdate(nwCtx, "Applications", app.getString("nwId"), app, true);
					appUpdate.update();
				}
			}
		}
	}
}
