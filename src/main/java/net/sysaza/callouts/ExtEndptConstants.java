package net.sysaza.callouts;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Field names of EndpointConfig records used by the callouts.
 */
public final class ExtEndptConstants {

    /**
     * The only non-authentication field in the zone-overridable set.
     */
    public static final String ENDPOINT_URL = "EndpointURL";
    /**
     * Label of the authentication type, see {@link net.sysaza.callouts.auth.ExtEndptAuthNType}.
     */
    public static final String AUTHN_TYPE = "EndpointAuthNType";
    /**
     * EndpointSecrets record with the user name and password of basic authentication.
     */
    public static final String AUTHN_SECRET = "EndpointAuthNSecret";
    /**
     * With no authentication type, a non-empty value here selects token authentication.
     */
    public static final String TOKEN_GENERATOR = "EndpointTokenGenerator";
    public static final String OAUTH_CONFIG = "EndpointOAuthConfig";
    public static final String JWT_TOKEN = "EndpointJWToken";

    /**
     * The fields that choose how an endpoint authenticates.
     */
    public static final List<String> AUTH_CONFIG_KEYS = List.of(AUTHN_TYPE, AUTHN_SECRET, TOKEN_GENERATOR,
        OAUTH_CONFIG, JWT_TOKEN);

    /**
     * The EndpointConfig fields a zone may override: the URL and the authentication.
     */
    public static final Set<String> OVERRIDABLE_FIELDS = Stream.concat(Stream.of(ENDPOINT_URL),
        AUTH_CONFIG_KEYS.stream()).collect(Collectors.toUnmodifiableSet());

    private ExtEndptConstants() {
    }
}
