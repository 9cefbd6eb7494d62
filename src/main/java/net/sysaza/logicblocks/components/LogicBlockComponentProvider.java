/*
 * Keeps the components of one Logic Block run in a name-keyed map and hands them out. Lookups
 * either throw MISSING_COMPONENT or fall back to a caller default. getComponentAndSync also
 * reloads the component's value from the shared DSN provider before returning it.
 * getLogicBlockVariables gives a filtered copy holding only Variable entries. The map is a plain
 * HashMap with no locking.
 */
package net.sysaza.logicblocks.components;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.dataaccess.logicblocks.exception.NwLBRuntimeException;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.parboiled.common.StringUtils;

public class LogicBlockComponentProvider {

  /**
   * Only getComponentAndSync uses this provider, to refresh a component before it is returned.
   */
  final LogicBlockDSNProvider dsnProvider;

  public LogicBlockComponentProvider(LogicBlockDSNProvider dsnProvider) {
    this.dsnProvider = dsnProvider;
  }

  /**
   * Keys match exactly. A second put under the same name replaces the earlier component.
   */
  private final Map<String, Component> logicBlockComponents = new HashMap<>();

  @LogicBlocks
  public @NonNull Component getComponent(@NonNull String name) {
    Component component = logicBlockComponents.get(name);
    // A name stored with a null component is treated here as missing, although containsComponent
    // reports it as present.
    if (component == null) {
      throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.MISSING_COMPONENT, name);
    }

    return component;
  }

  @LogicBlocks
  public @Nullable Component getComponent(@NonNull String name, @Nullable Component defaultValue) {
    Component component = logicBlockComponents.get(name);
    if (component == null) {
      return defaultValue;
    }

    return component;
  }

  public @NonNull Component getComponentAndSync(@NonNull String name) {
    Component component = logicBlockComponents.get(name);
    if (component == null) {
      throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.MISSING_COMPONENT, name);
    }

    // The refresh writes into the stored component itself, so later plain getComponent calls see
    // the synced value too. A failure is rethrown under UNABLE_TO_SET_COMPONENT_VALUE_FROM_DSN
    // with the name.
    try {
      component.setValueFromDSN(dsnProvider);
      return component;
    } catch (NwSysLBRunTimeException ex) {
      throw new NwLBRuntimeException(ex,
          LogicBlockExecutionErrorCode.UNABLE_TO_SET_COMPONENT_VALUE_FROM_DSN, name);
    }
  }

  // Adds the component to the component map under the given name.
  @LogicBlocks
  public void putComponent(String name, Component component) {
    // A null or zero-length name is rejected. Any non-empty name is accepted.
    if (!StringUtils.isEmpty(name)) {
      this.logicBlockComponents.put(name, component);
    } else {
      throw new NwLBRuntimeException(LogicBlockExecutionErrorCode.MISSING_COMPONENT_NAME);
    }
  }

  @LogicBlocks
  public boolean containsComponent(String componentName) {
    return this.logicBlockComponents.containsKey(componentName);
  }

  public Map<String, Variable> getLogicBlockVariables() {
    // A new map is built on each call. Null components fail the instanceof test and are left out.
    return this.logicBlockComponents.entrySet().stream()
        .filter(entry -> entry.getValue() instanceof Variable)
        .collect(Collectors.toMap(Map.Entry::getKey, variable -> (Variable) variable.getValue()));
  }

}
