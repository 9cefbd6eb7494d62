/*
 * Routes mail requests to the provider chosen from the user's linked account and stores synced
 * messages. The constructor resolves the provider once, and executeAndReturnResponse dispatches on
 * the request's keys. The provider calls back into the static helpers here to parse addresses,
 * decode bodies and upsert messages into the tenant NwMessages table.
 */
package net.sysaza.externalaccounts;

import com.google.api.client.util.Base64;
import com.google.api.client.util.StringUtils;

import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwMailHandler extends ExAccountUtils {
	private NwMailService nwMailService;

	private static final String MESSAGES_TABLE = "NwMessages";
	private static final Map.Entry<String, BdmType> MESSAGES_TABLE_ENTRY = Map.entry(MESSAGES_TABLE, BdmType.TENANT);

	private static final Map<String, NwDataFieldType> MESSAGES_FIELD_TYPES = Map.of("NwMessageOriginId",
			NwDataFieldType.TEXT, "NwMessageOriginService", NwDataFieldType.TEXT);

	/**
	 * Fails when the user has no linked account or its service is unsupported, so a constructed
	 * handler always holds a provider.
	 */
	public NwMailHandler(NwContext nwCtx) throws NwException {
		nwMailService = NwMailService.getMailService(nwCtx);
	}

	/**
	 * An empty request syncs; one with body, subject and recipient sends; anything else gets
	 * status "Did nothing" added to the same document, which is returned.
	 */
	public Document executeAndReturnResponse(Document inDoc) throws NwException {
		if (inDoc.isEmpty()) {
			return nwMailService.syncAccounts(inDoc);
		} else if (inDoc.containsKey("NwMessageBody") && inDoc.containsKey("NwMessageSubject")
				&& inDoc.containsKey("NwMessageTo")) {
			return nwMailService.send(inDoc);
		} else {
			inDoc.put("status", "Did nothing");
			return inDoc;
		}
	}

	public static String extractEmail(String rawEmail) throws NwException {
		try {
			InternetAddress[] addresses = InternetAddress.parse(rawEmail);
			return addresses.length == 0 ? "" : addresses[0].getAddress();
		} catch (AddressException ex) {
			throw new NwException(ex, true);
		}
	}

	public static String decodeBase64(String text) {
		return StringUtils.newStringUtf8(Base64.decodeBase64(text));
	}

	/**
	 * Each message is upserted and committed on its own connection before the context commit, so a
	 * failure stops the loop but leaves earlier messages stored.
	 */
	public static void upsertMessages(NwContext nwCtx, List<Document> messages) throws NwException {
		for (Document message : messages) {
			try {
				upsertMessage(nwCtx, message);
			} catch (NwException ex) {
				throw new NwException(ex, true);
			}
		}
		nwCtx.commit();
	}

	private static void upsertMessage(NwContext nwctx, Document message) throws NwException {
		Document query = new Document();
		query.put("NwMessageOriginId", message.getString("NwMessageOriginId"));
		query.put("NwMessageOriginService", message.getString("NwMessageOriginService"));
		try (NwDbConnection nwDbConn = NwDbConnection.getConnection(nwctx, BdmType.TENANT, nwctx.getZoneData());) {
			try {
				NwDbUpdateResult updateResult = new NwDbUpdateStatementLowLevelBuilder(nwctx, MESSAGES_TABLE_ENTRY,
						message).setFilterCriteriaAndFieldMap(query, MESSAGES_FIELD_TYPES).build().execute(nwDbConn);
				// Update-then-insert keyed on origin id and origin service, so syncing the same
				// message again overwrites its row instead of adding another.
				if (updateResult.getNumberOfRecordsUpdated() == 0) {
					new NwDbInsertStatementLowLevelBuilder(nwctx, MESSAGES_TABLE_ENTRY, message).build()
							.execute(nwDbConn);
				}
			} catch (NwException ex) {
				NwServerLogger.startup(("Error upserting into the table " + MESSAGES_TABLE + ": " + ex.getMessage()));
				throw new NwSysExternalAccountsException(ex, true,
						NwSysExternalAccountsException.ErrorCode.UPSERT_ERROR, MESSAGES_TABLE);
			}
			// Reached only when the update or insert succeeded; a failure is logged and rethrown
			// as UPSERT_ERROR before this commit.
			nwDbConn.commit();
		}
	}

}
