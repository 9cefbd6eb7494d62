/*
 * Holds one row of a card layout. getGenCardRows reads rows from documents, and
 * GenCardLayout.getInstance attaches each row to the page named by getPage. It also appends to
 * getFields every field whose row name matches getRow. The attached fields are mapped under the
 * Fields key, so a row carries its own fields.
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
public class GenCardRow extends NwGenericObject {
	
	@NwDataField(key = "Row", type = NwDataFieldType.TEXT)
	private String row;
	@NwDataField(key = "Page", type = NwDataFieldType.TEXT)
	private String page;
	@NwDataField(key = "FormComponentTitle", type = NwDataFieldType.TEXT)
	private String title;
	@NwDataField(key = "Collapsible", type = NwDataFieldType.TRUEFALSE)
	private Boolean collapsible;
	@NwDataField(key = "HideRowSeparator", type = NwDataFieldType.TRUEFALSE)
	private Boolean hideRowSeparator;
	@NwDataField(key = "RowColor", type = NwDataFieldType.TEXT)
	private String rowColor;
	/**
	 * A primitive int, so an unset column count reads as 0 rather than null.
	 */
	@NwDataField(key = "ColumnsInRow", type = NwDataFieldType.NUMBER)
	private int columns;
	@NwDataField(key = "AppSettingLayoutHide", type = NwDataFieldType.TRUEFALSE)
	private Boolean hide;
	@NwDataField(key = "Fields", type = NwDataFieldType.SUBTABLE)
	private List<GenCardField> fields;
	@NwDataField(key = "CardFieldAlignment", type = NwDataFieldType.TEXT)
	private String cardFieldAlignment;
	
	/**
	 * Starting with an empty list lets getInstance append fields to it without a null check.
	 */
	public GenCardRow() {
		fields = new ArrayList<GenCardField>();
	}
	
	/**
	 * Each document is converted in order. A failure is logged by the document's Row value and
	 * skipped, so the result may be shorter than the input but is never null.
	 */
	public static List<GenCardRow> getGenCardRows(@NonNull Iterable<Document> genCardRowDocs) {
		
		List<GenCardRow> genCardRows = new ArrayList<GenCardRow>();
		for (Document pageDoc : genCardRowDocs) {
			try {
				genCardRows.add(
						NwDataUtils.documentToObject(GenCardRow.class, pageDoc));
			} catch (NwSysDataUtilsException ex) {
				NwServerLogger.warning("Error converting row " + pageDoc.getString("Row") + " to generation payload.");
			}
		}
		return genCardRows;
	}
	
	public String getRow() {
		return row;
	}
	
	public String getPage() {
		return page;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Boolean getCollapsible() {
		return collapsible;
	}

	public Boolean getHideRowSeparator() {
		return hideRowSeparator;
	}
	
	public String getRowColor() {
		return rowColor;
	}
	
	public int getColumnsInRow() {
		return columns;
	}
	
	public Boolean getHide() {
		return hide;
	}
	
	public String getCardFieldAlignment() {
		return cardFieldAlignment;
	}
	
	public void setFields(List<GenCardField> fields) {
		this.fields = fields;
	}
	
	public List<GenCardField> getFields() {
		return fields;
	}
	
}
