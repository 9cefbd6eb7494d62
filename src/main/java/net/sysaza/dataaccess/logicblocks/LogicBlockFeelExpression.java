package net.sysaza.dataaccess.logicblocks;

import camundajar.impl.scala.util.Either;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sysaza.dataaccess.logicblocks.exception.NwSysLBFeelExpressionException;
import net.sysaza.logicblocks.components.Component;
import net.sysaza.logicblocks.components.Field;
import net.sysaza.logicblocks.components.Variable;
import net.sysaza.logicblocks.components.currency.Currency;
import net.sysaza.logicblocks.components.numeric.Numeric;
import net.sysaza.utilities.exceptions.sys.NwSysException;
import net.sysaza.utilities.feel.NwDefaultReportingCustomFunctionProvider;
import net.sysaza.utilities.feel.NwFeelExpressionValidation;

import org.apache.commons.lang3.StringUtils;
import org.camunda.feel.FeelEngine;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LogicBlockFeelExpression {

  private LogicBlockFeelExpression() {
  }

  /**
   * Taken from NwFeelExpressionValidation, so the calls rewritten here are matched by the same
   * pattern the validation code uses.
   */
  private static final Pattern SUMMATION_CUSTOM_FUNCTION_PATTERN =
      NwFeelExpressionValidation.SUMMATION_CUSTOM_FUNCTION_PATTERN;

  /**
   * Evaluates a FEEL math expression.
   *
   * @param feelExpression FEEL expression to evaluate
   * @param components components involved in the logic block that needs to be accessed
   * @return returns BigDecimal for computed value of FEEL expression
   */
  public static @NonNull BigDecimal evaluateMathExpression(@NonNull String feelExpression,
      @NonNull List<Component> components)
      throws NwSysException {

    final Object expressionResult = evaluate(feelExpression, components);

    // Numbers come back from the engine as the shaded Scala BigDecimal; any other result type is
    // rejected, with its class name in the error.
    if (expressionResult instanceof camundajar.impl.scala.math.BigDecimal) {
      return ((camundajar.impl.scala.math.BigDecimal) expressionResult).bigDecimal();
    } else {
      throw new NwSysLBFeelExpressionException(
          NwSysLBFeelExpressionException.ErrorCode.INVALID_MATH_EXPRESSION_RESULT,
          expressionResult.getClass().toString());
    }
  }

  /**
   * Rewrites summations, then builds and validates the context, then evaluates. A FEEL failure or
   * a null result becomes NwSysLBFeelExpressionException, so callers only ever receive a non-null
   * value.
   */
  private static Object evaluate(@NonNull String feelExpression, @NonNull List<Component> components)
      throws NwSysException {
    // For MATH expressions `evaluateMathExpression` only
    feelExpression = replaceCustomSummationFunction(feelExpression, components);

    final Map<String, Object> feelValueMap = buildFeelValueMap(feelExpression, components);

    // A new engine is built on every call, including each recursive call made to evaluate
    // summation bounds.
    FeelEngine feelEngine = new FeelEngine.Builder()
        .functionProvider(new NwDefaultReportingCustomFunctionProvider()).build();

    Either<FeelEngine.Failure, Object> result =
        feelEngine.evalExpression(feelExpression, feelValueMap);

    if (result.isLeft()) {
      throw new NwSysLBFeelExpressionException(
          NwSysLBFeelExpressionException.ErrorCode.INVALID_FEEL_EXPRESSION_WITH_ERROR,
          result.left().get().message());
    }

    // The failure branch was already handled above, so fold yields the evaluated value here; a
    // FEEL null arrives as Java null and is rejected below.
    final Object returnValue = result.fold(failure -> failure.message(), value -> value);

    if (returnValue == null) {
      throw new NwSysLBFeelExpressionException(
          NwSysLBFeelExpressionException.ErrorCode.INVALID_FEEL_EXPRESSION);
    }

    return returnValue;

  }

  /**
   * Every Variable and Field component is put into the context whether or not the expression uses
   * it, so one null-valued component fails the whole evaluation; other component types are
   * skipped. A later component with the same name, or the same data item under the same source,
   * overwrites an earlier one.
   */
  private static Map<String, Object> buildFeelValueMap(@NonNull String feelExpression,
      @NonNull List<Component> components)
      throws NwSysException {
    final Map<String, Object> feelValueMap = new HashMap<>();
    final Map<String, Object> variableValueMap = new HashMap<>();
    final Map<String, Map<String, Object>> fieldDSNValueMap =
        new HashMap<>();

    for (Component component : components) {

      if (component instanceof Variable) {
        variableValueMap.put(component.getName(), getNonNullValue(component));
      } else if (component instanceof Field field) {
        String docSourceName = field.getDocSourceName();

        // The LB driver's fields are keyed by their table name
        if (StringUtils.equalsIgnoreCase(docSourceName, "lbdriver")) {
          docSourceName = field.getTableName();
        }

        // Gets or creates the inner map for this source; the put below is what registers a newly
        // created one. Example: fields amount and rate from source Orders end up as $F.Orders =
        // {amount, rate}.
        final Map<String, Object> fieldValueMap = fieldDSNValueMap.containsKey(docSourceName)
            ? fieldDSNValueMap.get(docSourceName)
            : new HashMap<>();

        fieldValueMap.put(field.getDataItemName(), getNonNullValue(component));
        fieldDSNValueMap.put(docSourceName, fieldValueMap);
      }
    }

    feelValueMap.put("$F", fieldDSNValueMap);
    feelValueMap.put("$I", variableValueMap);

    validateFeelValueMap(feelExpression, feelValueMap);
    return feelValueMap;
  }

  /**
   * Numeric and Currency components supply their numeric value rather than getValue(). A null from
   * either path throws with the component's name and class, so the context never holds null.
   */
  private static @NonNull Object getNonNullValue(@NonNull Component component)
      throws NwSysException {
    Object value;

    if (component instanceof Numeric) {
      value = component.getNumericValue();
    } else if (component instanceof Currency) {
      value = component.getNumericValue();
    } else {
      value = component.getValue();
    }

    if (value != null) {
      return value;
    }

    throw new NwSysLBFeelExpressionException(
        NwSysLBFeelExpressionException.ErrorCode.INVALID_DEFAULT_COMPONENT_VALUE,
        component.getName(), component.getClass().toString());
  }

  @SuppressWarnings("unchecked")
  private static void validateFeelValueMap(@NonNull String feelExpression,
      @NonNull Map<String, Object> feelValueMap)
      throws NwSysLBFeelExpressionException {

    // Extra variables in the context are allowed; only the names the expression references must
    // all be present.
    final Set<String> variablesInFeelExpression =
        NwFeelExpressionValidation.getVariableNames(feelExpression);
    final Set<String> variablesInValueMap = ((Map<String, Object>) feelValueMap.get("$I"))
        .keySet();

    if (!variablesInValueMap.containsAll(variablesInFeelExpression)) {
      throw new NwSysLBFeelExpressionException(
          NwSysLBFeelExpressionException.ErrorCode.MISSING_INPUT_VARIABLE_COMPONENTS,
          variablesInFeelExpression.toString(), variablesInValueMap.toString());
    }

    // Field references are grouped by source or table name. Each group must exist in $F and
    // contain every referenced data item, so a source with no components at all fails through the
    // null check below.
    final Map<String, Set<String>> fieldsInFeelExpression =
        NwFeelExpressionValidation.getDataItemWithTableNames(feelExpression);

    final Map<String, Map<String, Object>> dsnValueMap = (Map<String, Map<String, Object>>) feelValueMap.get(
        "$F");

    final Map<String, Set<String>> fieldsInValueMap = new HashMap<>();

    for (Map.Entry<String, Map<String, Object>> entry : dsnValueMap.entrySet()) {
      fieldsInValueMap.put(entry.getKey(), entry.getValue().keySet());
    }

    for (Map.Entry<String, Set<String>> entry : fieldsInFeelExpression.entrySet()) {

      final Set<String> fieldsInValueMapOfASpecificDSN = fieldsInValueMap.get(entry.getKey());

      if (fieldsInValueMapOfASpecificDSN == null
          || !fieldsInValueMapOfASpecificDSN.containsAll(entry.getValue())) {
        throw new NwSysLBFeelExpressionException(
            NwSysLBFeelExpressionException.ErrorCode.MISSING_INPUT_FIELD_COMPONENTS,
            fieldsInFeelExpression.toString(), dsnValueMap.toString());
      }
    }
  }

  /**
   * Each distinct summation text is found once, because the Set removes duplicates, and
   * String.replace then substitutes every occurrence of it. Example: summation(x * i, 1, 3)
   * becomes sum(for i in [1, 2, 3] return (x * i)), where the bracketed list is the boundary
   * List's toString.
   */
  private static @NonNull String replaceCustomSummationFunction(@NonNull String feelExpression,
      @NonNull List<Component> components)
      throws NwSysException {

    try (Scanner scanner = new Scanner(feelExpression)) {
      Stream<String> varStream = scanner.findAll(SUMMATION_CUSTOM_FUNCTION_PATTERN)
          .map(MatchResult::group);

      Set<String> summationFunctions = varStream.collect(Collectors.toSet());

      for (String originalSummationFormula : summationFunctions) {
        SummationParameters params = new SummationParameters(originalSummationFormula,
            components);

        feelExpression = feelExpression.replace(originalSummationFormula,
            String.format("sum(for i in %s return (%s))",
                params.getBoundary(), params.getExpression()));
      }
    }

    return feelExpression;
  }

  /**
   * Parses one summation call text into its body expression and the inclusive list of integer
   * indices that the body iterates over.
   */
  public static class SummationParameters {

    private String expression;
    private List<String> boundary;

    public SummationParameters(@NonNull String summationFormula,
        @NonNull List<Component> components) throws NwSysException {
      // Ten characters is the length of summation( ; if the remainder still contains summation,
      // the call is nested and is rejected.
      final String originalSummationFormula = summationFormula.substring(10).trim();

      if (originalSummationFormula.contains("summation")) {
        throw new NwSysLBFeelExpressionException(
            NwSysLBFeelExpressionException.ErrorCode.NESTED_SUMMATION_FUNCTION,
            summationFormula);
      }

      // Splitting on every comma means a body or bound containing its own comma yields more than
      // three parts and is rejected. Example: summation(x * i, 1, n) gives the body x * i, the
      // lower bound 1 and the upper bound n.
      String[] params = summationFormula.split(",");
      if (params.length != 3) {
        throw new NwSysLBFeelExpressionException(
            NwSysLBFeelExpressionException.ErrorCode.INVALID_SUMMATION_PARAMETERS,
            summationFormula);
      }

      this.expression = params[0].substring(10).trim();

      String lowerBoundString = params[1].trim();

      // Drops the final character, the closing parenthesis of the call, before trimming.
      String upperBoundString = params[2].substring(0, params[2].length() - 1).trim();

      // Bounds are full FEEL expressions evaluated against the same components, so n may be a
      // variable; intValue truncates any fraction, so 2.7 becomes 2.
      final int lowerBound = parseNumberFromFeel(lowerBoundString, components);
      final int upperBound = parseNumberFromFeel(upperBoundString, components);

      boundary = createBoundaryList(lowerBound, upperBound);
    }

    /**
     * Indices are returned as strings. Equal bounds give a single element, and a lower bound above
     * the upper one throws BOUND_MISMATCH. Example: 2 and 4 give [2, 3, 4].
     */
    private static @NonNull List<String> createBoundaryList(int lowerBound, int upperBound)
        throws NwSysLBFeelExpressionException {

      if (lowerBound > upperBound) {
        throw new NwSysLBFeelExpressionException(
            NwSysLBFeelExpressionException.ErrorCode.BOUND_MISMATCH,
            Integer.toString(lowerBound),
            Integer.toString(upperBound));
      }

      List<String> boundaryList = new ArrayList<>(upperBound - lowerBound + 1);
      for (int i = lowerBound; i <= upperBound; i++) {
        boundaryList.add(String.valueOf(i));
      }
      return boundaryList;
    }

    private static int parseNumberFromFeel(@NonNull String boundFoundExpression,
        @NonNull List<Component> components)
        throws NwSysException {
      final BigDecimal returnValue = evaluateMathExpression(
          boundFoundExpression, components);
      return returnValue.intValue();
    }

    public List<String> getBoundary() {
      return boundary;
    }

    public String getExpression() {
      return expression;
    }
  }
}
