/*
 * Holds one card field of a layout as read from a stored Document, with each annotated field tied
 * to the document key its @NwDataField names and typed by its NwDataFieldType. getGenCardFields
 * turns a batch of such documents into objects through NwDataUtils.documentToObject.
 * GenCardLayout.getInstance then groups the fields under rows by getRow and keys their
 * getDataItemDetails by getField. The class exposes only getters, so its values come from that
 * conversion.
 */
package net.sysaza.generationhandler;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class GenCardField {
	
	@NwDataField(key = "FieldStatusDetail", type = NwDataFieldType.TEXT)
	private String status;
	@NwDataField(key = "CardFieldLayout", type = NwDataFieldType.TEXT)
	private String layout;
	@NwDataField(key = "CustomRowPlacement", type = NwDataFieldType.TEXT)
	private String placement;
	@NwDataField(key = "Row", type = NwDataFieldType.TEXT)
	private String row;
	@NwDataField(key = "Column", type = NwDataFieldType.TEXT)
	private String column;
	@NwDataField(key = "RowColor", type = NwDataFieldType.TEXT)
	private String rowColor;
	@NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT)
	private String table;
	@NwDataField(key = "Field", type = NwDataFieldType.TEXT)
	private String field;
	/**
	 * The Disable flags are boxed Booleans and stay null unless the conversion sets them, so
	 * callers that unbox them must allow for null.
	 */
	@NwDataField(key = "DisableSort", type = NwDataFieldType.TRUEFALSE)
	private Boolean disableSort;
	@NwDataField(key = "DisableFilter", type = NwDataFieldType.TRUEFALSE)
	private Boolean disableFilter;
	@NwDataField(key = "DisableTextPatternSearch", type = NwDataFieldType.TRUEFALSE)
	private Boolean disableTextPatternSearch;
	@NwDataField(key = "FieldType", type = NwDataFieldType.TEXT)
	private String fieldType;
	@NwDataField(key = "DataItemDetails", type = NwDataFieldType.OBJECT)
	private Document dataItemDetails;
	@NwDataField(key = "CardFieldAlignment", type = NwDataFieldType.TEXT)
	private String cardFieldAlignment;

	
	public String getStatus() {
		return status;
	}
	
	public String getLayout() {
		return layout;
	}
	
	public String getPlacement() {
		return placement;
	}

	public String getRow() {
		return row;
	}
		
	public String getColumn() {
		return column;
	}

	public String getRowColor() {
		return rowColor;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public Boolean getDisableSort() {
		return disableSort;
	}

	public Boolean getDisableFilter() {
		return disableFilter;
	}		
	
	public Boolean getDisableTextPatternSearch() {
		return disableTextPatternSearch;
	}		

	public String getFieldType() {
		return fieldType;
	}

	public Document getDataItemDetails() {
		return dataItemDetails;
	}
	
	public String getCardFieldAlignment() {
		return cardFieldAlignment;
	}

	/**
	 * Converts each document in input order. A document whose conversion fails is logged by its
	 * Field value and dropped, so the list can be shorter than the input: three documents with one
	 * bad give two fields. An empty iterable gives an empty list, never null.
	 */
	public static List<GenCardField> getGenCardFields(@NonNull Iterable<Document> genCardFieldDocs) {
		List<GenCardField> genCardFields = new ArrayList<GenCardField>();
		for (Document fieldDoc : genCardFieldDocs) {
			try {
				genCardFields.add(
						NwDataUtils.documentToObject(GenCardField.class, fieldDoc));
			} catch (NwSysDataUtilsException ex) {
				NwServerLogger.warning("Error converting field " + fieldDoc.getString("Field") + " to generation payload.");
			}
		}
		return genCardFields;
	}
	
}
