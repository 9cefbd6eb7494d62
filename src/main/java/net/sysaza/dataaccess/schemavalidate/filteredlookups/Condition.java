package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmValidate;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

//Condition relates to the specific validation steps within a TableLookup filter
public interface Condition {

    // dependentRecord = bdm table for which the filter is being applied
    // tluRecord = related RDC, if its empty then the check is for empty.
    ConditionResult pass(@NonNull NwContext nwCtx, @NonNull String table, @NonNull String bdmReference,
                         @NonNull Document dependentRecord, @NonNull Document tluRecord) throws NwException;

    // each condition must know the destinationField so that it can find the
    // corresponding tluRecord fields and filter value
    // this value can then be used to compare, but also provided error messaging by
    // showing them on the screen
    ValueAndValueRelated getDestinationField();

    // Each condition knows its filter prefix in order to process null lookup as
    // filter empty at a condition level
    String filterPrefix();

    // Each condition knows if it should perform the pass method
    // This method should be used to catch exceptions that should not throw
    boolean shouldProcess(Document dependentRecord);

    // Retrieves the field value, or the primaryLookupField value of an object field
    static Object getValue(String filterField, String primaryLookupField, Document record) {
        // A null primaryLookupField means the filter field is a plain value on the record;
        // otherwise it names an embedded object whose sub-field is read.
        if (primaryLookupField == null) {
            return record.get(filterField); // for when a table field is filtered on string/text fields
        } else {
            // getDocument throws if the field holds a non-Document value, so an object filter on a
            // scalar field fails here.
            Document document = record.getDocument(filterField);
            // some object may not have the field value, for multi-select null document is
            // ok.
            return document == null ? null : document.get(primaryLookupField);
        }
    }

    static @NonNull Document fetchRelatedFieldValue(@NonNull NwContext nwCtx, @NonNull String table,
                                                    @NonNull ValueAndValueRelated field, @NonNull Document tluRecord) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        // With no lookup value on the record there is nothing to fetch, and an empty Document is
        // returned so later reads give null instead of failing.
        if (!StringUtils.isEmpty(tluRecord.getString(field.getDdField().getName()))) {
            return BdmValidate.getTLRecord(nwCtx, field.getPrimaryDdField(), field.getDdField().getBdmReference(),
                    field.getDdField().getBdmField(), tluRecord.getString(field.getDdField().getName()),
                    bdm.getBdmType());
        }
        return new Document();
    }

    static @NonNull Condition buildConstantCondition(@NonNull ValueAndValueRelated field, @NonNull Object value, @Nullable String filterPrefix) {
        return new ConstantCondition(field, value, filterPrefix);
    }

    static @NonNull Condition buildDependentFieldCondition(@NonNull ValueAndValueRelated sourceField, @NonNull ValueAndValueRelated destinationField, @Nullable String filterPrefix) {
        return new StandardDependentFieldCondition(sourceField, destinationField, filterPrefix);
    }

    static @NonNull Condition buildWorkflowCondition(@NonNull List<Document> values,
                                                     @NonNull ValueAndValueRelated destinationField) {
        return new WorkflowCondition(values, destinationField);
    }

    static @NonNull Condition buildSystemCondition(ValueAndValueRelated sourceValue, ValueAndValueRelated destinationValue, @Nullable String filterPrefix) {
        return new SystemFieldCondition(sourceValue, destinationValue, filterPrefix);
    }

    static @NonNull Condition buildGlobalModuleSettingCondition(@NonNull ValueAndValueRelated destinationValue, @NonNull ValueAndValueRelated settingValue, @NonNull String settingTable) {
        return new GlobalModuleSettingCondition(destinationValue, settingValue, settingTable);
    }

    static @NonNull Condition buildOrgUnitModuleSettingCondition(@NonNull ValueAndValueRelated destinationValue, @NonNull ValueAndValueRelated settingValue, @NonNull String settingTable, @NonNull ValueAndValueRelated sourceField) {
        return new OrgUnitModuleSettingCondition(destinationValue, settingValue, settingTable, sourceField);
    }
}
