package net.sysaza.metadata.dataitemtypes;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The value of a Name field: its parts, the format used, and the name and inverted name built from
 * the parts by the format.
 */
@NwDataEnabled
public class NameObject {

    /**
     * The built name is kept here under "NameName"; the key names themselves live in the field
     * called name, under "NameKeyNames".
     */
    @NwDataField(key = "NameName", type = NwDataFieldType.TEXT)
    private String nameName;

    @NwDataField(key = "NameNameInverted", type = NwDataFieldType.TEXT)
    private String nameNameInverted;

    @NwDataField(key = "NameTitleBeforeName", type = NwDataFieldType.TEXT)
    private String nameTitleBefore;

    @NwDataField(key = "NameNamesBeforeKeyNames", type = NwDataFieldType.TEXT)
    private String nameNamesBefore;

    @NwDataField(key = "NamePrefixKeyNames", type = NwDataFieldType.TEXT)
    private String namePrefix;

    /**
     * Despite its Java name, this holds the "NameKeyNames" part, and getName returns it rather
     * than the built nameName.
     */
    @NwDataField(key = "NameKeyNames", type = NwDataFieldType.TEXT)
    private String name;

    @NwDataField(key = "NameNamesAfterKeyNames", type = NwDataFieldType.TEXT)
    private String nameNamesAfter;

    @NwDataField(key = "NameSuffixAfterKeyNames", type = NwDataFieldType.TEXT)
    private String nameSuffix;

    @NwDataField(key = "NameQualificationsHonorsAfterKeyNames", type = NwDataFieldType.TEXT)
    private String nameQualificationsHonorsAfter;

    @NwDataField(key = "NameTitlesAfterNames", type = NwDataFieldType.TEXT)
    private String nameTitlesAfter;

    /**
     * These two fields use the same keys as AddressObject's format fields, without a "Name"
     * prefix.
     */
    @NwDataField(key = "FormatUsed", type = NwDataFieldType.TEXT)
    private String formatUsed;

    @NwDataField(key = "FormatKeyValue", type = NwDataFieldType.TEXT)
    private String formatKeyValue;

    /**
     * @return the value of the part stored under the given key, e.g. "NameKeyNames".
     */
    public @Nullable String getNameField(@NonNull String key) {
        // A new document is built from every field on each call; Document.getString returns null
        // for an absent key and throws ClassCastException if the value is not a String.
        return toDoc().getString(key);
    }

    /**
     * Unlike AddressObject's, this is public, so callers can take the whole document at once
     * instead of calling getNameField part by part.
     */
    public @NonNull Document toDoc() {
        return NwDataUtils.objectToDocumentUnchecked(this);
    }

    public String getNameName() {
        return nameName;
    }

    public void setNameName(String nameName) {
        this.nameName = nameName;
    }

    public String getNameNameInverted() {
        return nameNameInverted;
    }

    public void setNameNameInverted(String nameNameInverted) {
        this.nameNameInverted = nameNameInverted;
    }

    public String getNameTitleBefore() {
        return nameTitleBefore;
    }

    public void setNameTitleBefore(String nameTitleBefore) {
        this.nameTitleBefore = nameTitleBefore;
    }

    public String getNameNamesBefore() {
        return nameNamesBefore;
    }

    public void setNameNamesBefore(String nameNamesBefore) {
        this.nameNamesBefore = nameNamesBefore;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets only the key names; nameName and nameNameInverted keep whatever they held.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getNameNamesAfter() {
        return nameNamesAfter;
    }

    public void setNameNamesAfter(String nameNamesAfter) {
        this.nameNamesAfter = nameNamesAfter;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public String getNameQualificationsHonorsAfter() {
        return nameQualificationsHonorsAfter;
    }

    public void setNameQualificationsHonorsAfter(String nameQualificationsHonorsAfter) {
        this.nameQualificationsHonorsAfter = nameQualificationsHonorsAfter;
    }

    public String getNameTitlesAfter() {
        return nameTitlesAfter;
    }

    public void setNameTitlesAfter(String nameTitlesAfter) {
        this.nameTitlesAfter = nameTitlesAfter;
    }

    public String getFormatUsed() {
        return formatUsed;
    }

    /**
     * Records the format name only; nothing here rebuilds the built names from it.
     */
    public void setFormatUsed(String formatUsed) {
        this.formatUsed = formatUsed;
    }

    public String getFormatKeyValue() {
        return formatKeyValue;
    }

    public void setFormatKeyValue(String formatKeyValue) {
        this.formatKeyValue = formatKeyValue;
    }
}
