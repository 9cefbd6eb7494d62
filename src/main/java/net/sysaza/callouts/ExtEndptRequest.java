/*
 * Holds the configured request definition for an external endpoint and renders it into HTTP
 * request parts. The nested builder collects raw configuration documents, and create() turns
 * headers, query parameters and the body field map into key/value pairs and the secret list into a
 * map. Headers and query parameters resolve against the first populated schema record in the
 * context at row 0. The body is populated by JSONRequestPathHandler and serialized as JSON, and
 * the payload is also recorded on the context.
 */
package net.sysaza.callouts;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.sysaza.callouts.exceptions.NwSysEndpointException;

import org.bson.Document;

public class ExtEndptRequest {

    private String requestSchema;
    private List<ExtEndptKeyValuePair> headers;
    private List<ExtEndptKeyValuePair> queryParams;
    private Document requestBody;
    /**
     * When true, field-map JSON paths carry the "root" prefix and the body is serialized from the
     * "root" list instead of the whole document.
     */
    private boolean rootElementAdded;
    private List<ExtEndptKeyValuePair> fieldMapList;
    private Map<String, String> secretMap;
    
    
    public static class ExtEndptRequestBuilder {
        private String schema;
        private List<Document> headerDocList;
        private List<Document> queryParamsDocList;
        private Document requestBody;
        /**
         * Must not be set to null: create() passes it to setRootElementAdded(boolean), and
         * unboxing null throws NullPointerException.
         */
        private Boolean rootElementAdded = false;
        private List<Document> fieldMapDocList;
        private List<Document> secretList;
        
        public ExtEndptRequestBuilder() {
        }
        
        public ExtEndptRequestBuilder setSchema(String schema) {
            this.schema = schema;
            return this;
        }
        
        public ExtEndptRequestBuilder setHeaderDocList(List<Document> headerDocList) {
            this.headerDocList = headerDocList;
            return this;
        }
        
        public ExtEndptRequestBuilder setQueryParamsDocList(List<Document> queryParamsDocList) {
            this.queryParamsDocList = queryParamsDocList;
            return this;
        }
       
        public ExtEndptRequestBuilder setRequestBody(Document requestBody) {
            this.requestBody = requestBody;
            return this;
        }
        
        public ExtEndptRequestBuilder setRootElementAdded(Boolean rootElementAdded) {
            this.rootElementAdded = rootElementAdded;
            return this;
        }
        
        public ExtEndptRequestBuilder setFieldMapDocList(List<Document> fieldMapDocList) {
            this.fieldMapDocList = fieldMapDocList;
            return this;
        }
        
        public ExtEndptRequestBuilder setSecretList(List<Document> secretList) {
            this.secretList = secretList;
            return this;
        }

        public ExtEndptRequest create() {
            ExtEndptRequest request = new ExtEndptRequest();
            request.setRequestSchema(schema);
            // Each list reads its type name from a different element, and only the field map
            // receives the root prefix.
            request.setHeaders(ExtEndptKeyValuePair.buildList(headerDocList, "ValueType"));
            request.setQueryParams(ExtEndptKeyValuePair.buildList(queryParamsDocList, "QueryParamMappingType"));
            request.setRequestBody(requestBody);
            request.setRootElementAdded(rootElementAdded);
            request.setFieldMapList(ExtEndptKeyValuePair.buildList(fieldMapDocList, "RequestMappingType", rootElementAdded));
            request.setSecretMap(ExtEndptSecret.getSecrets(secretList));
            
            return request;
        }
    }
    
    
    /**
     * Private, so instances exist only through ExtEndptRequestBuilder.create().
     */
    private ExtEndptRequest() {
    };

