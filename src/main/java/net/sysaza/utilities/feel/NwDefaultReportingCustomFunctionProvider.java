package net.sysaza.utilities.feel;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.camunda.feel.context.JavaFunction;
import org.camunda.feel.context.JavaFunctionProvider;

/**
 * The platform's functions for the FEEL of report formulas and logic block expressions. The
 * platform defines no function of its own beyond FEEL's built-in ones (logic blocks' summation is
 * rewritten into FEEL before evaluation), so none resolves here.
 */
public class NwDefaultReportingCustomFunctionProvider extends JavaFunctionProvider {

    @Override
    public Optional<JavaFunction> resolveFunction(String functionName) {
        // Always empty, for any name, so report formulas and logic blocks use only FEEL's built-in
        // functions.
        return Optional.empty();
    }

    @Override
    public Collection<String> getFunctionNames() {
        // Empty, consistent with resolveFunction.
        return List.of();
    }
}
