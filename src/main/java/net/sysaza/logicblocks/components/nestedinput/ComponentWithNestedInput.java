/*
 * Wraps a primary component and a nested input component and presents the pair as one component.
 * Value reads and writes go to the primary, and the nested input is passed along only when the
 * primary implements CanUseNestedInput; otherwise the nested input plays no part in them. Loading
 * and updating a data source reach both components, primary first. The inner Factory is a link in
 * the builder chain that produces this wrapper whenever the builder carries a nested input.
 */
package net.sysaza.logicblocks.components.nestedinput;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSNProvider;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.components.BuilderChain;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.LogicBlockComponentProvider;
import net.sysaza.nwcontext.NwContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ComponentWithNestedInput extends Component {
    private final Component primaryComponent;
    private final Component nestedInput;

    public ComponentWithNestedInput(Component primaryComponent, Component nestedInput) {
        this.primaryComponent = primaryComponent;
        this.nestedInput = nestedInput;
    }

    public Component getPrimaryComponent() {
        return this.primaryComponent;
    }

    public Component getNestedInput() {
        return this.nestedInput;
    }

    public String getDisplayValue() {
        // Every read and write below follows the same dispatch: an instanceof check picks the
        // nested-aware overload, and otherwise the plain call goes to the primary.
        return this.primaryComponent instanceof CanUseNestedInput ? ((CanUseNestedInput)this.primaryComponent).getDisplayValue(this.nestedInput) : this.primaryComponent.getDisplayValue();
    }

    public Double getNumericValue() throws NwSysLBRunTimeException {
        return this.primaryComponent instanceof CanUseNestedInput ? ((CanUseNestedInput)this.primaryComponent).getNumericValue(this.nestedInput) : this.primaryComponent.getNumericValue();
    }

    public Object getValue() throws NwSysLBRunTimeException {
        return this.primaryComponent instanceof CanUseNestedInput ? ((CanUseNestedInput)this.primaryComponent).getValue(this.nestedInput) : this.primaryComponent.getValue();
    }

    public void setValue(@Nullable Object value) throws NwSysLBRunTimeException {
        if (this.primaryComponent instanceof CanUseNestedInput) {
            ((CanUseNestedInput)this.primaryComponent).setValue(this.nestedInput, value);
        } else {
            this.primaryComponent.setValue(value);
        }

    }

    public void setValue(@Nullable Component value) throws NwSysLBRunTimeException {
        if (this.primaryComponent instanceof CanUseNestedInput) {
            ((CanUseNestedInput)this.primaryComponent).setValue(this.nestedInput, value);
        } else {
            this.primaryComponent.setValue(value);
        }

    }

    public void setValueFromDSN(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        // Both components load from the same provider, primary before nested input, so an
        // exception from the primary stops the nested input from loading.
        this.primaryComponent.setValueFromDSN(dsnProvider);
        this.nestedInput.setValueFromDSN(dsnProvider);
    }

    public void updateDataSource(LogicBlockDSNProvider dsnProvider) throws NwSysLBRunTimeException {
        this.primaryComponent.updateDataSource(dsnProvider);
        this.nestedInput.updateDataSource(dsnProvider);
    }

    public static class Factory extends BuilderChain {
        public Factory() {
        }

        public Component createComponent(@NonNull NwContext nwCtx, ImmutableBuilder builder, @NonNull LogicBlockDSNProvider dsnProvider, LogicBlockComponentProvider componentProvider) {
            Component nestedInput = builder.getNestedInput();
            if (nestedInput != null) {
                // The primary is rebuilt from a new Builder based on the incoming one, with its
                // nested input set to null. If that build comes back through this factory, the
                // check above sends it down the chain instead of wrapping it again. The nested
                // input taken from the builder is used as it is.
                Component primaryComponent = (new Builder(builder)).setNestedInput((Component)null).build(nwCtx, dsnProvider, componentProvider);
                return new ComponentWithNestedInput(primaryComponent, nestedInput);
            } else {
                return passDownChain(nwCtx, builder, dsnProvider, componentProvider);
            }
        }
    }
}
