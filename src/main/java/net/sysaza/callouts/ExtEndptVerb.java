package net.sysaza.callouts;

/**
 * HTTP method of an endpoint, as stored in EndpointVerb.
 */
public enum ExtEndptVerb {
    GET, PUT, POST, PATCH, DELETE;

    /**
     * Matches the method name ignoring case; null or an unknown name gives null.
     */
    public static ExtEndptVerb fromString(String verb) {
        // equalsIgnoreCase is false for a null argument, so a null verb matches nothing and falls
        // through to null.
        for (ExtEndptVerb value : values()) {
            if (value.name().equalsIgnoreCase(verb)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return the HTTP method name, e.g. "PATCH"
     */
    public String getString() {
        return name();
    }
}
