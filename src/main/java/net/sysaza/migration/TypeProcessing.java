package net.sysaza.migration;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The type-specific processing of one migration run. When the run processes dependencies, each
 * object copied adds the objects it depends on to the run's transfer manifests, which the later
 * transfer steps of the same run pick up: the security group of applications, tables, logic
 * blocks and settings; the referential integrity of tables; the lookup, validation and format of
 * data items (each as the run's flags allow); the relationships of roles and documentation units.
 */
final class TypeProcessing {

    /**
     * The field holding the security group, per table.
     */
    private static final Map<String, String> SECURITY_GROUP_FIELDS = Map.of("Applications", "ApplicationSecurityGroup",
        "TableSchemas", "TableSecurityGroup", "LogicBlocks", "LogicBlockSecurityGroup", "AppSettings", "SecurityGroup");

    private final MigrationContext migCtx;
    private final TransferManifests transferManifests;

    TypeProcessing(@NonNull MigrationContext migCtx, @NonNull Migration migration,
            @NonNull TransferManifests transferManifests) {
        this.migCtx = Objects.requireNonNull(migCtx, "migCtx is required for TypeProcessing");
        // Checked but not kept; nothing in this class uses it.
        Objects.requireNonNull(migration, "migration is required for TypeProcessing");
        this.transferManifests = Objects.requireNonNull(transferManifests,
            "transferManifests is required for TypeProcessing");
    }

    /**
     * Adds the dependencies of the object doc of the table; copyEntry is the transfer entry it is
     * copied for.
     */
    void process(@NonNull String table, @NonNull Document doc, @NonNull Document copyEntry) {
        // Boolean.TRUE.equals treats a null flag as off, the same as false.
        if (!Boolean.TRUE.equals(migCtx.isProcessDependencies())) {
            return;
        }
        // Only the four tables in SECURITY_GROUP_FIELDS carry a security group. Other tables get
        // null and skip this step.
        String securityGroupField = SECURITY_GROUP_FIELDS.get(table);
        if (securityGroupField != null) {
            add(transferManifests.secGroups, "SecurityGroup", doc.getString(securityGroupField));
        }
        switch (table) {
            case "TableSchemas":
                // The table's own name becomes a RefBaseTable entry, which pulls in the
                // referential integrity records based on it.
                add(transferManifests.referentialList, "RefBaseTable", doc.getString("TableSchema"));
                break;
            case "DataItems":
                if (Boolean.TRUE.equals(migCtx.isDataItemLookups())) {
                    add(transferManifests.lookups, "LookupName", doc.getString("LookupName"));
                }
                if (Boolean.TRUE.equals(migCtx.isDataItemValidations())) {
                    add(transferManifests.validations, "Validation", doc.getString("Validation"));
                }
                if (Boolean.TRUE.equals(migCtx.isDataItemFormats())) {
                    add(transferManifests.formats, "FieldFormat", doc.getString("FieldFormat"));
                }
                break;
            case "Roles":
                // The role's own name is stored under the ParentRoleName key.
                add(transferManifests.roleRelationships, "ParentRoleName", doc.getString("Role"));
                break;
            case "DocV2ContentUnits":
                add(transferManifests.docRelationships, "DocV2Primary", doc.getString("DocContentUnitName"));
                break;
            default:
                break;
        }
    }

    private static void add(Collection<Document> manifest, String key, String value) {
        // Null or empty values add nothing, and an entry equal to one already present is skipped,
        // so each dependency is listed once per run.
        Document entry = new Document(key, value);
        if (StringUtils.isNotEmpty(value) && !manifest.contains(entry)) {
            manifest.add(entry);
        }
    }
}
