/*
 * Base class for both the detail record and its cache key; it holds the four identifying fields
 * and maps them to their stored field names. The type parameter T, together with getThis, lets the
 * package-private setters return the concrete subclass, so chained calls keep their type. The
 * no-arg constructor is for NwDataUtils; the four-argument constructor rejects null arguments.
 */
package net.sysaza.zoneoverride;

import java.util.Objects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
abstract class ZoneOverrideConfigDetailKey<T extends ZoneOverrideConfigDetailKey<?>> {
        /**
         * Stored under the name nwTenantStripe but exposed as getTenant.
         */
        @NwDataField(key = "nwTenantStripe", type = NwDataFieldType.TEXT, required = true)
        protected String nwTenantStripe;
        @NwDataField(key = ZoneOverrideConstants.ZONE_OVERRIDE_CONFIG_NAME, type = NwDataFieldType.TEXT, required = true)
        protected String configName;
        @NwDataField(key = ZoneOverrideConstants.TABLE_NAME_FIELD, type = NwDataFieldType.TEXT, required = true)
        protected String tableName;
        @NwDataField(key = ZoneOverrideConstants.OBJECT_NAME_FIELD, type = NwDataFieldType.TEXT, required = true)
        protected String objectName;

        public ZoneOverrideConfigDetailKey() {
                // Required constructor by NwDataUtils
        }

        protected ZoneOverrideConfigDetailKey(String tenant, String configName, String tableName, String objectName) {
                // Fails fast with a NullPointerException that names the missing argument, so keys
                // built through this constructor are always fully set.
                this.nwTenantStripe = Objects.requireNonNull(tenant,
                        "tenant must not be null");
                this.configName = Objects.requireNonNull(configName,
                        "configName must not be null");
                this.tableName = Objects.requireNonNull(tableName,
                        "tableName must not be null");
                this.objectName = Objects.requireNonNull(objectName,
                        "objectName must not be null");
        }

        public String getTenant() {
                return nwTenantStripe;
        }

        public String getConfigName() {
                return configName;
        }

        public String getTableName() {
                return tableName;
        }

        public String getObjectName() {
                return objectName;
        }

        /**
         * Each subclass returns itself; every setter relies on this to return T rather than the
         * base type.
         */
        protected abstract T getThis();

        /**
         * Unlike the constructor, the setters accept null without checking.
         */
        T setNwTenantStripe(String nwTenantStripe) {
                this.nwTenantStripe = nwTenantStripe;
                return getThis();
        }

        T setConfigName(String configName) {
                this.configName = configName;
                return getThis();
        }

        T setTableName(String tableName) {

                this.tableName = tableName;
                return getThis();
        }

        T setObjectName(String objectName) {
                this.objectName = objectName;
                return getThis();
        }
}
