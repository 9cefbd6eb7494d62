/*
 * Represents one delegate row of an escalation config, holding the nwId of a record in the tenant
 * Directory table. isUserADelegate opens a tenant connection, fetches that one Directory record,
 * resolves its user id through DirectoryUtils and compares it with the approver's id, so
 * delegation is checked against live directory data each time.
 */
package net.sysaza.escalationconfigs;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.directoryconfig.DirectoryUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled()
public class EscalationConfigDelegate {
	/**
	 * Table name and database type that point the query builder at the tenant Directory table.
	 */
	private static final Map.Entry<String, BdmType> TABLE_ENTRY_DIRECTORY = new AbstractMap.SimpleEntry<>("Directory",
			BdmType.TENANT);

	private static final Map<String, NwDataFieldType> FIELD_MAP = Map.of("UserName", NwDataFieldType.TEXT,
			EscalationConfig.ESCALATION_CONFIG_NAME, NwDataFieldType.TEXT, "EscalationConfigDelegate",
			NwDataFieldType.SCHEMA_LOOKUP, "ApprovalName", NwDataFieldType.TEXT, "nwId", NwDataFieldType.ID);

	@NwDataField(key = "UsersDirectoryTableLookup", type = NwDataFieldType.TEXT)
	private String delegateDirectoryNwId;

	public EscalationConfigDelegate() {}

	public EscalationConfigDelegate(String delegateDirectoryNwId) {
		this.delegateDirectoryNwId = delegateDirectoryNwId;
	}

	/**
	 * Returns true only when the Directory record exists and its user id equals approverNwId; no
	 * matching record gives false. Paging caps the query at one row, so only the first match is
	 * read, and try-with-resources closes both the result set and the connection on every path.
	 */
	public boolean isUserADelegate(NwContext nwContext, String approverNwId) throws NwException {
		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwContext, BdmType.TENANT)) {
			NwDbQueryStatementLowLevelBuilder tableQueryBuilder = new NwDbQueryStatementLowLevelBuilder(nwContext,
					TABLE_ENTRY_DIRECTORY).setFilterCriteria(new Document("nwId", delegateDirectoryNwId))
							.setFieldTypeMap(FIELD_MAP)
							.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
			try (NwDbQueryResultSet directoryQuery = tableQueryBuilder.build().execute(nwDbConn);) {
				if (directoryQuery.hasNext()) {
					Document directoryRecord = directoryQuery.next();
					String userNwId = DirectoryUtils.getUserIdFromDirectory(nwContext, directoryRecord);
					if (userNwId.equals(approverNwId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
