/*
 * Adds a workflow instance to the generic object, stored under WF_INST_KEY as an OBJECT field. It
 * overrides the base copy and clear hooks so the instance moves and resets together with the
 * inherited fields.
 */
package net.sysaza.metadata.objects;

import java.io.Serializable;

import net.sysaza.dataaccess.workflow.models.ZnwWorkflowInstance;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generic workflow enabled object that contains an encoded workflow instance.
 */
@NwDataEnabled
public class NwGenericWorkflowEnabledObject extends NwGenericObject implements Serializable {

  public static final String WF_INST_KEY = "znwWorkflowInstance";

  @NwDataField(key = WF_INST_KEY, type = NwDataFieldType.OBJECT)
  ZnwWorkflowInstance workflowInstance;

  public ZnwWorkflowInstance getWorkflowInstance() {
    return this.workflowInstance;
  }

  public void setWorkflowInstance(ZnwWorkflowInstance workflowInstance) {
    this.workflowInstance = workflowInstance;
  }

  @Override
  protected void consumeFields(@NonNull final NwGenericObject other) {
    super.consumeFields(other);
    // The other object must be an NwGenericWorkflowEnabledObject or the cast throws
    // ClassCastException; the base fields are copied first.
    this.workflowInstance = ((NwGenericWorkflowEnabledObject) other).getWorkflowInstance();
  }

  @Override
  protected void clearFields() {
    super.clearFields();
    // Runs after the base clear so the workflow instance is reset along with inherited fields.
    this.workflowInstance = null;
  }

}
