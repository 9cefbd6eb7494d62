package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the objects mapped from the records of TENANTCORE tables, the metadata tables that are
 * striped by tenant and kept per lifecycle.
 */
@NwDataEnabled
public class NwGenericTenantCoreObject extends NwGenericObject {

    private static final long serialVersionUID = 1L;

    /**
     * Has no setter, so it is set only by mapping. The base consumeFields and clearFields leave it
     * unchanged.
     */
    @NwDataField(key = "Lifecycle", type = NwDataFieldType.TEXT)
    private String lifecycle;

    /**
     * @return the lifecycle the record belongs to.
     */
    public @Nullable String getLifecycle() {
        return lifecycle;
    }
}
