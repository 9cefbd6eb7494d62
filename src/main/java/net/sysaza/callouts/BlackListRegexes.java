package net.sysaza.callouts;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.sysaza.utilities.ConfigProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * URL patterns that endpoint calls may never reach: those of the "EndpointBlackListRegexes" setting
 * (separated by ';'), matched case-insensitively anywhere in the URL.
 */
public class BlackListRegexes {

    private final Set<Pattern> blackListedRegexes = new HashSet<>();

    public BlackListRegexes() {
        String configured = ConfigProperties.getProperty(String.class, "EndpointBlackListRegexes", "");
        // split drops empty pieces, blank ones are skipped, and each pattern is trimmed. An
        // invalid pattern throws from the constructor.
        for (String regex : StringUtils.split(configured, ';')) {
            if (StringUtils.isNotBlank(regex)) {
                blackListedRegexes.add(Pattern.compile(regex.trim(), Pattern.CASE_INSENSITIVE));
            }
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Pattern> getBlackListedRegexes() {
        return blackListedRegexes;
    }
}
