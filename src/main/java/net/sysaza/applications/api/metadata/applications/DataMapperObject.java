/*
 * Holds one data mapping as read from a row of a mapping subtable. Every key comes from the FIELDS
 * constants except sourceTranslationId, which is written as a literal.
 * ApplicationDefinition.getDataMapperObjects collects these mappings from link, visualization,
 * search action and composite link rows, while documentListToObjectList converts a raw list of row
 * documents. Apart from setSourceValue, the fields are set only by deserialization.
 */
package net.sysaza.applications.api.metadata.applications;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.customization.pattern.DataMapperObject.FIELDS;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A data mapping: where a value comes from (its source type, e.g. "constant", "field", "setting" or
 * "translatableText", and value) and the destination field it goes to. The keys are those named in
 * customization's DataMapperObject.FIELDS.
 */
@NwDataEnabled
public class DataMapperObject {

    /**
     * The prefixes of a destination that change how a filtered table lookup compares it.
     */
    public enum FilterPrefixes {
        /** The destination field may also be empty. */
        EMPTY("empty");

        /**
         * The string form of the prefix: FilterPrefixes.EMPTY.getValue() gives "empty", which can
         * be compared with getDestinationFilterPrefix.
         */
        private final String value;

        FilterPrefixes(String value) {
            this.value = value;
        }

        public @NonNull String getValue() {
            return value;
        }
    }

    @NwDataField(key = FIELDS.SOURCE_DRIVER, type = NwDataFieldType.TEXT)
    private String sourceDriver;

    @NwDataField(key = FIELDS.SOURCE_REGION, type = NwDataFieldType.TEXT)
    private String sourceRegion;

    @NwDataField(key = FIELDS.SOURCE_TYPE, type = NwDataFieldType.TEXT)
    private String sourceType;

    /**
     * Typed OBJECT, so it holds whatever value the record stored, not only text; getSourceValue
     * returns it as it is.
     */
    @NwDataField(key = FIELDS.SOURCE_VALUE, type = NwDataFieldType.OBJECT)
    private Object sourceValue;

    @NwDataField(key = FIELDS.SOURCE_VALUE_RELATED, type = NwDataFieldType.OBJECT)
    private Object sourceValueRelated;

    /** The id of a translatable constant's translations. */
    @NwDataField(key = "sourceTranslationId", type = NwDataFieldType.TEXT)
    private String sourceTranslationId;

    @NwDataField(key = FIELDS.DESTINATION_REGION, type = NwDataFieldType.TEXT)
    private String destinationRegion;

    @NwDataField(key = FIELDS.DESTINATION_TYPE, type = NwDataFieldType.TEXT)
    private String destinationType;

    /**
     * Typed OBJECT like sourceValue, while destinationValueRelated is plain text.
     */
    @NwDataField(key = FIELDS.DESTINATION_VALUE, type = NwDataFieldType.OBJECT)
    private Object destinationValue;

    @NwDataField(key = FIELDS.DESTINATION_VALUE_RELATED, type = NwDataFieldType.TEXT)
    private String destinationValueRelated;

    /**
     * Read as plain text and null when the row has no prefix; the known value is the one
     * FilterPrefixes.EMPTY gives.
     */
    @NwDataField(key = FIELDS.DESTINATION_FILTER_PREFIX, type = NwDataFieldType.TEXT)
    private String destinationFilterPrefix;

    @NwDataField(key = FIELDS.MODULE_SETTING_OBJECT, type = NwDataFieldType.OBJECT)
    private ModuleSettingObject moduleSettingObject;

    /**
     * @return the mappings of the documents, in order.
     */
    public static @NonNull List<DataMapperObject> documentListToObjectList(@Nullable List<Document> docs) throws NwSysDataUtilsException {
        List<DataMapperObject> mappings = new ArrayList<>();
        // A null docs list gives an empty list, not null.
        if (docs != null) {
            for (Document doc : docs) {
                // Uses the checked documentToObject, so one row that fails to convert throws
                // NwSysDataUtilsException and no list is returned.
                mappings.add(NwDataUtils.documentToObject(DataMapperObject.class, doc));
            }
        }
        return mappings;
    }

    public String getSourceType() {
        return sourceType;
    }

    public @Nullable Object getSourceValue() {
        return sourceValue;
    }

    /**
     * The only setter; every other field keeps the value read from the record.
     */
    public void setSourceValue(@Nullable Object sourceValue) {
        this.sourceValue = sourceValue;
    }

    public @Nullable Object getSourceValueRelated() {
        return sourceValueRelated;
    }

    public @Nullable String getSourceTranslationId() {
        return sourceTranslationId;
    }

    public @Nullable Object getDestinationValue() {
        return destinationValue;
    }

    public @Nullable String getDestinationValueRelated() {
        return destinationValueRelated;
    }

    public @Nullable String getDestinationFilterPrefix() {
        return destinationFilterPrefix;
    }

    public @Nullable ModuleSettingObject getModuleSettingObject() {
        return moduleSettingObject;
    }

    @Override
    public String toString() {
        return NwDataUtils.toString(this);
    }
}
