/*
 * Holds one translation entry with read-only getters. Each private field carries an @NwDataField
 * key marked required, and no constructor or setter assigns them, so their values come only from
 * whatever processes those annotations.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class FetchTranslationField {

    /**
     * Read from the nwLastModifiedDate key, not from a key with version in its name.
     */
    @NwDataField(key = "nwLastModifiedDate", required = true)
    private String baseVersion;

    @NwDataField(
            key = "TranslationDirty",
            required = true)
    private boolean dirty;

    @NwDataField(
            key = "TranslationValueCham",
            required = true)
    private NwChameleonObject value;

    @NwDataField(
            key = "TranslationLanguage",
            required = true)
    private String language;

    @NwDataField(
            key = "TranslationId",
            required = true)
    private String translationId;

    @NwDataField(
            key = "TranslationBaseTableField",
            required = true)
    private String field;

    @NwDataField(
            key = "TranslationBaseTable",
            required = true)
    private String table;

    @NwDataField(
            key = "TranslationBaseTableNwId",
            required = true)
    private String baseTableNwId;

    public String getBaseVersion() {
        return this.baseVersion;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Returns the string form of the stored object through getValueAsString, so it throws
     * NullPointerException when value was never set.
     */
    public String getValue() {
        return this.value.getValueAsString();
    }

    public String getLanguage() {
        return this.language;
    }

    public String getTranslationId() {
        return this.translationId;
    }

    public String getField() {
        return this.field;
    }

    public String getTable() {
        return this.table;
    }

    public String getBaseTableNwId() {
        return this.baseTableNwId;
    }
}
