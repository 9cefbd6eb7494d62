/*
 * Holds one stored data transform definition: its name, the logic block it runs, its primary
 * table, an optional dependency on another transform, a family group, an input record name, a
 * bulk-audit eligibility flag, and the tables it reads and modifies. Annotated fields map to
 * stored keys. The two table lists are stored as subtables of one-key documents. Callers use them
 * as string sets through getters that build and cache a set from the documents on first call, and
 * the setters rebuild both the document list and the cache so the two stay in step. Instances come
 * from the no-argument constructor or from the nested Builder.
 */
package net.sysaza.logicblocks.datatransform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.metadata.objects.NwLoadableCloudAdminObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * An individual logic block entry for the Data Transform framework.
 * Includes everything needed to perform the logic block execution.
 */
@NwDataEnabled(table = "DataTransforms", uniqueKey = DataTransform.DATA_TRANSFORM_NAME_KEY)
public class DataTransform extends NwLoadableCloudAdminObject<DataTransform> {
        /**
         * Field-type map built once by NwDataUtils from this class when the class is initialised.
         */
        protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(DataTransform.class);

        /**
         * Stored key names; DATA_TRANSFORM_TABLE_KEY is also the single key inside each subtable
         * document of the read and modified lists.
         */
        public static final String DATA_TRANSFORM_NAME_KEY = "TransformName";
        public static final String DATA_TRANSFORM_LB_KEY = "LogicBlockLookup";
        public static final String DATA_TRANSFORM_TABLE_KEY = "TableSchema";
        public static final String DATA_TRANSFORM_DEPENDENCY_KEY = "DataTransformDependency";
        public static final String DATA_TRANSFORM_MODIFIED_KEY = "TablesModified";
        public static final String DATA_TRANSFORM_READ_KEY = "TablesRead";
        public static final String FAMILY_KEY = "SystemGroup";
        public static final String INPUT_RECORD_KEY = "InputRecord";

        /**
         * Flag to indicate whether or not to allow this transform to be run in
         * bulk audit mode.
         *
         * Note: a transform only runs in bulk audit mode when this flag is set
         * *and* the execution plan requests bulk audit; otherwise standard
         * audit logic is used.
         */
        public static final String BULK_AUDIT_ELIGIBLE = "BulkAuditEligible";

        @NwDataField(key = DATA_TRANSFORM_NAME_KEY, type = NwDataFieldType.TEXT)
        private String transformName;

        @NwDataField(key = DATA_TRANSFORM_LB_KEY, type = NwDataFieldType.TEXT)
        private String lbName;

        @NwDataField(key = DATA_TRANSFORM_TABLE_KEY, type = NwDataFieldType.TEXT)
        private String tableName;

        @NwDataField(key = DATA_TRANSFORM_DEPENDENCY_KEY, type = NwDataFieldType.TEXT)
        private String dependencyName;

        @NwDataField(key = DATA_TRANSFORM_MODIFIED_KEY, type = NwDataFieldType.SUBTABLE)
        private List<Document> tablesModifiedDocList;

        @NwDataField(key = DATA_TRANSFORM_READ_KEY, type = NwDataFieldType.SUBTABLE)
        private List<Document> tablesReadDocList;

        @NwDataField(key = FAMILY_KEY, type = NwDataFieldType.TEXT)
        private String family;

        @NwDataField(key = INPUT_RECORD_KEY, type = NwDataFieldType.TEXT)
        private String inputRecordName;

        /**
         * Defaults to false, so a transform is bulk-audit eligible only when a stored value, the
         * setter or the builder sets it.
         */
        @NwDataField(key = BULK_AUDIT_ELIGIBLE, type = NwDataFieldType.TRUEFALSE)
        private boolean bulkAuditEligible = false;

        /**
         * Cache of names derived from tablesModifiedDocList, where null means not yet built; it
         * has no field annotation, so only the document list is mapped to a stored key.
         */
        private Set<String> tablesModified;

        /**
         * Cache derived from tablesReadDocList, following the same null-means-unbuilt rule.
         */
        private Set<String> tablesRead;

        /**
         * Leaves every field at its default; both table caches stay null until a getter builds
         * them.
         */
        public DataTransform() {
        }

        /**
         * Private constructor, construct an instance from a builder
         */
        private DataTransform(final Builder builder) {
                this.transformName = builder.transformName;
                this.lbName = builder.lbName;
                this.tableName = builder.tableName;

                // Each table name becomes a one-key document, and a null collection yields an
                // empty list rather than null. The caches stay null, so the first getter call
                // derives them from these lists.
                this.tablesModifiedDocList = new ArrayList<>();
                if (builder.modifiedTableNames != null) {
                        builder.modifiedTableNames.forEach(table -> this.tablesModifiedDocList.add(new Document(DATA_TRANSFORM_TABLE_KEY, table)));
                }
                this.tablesReadDocList = new ArrayList<>();
                if (builder.readTableNames != null) {
                        builder.readTableNames.forEach(table -> this.tablesReadDocList.add(new Document(DATA_TRANSFORM_TABLE_KEY, table)));
                }

                this.dependencyName = builder.dependency;
                this.family = builder.family;
                this.inputRecordName = builder.inputRecordName;
                this.bulkAuditEligible = builder.bulkAuditEligible;
        }

