package net.sysaza.callouts;

import java.io.InputStream;
import java.net.http.HttpResponse;

/**
 * Endpoint response for the external document store: the body is left unread, as the document's
 * content stream.
 */
public record ExternalDocumentStoreEndpointResponse(HttpResponse<InputStream> response) implements ExternalEndpointResponse {

    @Override
    public HttpResponse<InputStream> getResponse() {
        // The body stream is returned unread; whoever reads it must also close it.
        return this.response;
    }
}
