/*
 * Checks a fixed filter value against a looked-up record. pass first converts the stored constant
 * to the Java type matching the destination field's type, then hands it to a
 * TypedConstantCondition that compares it with the record. The field's type must already be set,
 * which FilteredTableLookupCondition does before calling pass. shouldProcess lets the caller skip
 * constants that count as null.
 */
package net.sysaza.dataaccess.schemavalidate.filteredlookups;

import java.util.ArrayList;

import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbConstants;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ConstantCondition implements Condition {
    private final ValueAndValueRelated field; // contains name+fieldType
    private final Object value;
    private final String filterPrefix;

    public ConstantCondition(@NonNull ValueAndValueRelated field, @NonNull Object value,
                             @Nullable String filterPrefix) {
        this.field = field;
        this.value = value;
        this.filterPrefix = filterPrefix;
    }

    /**
     * Text, multi-select text and object values are returned unchanged; numbers become a Double or
     * a list of Double, booleans become Boolean, and any other type throws UNSUPPORTED_FIELD_TYPE.
     */
    private @NonNull Object parseValue() throws NwException {
        NwDataFieldType fieldType = field.getFieldType();
        NwDbConstants.DbFieldType dbFieldType = NwDbConstants.buildDbFieldType(fieldType);
        DataDictBuilder ddItem = field.getPrimaryDdField();
        if (dbFieldType == NwDbConstants.DbFieldType.TEXT || fieldType == NwDataFieldType.MULTISELECT_TEXT
                || fieldType == NwDataFieldType.OBJECT) {
            return value;
        }
        if (dbFieldType == NwDbConstants.DbFieldType.DOUBLE_PRECISION) {
            // A number field with a lookup holds a list of choices, so the value must be a list;
            // for example, ["1", 2] becomes [1.0, 2.0].
            if (StringUtils.isNotEmpty(ddItem.getLookup())) {
                ArrayList<Object> temp = (ArrayList<Object>) value;
                ArrayList<Double> doubleList = new ArrayList<>();
                temp.forEach(val -> doubleList.add(Double.parseDouble(val.toString())));
                return doubleList;
            }
            // A single number such as "3" or 3 becomes 3.0; a non-numeric string throws
            // NumberFormatException.
            return Double.parseDouble(value.toString());
        }

        if (fieldType == NwDataFieldType.MULTISELECT_NUMBER) {
            ArrayList<Object> temp = (ArrayList<Object>) value;
            ArrayList<Double> doubleList = new ArrayList<>();
            temp.forEach(val -> doubleList.add(Double.parseDouble(val.toString())));
            return doubleList;
        }
        if (dbFieldType == NwDbConstants.DbFieldType.BOOLEAN) {
            // Only the text "true", in any letter case, gives true; any other text gives false.
            return Boolean.parseBoolean(value.toString());
        }
        throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.UNSUPPORTED_FIELD_TYPE,
                dbFieldType.toString());
    }

    @Override
    public @NonNull ConditionResult pass(@NonNull NwContext nwCtx, @NonNull String table,
                                         @NonNull String bdmReference, @NonNull Document dependentRecord,
                                         @NonNull Document actualRecord) throws NwException {
        Object object = parseValue();
        // Built on each call from the field's current type, so it reflects the type that
        // fieldSetUp set just before.
        TypedConstantCondition condition = TypedConstantCondition.buildTypedConstantCondition(field, object);
        return condition.pass(actualRecord);
    }

    @Override
    public boolean shouldProcess(Document dependentRecord) {
        return !TypedConstantCondition.isNullValue(value);
    }

    @Override
    public ValueAndValueRelated getDestinationField() {
        return field;
    }

    @Override
    public String filterPrefix() {
        return filterPrefix;
    }

    @Override
    public String toString() {
        return "'" + value + "'  = " + field;
    }
}
