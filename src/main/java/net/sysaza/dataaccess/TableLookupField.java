/*
 * A node in the lookup tree that names a lookup item on a table and holds the fields to read from
 * the record that item points to. fetchRecord reads the item's value from a document and queries
 * the referenced table for at most one row. expandRelatedFields writes plain fields into the top
 * document under underscore-joined keys, and it recurses into nested nodes with the fetched row as
 * their source.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException.ErrorCode;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleConstants;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The TableLookupField class represents a table lookup field. This includes both NWID/TL data
 * items and TEXT fields.
 */
public class TableLookupField implements Field {
    private final String baseField;
    private final String baseTable;
    private final boolean primaryTable;
    private final TableLookupType tableLookupType;
    private final List<Field> relatedFieldList;

    public TableLookupField(String baseField, String baseTable, boolean primaryTable,
            TableLookupType tableLookupType, List<Field> relatedFieldList) {
        this.baseField = baseField;
        this.baseTable = baseTable;
        this.primaryTable = primaryTable;
        this.tableLookupType = tableLookupType;
        this.relatedFieldList = relatedFieldList;
    }

    @Override
    public String getValue(NwContext nwCtx, Document jsonData) {
        if (jsonData == null) {
            return null;
        }
        return jsonData.getString(getKey());
    }

    /**
     * For item owner on table cust, the key is "owner" when primary and "cust$owner" otherwise.
     * fetchRecord reads the source document under the same key.
     */
    @Override
    public String getKey() {
        if (!primaryTable) {
            return baseTable + "$" + baseField;
        }
        return baseField;
    }

    @Override
    public String getFieldName() {
        return getBaseField();
    }

    public String getBaseField() {
        return baseField;
    }

    public String getBaseTable() {
        return baseTable;
    }

    public List<Field> getRelatedFieldList() {
        return relatedFieldList;
    }

    protected void addRelatedField(Field relatedField) {
        relatedFieldList.add(relatedField);
    }

    /**
     * Each level extends the key. With an empty parentKey, a primary node owner gives owner, and
     * its nested primary node manager gives owner_manager. A missing value or missing row writes
     * nothing for this level or any deeper one.
     */
    protected void expandRelatedFields(NwContext nwCtx, String parentKey, Document jsonData,
            Document relatedDoc) throws NwException {
        Document relatedTableDoc = fetchRecord(nwCtx, relatedDoc);

        if (relatedTableDoc == null) {
            return;
        }

        String key = StringUtils.isEmpty(parentKey) ? getKey() : parentKey + "_" + getKey();

        for (Field field : relatedFieldList) {
            if (field instanceof TableLookupField) {
                ((TableLookupField) field).expandRelatedFields(nwCtx, key, jsonData,
                        relatedTableDoc);
            } else {
                // The value is read from the fetched row but written into jsonData, the top
                // document passed unchanged through every level.
                jsonData.put(key + "_" + field.getKey(), field.getValue(nwCtx, relatedTableDoc));
            }
        }
    }

    /**
     * Returns null when this node's value is absent from jsonData or when no row matches it.
     */
    public Document fetchRecord(NwContext nwCtx, Document jsonData) throws NwException {
        String key = primaryTable ? baseField : (baseTable + "$" + baseField);

        Object value = jsonData.get(key);

        if (value == null) {
            return null;
        }

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, baseTable);
        DataDictBuilder tableLookupDataItem = bdm.getDataItem(baseField);
        if (tableLookupDataItem == null) {
            throw new NwSysDataAccessException(ErrorCode.TL_NOT_ON_TABLE, baseField,
                    bdm.getbdmName());
        }

        Document query = new Document();
        // NWID lookups match the row's nwId. TEXT lookups match the item's configured target
        // field, which must be set.
        if (tableLookupType == TableLookupType.NWID) {
            query.put("nwId", value);
        } else {
            if (StringUtils.isEmpty(tableLookupDataItem.getBdmField())) {
                throw new NwSysDataAccessException(ErrorCode.BDM_FIELD_EMPTY,
                        tableLookupDataItem.getName());
            }
            query.put(tableLookupDataItem.getBdmField(), value);
        }

        String relatedTable = tableLookupDataItem.getBdmReference();
        if (StringUtils.isEmpty(relatedTable)) {
            throw new NwSysDataAccessException(ErrorCode.BDM_REF_EMPTY,
                    tableLookupDataItem.getName());
        }
        // Lifecycle tables get extra criteria and a sort order from MetadataQuery. For other
        // tables sort stays null and the fetch adds no ORDER BY.
        List<String> sort = null;
        if (ObjectLifecycleConstants.lifeTables.contains(relatedTable)) {
            sort = new ArrayList<>();
            MetadataQuery.addLifecycleQuery(nwCtx, null, query, sort);
        }
        List<String> selectFields = new ArrayList<>();

        for (Field relatedField : relatedFieldList) {
            selectFields.add(relatedField.getFieldName());
        }

        FetchSpecification fetchSpec = new FetchSpecification.Builder().setTable(
                relatedTable).setSortOrder(sort).setFields(selectFields).setFilterCriteria(query)
                .setSkipRecordCount(true).setPaging(
                new Document("limit", 1).append("offset", 0)).build();
        Document result = null;
        // Row security is switched off on the shared context only for this fetch, and the earlier
        // value is restored in finally even when the fetch throws.
        boolean priorValue = nwCtx.isSkipRowSecurity();

        try (NwFetch relatedTableFetch = new NwFetch(nwCtx, relatedTable, null, fetchSpec, false)
                .setGetResultSize(false)) {
            if (sort == null) {
                relatedTableFetch.setAddOrderBy(false);
            }
            nwCtx.setSkipRowSecurity(true);
            if (relatedTableFetch.fetch().getRows() != 0) {
                result = relatedTableFetch.getjsonData();
            }
        } finally {
            nwCtx.setSkipRowSecurity(priorValue);
        }
        return result;
    }
}
