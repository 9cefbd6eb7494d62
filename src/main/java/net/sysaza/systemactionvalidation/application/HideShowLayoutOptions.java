/*
 * A logic block that returns its input record unchanged. When the "CLA" feature is not enabled for
 * the current context, it also attaches a single interface hint of type HideField aimed at the
 * create-layout field.
 */
package net.sysaza.systemactionvalidation.application;

import java.util.List;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.optin.OptInUtility;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class HideShowLayoutOptions extends LogicBlockBase {
  /**
   * Passed as is to setField, so the hint targets exactly this string, prefix included.
   */
  private static final String CREATE_LAYOUT = "ROWCreate Layout";

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) {
    Document driverDoc = logicBlockInput.getInputRecordData();

    // If the feature is enabled we make no interface changes.
    if(OptInUtility.isFeatureEnabled(getNwContext(), "CLA")) {
      return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).build();
    }

    // Hide the create layout if the feature is not enabled (not opted in)
    List<InterfaceHints> hints = buildUIHints();

    return new LogicBlockOutputDefault.Builder().setOutputRecordData(driverDoc).setUIHints(hints).build();
  }

  /**
   * Builds the hint again on each call and wraps it in an unmodifiable one-element list from
   * List.of.
   */
  private static List<InterfaceHints> buildUIHints() {
    InterfaceHints.Builder hint = new InterfaceHints.Builder().addHintType("HideField").setField(CREATE_LAYOUT);
    return List.of(hint.build());
  }
}
