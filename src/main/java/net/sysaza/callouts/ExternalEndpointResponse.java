package net.sysaza.callouts;

import java.io.InputStream;
import java.net.http.HttpResponse;

/**
 * Result of an external endpoint call.
 */
public interface ExternalEndpointResponse {

    /**
     * @return the raw HTTP response
     */
    HttpResponse<InputStream> getResponse();
}
