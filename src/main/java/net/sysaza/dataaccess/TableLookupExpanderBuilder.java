/*
 * Turns requested field names into a tree of lookup fields for a TableLookupExpander. build()
 * keeps only names prefixed with $sl_ and parses the rest of each one. An underscore steps into
 * the table that a lookup data item references, and a colon steps into a composite item's object
 * schema. buildTableLookupField and buildHelper call each other, and a level counter bounds how
 * deep they go. Paths sharing a lookup prefix are merged into one TableLookupField node whose
 * related list grows in place, and the context and base table must be set before build().
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException.ErrorCode;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * TableLookupExpanderBuilder takes in the request fields and creates the
 * TableLookupExpander from them to be used during data expansion.
 */
public class TableLookupExpanderBuilder {
    /**
     * Deepest nesting allowed. buildHelper accepts levels 1 to 5 and throws at 6, so in
     * "$sl_a_b_c_d_e_f" the last segment f resolves at level 5, while a further segment g would
     * fail.
     */
    private final static int MAX_RECURSION_LEVEL = 5;
    private List<String> nwFields;
    private String baseTable;
    private NwContext nwCtx;

    public TableLookupExpanderBuilder setNwFields(List<String> nwFields) {
        this.nwFields = nwFields;
        return this;
    }

    public TableLookupExpanderBuilder setBaseTable(String baseTable) {
        this.baseTable = baseTable;
        return this;
    }

    public TableLookupExpanderBuilder setNwCtx(NwContext nwCtx) {
        this.nwCtx = nwCtx;
        return this;
    }

    public int getMaxRecursionLevel() {
        return MAX_RECURSION_LEVEL;
    }

    /**
     * A null field list is allowed and gives an empty expander, but the context and base table
     * must be set first.
     */
    public TableLookupExpander build() throws NwException {
        Objects.requireNonNull(nwCtx, "nwCtx is null in TableLookupExpanderBuilder.");
        Objects.requireNonNull(baseTable, "baseTable is null in TableLookupExpanderBuilder.");

        if (nwFields == null) {
            return new TableLookupExpander(Collections.emptyList());
        }

        List<TableLookupField> result = new ArrayList<>();

        for (String field : nwFields) {
            // Names without the prefix are ignored, and so are null entries, because
            // StringUtils.startsWith returns false for null.
            if (StringUtils.startsWith(field, "$sl_")) {
                // the field passed in will have the $sl_ prepended to it.
                String tableLookupFieldString = field.substring(4);
                TableLookupField tableLookupField = buildTableLookupField(result, baseTable,
                        tableLookupFieldString, 1);
                // getTableLookupField may return a node already in result and extend it in place.
                // For "$sl_owner_name" followed by "$sl_owner_email", the second call returns the
                // same owner node with email added, so it is not appended twice.
                if (!containsTableLookupField(result, tableLookupField)) {
                    result.add(tableLookupField);
                }
            }
        }

        return new TableLookupExpander(result);
    }

