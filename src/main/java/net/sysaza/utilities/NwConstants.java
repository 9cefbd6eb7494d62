package net.sysaza.utilities;

import java.util.Locale;

/**
 * Constants shared across the server.
 */
public final class NwConstants {

    /**
     * The locale of server-side texts (logs, and messages with no user locale): en-US.
     */
    public static final Locale DEFAULT_LOCALE = Locale.US;

    private NwConstants() {
    }
}
