package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class GenCardLayout extends NwGenericObject {
	
	@NwDataField(key = "CardLayoutCardsPerRow", type = NwDataFieldType.NUMBER)
	private int cardsPerRow;
	
	@NwDataField(key = "CardLayoutPages", type = NwDataFieldType.SUBTABLE)
	private List<GenCardPage> pages;
	
	@NwDataField(key = "CardLayoutRows", type = NwDataFieldType.SUBTABLE)
	private List<GenCardRow> rows;
	
	private transient List<GenCardField> fields;
	
	@NwDataField(key = "CardLayoutFieldsMap", type = NwDataFieldType.OBJECT)
	private Map<String, Document> fieldsMap;
	
	/**
	 * Creates the CLC, attaching rows to their pages and fields to their rows.
	 * @throws NwSysGenerationException if a row or field refers to a page or row that does not exist
	 */
	public static @NonNull GenCardLayout getInstance(@NonNull Iterable<GenCardPage> pages, @NonNull List<GenCardRow> rows,
			@NonNull List<GenCardField> fields, @NonNull int cardsPerRow) throws NwSysGenerationException {
		
		GenCardLayout genCardLayout = new GenCardLayout();
		genCardLayout.setCardsPerRow(cardsPerRow);
		genCardLayout.setFields(fields);
		genCardLayout.setRows(rows);
		
		// Keying by page name keeps pages sorted by that name, and a later page with the same name
		// replaces an earlier one. Page names must be non-null, because a naturally ordered
		// TreeMap rejects null keys.
		TreeMap<String, GenCardPage> pageMap = new TreeMap<String, GenCardPage>();
		for (GenCardPage page : pages) {
			pageMap.put(page.getPage(), page);
		}
		
		TreeMap<String, GenCardRow> rowMap = new TreeMap<String, GenCardRow>();
		for (GenCardRow row : rows) {
			String rowName = row.getRow();
			String pageName = row.getPage();
			// A row with an empty or null page stays in rows and rowMap but joins no page; a named
			// page that does not exist aborts the whole build.
			if (!StringUtils.isEmpty(pageName)) {
				if (!pageMap.containsKey(pageName)) {
					NwServerLogger.info(() -> "Row (" + rowName + ") assigned to page that does not exist: " + pageName);
					throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_PAGE_CONFIGURATION, rowName, pageName);
				}
				GenCardPage page = pageMap.get(pageName);
				List<GenCardRow> pageRows = page.getRows();
				pageRows.add(row);
				page.setRows(pageRows);				
			}
			rowMap.put(rowName, row);
		}			

		TreeMap<String, Document> fieldsMap = new TreeMap<String, Document>();
		for (GenCardField field : fields) {
			String fieldName = field.getField();
			String rowName = field.getRow();
			// Same rule one level down: a field with no row is only recorded in fieldsMap, while
			// an unknown row name throws.
			if (!StringUtils.isEmpty(rowName)) {
				if (!rowMap.containsKey(rowName)) {
					NwServerLogger.info(() -> "Field (" + fieldName + ") assigned to row that does not exist: " + rowName);
					throw new NwSysGenerationException(NwSysGenerationException.ErrorCode.INVALID_ROW_CONFIGURATION, fieldName, rowName);
				}
				GenCardRow row = rowMap.get(rowName);
				List<GenCardField> rowFields = row.getFields();
				rowFields.add(field);
				row.setFields(rowFields);				
			}
			// Keyed by field name, so when two fields share a name only the later one's details
			// remain.
			fieldsMap.put(fieldName, field.getDataItemDetails());
		}	
		
		// Pages come out in the TreeMap's string order, so for example P10 sorts before P2.
		genCardLayout.setPages(new ArrayList<GenCardPage>(pageMap.values()));
		genCardLayout.setFieldsMap(fieldsMap);
		
		return genCardLayout;
	}

	public Document toDocument() throws NwSysDataUtilsException {
		return NwDataUtils.objectToDocument(this);
	}

	public void setCardsPerRow(int cardsPerRow) {
		this.cardsPerRow = cardsPerRow;
	}
	
	public int getCardsPerRow() {
		return cardsPerRow;
	}
	
	public void setPages(List<GenCardPage> pages) {
		this.pages = pages;
	}
	
	public List<GenCardPage> getPages() {
		return pages;
	}
	
	public void setRows(List<GenCardRow> rows) {
		this.rows = rows;
	}
	
	public List<GenCardRow> getRows() {
		return rows;
	}

	public void setFields(List<GenCardField> fields) {
		this.fields = fields;
	}
	
	public List<GenCardField> getFields() {
		return fields;
	}

	public void setFieldsMap(Map<String, Document> fieldsMap) {
		this.fieldsMap = fieldsMap;
	}
	
	public Map<String, Document> getFieldsMap() {
		return fieldsMap;
	}

}
