package net.sysaza.utilities.feel;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.camunda.bpm.dmn.feel.impl.scala.function.CustomFunction;
import org.camunda.bpm.dmn.feel.impl.scala.function.FeelCustomFunctionProvider;

/**
 * The platform's functions for the FEEL of decision tables. The platform defines no function of its
 * own beyond FEEL's built-in ones, so none resolves here.
 */
public class NwDefaultCustomFunctionProvider implements FeelCustomFunctionProvider {

    @Override
    public Optional<CustomFunction> resolveFunction(String functionName) {
        // Always empty, for any name, so every call is left to FEEL's built-in functions.
        return Optional.empty();
    }

    @Override
    public Collection<String> getFunctionNames() {
        // Empty, consistent with resolveFunction resolving nothing.
        return List.of();
    }
}
