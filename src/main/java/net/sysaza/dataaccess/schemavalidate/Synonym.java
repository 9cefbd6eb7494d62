/*
 * Immutable record of a field synonym, read from a BSON Document: its labels, family and module
 * lists, application name, help text and field qualifier. ofList maps a list of such Documents
 * through of, which reads each key and builds the qualifier from the same Document and data item.
 * isDefaultSynonym tells whether the synonym lacks any family, module, application or table
 * scoping.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.NwCollectionUtils;
import net.sysaza.utilities.NwDocumentUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public record Synonym(String label,
                      String shortLabel,
                      List<String> families,
                      List<String> modules,
                      String applicationName,
                      String helpText,
                      FieldQualifier field) {

    /**
     * Document keys read by of; the application name is read with the literal key
     * "ApplicationName" instead.
     */
    public static final String HELP_TEXT = "HelpText";
    public static final String LABEL_KEY = "Label";
    public static final String SHORT_LABEL = "ShortLabel";
    public static final String SYN_FAMILY = "SynFamily";
    public static final String SYN_MODULE = "SynModule";

    /**
     * A null list gives null, not an empty list. Null entries are dropped, so the result can be
     * shorter than the input.
     */
    public static @Nullable List<Synonym> ofList(@Nullable List<Document> list, String dataItem) {
        if (list == null) {
            return null;
        }
        return NwCollectionUtils.safeUnmodifiableList(list.stream()
                .filter(Objects::nonNull)
                .map(syn -> of(syn, dataItem))
                .toList());
    }

    public static @NonNull Synonym of(Document doc, String dataItem) {
        return new Synonym(
                doc.getString(LABEL_KEY),
                doc.getString(SHORT_LABEL),
                NwDocumentUtils.safeTypeList(doc.getList(SYN_FAMILY), String.class),
                NwDocumentUtils.safeTypeList(doc.getList(SYN_MODULE), String.class),
                doc.getString("ApplicationName"),
                doc.getString(HELP_TEXT),
                FieldQualifierUtils.buildFromSynonym(doc, dataItem)
        );
    }

    /**
     * True only when families and modules are empty, applicationName is empty or null, and field
     * is null or has empty joinTable, tableLookup and subtable. For example, a synonym with
     * SynModule ["X"] is not default.
     */
    public boolean isDefaultSynonym() {
        if (!families.isEmpty()) {
            return false;
        }
        if (!modules.isEmpty()) {
            return false;
        }
        if (StringUtils.isNotEmpty(applicationName)) {
            return false;
        }
        if (field != null) {
            if (StringUtils.isNotEmpty(field.joinTable())) {
                return false;
            }
            if (StringUtils.isNotEmpty(field.tableLookup())) {
                return false;
            }
            if (StringUtils.isNotEmpty(field.subtable())) {
                return false;
            }
        }
        return true;
    }
}
