/*
 * Defines one link in a chain of component builders: each subclass implements createComponent for
 * the descriptions it handles, and can call passDownChain to forward the same arguments to the
 * successor set through setNextComponentBuilder.
 */
package net.sysaza.logicblocks.components;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class BuilderChain {

  /**
   * Null until setNextComponentBuilder is called; a null successor makes this the last link.
   */
  protected BuilderChain nextBuilder;

  public void setNextComponentBuilder(BuilderChain componentCreator) {
    this.nextBuilder = componentCreator;
  }

  public abstract Component createComponent(@NonNull NwContext nwCtx,
                                            Component.ImmutableBuilder builder,
                                            @NonNull LogicBlockDSNProvider dsnProvider,
                                            LogicBlockComponentProvider componentProvider);

  /**
   * Passes the builder on to the next BuilderChain instance; throws if there is none.
   */
  public Component passDownChain(@NonNull NwContext nwCtx,
                                 Component.ImmutableBuilder builder,
                                 @NonNull LogicBlockDSNProvider dsnProvider,
                                 LogicBlockComponentProvider componentProvider) {
    if (this.nextBuilder != null) {
      return this.nextBuilder.createComponent(nwCtx, builder, dsnProvider, componentProvider);
    } else {
      // Reaching this point means no link built the description; the exception carries its value
      // type, data type and value subtype to show what could not be built.
      throw new NwLogicBlockComponentException(LogicBlockExecutionErrorCode.COMPONENT_CREATION_FAILED, builder.getValueType(), builder.getDataType(), builder.getValueSubType());
    }
  }
}
