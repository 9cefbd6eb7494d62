/*
 * Holds a translatable field left unchanged, filled by NwDataUtils from stored keys, and
 * getAsDocument turns it into the translatable-text document shape with the value flattened to a
 * string.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

/**
 * UntouchedTranslatableField. Class to hold the value of a TranslatableText field
 * that is left unchanged.
 *
 */
@NwDataEnabled
public class UntouchedTranslatableField {

    @NwDataField(key = "nwLastModifiedDate", required = true)
    private String baseVersion;

    @NwDataField(key = "TranslationDirty", required = true)
    private boolean dirty;

    @NwDataField(key = "TranslationValueCham", required = true)
    private NwChameleonObject value;

    @NwDataField(key = "TranslationLanguage", required = true)
    private String language;

    @NwDataField(key = "TranslationId", required = true)
    private String translationId;

    @NwDataField(key = "TranslationBaseTableField", required = true)
    private String field;

    public Document getAsDocument() throws NwSysDataUtilsException {
        final Document result = NwDataUtils.objectToDocument(this);
        // remove returns the old value, so nwLastModifiedDate moves to the key version in one
        // step.
        result.put("version", result.remove("nwLastModifiedDate"));
        result.put("TranslationValue", value.getValueAsString());
        // The chameleon value and the base table field are dropped, so the field is reachable only
        // through getField.
        result.remove("TranslationValueCham");
        result.remove("TranslationBaseTableField");
        return result;
    }

    public String getField() {
        return field;
    }

    public String getTranslationId() {
        return translationId;
    }
}
