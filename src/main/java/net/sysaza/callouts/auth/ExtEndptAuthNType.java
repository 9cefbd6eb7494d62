/*
 * Maps each authentication method to its display label, and fromString turns a label back into its
 * constant.
 */
package net.sysaza.callouts.auth;

/**
 * Enum ExtEndptAuthNType is an enumeration for the authentication methods needed
 * when making a call to an external endpoint.
 */
public enum ExtEndptAuthNType {
    BASIC("Basic Auth"),
    NONE("No Auth"),
    TOKEN("Token"),
    OAUTH("OAuth 2.0"),
    JWT("JSON Web Token");

    private final String authNType;

    private ExtEndptAuthNType(String authNType) {
        this.authNType = authNType;
    }

    /**
     * Matching is exact and case-sensitive against the labels; null or an unknown label yields
     * null rather than an exception.
     */
    public static ExtEndptAuthNType fromString(String verb) {
        if (verb != null) {
            switch(verb){
                case "Basic Auth":
                    return BASIC;
                case "No Auth":
                    return NONE;
                case "Token":
                    return TOKEN;
                case "OAuth 2.0":
                    return OAUTH;
                case "JSON Web Token":
                    return JWT;
            }
        }
        return null;
    }

    public String getAuthNType() {
        return this.authNType;
    }
}
