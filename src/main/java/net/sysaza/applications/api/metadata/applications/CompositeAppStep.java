/*
 * A read-only view of one row of the CompositeAppSteps subtable, built by
 * ApplicationDefinition.getCompositeAppSteps. Each step pairs its own name with the application it
 * runs and the name it is shown under.
 */
package net.sysaza.applications.api.metadata.applications;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A step of a composite application: the application run in the step.
 */
@NwDataEnabled
public class CompositeAppStep {

    @NwDataField(key = "CompositeStepName", type = NwDataFieldType.TEXT)
    private String stepName;

    @NwDataField(key = "CompositeStepApplication", type = NwDataFieldType.TEXT)
    private String app;

    /**
     * The same DisplayName key that DetailApplicationConfig reads.
     */
    @NwDataField(key = "DisplayName", type = NwDataFieldType.TEXT)
    private String displayName;

    public String getStepName() {
        return stepName;
    }

    public String getApp() {
        return app;
    }

    public String getDisplayName() {
        return displayName;
    }
}
