/*
 * Extracts the names of subreports referenced in JRXML text.
 */
package net.sysaza.reporting.runner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods to process report files
 */
public class NwJrxmlUtils {
    
    /**
     * Captures the text between repo: and .jrxml, so repo:sales/detail.jrxml yields sales/detail.
     * The set drops duplicates, and the returned view is read-only.
     */
    private static final Pattern subReportPattern = Pattern.compile("repo:(.*)\\.jrxml");
    
    private NwJrxmlUtils() {
        
    }
    
    public static Collection<String> getSubReportReferences(String jrxml) {
        Matcher m = subReportPattern.matcher(jrxml);
        Set<String> subReports = new HashSet<>();
        
        while (m.find()) {
            subReports.add(m.group(1));
        }
        
        return Collections.unmodifiableSet(subReports);
    }
}
