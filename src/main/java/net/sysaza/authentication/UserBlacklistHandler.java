package net.sysaza.authentication;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Users deactivated while this server runs (e.g. locked out after failed sign-ins). Their tokens
 * are refused until the user is activated again, even though the tokens themselves have not
 * expired. User names are compared ignoring case.
 */
public final class UserBlacklistHandler {

    /**
     * Held only in this server's memory: it is empty after a restart and not shared with other
     * servers.
     */
    private static final Set<String> BLACKLISTED_USERS = ConcurrentHashMap.newKeySet();

    private UserBlacklistHandler() {
    }

    public static boolean isUserBlackListed(String userName) {
        // Null and empty names are never blacklisted. Locale.ROOT keeps lower-casing the same on
        // every server locale; under a Turkish locale "I" would become a dotless "ı".
        return !StringUtils.isEmpty(userName) && BLACKLISTED_USERS.contains(userName.toLowerCase(Locale.ROOT));
    }

    public static void addUserToBlacklist(String userName) {
        if (StringUtils.isEmpty(userName)) {
            return;
        }
        BLACKLISTED_USERS.add(userName.toLowerCase(Locale.ROOT));
        NwServerLogger.info(() -> "User added to the blacklist: " + userName);
    }

    /**
     * Called when the user is activated again.
     */
    public static void removeUserFromBlacklist(@NonNull NwContext nwCtx, String userName) {
        // Logs only when the user was actually on the list.
        if (!StringUtils.isEmpty(userName) && BLACKLISTED_USERS.remove(userName.toLowerCase(Locale.ROOT))) {
            NwServerLogger.info(() -> "User removed from the blacklist: " + userName + " by " + nwCtx.getUser());
        }
    }
}
