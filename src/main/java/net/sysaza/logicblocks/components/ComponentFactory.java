/*
 * Builds components from ImmutableBuilder descriptions through one fixed chain of BuilderChain
 * links assembled when the class loads, and caches results in the caller's
 * LogicBlockComponentProvider. createComponent first looks the description's component name up in
 * the provider and returns a hit without running the chain; otherwise the chain's head receives
 * the description, links forward it with passDownChain, and forwarding past the last link raises a
 * creation-failed exception. New components are stored under their component name, and plain
 * variables also under their own name. The chain is static and shared by every call.
 */
package net.sysaza.logicblocks.components;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.LBContractDataTypes;
import net.sysaza.generationrules.buildercontracts.utilitycontracts.ValueType;
import net.sysaza.logicblocks.components.address.AddressAttribute;
import net.sysaza.logicblocks.components.address.AddressField;
import net.sysaza.logicblocks.components.address.AddressVariable;
import net.sysaza.logicblocks.components.currency.CurrencyConstant;
import net.sysaza.logicblocks.components.currency.CurrencyField;
import net.sysaza.logicblocks.components.currency.CurrencySubAmount;
import net.sysaza.logicblocks.components.currency.CurrencySubCode;
import net.sysaza.logicblocks.components.currency.CurrencySystem;
import net.sysaza.logicblocks.components.currency.CurrencyVariable;
import net.sysaza.logicblocks.components.date.DateConstant;
import net.sysaza.logicblocks.components.date.DateField;
import net.sysaza.logicblocks.components.date.DateSystem;
import net.sysaza.logicblocks.components.date.DateVariable;
import net.sysaza.logicblocks.components.datetime.DatetimeConstant;
import net.sysaza.logicblocks.components.datetime.DatetimeField;
import net.sysaza.logicblocks.components.datetime.DatetimeSystem;
import net.sysaza.logicblocks.components.datetime.DatetimeVariable;
import net.sysaza.logicblocks.components.multiselect.MultiSelectSetConstant;
import net.sysaza.logicblocks.components.multiselect.MultiSelectSetField;
import net.sysaza.logicblocks.components.multiselect.MultiSelectSetVariable;
import net.sysaza.logicblocks.components.name.NameAttribute;
import net.sysaza.logicblocks.components.name.NameField;
import net.sysaza.logicblocks.components.name.NameVariable;
import net.sysaza.logicblocks.components.nestedinput.ComponentWithNestedInput;
import net.sysaza.logicblocks.components.numeric.DateAttribute;
import net.sysaza.logicblocks.components.numeric.NumericConstant;
import net.sysaza.logicblocks.components.numeric.NumericField;
import net.sysaza.logicblocks.components.numeric.NumericVariable;
import net.sysaza.logicblocks.components.numeric.TimeConstant;
import net.sysaza.logicblocks.components.numeric.TimeField;
import net.sysaza.logicblocks.components.numeric.TimeSystem;
import net.sysaza.logicblocks.components.numeric.TimeVariable;
import net.sysaza.logicblocks.components.object.ObjectConstant;
import net.sysaza.logicblocks.components.object.ObjectField;
import net.sysaza.logicblocks.components.object.ObjectVariable;
import net.sysaza.logicblocks.components.schemalist.SchemaListField;
import net.sysaza.logicblocks.components.text.TextConstant;
import net.sysaza.logicblocks.components.text.TextField;
import net.sysaza.logicblocks.components.text.TextSystem;
import net.sysaza.logicblocks.components.text.TextVariable;
import net.sysaza.logicblocks.components.translatabletext.TranslatableTextField;
import net.sysaza.logicblocks.components.translatabletext.TranslatableTextVariable;
import net.sysaza.logicblocks.components.truefalse.TrueFalseConstant;
import net.sysaza.logicblocks.components.truefalse.TrueFalseField;
import net.sysaza.logicblocks.components.truefalse.TrueFalseVariable;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ComponentFactory {

  /**
   * Head of the chain, set in the static initializer below; every call to createComponent starts
   * from it.
   */
  static BuilderChain builderChain;

  static {
    // The nested-input link is the head, so it sees every description before any type-specific
    // link; order throughout this block decides which link is consulted first.
    builderChain = new ComponentWithNestedInput.Factory();
    BuilderChain fieldBuilder = new MultiSelectSetField.Factory();
    builderChain.setNextComponentBuilder(fieldBuilder);

    // Each line links and advances in one step: the receiver is evaluated before the argument, so
    // the previous link gets the new factory as its successor and fieldBuilder then points at that
    // new factory, ready for the next line.
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DatetimeField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TextField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new NumericField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new CurrencyField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TrueFalseField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DateField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TimeField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new NameField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new AddressField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TranslatableTextField.Factory());

    // SchemaListField
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new SchemaListField.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new ObjectField.Factory());

    // Variable links start here, after every field link, so field links are consulted first;
    // sub-parts and attributes, constants and system values follow in that order.
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new MultiSelectSetVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DatetimeVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TextVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new NumericVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new CurrencyVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TrueFalseVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DateVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TimeVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new NameVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new AddressVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TranslatableTextVariable.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new ObjectVariable.Factory());

    fieldBuilder.setNextComponentBuilder(fieldBuilder = new CurrencySubAmount.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new CurrencySubCode.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new NameAttribute.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new AddressAttribute.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DateAttribute.Factory());

    fieldBuilder.setNextComponentBuilder(fieldBuilder = new MultiSelectSetConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DatetimeConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TextConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new NumericConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new CurrencyConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TrueFalseConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DateConstant.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TimeConstant.Factory());

    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DatetimeSystem.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TextSystem.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new CurrencySystem.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new DateSystem.Factory());
    fieldBuilder.setNextComponentBuilder(fieldBuilder = new TimeSystem.Factory());
    // ObjectConstant is the last link, after TimeSystem
    fieldBuilder.setNextComponentBuilder(new ObjectConstant.Factory());
  }

  /**
   * No instances; all access is through the static method and the shared chain.
   */
  private ComponentFactory() {
  }

  @NonNull
  public static Component createComponent(NwContext nwCtx, Component.ImmutableBuilder builder,
                                          LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
    // The component name fixed when the snapshot was made is the cache key; a hit returns the
    // stored instance as is, so two descriptions with equal names share one component.
    final String componentName = builder.getComponentName();
    final Component component = componentProvider.getComponent(componentName, null);
    if (component != null) {
      return component;
    }

    // Reached only on a cache miss; any exception from the chain propagates before anything is
    // stored.
    final Component newComponent = builderChain.createComponent(nwCtx, builder, dsnProvider, componentProvider);
    componentProvider.putComponent(componentName, newComponent);

    // Store variables by name so we can find them later.
    if (StringUtils.equalsAnyIgnoreCase(builder.getValueType(), ValueType.VARIABLE.enumValueFrom(), ValueType.NEW_VARIABLE.enumValueFrom()) &&
        (StringUtils.isEmpty(builder.getValueSubType()) || ("value".equalsIgnoreCase(builder.getValueSubType())
            && (LBContractDataTypes.CURRENCY.enumValueFrom().equalsIgnoreCase(builder.getDataType()))))) {
      // Also registers the component under its plain name when the value type matches variable or
      // new variable, ignoring case, and either the subtype is empty or the subtype is "value" on
      // a currency data type. For example a variable named total with no subtype is reachable by
      // both keys, while one with subtype amount is stored only under its component name.
      componentProvider.putComponent(builder.getName(), newComponent);
    }

    return newComponent;
  }
}
