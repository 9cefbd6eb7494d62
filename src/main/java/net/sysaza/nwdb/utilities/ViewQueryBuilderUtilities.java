/*
 * Holds shared column-name lists, a numeric precision and small null-normalizing helpers for
 * building view queries. The public getters build a new mutable list on each call, so a caller may
 * change its result without affecting later calls. The package-level lists, by contrast, are
 * single shared instances. The helpers turn a null prefix into an empty string and a null field
 * map into a new empty HashMap, and map a field type to a SQL date type.
 */
package net.sysaza.nwdb.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constants and helper methods shared by the view query builders.
 */

public class ViewQueryBuilderUtilities {
    public enum JoinStatus {NO_JOIN, JOIN_ONLY, JOIN_WITH_FIELDS}

    /**
     * These are static ArrayLists: the reference is final but the contents are not, so a change
     * made through one reference by any class in this package is seen by all later users.
     */
    static final List<String> NON_NWDATA_COLS = new ArrayList<>(Arrays.asList("nwCreatedByUser", "nwCreatedDate",
            "nwLastModifiedByUser", "nwLastModifiedDate", "nwId", "nwCustom", "nwTenantStripe"));
    static final List<String> TYPE_EXCEPTION_LIST =
            new ArrayList<>(Arrays.asList("Currency", "Schema Lookup", "Picture", "Address", "Name", "TranslatableText",
                    "TranslatableTextArea", "TranslatableTextEditor"));
    static final int NUMBER_PRECISION_BEFORE_DECIMAL = 25;

    /**
     * The private constructor prevents instances; every member is static.
     */
    private ViewQueryBuilderUtilities() {
    }

    public static List<String> getAddressFields() {
        return new ArrayList<>(Arrays.asList("AddressFull", "AddressStreetNumber", "AddressStreetDirection",
                "AddressStreetName", "AddressStreetType", "AddressLineAlternate", "AddressPremiseType",
                "AddressPremiseIdentifier", "AddressMajorMunicipality", "AddressMinorMunicipality",
                "AddressGoverningDistrict", "AddressPostalCode", "AddressCountry", "AddressLine1", "AddressLine2",
                "AddressLine3", "AddressMultiLine", "AddressState", "AddressCity"));
    }

    public static List<String> getNameFields() {
        return new ArrayList<>(Arrays.asList("NameName", "NameNameInverted", "NameTitleBeforeName",
                "NameNamesBeforeKeyNames", "NamePrefixKeyNames", "NameKeyNames", "NameNamesAfterKeyNames",
                "NameSuffixAfterKeyNames", "NameQualificationsHonorsAfterKeyNames", "NameTitlesAfterNames"));

    }

    public static List<String> getCurrencyFields() {
        return new ArrayList<>(Arrays.asList("CurrencyCode", "CurrencyDecimals", "CurrencyValue", "CurrencyFormatted",
                "CurrencyBigDecimalValue"));

    }

    public static List<String> getWorkflowFields() {
        return new ArrayList<>(Arrays.asList("WorkflowInstanceId", "WorkflowName", "WorkflowCurrentState",
                "WorkflowCurrentStateType", "WorkflowStateLookup", "WorkflowTable", "WorkflowChanged",
                "WorkflowApprovalId"));

    }

    //if the prefix is null, initialize to empty string
    static String prefixValidation(String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        return prefix;
    }

    //If the viewFields is null, assign as a new map.
    @SuppressWarnings("nullness")
    static Map<String, String> customViewFieldsValidation(Map<String, String> viewFields) {
        // A non-null map is returned as the same instance, so later changes reach the caller's
        // map.
        if (viewFields == null) {
            return new HashMap<>();
        }
        return viewFields;
    }

    //Returns the SQL date type: timestamp with time zone for DateTime, otherwise date.
    static String dateDataType(String typeField) {
        // The match is exact and case-sensitive, so Date or datetime both map to date. A null
        // typeField throws NullPointerException.
        if (typeField.equals("DateTime")) {
            return "timestamp with time zone";
        } else {
            return "date";
        }
    }
}
