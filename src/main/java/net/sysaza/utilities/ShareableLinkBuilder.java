/*
 * Builds a record describing a shareable link, stores it, and returns the link URL. The
 * constructor takes the required values and copies the lifecycle and zone from the context. The
 * chainable setters fill in or override the optional values, which must be set before
 * buildShareableLink is called. Any optional value left unset is stored as null.
 */
package net.sysaza.utilities;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ShareableLinkBuilder {
	
	/**
	 * Supplies the lifecycle and zone defaults, the database connection, and the client URL used
	 * in the returned link.
	 */
	private NwContext nwCtx;
	private String applicationName;
	private String recordNwId;
	private String formType;
	private String menuTitle;
	private String versionNumber;
	private String settingName;
	private String lifecycle;
	private String zone;

	public ShareableLinkBuilder setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
		return this;
	}

	public ShareableLinkBuilder setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
		return this;
	}
	
	public ShareableLinkBuilder setSettingName(String settingName) {
		this.settingName= settingName;
		return this;
	}
	
	public ShareableLinkBuilder setLifecycle(String lifecycle) {
		this.lifecycle= lifecycle;
		return this;
	}
	/**
	 * Replaces the zone taken from the context in the constructor. Only the stored record changes,
	 * because the URL always uses the context's zone data.
	 */
	public ShareableLinkBuilder setZone(String zone) {
		this.zone= zone;
		return this;
	}

	/**
	 * Creates a builder for a shareable link record in the ShareableLinksTable table.
	 * Lifecycle and zone default to those of the given context.
	 * 
	 * @param nwCtx the server side API {@link NwContext}
	 * @param recordNwId nwId of the shared record
	 * @param applicationName String application name
	 * @param formType String
	 */
	public ShareableLinkBuilder(@NonNull NwContext nwCtx, @NonNull String recordNwId, @NonNull String applicationName, @NonNull String formType) {

		this.nwCtx = nwCtx;
		this.recordNwId = recordNwId;
		this.applicationName = applicationName;
		this.formType = formType;
		this.lifecycle = nwCtx.getLifecycle();
		this.zone = nwCtx.getZone();
	}

	/**
	 * Inserts one new ShareableLinksTable row on each call, so calling it twice stores two records
	 * and returns two different links.
	 */
	public String buildShareableLink() throws NwException {

		// The nested object repeats the record id and menu title and adds the setting name and
		// version. MenuTitle is stored both here and at the top level of the inserted document.
		Document ShareableLinkObject = new Document();
		ShareableLinkObject.put("RecordNWID", recordNwId);
		ShareableLinkObject.put("MenuTitle", menuTitle);
		ShareableLinkObject.put("SettingName", settingName);
		ShareableLinkObject.put("VersionNumber", versionNumber);

		
		Document insertDoc = new Document();

		insertDoc.put("ShareableLinkObject", ShareableLinkObject);
		insertDoc.put("ShareableNWID", recordNwId);
		insertDoc.put("ShareableLinkFormType", formType);
		insertDoc.put("MenuTitle", menuTitle);
		insertDoc.put("ShareableLinkApplicationName", applicationName);
		insertDoc.put("Lifecycle", lifecycle);
		insertDoc.put("Zone", zone);
		
		// An uncached CLOUDAUTH connection is opened just for this insert, and try-with-resources
		// closes it after the commit or on failure.
		try (NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, BdmType.CLOUDAUTH))
		{
			final NwDbInsertResult insertResult = new NwDbInsertStatementHighLevelBuilder(nwCtx, "ShareableLinksTable", insertDoc).build().execute(connect);
			final String linkId = insertResult.getNwId();
			
			// An empty or null id is only traced, not thrown, so the method still returns a URL. A
			// null id is formatted as the text "null" after "/#link/".
			if (StringUtils.isEmpty(linkId)) {
				NwServerLogger.trace(() -> "The Data Import shareable link built has a null nwId.");
			}
			// The commit happens before the URL is built. If the commit throws, no link is
			// returned.
			connect.commit();
			// For a client URL "base" and new id "abc", this returns "base/#link/abc".
			return String.format("%s/#link/%s", nwCtx.getZoneData().getClientURL(),  linkId);
		}
		
	}
}
