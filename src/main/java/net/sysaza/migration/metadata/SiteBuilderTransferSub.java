package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled(table = SiteBuilderTransferSub.PERSISTED_TABLE_NAME)
public class SiteBuilderTransferSub {

	public static final String PERSISTED_TABLE_NAME = "SiteBuilderTransfer";

	public static final String KEY_NAME = "SiteName";

	@NwDataField(key = KEY_NAME, type = NwDataFieldType.TEXT)
	private String siteName;

	public String getSiteName() {
		return this.siteName;
	}

	/**
	 * The parameter is named siteContextRef but is stored unchanged as the site name. The method
	 * returns this so calls can be chained.
	 */
	public SiteBuilderTransferSub setSiteName(String siteContextRef) {
		this.siteName = siteContextRef;
		return this;
	}

	public Document toDoc() throws NwException {
		return NwDataUtils.objectToDocument(this);
	}

	public static SiteBuilderTransferSub fromDoc(Document doc) throws NwException {
		return NwDataUtils.documentToObject(SiteBuilderTransferSub.class, doc);
	}

	public String getTable() throws NwException {
		return NwDataUtils.getPersistenceTable(SiteBuilderTransferSub.class);
	}
}
