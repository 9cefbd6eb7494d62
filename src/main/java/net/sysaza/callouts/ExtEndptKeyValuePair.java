/*
 * Turns configuration documents into key/value entries and resolves each entry's runtime value for
 * an outbound call. buildList reads a type name from an element the caller chooses, and the
 * constructor maps that name onto the Type enum. At request time getValue switches on the type:
 * token variants come from the context, secrets from the secret map, fields from a record document
 * (with subtable rows addressed by an underscore-separated name), and anything else returns the
 * stored value. Field lookups consult the schema's data dictionary, so a Double held by a Number
 * item with zero precision comes back as a long.
 */
package net.sysaza.callouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds a key value pair, used in building different wrapper classes.
 *
 */
public class ExtEndptKeyValuePair {
    /**
     * Selects the strategy getValue uses to produce the entry's runtime value.
     */
    public enum Type {
        CONSTANT, FIELD, TOKEN, BEARER_TOKEN, AUTH_TOKEN, SECRET, INTEGRATION_CONFIG
    }
    
    private String key;
    private Type type;
    /**
     * Holds a literal constant, a field or JSON path name, or a secret name, depending on type.
     */
    private String value;
    private static final String BEARER = "Bearer ";
    private static final String AUTHTOKEN = "AuthToken ";
    
    //builds a list of key value pairs from the given list of documents
    public static List<ExtEndptKeyValuePair> buildList(List<Document> keyValueListDoc, String typeElement) {
        return buildList(keyValueListDoc, typeElement, false);
    }
    
    /**
     * Returns an empty list for a null or empty input. A document holding EndpointKey becomes
     * EndpointKey/EndpointValue; any other becomes SchemaField/JSONPath. The "root" prefix is
     * joined to JSONPath with no separator (path "x" becomes "rootx") and is never applied to
     * EndpointValue.
     */
    public static List<ExtEndptKeyValuePair> buildList(List<Document> keyValueListDoc, String typeElement, boolean addRootElement) {
        String prefix = "";
        if (addRootElement) {
            prefix = "root";
        }
        ArrayList<ExtEndptKeyValuePair> returnList = new ArrayList<>();
        if (keyValueListDoc != null && !keyValueListDoc.isEmpty()) {
            for (Document keyValueDoc: keyValueListDoc) {
                // The type element must be present: a null type reaches the constructor's String
                // switch, which throws NullPointerException on null.
                String valueType = keyValueDoc.getString(typeElement);
                if (keyValueDoc.containsKey("EndpointKey")) {
                    returnList.add(new ExtEndptKeyValuePair(keyValueDoc.getString("EndpointKey"),
                            keyValueDoc.getString("EndpointValue"), valueType));
                } else {
                    returnList.add(new ExtEndptKeyValuePair(keyValueDoc.getString("SchemaField"),
                            prefix + keyValueDoc.getString("JSONPath"), valueType));
                }
            }
        }
        return returnList;
    }
    
    public ExtEndptKeyValuePair(String key, String value, String type) {
        this.key = key;
        this.value = value;
        // "Field" and "Path" both yield FIELD; any unrecognised name falls to the default label
        // shared with "Constant", since Java matches labels regardless of their order in the
        // switch.
        switch (type) {
            case ("Field"): case ("Path"):
                this.type = Type.FIELD;
                break;
            case ("Constant"): default:
                this.type = Type.CONSTANT;
                break;
            case ("Token"):
                this.type = Type.TOKEN;
                break;
            case ("Bearer Token"):
                this.type = Type.BEARER_TOKEN; 
                break;
            case ("Auth Token"):
                this.type = Type.AUTH_TOKEN; 
                break;
            case ("Secret"):
                this.type = Type.SECRET;
                break;
            case ("Integration Config"):
                this.type = Type.INTEGRATION_CONFIG;
                break;
        }
    }
    
    public String getKey() {
        return this.key;
    }
    
    public Type getType() {
        return this.type;
    }
    
    public String getValue() {
        return this.value;
    }

    public Object getValue(ExtEndptContext endpointCtx, Document populatedSchema, Map<String, String> secretMap, int index, String schemaName) 
            throws NwSysEndpointException {
        return getValue(endpointCtx, populatedSchema, secretMap, index, schemaName, false);
    }