        public String getLbName() {
                return lbName;
        }

        public String getTableName() {
                return tableName;
        }

        public String getTransformName() {
                return transformName;
        }

        public String getDependencyName() {
                return dependencyName;
        }

        public String getFamily() {
                return family;
        }

        public String getInputRecordName() {
                return inputRecordName;
        }

        public boolean isBulkAuditEligible() {
                return bulkAuditEligible;
        }

        public void setBulkAuditEligible(final boolean bulkAuditEligible) {
                this.bulkAuditEligible = bulkAuditEligible;
        }

        /**
         * Builds the set once, skipping null documents and entries whose table name is null or
         * empty, then returns the same cached, mutable set on later calls. For example, the
         * documents {TableSchema:"A"}, null, {TableSchema:""} and {TableSchema:"A"} give {"A"},
         * and an empty or null list gives an empty set.
         */
        public Set<String> getTablesModified() {
                if (tablesModified == null) {
                        tablesModified = new HashSet<>();
                        if (!CollectionUtils.isEmpty(tablesModifiedDocList)) {
                                tablesModifiedDocList.stream()
                                        .filter(Objects::nonNull)
                                        .filter(tableModifiedEntry -> !StringUtils.isEmpty(tableModifiedEntry.getString(DATA_TRANSFORM_TABLE_KEY)))
                                        .forEach(table -> tablesModified.add(table.getString(DATA_TRANSFORM_TABLE_KEY)));
                        }
                }
                return tablesModified;
        }

        /**
         * Replaces the document list and the cache together, copying the argument so later changes
         * to the caller's set are not seen here. A null argument leaves an empty list and a null
         * cache, so the next getter call returns an empty set.
         */
        public void setTablesModified(final Set<String> tablesModified) {
                tablesModifiedDocList = new ArrayList<>();
                this.tablesModified = null;
                if (tablesModified != null) {
                        tablesModified.forEach(table -> tablesModifiedDocList.add(new Document(DATA_TRANSFORM_TABLE_KEY, table)));
                        this.tablesModified = new HashSet<>(tablesModified);
                }
        }

        /**
         * Same derivation as getTablesModified, with one difference: when the document list is
         * null or empty and tableName is non-empty, the set holds tableName alone. So a transform
         * with tableName "Orders" and no read entries reports {"Orders"}.
         */
        public Set<String> getTablesRead() {
                if (tablesRead == null) {
                        tablesRead = new HashSet<>();
                        if (!CollectionUtils.isEmpty(tablesReadDocList)) {
                                tablesReadDocList.stream()
                                        .filter(Objects::nonNull)
                                        .filter(tableReadEntry -> !StringUtils.isEmpty(tableReadEntry.getString(DATA_TRANSFORM_TABLE_KEY)))
                                        .forEach(table -> tablesRead.add(table.getString(DATA_TRANSFORM_TABLE_KEY)));
                        } else if (!StringUtils.isEmpty(tableName)) {
                                tablesRead.add(tableName);
                        }
                }
                return tablesRead;
        }

        /**
         * Passing null empties the list and clears the cache, so the next getTablesRead falls back
         * to tableName. Passing an empty set instead caches an empty set, which blocks that
         * fallback.
         */
        public void setTablesRead(Set<String> tablesRead) {
                tablesReadDocList = new ArrayList<>();
                this.tablesRead = null;
                if (tablesRead != null) {
                        tablesRead.forEach(table -> tablesReadDocList.add(new Document(DATA_TRANSFORM_TABLE_KEY, table)));
                        this.tablesRead = new HashSet<>(tablesRead);
                }
        }

        /**
         * Fluent builder for the private constructor; each setter returns this. The table
         * collections are held by reference and read only when build runs, so each build call
         * makes a new instance from the values current at that moment.
         */
        public static class Builder {

                private String transformName;
                private String tableName;
                private String lbName;
                private Collection<String> modifiedTableNames;
                private Collection<String> readTableNames;
                private String dependency;
                private String family;
                private String inputRecordName;
                private boolean bulkAuditEligible = false;

                public DataTransform build() {
                        return new DataTransform(this);
                }

                public Builder setTransformName(final String transformName) {
                        this.transformName = transformName;
                        return this;
                }

                public Builder setTableName(final String tableName) {
                        this.tableName = tableName;
                        return this;
                }

                public Builder setLbName(final String lbName) {
                        this.lbName = lbName;
                        return this;
                }

                public Builder setModifiedTableNames(
                        final Collection<String> modifiedTableNames) {
                        this.modifiedTableNames = modifiedTableNames;
                        return this;
                }

                public Builder setReadTableNames(
                        final Collection<String> readTableNames) {
                        this.readTableNames = readTableNames;
                        return this;
                }

                public Builder setDependency(final String dependency) {
                        this.dependency = dependency;
                        return this;
                }

                public Builder setFamily(final String family) {
                        this.family = family;
                        return this;
                }

                public Builder setInputRecordName(String inputRecordName) {
                        this.inputRecordName = inputRecordName;
                        return this;
                }

                public Builder setBulkAuditEligible(boolean bulkAuditEligible) {
                        this.bulkAuditEligible = bulkAuditEligible;
                        return this;
                }
        }

}
