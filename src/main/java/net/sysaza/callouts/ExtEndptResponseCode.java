/*
 * Describes how one response code of an endpoint is handled: which fields to map from the body and
 * whether to retry authentication or the call. readResponseCodes loads EndpointResponseCode
 * metadata rows for a response name, and parseResponseCodes keys them by lower-cased
 * ResponseCodeText. processResponse marks the context handled, throws an authentication or retry
 * exception when a flag and the caller's matching condition both hold, and otherwise wraps the
 * HTTP response.
 */
package net.sysaza.callouts;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.callouts.exceptions.NwAppEndpointAuthNException;
import net.sysaza.callouts.exceptions.NwAppEndpointException;
import net.sysaza.callouts.exceptions.NwAppEndpointRetryException;
import net.sysaza.callouts.exceptions.NwSysEndpointException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ExtEndptResponseCode {

    private List<ExtEndptKeyValuePair> mappedFields;
    private boolean retryAuthentication;
    private boolean retryEndpoint;
    /**
     * Lower-cased code text used in exception messages; null for instances built from a single
     * mapped field.
     */
    private String returnCode;
    /**
     * Tells the metadata query that the filter field EndpointResponseName is text.
     */
    private static final Map<String, NwDataFieldType> endpointResponseFieldTypes = Map.of("EndpointResponseName",
            NwDataFieldType.TEXT);

    private ExtEndptResponseCode(List<Document> mappedFieldsDoc, String returnCode, boolean retryAuthentication,
            boolean retryEndpoint) {
        this.mappedFields = ExtEndptKeyValuePair.buildList(mappedFieldsDoc, "ResponseMappingType");
        this.returnCode = returnCode;
        this.retryAuthentication = retryAuthentication;
        this.retryEndpoint = retryEndpoint;
    }

    /**
     * Both retry flags default to false, so processResponse never throws for such an instance and
     * only maps this one field.
     */
    public ExtEndptResponseCode(ExtEndptKeyValuePair mappedField) {
        this.mappedFields = Collections.singletonList(mappedField);
    }

    static List<Document> readResponseCodes(ExtEndptContext endpointCtx, String responseName) throws NwSysEndpointException {
        String responseCodeTable = "EndpointResponseCode";
        ArrayList<Document> codeList = new ArrayList<>();
        // A null or empty response name returns an empty list without querying.
        if (StringUtils.isNotEmpty(responseName)) {
            String life = endpointCtx.getNwCtx().getLifecycle();
            try (MetadataQuery nwDbQuery = new MetadataQuery()) {
                nwDbQuery.loadSingleData(endpointCtx.getNwCtx(), life, responseCodeTable,
                        "EndpointResponseName", responseName, BdmType.TENANTCOREADMIN,
                        endpointResponseFieldTypes);
                // closeAll runs only when rows were found; the try-with-resources block closes the
                // query in every case.
                if (nwDbQuery.hasNext()) {
                    do {
                        Document code = nwDbQuery.getNextDocument();
                        codeList.add(code);
                    } while (nwDbQuery.hasNext());
                    nwDbQuery.closeAll();
                }
            } catch (NwException e) {
                throw new NwSysEndpointException(endpointCtx, e,
                        NwSysEndpointException.ErrorCode.ENDPOINT_RESPONSE_CODE_READ,
                        responseName);
            }
        }
        return codeList;
    }

    static Map<String, ExtEndptResponseCode> parseResponseCodes(List<Document> codeList) {
        HashMap<String, ExtEndptResponseCode> returnList = new HashMap<>();
        if (codeList != null && !codeList.isEmpty()) {
            for (Document code : codeList) {
                // Codes are lower-cased, so "OK" is stored as "ok" and callers must look up in
                // lower case. A later row with the same code text replaces an earlier one, and a
                // row lacking ResponseCodeText throws NullPointerException.
                String responseCode = code.getString("ResponseCodeText").toLowerCase();
                returnList.put(responseCode, new ExtEndptResponseCode(code.getDocumentList("EndpointResponseFieldMap"),
                        responseCode, code.getBoolean("RetryAuthentication", false),
                        code.getBoolean("RetryEndpoint", false)));
            }
        }
        return returnList;
    }

    /*Builds the endpoint response, parsing the body into the mapped fields unless this is an
    external document store endpoint. Throws when an authentication or endpoint retry applies*/
    public ExternalEndpointResponse processResponse(ExtEndptContext endpointCtx, String endpointName,
            HttpResponse<InputStream> response, String body, boolean retryAuthNFailure, boolean retriesRemain)
            throws NwAppEndpointException {
        endpointCtx.setHandled(true);
        // Checked before the endpoint retry, so when both apply the authentication exception wins.
        if (retryAuthentication && retryAuthNFailure) {
            throw new NwAppEndpointAuthNException(endpointCtx, NwAppEndpointAuthNException.ErrorCode.AUTHN_ERROR_RESPONSE,
                    endpointName, returnCode);
        }
        if (retryEndpoint && retriesRemain) {
            throw new NwAppEndpointRetryException(endpointCtx, NwAppEndpointRetryException.ErrorCode.RETRY_ERROR_RESPONSE,
                    endpointName, returnCode);
        }

        // For an external document store endpoint the body is not parsed and the mapped fields are
        // ignored.
        return endpointCtx.isExternalDocumentStoreEndpoint()
                ? new ExternalDocumentStoreEndpointResponse(response)
                : new LogicBlockExternalEndpointResponse(response,
                        new JSONResponsePathHandler(endpointCtx, body, mappedFields).populateDocList());
    }

}
