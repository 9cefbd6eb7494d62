package net.sysaza.migration.metadata;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The table literal here and PERSISTED_TABLE_NAME are separate strings, so an edit to one does not
 * carry to the other.
 */
@NwDataEnabled(table = "EndpointConfigTransfer")
public class EndpointConfigTransferSub {
    public static final String PERSISTED_TABLE_NAME = "EndpointConfigTransfer";
    public static final String ENDPOINT_NAME = "EndpointName";
    public static final String INCLUDE_ENDPOINT_RESPONSE = "IncludeEndpointResponse";
    public static final String INCLUDE_TABLES = "IncludeTables";
    public static final String INCLUDE_DATA_ITEMS = "IncludeDataItems";

    @NwDataField(key = EndpointConfigTransferSub.ENDPOINT_NAME, type = NwDataFieldType.TEXT)
    private String endpointName;

    /**
     * The flags are boxed Booleans that start as false, so a new instance reports false rather
     * than null; a setter can still store null, and unboxing that into a boolean throws
     * NullPointerException.
     */
    @NwDataField(key = EndpointConfigTransferSub.INCLUDE_ENDPOINT_RESPONSE, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeEndpointResponse = false;

    @NwDataField(key = EndpointConfigTransferSub.INCLUDE_TABLES, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeTables = false;

    @NwDataField(key = EndpointConfigTransferSub.INCLUDE_DATA_ITEMS, type = NwDataFieldType.TRUEFALSE)
    private Boolean includeDataItems = false;

    public String getEndpointName() {
        return endpointName;
    }

    /**
     * Returns this so calls chain, as in new
     * EndpointConfigTransferSub().setEndpointName(name).setIncludeTables(true), which leaves the
     * other two flags at false.
     */
    public EndpointConfigTransferSub setEndpointName(String value) {
        this.endpointName = value;
        return this;
    }

    public Boolean getIncludeEndpointResponse() {
        return includeEndpointResponse;
    }

    public EndpointConfigTransferSub setIncludeEndpointResponse(Boolean value) {
        this.includeEndpointResponse = value;
        return this;
    }

    public Boolean getIncludeTables() {
        return includeTables;
    }

    public EndpointConfigTransferSub setIncludeTables(Boolean value) {
        this.includeTables = value;
        return this;
    }

    public Boolean getIncludeDataItems() {
        return includeDataItems;
    }

    public EndpointConfigTransferSub setIncludeDataItems(Boolean value) {
        this.includeDataItems = value;
        return this;
    }

    public Document toDoc() throws NwException {
        return NwDataUtils.objectToDocument(this);
    }

    public static EndpointConfigTransferSub fromDoc(Document doc) throws NwException {
        return NwDataUtils.documentToObject(EndpointConfigTransferSub.class, doc);
    }

    /**
     * Passes only the class, so the result is the same for every instance whatever its field
     * values.
     */
    public String getTable() throws NwException {
        return NwDataUtils.getPersistenceTable(EndpointConfigTransferSub.class);
    }
}
