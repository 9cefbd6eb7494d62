package net.sysaza.callouts.auth;

import java.net.http.HttpRequest;

import net.sysaza.callouts.ExtEndptContext;

/**
 * Class ExtEndptAuthNone is the default authentication session handler for
 * endpoints that do not require authentication.
 */
public class ExtEndptAuthNone implements ExtEndptAuth {

    /**
     * Leaves the request unchanged and has no session or name.
     */
    @Override
    public HttpRequest.Builder generateHeader(ExtEndptContext endpointCtx, String endpointName, HttpRequest.Builder builder) {
        return builder;
    }

    @Override
    public String establishSession(ExtEndptContext endpointCtx) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }


}
