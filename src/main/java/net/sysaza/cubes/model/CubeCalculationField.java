package net.sysaza.cubes.model;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A value handed to a Cube's logic block hooks with each decisional data row, and not stored: a field
 * of one of the event's data sources, put in the row under the calculation field's alias. It may be
 * limited to the events of one table and to one logic block hook.
 */
@NwDataEnabled
public class CubeCalculationField {

    @NwDataField(key = "CubeCalculationFieldAlias", type = NwDataFieldType.TEXT, required = true)
    private String calculationFieldName;

    @NwDataField(key = "CubeCalculationFieldDataSource", type = NwDataFieldType.TEXT, required = true)
    private String dataSourceTable;

    @NwDataField(key = "CubeCalculationFieldDataSourceIndex", type = NwDataFieldType.TEXT)
    private String dataSourceIndex;

    @NwDataField(key = "CubeCalculationFieldField", type = NwDataFieldType.TEXT, required = true)
    private String field;

    @NwDataField(key = "CubeHookDataSourceTable", type = NwDataFieldType.TEXT)
    private String triggeringTable;

    @NwDataField(key = "CubeLogicBlockTrigger", type = NwDataFieldType.TEXT)
    private String logicBlockName;

    public String getCalculationFieldName() {
        return calculationFieldName;
    }

    /**
     * @param relevantLogicBlock the hook's logic block, or null for the fields that name none.
     * @return the fields that apply to events of the table (those naming no table apply to all) and
     *         to the logic block.
     */
    public static @NonNull List<CubeCalculationField> getRelevantCalculationFields(@NonNull List<CubeCalculationField> calculationFields,
        String triggeringTable, @Nullable String relevantLogicBlock) {
        // A field that names no triggering table, null or empty, applies to every table. Logic
        // block names are trimmed and blanks made null on both sides, so a blank name and no name
        // match each other. A field that names a logic block is never returned when
        // relevantLogicBlock is null.
        return calculationFields.stream()
            .filter(cf -> StringUtils.isEmpty(cf.triggeringTable) || StringUtils.equals(cf.triggeringTable, triggeringTable))
            .filter(cf -> StringUtils.equals(StringUtils.trimToNull(cf.logicBlockName), StringUtils.trimToNull(relevantLogicBlock)))
            .collect(Collectors.toList());
    }

    /**
     * Puts the field's value from the event data in the row, under the alias; null if the data lacks it.
     *
     * @param fullyQualifiedData the event data: the triggering record under its table, and the records
     *        of each Cube's data sources under the Cube's name, by data source key.
     */
    public void addCalculationFieldValueToRow(@NonNull Document fullyQualifiedData, @NonNull Document row, @NonNull String cubeName) {
        // Null when the event data holds nothing under the Cube's name; the lookup then falls back
        // to the top level.
        Document cubeData = fullyQualifiedData.getDocument(cubeName);
        String key = CubeSecondaryDataSource.generateSecondaryDataSourceKey(dataSourceTable, dataSourceIndex);
        // A record among the Cube's own data sources takes precedence over one under the same key
        // at the top level of the event data, where the triggering record sits under its table.
        Document record = cubeData != null && cubeData.containsKey(key) ? cubeData.getDocument(key) : fullyQualifiedData.getDocument(key);
        // The alias is always written, so an existing value is overwritten, with null when the
        // record is missing or lacks the field.
        row.put(calculationFieldName, record == null ? null : record.get(field));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CubeCalculationField that = (CubeCalculationField) o;
        // Compares all six stored fields; hashCode uses the same six and must change with it.
        return Objects.equals(calculationFieldName, that.calculationFieldName) && Objects.equals(dataSourceTable, that.dataSourceTable)
            && Objects.equals(dataSourceIndex, that.dataSourceIndex) && Objects.equals(field, that.field)
            && Objects.equals(triggeringTable, that.triggeringTable) && Objects.equals(logicBlockName, that.logicBlockName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(calculationFieldName, dataSourceTable, dataSourceIndex, field, triggeringTable, logicBlockName);
    }
}
