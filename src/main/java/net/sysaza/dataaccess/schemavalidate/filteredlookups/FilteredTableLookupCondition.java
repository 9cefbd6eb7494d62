/*
 * Evaluates a table lookup filter as an OR over its conditions and reports which ones failed. For
 * each condition that chooses to run, pass first resolves the destination field's data dictionary
 * entries, field type and primary lookup field. It then picks the record to compare: the lookup
 * record itself, or a record it points to, following at most one nested hop. Finally it either
 * short-circuits an EMPTY-prefix check or calls the condition's own pass. The setup changes the
 * ValueAndValueRelated objects held by the conditions, so it must run before each comparison.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmValidate;
import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

// FilteredTableLookupCondition List of filter per field validation step from
// the tableLookup filterList
public class FilteredTableLookupCondition {

    /**
     * Conditions joined by OR; their order only sets the order of the returned failures.
     */
    private final List<Condition> conditionList;

    public FilteredTableLookupCondition(List<Condition> conditionList) {
        this.conditionList = conditionList;
    }

    /**
     * Returns an empty list as soon as one condition passes; otherwise returns every processed
     * condition that failed, in list order. Conditions whose shouldProcess is false are neither
     * passed nor failed, so if none run the result is also empty.
     */
    public List<Condition> pass(@NonNull NwContext nwCtx, @NonNull String table, @NonNull String bdmReference,
                                @NonNull Document dependentRecord, @NonNull Document tluRecord) throws NwException {
        List<ConditionResult> conditionResultList = new ArrayList<>();
        List<Condition> failedConditions = new ArrayList<>();
        for (Condition condition: conditionList) {
            if (condition.shouldProcess(dependentRecord)) {
                // set up the field and its lookup type before calling condition.pass()
                // dependentRecord = table, tluRecord = rdc/RecordBeingEdited
                fieldSetUp(nwCtx, condition, bdmReference);
                // Relies on the dd fields set by fieldSetUp, since it reads the destination's
                // related dd field.
                Document actualRecord = fetchActualRecord(nwCtx, condition, tluRecord, table);
                // fieldSetUp set the primary lookup field for object fields. A null result here
                // means the empty shortcut did not apply, so the condition's own pass decides.
                ConditionResult temp = checkForEmptyPrefix(condition.filterPrefix(), condition.getDestinationField(),
                        condition.getDestinationField().getPrimaryLookupField(), actualRecord);
                ConditionResult conditionResult = temp != null ? temp
                        : condition.pass(nwCtx, table, bdmReference, dependentRecord, actualRecord);

                if (conditionResult.passed()) {
                    // Return here because if one condition within an OR conditionList is passed, we
                    // don't care how many fail.
                    return new ArrayList<>();
                }
                conditionResultList.add(conditionResult);
                failedConditions.add(condition);
            }
        }
        return failedConditions;
    }

    static void fieldSetUp(@NonNull NwContext nwCtx, @NonNull Condition condition,
                           @NonNull String bdmReference) throws NwException {

        ValueAndValueRelated field = condition.getDestinationField();
        field.setDdFields(nwCtx, bdmReference);
        // Type and primary lookup field depend on the dd entries loaded on the line above, so this
        // order must hold.
        setPrimaryFieldAndFieldType(nwCtx, condition.getDestinationField());
    }

    private static Document fetchActualRecord(@NonNull NwContext nwCtx, @NonNull Condition condition,
                                              @NonNull Document tluRecord, @NonNull String table) throws NwException {
        // only one level of nested tablelookup is resolved here
        ValueAndValueRelated field = condition.getDestinationField();
        Document actualRecord = tluRecord;
        // Without a related value the lookup record itself is compared. With one, the record it
        // points to is fetched, which is an empty Document when the lookup key is empty.
        if (StringUtils.isNotEmpty(field.getValueRelated())) {
            actualRecord = Condition.fetchRelatedFieldValue(nwCtx, table, field, tluRecord);
            ValueAndValueRelated destinationField = condition.getDestinationField();
            // A related field that is itself a table lookup needs one more fetch; deeper chains
            // are not followed.
            if (destinationField.getDdFieldRelated().getDataItemType() == DataItemType.TableLookup) {
                actualRecord = handleNestedTableLookups(nwCtx, destinationField, actualRecord);
            }
        }
        return actualRecord;
    }

    /**
     * Fetches the record named by the related key in record from the related field's table, or an
     * empty Document when the key is empty. It then resets the type-ahead field (the related dd
     * item's own, else the table's lookup field) and derives the field type and primary lookup
     * field again for that table.
     */
    static Document handleNestedTableLookups(@NonNull NwContext nwCtx,
                                             @NonNull ValueAndValueRelated valueAndValueRelated, @NonNull Document record) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, valueAndValueRelated.getDdFieldRelated().getBdmReference());
        Document actualRecord;
        if (StringUtils.isNotEmpty(record.getString(valueAndValueRelated.getValueRelated()))) {
            actualRecord = BdmValidate.getTLRecord(nwCtx, valueAndValueRelated.getDdFieldRelated(),
                    valueAndValueRelated.getDdFieldRelated().getBdmReference(),
                    valueAndValueRelated.getDdFieldRelated().getBdmField(),
                    record.getString(valueAndValueRelated.getValueRelated()), bdm.getBdmType());
        } else {
            actualRecord = new Document();
        }

        String primaryTypeAheadField = valueAndValueRelated.getDdFieldRelated()
                .getPrimaryTypeAheadField() != null
                ? valueAndValueRelated.getDdFieldRelated().getPrimaryTypeAheadField()
                : bdm.getLookupField();
        valueAndValueRelated.setPrimaryTypeAheadField(primaryTypeAheadField);
        valueAndValueRelated.setDdPrimaryTypeAheadField(bdm.getDataItem(primaryTypeAheadField));
        setPrimaryFieldAndFieldType(nwCtx, valueAndValueRelated);
        return actualRecord;
    }

    /**
     * Applies only to the EMPTY prefix: null, "" or an empty list passes at once, with a null
     * expected value and the whole record as actual. Any other value returns null, so the
     * condition's own pass still runs.
     */
    static @Nullable ConditionResult checkForEmptyPrefix(@NonNull String filterPrefix,
                                                         @NonNull ValueAndValueRelated field, @Nullable String primaryLookupField, @NonNull Document actualRecord) {
        if (StringUtils.equals(filterPrefix, DataMapperObject.FilterPrefixes.EMPTY.getValue())) {
            Object recordValue = Condition.getValue(field.getPrimaryDdField().getName(),
                    primaryLookupField, actualRecord);
            if (recordValue == null
                    || recordValue instanceof String && StringUtils.isEmpty((String) recordValue)
                    || (recordValue instanceof List && CollectionUtils.isEmpty((List<?>) recordValue))) {
                return new ConditionResult(true, null, actualRecord);
            }
        }
        return null;
    }

    // Nested condition fields don't contain the field type or primary field,
    // so they are set here.
    static void setPrimaryFieldAndFieldType(@NonNull NwContext nwCtx, @NonNull ValueAndValueRelated field)
            throws NwException {
        DataDictBuilder ddItem = field.getPrimaryDdField();
        NwDataFieldType fieldType = NwDbConstants.getNwFieldTypeFromNwFieldTypeString(ddItem.getType(), ddItem.getMultipleLookup());
        String primaryLookupField = null;

        // because workflow instance field doesn't exist on the table.
        if (!StringUtils.equals("znwWorkflowInstance",
                field.determineFieldNameToUseInFilterComparison())) {

            // Dd items of the Object data type are rejected outright, before any type mapping.
            if (ddItem.getDataItemType() == DataItemType.Object) {
                throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.UNSUPPORTED_FIELD_TYPE,
                        "Object");
            }

            // Non-currency object fields are compared by one field inside the object: the object
            // schema's lookup field becomes the primary lookup field, and its type replaces
            // OBJECT. For example, an object whose schema's lookup field is Description makes
            // Condition.getValue read record[field].Description. Currency objects keep the OBJECT
            // type.
            if (fieldType == NwDataFieldType.OBJECT && ddItem.getDataItemType() != DataItemType.Currency) {
                String objectSchema = ddItem.getObjectSchema();
                if (StringUtils.isEmpty(objectSchema)) {
                    throw new NwAppBdmValidateException(
                            NwAppBdmValidateException.ErrorCode.INVALID_COMPOSITE_FIELD_MISSING_OBJECT_SCHEMA,
                            ddItem.getName());
                }
                BdmProcessor objectBdm = BdmProcessor.createBdmProcessor(nwCtx, objectSchema);
                primaryLookupField = objectBdm.getLookupField();
                if (StringUtils.isEmpty(primaryLookupField)) {
                    throw new NwAppBdmValidateException(
                            NwAppBdmValidateException.ErrorCode.INVALID_COMPOSITE_FIELD_MISSING_PRIMARY_LOOKUP,
                            ddItem.getName());
                }
                field.setPrimaryLookupField(primaryLookupField);
                ddItem = objectBdm.getDataItem(primaryLookupField);
                if (ddItem == null) {
                    throw new NwAppBdmValidateException(
                            NwAppBdmValidateException.ErrorCode.INVALID_COMPOSITE_FIELD_FIELD_DOESNT_EXISIT_ON_TABLE);
                }
                fieldType = NwDbConstants.getNwFieldTypeFromNwFieldTypeString(ddItem.getType(),
                        ddItem.getMultipleLookup());
            }
        }

        // Always set, even for the workflow instance field, which keeps the type mapped from its
        // dd entry.
        field.setFieldType(fieldType);
    }

    public List<Condition> getConditionList() {
        return conditionList;
    }

    @Override
    public String toString() {
        // Joins the condition texts with " OR "; for example, A, B, C becomes "A OR B OR C".
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (Condition condition : conditionList) {
            if (count == 0) {
                result.append(condition.toString());
                count++;
            } else {
                result.append(" OR ");
                result.append(condition.toString());
            }
        }

        return result.toString();
    }
}
