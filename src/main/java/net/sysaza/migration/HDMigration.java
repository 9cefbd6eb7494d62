/*
 * Copies one header record and its detail records from a source connection to a target connection,
 * optionally deleting the matching target header and details first. A Builder collects the
 * connections, table names, query and optional overrides, and copy() then runs the steps in order:
 * it resolves the header (the supplied document, or the first query match in the source), deletes
 * the target rows if enabled, inserts the header and re-inserts each source detail linked to the
 * new header through nwHeaderId. The id of the header the details were linked to stays available
 * from getCopiedHeaderId after copy returns.
 */
package net.sysaza.migration;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysMigrationsExceptions;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class HDMigration {
	/**
	 * Type map for the source detail query, whose only filter field is nwHeaderId, typed as TEXT.
	 */
	private static final Map<String, NwDataFieldType> copyNewDetailsFieldmap = Map.of("nwHeaderId",
			NwDataFieldType.TEXT);

	private NwDbConnection fromConn;
	private NwDbConnection toConn;
	private BdmType bdmType;
	private boolean deleteFirst;
	private String header;
	private String detail;
	private Document query;
	private Map<String, NwDataFieldType> fieldTypeMap;
	/**
	 * When set, this document is copied as the header instead of querying the source, and it also
	 * supplies the value for the alternate delete key.
	 */
	private Document newHeader;
	private List<String> commonFields;
	/**
	 * When true the header is neither deleted nor inserted in the target; details are still
	 * deleted and copied, linked to the nwId of the header document itself.
	 */
	private boolean skipHeader;
	/**
	 * When set, this target header id is deleted instead of looking one up with the query.
	 */
	private String deleteHeaderId;
	/**
	 * When set, details are read from the source under this header id instead of the header
	 * document's nwId.
	 */
	private String fromHeaderId;
	private String altDeleteKey;
	/**
	 * Filled by copyNewHd; stays null until copy() reaches that step.
	 */
	private String copiedHeaderId;
	private boolean replaceSparseOwnerOnDetails;

	private HDMigration(Builder builder) {
		this.fromConn = builder.fromConn;
		this.toConn = builder.toConn;
		this.bdmType = builder.bdmType;
		this.header = builder.header;
		this.detail = builder.detail;
		this.query = builder.query;
		this.fieldTypeMap = builder.fieldTypeMap;
		this.deleteFirst = builder.deleteFirst;
		this.newHeader = builder.newHeader;
		this.commonFields = builder.commonFields;
		this.skipHeader = builder.skipHeader;
		this.deleteHeaderId = builder.deleteHeaderId;
		this.fromHeaderId = builder.fromHeaderId;
		this.altDeleteKey = builder.altDeleteKey;
		this.replaceSparseOwnerOnDetails = builder.replaceSparseOwnerOnDetails;

	}

	/**
	 * The source header is read before anything is deleted, so a missing source header stops the
	 * run with the target untouched. Deleting before inserting keeps the delete query, which
	 * matches by the builder query, the header id or the alternate key, from reaching the newly
	 * copied rows. Every exception, NwException included, is rewrapped as HD_MIGRATION_FAILED
	 * carrying the cause's message.
	 */
	public void copy() throws NwException {
		try {
			Document headerToCopy = this.newHeader;
			if (this.newHeader == null) {
				headerToCopy = this.getHeaderToCopy();
			}
			if (this.deleteFirst) {
				this.deleteTargetHD();
			}
			this.copyNewHd(headerToCopy);
		} catch (Exception e) {
			throw new NwSysMigrationsExceptions(e, NwSysMigrationsExceptions.ErrorCode.HD_MIGRATION_FAILED,
					e.getMessage());
		}

	}

	/**
	 * Runs the builder query against the header table on the source in stream mode and returns
	 * only the first match; any further matches are ignored. An empty result throws
	 * HEADER_DOES_NOT_EXIST with the header table name.
	 */
	private Document getHeaderToCopy() throws NwException {

		try (
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(this.fromConn.getCtx(),
						new AbstractMap.SimpleEntry<String, BdmType>(this.header, this.bdmType))
						.setStreamMode(true)
						.setFilterCriteria(this.query)
						.setFieldTypeMap(this.fieldTypeMap).build().execute(this.fromConn)) {
			if (!resultSet.hasNext()) {
				throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.HEADER_DOES_NOT_EXIST,
						this.header);
			}

			return resultSet.next();
		}
	}

	/**
	 * Same query as getHeaderToCopy but against the target; returns the first match's nwId, or
	 * null when the target has none.
	 */
	private String getHeaderToReplace() throws NwException {
		try (
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(this.toConn.getCtx(),
						new AbstractMap.SimpleEntry<String, BdmType>(this.header, this.bdmType))
						.setStreamMode(true)
						.setFilterCriteria(this.query)
						.setFieldTypeMap(this.fieldTypeMap).build().execute(this.toConn)) {

			if (resultSet.hasNext()) {
				return resultSet.next().getString("nwId");
			}
			return null;
		}
	}

	/**
	 * A supplied deleteHeaderId wins; the target lookup runs only when it is null. A null or empty
	 * id deletes nothing at all. Details go before the header, and the header is kept when
	 * skipHeader is set.
	 */
	public void deleteTargetHD() throws NwException {

		String headerToReplaceId = this.deleteHeaderId;
		if (headerToReplaceId == null) {
			headerToReplaceId = this.getHeaderToReplace();
		}

		if (!StringUtils.isEmpty(headerToReplaceId)) {
			this.deleteTargetDetails(headerToReplaceId);
			if (!this.skipHeader) {
				this.deleteTargetHeader(headerToReplaceId);
			}
		}
	}

	private void deleteTargetHeader(final String headerId) throws NwException {
		new NwDbDeleteStatementLowLevelBuilder(this.toConn.getCtx(),
				new AbstractMap.SimpleEntry<String, BdmType>(this.header, this.bdmType)).setSkipNateProcessing(true)
						.setNwIdFilterCriteria(headerId).build().execute(this.toConn);
	}

	/**
	 * The alternate key is used only when it is non-empty, newHeader is set and newHeader contains
	 * that key; otherwise the filter is nwHeaderId alone. Example: altDeleteKey "Code" with
	 * newHeader {Code: "A"} deletes details whose nwHeaderId equals headerId or whose Code equals
	 * "A".
	 */
	private void deleteTargetDetails(final String headerId) throws NwException {
		Document queryDoc;
		final Map<String, NwDataFieldType> delDetailFields = new HashMap<>();
		// use NwHeaderID only....
		if (StringUtils.isEmpty(this.altDeleteKey) || this.newHeader == null
				|| !this.newHeader.containsKey(this.altDeleteKey)) {
			queryDoc = new Document("nwHeaderId", headerId);
			delDetailFields.put("nwHeaderId", NwDataFieldType.TEXT);
		} else {
			// Use both the nwHeaderId and the alternate delete key
			queryDoc = new Document("$or", Arrays.asList(new Document("nwHeaderId", headerId),
					new Document(this.altDeleteKey, this.newHeader.get(this.altDeleteKey))));
			delDetailFields.put("nwHeaderId", NwDataFieldType.TEXT);
			delDetailFields.put(this.altDeleteKey, NwDataFieldType.TEXT);
		}

		new NwDbDeleteStatementLowLevelBuilder(this.toConn.getCtx(),
				new AbstractMap.SimpleEntry<String, BdmType>(this.detail, this.bdmType)).setSkipNateProcessing(true)
						.setFilterCriteriaAndFieldTypeMap(queryDoc, delDetailFields).build().execute(this.toConn);
	}

	/**
	 * The details are read under fromHeaderId or the header's nwId, and written under the newly
	 * inserted header's nwId, or with skipHeader under the header document's own nwId.
	 */
	private void copyNewHd(final Document headerToCopy) throws NwException {

		String headerToCopyId = this.fromHeaderId;

		if (this.fromHeaderId == null) {
			headerToCopyId = headerToCopy.getString("nwId");
		}

		if (!this.skipHeader) {
			this.copiedHeaderId = this.copyNewHeader(headerToCopy);
		} else {
			this.copiedHeaderId = headerToCopy.getString("nwId");
		}

		this.copyNewDetails(headerToCopyId, this.copiedHeaderId, headerToCopy);
	}

	/**
	 * Inserts the header document as it is, skipping Nate processing; an empty or missing nwId in
	 * the result throws FAILED_TO_COPY_HEADER with the table name and target zone.
	 */
	private String copyNewHeader(final Document headerToCopy) throws NwException {
		final NwDbInsertResult insertResult = new NwDbInsertStatementLowLevelBuilder(this.toConn.getCtx(),
				new AbstractMap.SimpleEntry<String, BdmType>(this.header, this.bdmType), headerToCopy)
						.setSkipNateProcessing(true).build().execute(this.toConn);

		if (StringUtils.isEmpty(insertResult.getNwId())) {
			throw new NwSysMigrationsExceptions(NwSysMigrationsExceptions.ErrorCode.FAILED_TO_COPY_HEADER, this.header,
					this.toConn.getCtx().getZone());
		}

		return insertResult.getNwId();
	}

	/**
	 * Streams the source details whose nwHeaderId equals fromHeaderIdIn and inserts them one at a
	 * time, so a failure partway leaves the earlier details in the target; with no details nothing
	 * is inserted.
	 */
	private void copyNewDetails(String fromHeaderIdIn, String toHeaderId, Document headerDoc) throws NwException {
		try (NwDbQueryResultSet detailResultSet = new NwDbQueryStatementLowLevelBuilder(this.fromConn.getCtx(),
				new AbstractMap.SimpleEntry<String, BdmType>(this.detail, this.bdmType))
						.setFilterCriteria(new Document("nwHeaderId", fromHeaderIdIn))
						.setFieldTypeMap(copyNewDetailsFieldmap).setStreamMode(true).build().execute(this.fromConn)) {
			while (detailResultSet.hasNext()) {
				final Document recordToInsert = detailResultSet.next();
				// Repoints the detail at the target header before any other field is set.
				recordToInsert.put("nwHeaderId", toHeaderId);

				// Details take the header's IsCustomization flag
				final boolean detailIsCustomized = headerDoc.getBoolean("IsCustomization", false);
				recordToInsert.put("IsCustomization", detailIsCustomized);
				if (commonFields != null) {
					for (String entry : commonFields) {
						// A common field missing from the header is written as null on the detail.
						recordToInsert.put(entry, headerDoc.get(entry));
					}
				}
				if (this.replaceSparseOwnerOnDetails) {
					// Every detail then carries the target context's tenant as its sparse owner.
					recordToInsert.put("znwSparseOwner", toConn.getCtx().getTenant());
				}

				new NwDbInsertStatementLowLevelBuilder(this.toConn.getCtx(),
						new AbstractMap.SimpleEntry<String, BdmType>(this.detail, this.bdmType), recordToInsert)
								.setSkipNateProcessing(true).build().execute(this.toConn);
			}
		}
	}

	public String getCopiedHeaderId() {
		return this.copiedHeaderId;
	}

	/**
	 * Only the constructor arguments are required; deleteFirst defaults to true and every other
	 * option is off or null.
	 */
	public static class Builder {

		private NwDbConnection fromConn;
		private NwDbConnection toConn;
		private BdmType bdmType;
		private String header;
		private String detail;
		private Document newHeader = null;

		private Document query;
		private Map<String, NwDataFieldType> fieldTypeMap;
		private boolean deleteFirst = true;
		private List<String> commonFields = null;
		private boolean skipHeader = false;
		private String deleteHeaderId = null;
		private String fromHeaderId = null;
		private String altDeleteKey = null;
		private boolean replaceSparseOwnerOnDetails = false;

		public Builder(NwDbConnection fromConn, NwDbConnection toConn, BdmType bdmType, String header, String detail,
				Document queryIn, Map<String, NwDataFieldType> fieldTypeMapIn) {
			this.fromConn = fromConn;
			this.toConn = toConn;
			this.bdmType = bdmType;
			this.header = header;
			this.detail = detail;
			this.query = queryIn;
			this.fieldTypeMap = fieldTypeMapIn;
		}

		public Builder setCommonFields(List<String> listIn) {
			this.commonFields = listIn;
			return this;
		}

		public Builder setAltDelKey(String altDeleteKeyIn) {
			this.altDeleteKey = altDeleteKeyIn;
			return this;
		}

		public Builder setNewHeader(Document header) {
			this.newHeader = header;
			return this;
		}

		public Builder setDeleteHeaderId(String id) {
			this.deleteHeaderId = id;
			return this;
		}

		public Builder setDeleteFirst(boolean flag) {
			this.deleteFirst = flag;
			return this;
		}

		public Builder setSkipHeader(boolean flag) {
			this.skipHeader = flag;
			return this;
		}

		public Builder setFromHeaderId(String id) {
			this.fromHeaderId = id;
			return this;
		}

		public Builder setReplaceSparseOwnerOnDetails(boolean flag) {
			this.replaceSparseOwnerOnDetails = flag;
			return this;
		}

		/**
		 * No validation happens here; missing values surface only when copy() runs.
		 */
		public HDMigration build() {
			return new HDMigration(this);
		}
	}
}
