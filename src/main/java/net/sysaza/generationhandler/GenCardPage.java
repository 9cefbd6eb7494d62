/*
 * Holds one page of a card layout. getGenCardPages reads pages from documents, and
 * GenCardLayout.getInstance later gives each page its rows by appending to the list getRows
 * returns. Rows are matched to a page by comparing each row's page name with getPage.
 */
package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class GenCardPage extends NwGenericObject {
	
	@NwDataField(key = "Page", type = NwDataFieldType.TEXT)
	private String page;
	@NwDataField(key = "FormComponentTitle", type = NwDataFieldType.TEXT)
	private String title;
	@NwDataField(key = "AppSettingLayoutHide", type = NwDataFieldType.TRUEFALSE)
	private Boolean hide;
	@NwDataField(key = "PageShowWhenEmpty", type = NwDataFieldType.TRUEFALSE)
	private Boolean showWhenEmpty;
	@NwDataField(key = "Rows", type = NwDataFieldType.SUBTABLE)
	private List<GenCardRow> rows;
	@NwDataField(key = "CardFieldAlignment", type = NwDataFieldType.TEXT)
	private String cardFieldAlignment;
	
	/**
	 * Starting with an empty list lets getInstance append rows without a null check.
	 */
	public GenCardPage() {
		rows = new ArrayList<GenCardRow>();
	}
	
	/**
	 * Converts documents in order. A document whose conversion fails is logged by its Page value
	 * and skipped, so the result can be shorter than the input, and it is empty rather than null
	 * when there is no input.
	 */
	public static List<GenCardPage> getGenCardPages(@NonNull Iterable<Document> genCardPageDocs) {
		
		List<GenCardPage> genCardPages = new ArrayList<GenCardPage>();
		for (Document pageDoc : genCardPageDocs) {
			try {
				genCardPages.add(
						NwDataUtils.documentToObject(GenCardPage.class, pageDoc));
			} catch (NwSysDataUtilsException ex) {
				NwServerLogger.warning("Error converting page " + pageDoc.getString("Page") + " to generation payload.");
			}
		}
		return genCardPages;
	}
	
	public String getPage() {
		return page;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isHidden() {
		return hide;
	}
	
	public boolean isShowWhenEmpty() {
		return showWhenEmpty;
	}
	
	public void setRows(List<GenCardRow> rows) {
		this.rows = rows;
	}
	
	public List<GenCardRow> getRows() {
		return rows;
	}

	public String getCardFieldAlignment() {
		return cardFieldAlignment;
	}
	
}