    /**
     * Resolves the rest of a path against the table reached so far. The checks run in order, so an
     * underscore wins over a colon: "addr:city_x" is parsed as a lookup on an item named
     * addr:city.
     */
    private Field buildHelper(List<? extends Field> result, String tableLookupBaseTable,
            String field, int recursionLevel) throws NwException {
        // The level is checked before it is raised, so the nested builders receive one more than
        // the value checked here.
        if (recursionLevel > getMaxRecursionLevel()) {
            throw new NwSysDataAccessException(ErrorCode.MAX_RECURSION_LEVEL, field);
        }
        recursionLevel++;
        if (StringUtils.contains(field, "_")) {
            return buildTableLookupField(result, tableLookupBaseTable, field, recursionLevel);
        } else if (StringUtils.contains(field, ":")) {
            return buildCompositeField(result, tableLookupBaseTable, field, recursionLevel);
        } else if (!validFieldOnTable(field, tableLookupBaseTable)) {
            throw new NwSysDataAccessException(ErrorCode.FIELD_NOT_ON_TABLE, field,
                    tableLookupBaseTable);
        } else {
            // is this a translatable text field
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupBaseTable);
            // Translatable names become a TranslatableTextField bound to this table, and other
            // valid names become a StandardField.
            if (bdm.getTranslatableFieldNames().contains(field)) {
                return buildTranslatableTextField(field, tableLookupBaseTable);
            }

            return buildStandardField(field);
        }
    }

    private static TranslatableTextField buildTranslatableTextField(String field, String table) {
        return new TranslatableTextField(field, table);
    }

    /**
     * Parses "item_rest" or "table$item_rest". The part before the first underscore names the
     * lookup item, and the rest is resolved against the table that item references.
     */
    private TableLookupField buildTableLookupField(List<? extends Field> resultList,
            String tableLookupBaseTable, String field, int recursionLevel) throws NwException {
        if (!StringUtils.contains(field, "_")) {
            throw new NwSysDataAccessException(ErrorCode.INVALID_TL_FIELD, tableLookupBaseTable,
                    field);
        }
        String tableLookupBaseField = field.substring(0, field.indexOf("_"));

        String tableName = tableLookupBaseTable;
        // For "cust$owner_name" the item is owner, read from table cust. A prefix that does not
        // split into exactly two parts, such as a$b$c, is rejected.
        if (StringUtils.contains(tableLookupBaseField, "$")) {
            String[] parts = tableLookupBaseField.split("\\$");
            if (parts.length != 2) {
                throw new NwSysDataAccessException(ErrorCode.ISSUE_PARSING_TL_FIELD,
                        tableLookupBaseField);
            }
            tableName = parts[0];
            tableLookupBaseField = parts[1];
        }

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
        DataDictBuilder ddItem = bdm.getDataItem(tableLookupBaseField);
        if (ddItem == null) {
            throw new NwSysDataAccessException(ErrorCode.TL_NOT_ON_TABLE, tableLookupBaseField,
                    bdm.getbdmName());
        }
        if (StringUtils.isEmpty(ddItem.getBdmReference())) {
            throw new NwSysDataAccessException(ErrorCode.BDM_REF_EMPTY, ddItem.getName());
        }

        // Reuses the node from resultList when one with the same item and table already exists, so
        // paths sharing this prefix extend a single node.
        TableLookupField result = getTableLookupField(resultList, tableLookupBaseField, tableName,
                tableLookupBaseTable, ddItem);
        // Nested nodes are searched for in this node's own related list, so a shared deeper prefix
        // is merged as well.
        Field relatedField = buildHelper(result.getRelatedFieldList(), ddItem.getBdmReference(),
                field.substring(field.indexOf("_") + 1), recursionLevel);
        // Non-lookup fields are always appended, so a repeated path repeats its leaf. A nested
        // lookup node is appended only when no node with the same item and table is present,
        // because a reused node is already in the list.
        if (!(relatedField instanceof TableLookupField)) {
            result.addRelatedField(relatedField);
        } else if (!containsTableLookupField(result.getRelatedFieldList(),
                (TableLookupField) relatedField)) {
            result.addRelatedField(relatedField);
        }
        return result;
    }

    /**
     * Returns the existing node for this item and table, or else a new empty one typed from the
     * item. A TableLookup item becomes NWID, a Text item becomes TEXT, and any other type is
     * rejected.
     */
    private static TableLookupField getTableLookupField(List<? extends Field> resultList,
            String tableLookupBaseField, String tableName, String tableLookupBaseTable,
            DataDictBuilder ddItem) throws NwSysDataAccessException {
        TableLookupField result = getFieldIfExists(resultList, tableLookupBaseField, tableName);

        if (result == null) {
            DataItemType dataItemType = ddItem.getDataItemType();
            TableLookupType tableLookupType;
            if (dataItemType == DataItemType.TableLookup) {
                tableLookupType = TableLookupType.NWID;
            } else if (dataItemType == DataItemType.Text) {
                tableLookupType = TableLookupType.TEXT;
            } else {
                throw new NwSysDataAccessException(ErrorCode.INVALID_TL_TYPE,
                        dataItemType.toString());
            }
            // The node is primary when its item belongs to the table currently being resolved,
            // which makes its key the bare item name rather than table$item.
            result = new TableLookupField(tableLookupBaseField, tableName,
                StringUtils.equals(tableName, tableLookupBaseTable), tableLookupType, new ArrayList<>());
        }
        return result;
    }

    private static StandardField buildStandardField(String field) {
        return new StandardField(field);
    }

    /**
     * Splits "item:rest" at the first colon. The item must be on the current table and carry an
     * object schema, and rest is resolved against that schema's table using the caller's
     * resultList.
     */
    private CompositeField buildCompositeField(List<? extends Field> resultList,
            String tableLookupBaseTable, String field, int recursionLevel) throws NwException {
        String compositeBaseField = field.substring(0, field.indexOf(":"));
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableLookupBaseTable);
        DataDictBuilder ddItem = bdm.getDataItem(compositeBaseField);
        if (ddItem == null) {
            throw new NwSysDataAccessException(ErrorCode.FIELD_NOT_ON_TABLE, compositeBaseField,
                    tableLookupBaseTable);
        }

        String compositeTable = ddItem.getObjectSchema();
        if (StringUtils.isEmpty(compositeTable)) {
            throw new NwSysDataAccessException(ErrorCode.MISSING_OBJECT_SCHMEA, compositeBaseField);
        }

        String innerField = field.substring(field.indexOf(":") + 1);
        return new CompositeField(compositeBaseField,
                buildHelper(resultList, compositeTable, innerField, recursionLevel));
    }

    /**
     * Nodes match on item name and table alone, and their related fields are not compared.
     */
    private static TableLookupField getFieldIfExists(List<? extends Field> feilds,
            String tableLookupBaseField, String tableName) {
        for (Field field : feilds) {
            if (field instanceof TableLookupField
                    && StringUtils.equals(((TableLookupField) field).getBaseField(),
                    tableLookupBaseField)
                    && StringUtils.equals(((TableLookupField) field).getBaseTable(),
                    tableName)) {
                return (TableLookupField) field;
            }
        }
        return null;
    }

    private static boolean containsTableLookupField(List<? extends Field> fields,
            TableLookupField tableLookupField) {
        for (Field field : fields) {
            if (field instanceof TableLookupField
                    && StringUtils.equals(((TableLookupField) field).getBaseField(),
                    tableLookupField.getBaseField())
                    && StringUtils.equals(((TableLookupField) field).getBaseTable(),
                    tableLookupField.getBaseTable())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A name is valid when the table's BdmProcessor has a data item for it.
     */
    private boolean validFieldOnTable(String field, String table) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        return (bdm.getDataItem(field) != null);
    }
}