    //Populates the headers from the key-value pairs, substituting fields from the first populated schema where necessary
    public HttpRequest.Builder getRequestHeaders(HttpRequest.Builder builder, ExtEndptContext endpointCtx) 
            throws NwSysEndpointException {    
        // Stays null when no schema was populated; a FIELD header then fails with the
        // missing-record error rather than being skipped.
        Document firstRecord = null;
        if (!endpointCtx.getPopulatedSchemas().isEmpty()) {
            firstRecord = endpointCtx.getPopulatedSchemas().get(0);
        }
        
        // Reset first so repeated calls do not accumulate; each sent header is appended as
        // "key:value;", for example "Accept:application/json;".
        endpointCtx.setHeaders("");
        if (headers != null && !headers.isEmpty()) {
            for (ExtEndptKeyValuePair header : headers) {
                String value = null;
                Object objValue = header.getValue(endpointCtx, firstRecord, secretMap, 0, requestSchema);
                if (objValue != null) {
                    value = objValue.toString();
                }
                // A header whose value resolves to null is skipped; the HTTP client rejects a null
                // header value.
                if (value == null) {
                    continue;
                }
                // HttpRequest.Builder.header adds a value, so a key configured twice is sent
                // twice.
                builder = builder.header(header.getKey(), value);
                endpointCtx.setHeaders(endpointCtx.getHeaders() +  header.getKey() + ":" + value + ';');
            }
        }
        
        return builder;
    }
    
    /**
     * Returns null when no parameters are configured; otherwise keys are joined raw and values are
     * URL-encoded as UTF-8, so a=1 and b resolving to null give "a=1&b", and a value "x y" is sent
     * as "x+y".
     */
    String getQueryParams(ExtEndptContext endpointCtx) throws NwSysEndpointException {
        Document firstRecord = null;
        if (!endpointCtx.getPopulatedSchemas().isEmpty()) {
            firstRecord = endpointCtx.getPopulatedSchemas().get(0);
        }
        
        String allElements = null;
        if (queryParams != null && !queryParams.isEmpty()) {
            allElements = "";
            for (ExtEndptKeyValuePair listElement: queryParams) {
                Object unEncodedObjValue = listElement.getValue(endpointCtx, firstRecord, secretMap, 0, requestSchema);
                if (unEncodedObjValue != null) {
                    String encodedValue = URLEncoder.encode(unEncodedObjValue.toString(), StandardCharsets.UTF_8);
                    if (encodedValue != null) {
                        allElements = allElements.concat(listElement.getKey() + '=' + encodedValue + '&');
                    }
                } else {
                    //no value, adding only the key
                    allElements = allElements.concat(listElement.getKey() + '&');
                }
            }
            //stripping the trailing & off
            if (allElements.endsWith("&")) {
                allElements = allElements.substring(0, allElements.length()-1);
            }
        }
        return allElements;
    }

    /**
     * A null populated payload produces an empty body. Otherwise the JSON string is sent, and the
     * context records the payload together with a flag saying whether only its "root" list was
     * serialized.
     */
    HttpRequest.BodyPublisher getBodyPublisher(ExtEndptContext endpointCtx) throws NwSysEndpointException {
        Document reqPayload = new JSONRequestPathHandler(endpointCtx, requestBody, fieldMapList, secretMap, requestSchema).populateBody();
        HttpRequest.BodyPublisher bodyPub;
        if (reqPayload == null) {
            bodyPub = HttpRequest.BodyPublishers.noBody();
        } else {
            String bodyString;
            if (rootElementAdded) {
                bodyString = ExtEndptContext.listToJSON(reqPayload.getDocumentList("root"));
                endpointCtx.setRequestPayload(reqPayload, true);
            } else {
                bodyString = reqPayload.toJson();
                endpointCtx.setRequestPayload(reqPayload, false);
            }
            bodyPub = HttpRequest.BodyPublishers.ofString(bodyString);
        }
        return bodyPub;
    }

    
    public String getRequestSchema() {
        return requestSchema;
    }

    List<ExtEndptKeyValuePair> getHeaders() {
        return headers;
    }

    public Document getRequestBody() {
        return requestBody;
    }

    public void setRequestSchema(String requestSchema) {
        this.requestSchema = requestSchema;
    }

    public void setHeaders(List<ExtEndptKeyValuePair> headers) {
        this.headers = headers;
    }

    public void setQueryParams(List<ExtEndptKeyValuePair> queryParams) {
        this.queryParams = queryParams;
    }

    public void setRootElementAdded(boolean rootElementAdded) {
        this.rootElementAdded = rootElementAdded;
    }

    public void setFieldMapList(List<ExtEndptKeyValuePair> fieldMapList) {
        this.fieldMapList = fieldMapList;
    }

    public void setSecretMap(Map<String, String> secretMap) {
        this.secretMap = secretMap;
    }

    public void setRequestBody(Document requestBody) {
        this.requestBody = requestBody;
    }
}
