package net.sysaza.utilities;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds a client link that opens an application (a drill link):
 * &lt;client URL&gt;/#/drilllink?NwDrillZone=..&amp;NwDrillLifecycle=..&amp;NwDrillApplication=..&amp;NwDrillForm=..
 * followed by the tenant and the parameters that were set.
 */
public final class DrillLinkBuilder {

    /**
     * The form of the application that the link opens.
     */
    public enum DrillLinkFormType {
        /**
         * The constant names go into the link as written, through name(), so renaming one changes
         * the links built.
         */
        container,
        detail,
        headerdetail,
        debugger
    }

    /**
     * Insertion order fixes the order of the query: the four drill entries first, then tenant and
     * parameters as first set. Setting a name again replaces its value but keeps its place.
     */
    private final Map<String, String> query = new LinkedHashMap<>();

    public DrillLinkBuilder(@NonNull String application, @NonNull DrillLinkFormType formType, String lifecycle,
            String zone) {
        query.put("NwDrillZone", zone);
        query.put("NwDrillLifecycle", lifecycle);
        query.put("NwDrillApplication", application);
        query.put("NwDrillForm", formType.name());
    }

    public @NonNull DrillLinkBuilder setTenant(@Nullable String tenant) {
        query.put("NwDrillTenant", tenant);
        return this;
    }

    public @NonNull DrillLinkBuilder setParam(@NonNull String name, @Nullable String value) {
        // A name already used, such as NwDrillTenant, is overwritten; a null value leaves the
        // entry out of the link.
        query.put(name, value);
        return this;
    }

    /**
     * @return the link under the client URL; entries without a value are left out
     */
    public @NonNull String toLink(@NonNull String clientUrl) {
        final StringBuilder link = new StringBuilder(clientUrl).append("/#/drilllink");
        char separator = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getValue() != null) {
                // Only the value is URL-encoded, and a space becomes +; names go in as given. The
                // first entry with a value gets ?, so a null zone moves ? to the next entry.
                link.append(separator).append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        return link.toString();
    }
}
