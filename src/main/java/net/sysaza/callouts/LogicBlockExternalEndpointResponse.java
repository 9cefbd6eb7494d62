package net.sysaza.callouts;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.List;

import org.bson.Document;

/**
 * Endpoint response record that also carries the document list for a logic block.
 */
public record LogicBlockExternalEndpointResponse(HttpResponse<InputStream> response, List<Document> populateDocList) implements ExternalEndpointResponse {
    /**
     * Returns the raw HTTP response whose body is an unread stream.
     */
    @Override
    public HttpResponse<InputStream> getResponse() {
        return this.response;
    }

    /**
     * Returns the documents mapped from the response for the logic block.
     */
    public List<Document> getLogicBlockResponse() {
        return this.populateDocList;
    }
}
