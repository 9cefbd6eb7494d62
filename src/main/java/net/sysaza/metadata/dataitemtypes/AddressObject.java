/*
 * Holds the parts of an address as text fields, each tagged with the key it is stored under in a
 * document. getAddressField turns the whole object into a BSON document through NwDataUtils and
 * reads one key from it, so parts are found by stored key, not by Java field name. Getters and
 * setters only read or assign their own field, and nothing here recomputes the full or multi-line
 * text when a part or the format changes.
 */
package net.sysaza.metadata.dataitemtypes;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The value of an Address field: its parts, the format used, and the full and multi-line texts
 * built from the parts by the format.
 */
@NwDataEnabled
public class AddressObject {

    /**
     * The stored key differs from the Java name on every field, e.g. full is stored as
     * "AddressFull"; getAddressField takes the stored key.
     */
    @NwDataField(key = "AddressFull", type = NwDataFieldType.TEXT)
    private String full;

    /**
     * The multi-line form is kept as one text value, like the full form.
     */
    @NwDataField(key = "AddressMultiLine", type = NwDataFieldType.TEXT)
    private String multiLine;

    /**
     * Each street part has its own key and is set on its own; none is derived from another here.
     */
    @NwDataField(key = "AddressStreetNumber", type = NwDataFieldType.TEXT)
    private String streetNumber;

    @NwDataField(key = "AddressStreetDirection", type = NwDataFieldType.TEXT)
    private String streetDirection;

    @NwDataField(key = "AddressStreetName", type = NwDataFieldType.TEXT)
    private String streetName;

    @NwDataField(key = "AddressStreetType", type = NwDataFieldType.TEXT)
    private String streetType;

    @NwDataField(key = "AddressLineAlternate", type = NwDataFieldType.TEXT)
    private String lineAlternate;

    /**
     * The three free lines and the alternate line are kept beside the structured street parts,
     * each under its own key.
     */
    @NwDataField(key = "AddressLine1", type = NwDataFieldType.TEXT)
    private String line1;

    @NwDataField(key = "AddressLine2", type = NwDataFieldType.TEXT)
    private String line2;

    @NwDataField(key = "AddressLine3", type = NwDataFieldType.TEXT)
    private String line3;

    @NwDataField(key = "AddressPremiseType", type = NwDataFieldType.TEXT)
    private String premiseType;

    @NwDataField(key = "AddressPremiseIdentifier", type = NwDataFieldType.TEXT)
    private String premiseIdentifier;

    /**
     * The municipality and governing-district keys sit beside city and state as separate values;
     * nothing here copies one into another.
     */
    @NwDataField(key = "AddressMajorMunicipality", type = NwDataFieldType.TEXT)
    private String majorMunicipality;

    @NwDataField(key = "AddressMinorMunicipality", type = NwDataFieldType.TEXT)
    private String minorMunicipality;

    @NwDataField(key = "AddressGoverningDistrict", type = NwDataFieldType.TEXT)
    private String governingDistrict;

    @NwDataField(key = "AddressCity", type = NwDataFieldType.TEXT)
    private String city;

    @NwDataField(key = "AddressState", type = NwDataFieldType.TEXT)
    private String state;

    @NwDataField(key = "AddressPostalCode", type = NwDataFieldType.TEXT)
    private String postalCode;

    @NwDataField(key = "AddressCountry", type = NwDataFieldType.TEXT)
    private String country;

    /**
     * "FormatUsed" and "FormatKeyValue" carry no "Address" prefix; NameObject stores its format
     * fields under the same two keys.
     */
    @NwDataField(key = "FormatUsed", type = NwDataFieldType.TEXT)
    private String formatUsed;

    @NwDataField(key = "FormatKeyValue", type = NwDataFieldType.TEXT)
    private String formatKeyValue;

    @NwDataField(key = "AddressPostalCodePlusFour", type = NwDataFieldType.TEXT)
    private String postalCodePlusFour;

    @NwDataField(key = "AddressCountryIsoAlpha3", type = NwDataFieldType.TEXT)
    private String countryIsoAlpha3;

    /**
     * The numeric ISO country code is declared TEXT like every other part, so it is held as a
     * string, not as a number.
     */
    @NwDataField(key = "AddressCountryIsoNumeric", type = NwDataFieldType.TEXT)
    private String countryIsoNumeric;

    /**
     * @return the value of the part stored under the given key, e.g. "AddressCity".
     */
    public @Nullable String getAddressField(@NonNull String key) {
        // A fresh document is built from every field on each call, so reading several parts
        // converts the object once per part. Document.getString returns null for an absent key and
        // throws ClassCastException if the stored value is not a String.
        return toDoc().getString(key);
    }

    private @NonNull Document toDoc() {
        // Private here, so callers reach the document only one part at a time through
        // getAddressField.
        return NwDataUtils.objectToDocumentUnchecked(this);
    }

    public String getFull() {
        return full;
    }

    /**
     * Assigning full leaves the parts untouched, and setting a part later does not rewrite full or
     * multiLine.
     */
    public void setFull(String full) {
        this.full = full;
    }

    public String getMultiLine() {
        return multiLine;
    }

    public void setMultiLine(String multiLine) {
        this.multiLine = multiLine;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getStreetDirection() {
        return streetDirection;
    }

    public void setStreetDirection(String streetDirection) {
        this.streetDirection = streetDirection;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetType() {
        return streetType;
    }

    public void setStreetType(String streetType) {
        this.streetType = streetType;
    }

    public String getLineAlternate() {
        return lineAlternate;
    }

    /**
     * The alternate line is stored as given, independent of line1 to line3.
     */
    public void setLineAlternate(String lineAlternate) {
        this.lineAlternate = lineAlternate;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getLine3() {
        return line3;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public String getPremiseType() {
        return premiseType;
    }

    public void setPremiseType(String premiseType) {
        this.premiseType = premiseType;
    }

    public String getPremiseIdentifier() {
        return premiseIdentifier;
    }

    public void setPremiseIdentifier(String premiseIdentifier) {
        this.premiseIdentifier = premiseIdentifier;
    }

    public String getMajorMunicipality() {
        return majorMunicipality;
    }

    public void setMajorMunicipality(String majorMunicipality) {
        this.majorMunicipality = majorMunicipality;
    }

    public String getMinorMunicipality() {
        return minorMunicipality;
    }

    public void setMinorMunicipality(String minorMunicipality) {
        this.minorMunicipality = minorMunicipality;
    }

    public String getGoverningDistrict() {
        return governingDistrict;
    }

    public void setGoverningDistrict(String governingDistrict) {
        this.governingDistrict = governingDistrict;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFormatUsed() {
        return formatUsed;
    }

    /**
     * Setting the format only records its name; it does not rebuild full or multiLine from the
     * parts.
     */
    public void setFormatUsed(String formatUsed) {
        this.formatUsed = formatUsed;
    }

    public String getFormatKeyValue() {
        return formatKeyValue;
    }

    /**
     * formatKeyValue is stored as given beside formatUsed, with nothing here tying the two
     * together.
     */
    public void setFormatKeyValue(String formatKeyValue) {
        this.formatKeyValue = formatKeyValue;
    }
}