    /**
     * fieldNameIsKey picks the key instead of the value as the name used for secret and field
     * lookups; index and schemaName matter only for FIELD entries.
     */
    public Object getValue(ExtEndptContext endpointCtx, Document populatedSchema, Map<String, String> secretMap, 
            int index, String schemaName, boolean fieldNameIsKey)
            throws NwSysEndpointException {
        String fieldName;
        if (fieldNameIsKey) {
            fieldName = key;
        } else {
            fieldName = value;
        }
        switch (type) {
            case TOKEN:
                return endpointCtx.getToken();
            case BEARER_TOKEN:
                // The prefix includes its trailing space, so a token "abc" yields "Bearer abc";
                // AUTH_TOKEN works the same with "AuthToken ".
                return BEARER + endpointCtx.getToken();
            case AUTH_TOKEN:
                return  AUTHTOKEN + endpointCtx.getToken();
            case SECRET:
                return ExtEndptSecret.getSecretReference(endpointCtx,
                        secretMap, fieldName);
            case FIELD:
                return getFieldOrSubfieldValue(endpointCtx, fieldName, populatedSchema, index, schemaName);
            default:
                // CONSTANT and INTEGRATION_CONFIG both return the stored value unchanged.
                return value;
        }
    }
    
    //Handles field values and subfield values by table_field naming convention
    private static Object getFieldOrSubfieldValue(@NonNull ExtEndptContext endpointCtx,
            String fieldName, @Nullable Document record, int index, @Nullable String schemaName) 
            throws NwSysEndpointException {
        // A FIELD entry with no record fails here instead of resolving to null.
        if (record == null) {
            throw new NwSysEndpointException(endpointCtx,
                    NwSysEndpointException.ErrorCode.MISSING_RECORD_FOR_FIELD_SUBSTITUTION,
                    fieldName, schemaName);
        }
        Object returnValue;
        returnValue = null;
        // Splits at the first underscore: "Lines_Amount" reads field "Amount" from row index of
        // list "Lines", and "A_B_C" reads "B_C" from list "A". A missing list or an index past its
        // end leaves the result null.
        if (fieldName.contains("_")) {
            //subtable record
            String subtableName = fieldName.substring(0, fieldName.indexOf('_'));
            List<Document> subtableList = record.getDocumentList(subtableName);
            if (subtableList != null && subtableList.size() > index) {
                String subtableFieldName = fieldName.substring(fieldName.indexOf('_')+1);
                returnValue = subtableList.get(index).get(subtableFieldName);
                // The subtable name, not the request schema, is passed as the schema for the
                // dictionary lookup.
                DataDictBuilder dataItem = getDataItem(endpointCtx, subtableFieldName, subtableName);
                // longValue truncates toward zero, so 12.0 and 12.7 both become 12L; the
                // conversion is skipped when no dictionary item is found.
                if (returnValue instanceof Double && dataItem != null && dataItem.getDataItemType() == DataItemType.Number && dataItem.getDataPrecision()==0) {
                    returnValue = ((Double) returnValue).longValue();
                }
            }
        } else {
            returnValue = record.get(fieldName);
            DataDictBuilder dataItem = getDataItem(endpointCtx, fieldName, schemaName);
            if (returnValue instanceof Double && dataItem != null && dataItem.getDataItemType() == DataItemType.Number && dataItem.getDataPrecision()==0) {
                returnValue = ((Double) returnValue).longValue();
            }
        }
        return returnValue;
    }
    
    /**
     * Returns null when no schema name is given, which disables the numeric conversion. Each call
     * creates a new BdmProcessor, and an NwException is rethrown as ENDPOINT_REQUEST_TABLE.
     */
    private static @Nullable DataDictBuilder getDataItem(@NonNull ExtEndptContext endpointCtx,
            @NonNull String fieldName, @Nullable String schemaName)
            throws NwSysEndpointException {
        if (schemaName != null) {
            try {
                BdmProcessor bdm = BdmProcessor.createBdmProcessor(endpointCtx.getNwCtx(), schemaName);
                return bdm.getDataItem(fieldName);
            } catch (NwException ex) {
                throw new NwSysEndpointException(endpointCtx, ex, true, NwSysEndpointException.ErrorCode.ENDPOINT_REQUEST_TABLE,
                        schemaName);
            }
        }
        return null;
    }
}
