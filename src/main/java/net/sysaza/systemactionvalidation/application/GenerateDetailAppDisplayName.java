/*
 * Fills in a missing display name on each entry of a document's detail applications list. The name
 * comes from the entry's application name: a leading namespace is removed, then the name is split
 * into space-separated words at case and digit boundaries. Entries that already have a non-empty
 * display name are left as they are. The document is changed in place, so the caller must set the
 * namespace before calling processAppDetails.
 */
package net.sysaza.systemactionvalidation.application;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.DataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class GenerateDetailAppDisplayName {
    /**
     * Splits before an uppercase letter or digit that follows a lowercase letter, or before an
     * uppercase letter followed by a lowercase one, so "CustomerOrderID" gives "Customer Order ID"
     * and "HTMLParser" gives "HTML Parser".
     */
    private static final String CAMEL_CASE_REGEX = "(?<!(^|[A-Z0-9]))(?=[A-Z0-9])|(?<!^)(?=[A-Z0-9][a-z])";
    private static final String DETAIL_APPLICATIONS_SUB = "DetailApplications";
    private static final String DETAIL_APP_NAME = "DetailApplication";
    private static final String DETAIL_APP_DISPLAY = "DisplayName";

    private String nameSpace;

    public GenerateDetailAppDisplayName setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
        return this;
    }

    /**
     * Each iteration overwrites the flag, so the result reflects only the last entry; with no
     * entries it stays false.
     */
    public boolean processAppDetails(Document doc) {
        List<Document> detailApps = DataUtils.getDocList(doc, DETAIL_APPLICATIONS_SUB, new ArrayList<>());
        boolean processed = false;
        for (Document detailApp : detailApps) {
            processed = processDetail(detailApp);
        }
        return processed;
    }

    private boolean processDetail(Document detailDoc) {
        String displayName = detailDoc.getString(DETAIL_APP_DISPLAY);
        if (StringUtils.isNotEmpty(displayName))
            return false;
        String appName = detailDoc.getString(DETAIL_APP_NAME);
        String scrubbedName = scrubNameSpace(appName);
        String newDisplayName = generateDisplayName(scrubbedName);
        detailDoc.put(DETAIL_APP_DISPLAY, newDisplayName);
        return true;
    }

    /**
     * With a namespace of "abc", "abcOrderLine" becomes "OrderLine". replaceFirst treats the
     * namespace as a regular expression.
     */
    private String scrubNameSpace(String appName) {
        if (StringUtils.isAnyEmpty(nameSpace, appName))
            return appName;
        if (appName.startsWith(nameSpace))
            appName = appName.replaceFirst(nameSpace, "");
        return appName;
    }

    public static String generateDisplayName(String appName) {
        if (StringUtils.isEmpty(appName))
            return "";
        return String.join(" ", appName.split(CAMEL_CASE_REGEX));
    }
}
