package net.sysaza.textinterpolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.set.ListOrderedSet;
import org.bson.Document;
import org.bson.json.JsonParseException;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encapsulates a template that is to be parsed and populated with data from a map of input values.
 * Upon creation the template is parsed; any extra JSON data attached to an interpolation token is kept as a
 * {@link Document}.
 */
public class
TextInterpolation {

    /**
     * Escaped because "${" is passed to the regex. The closing "}" needs no escape outside a
     * quantifier.
     */
    private static final String LEADING_CHARS = "\\$\\{";
    private static final String TRAILING_CHARS = "}";

    /**
     * Note: the regex is not checked for being valid JSON. That responsibility is shifted to {@link Document}, and any
     * exceptions which are thrown should be appropriately caught. It's explicit in the result, to ensure that if the
     * results of the regex is being used for anything other than feeding into it being parsed and turned into a
     * Document, that re-validation should take place.
     * A keyed value is first matched with each object or array inside it closed (one level deep), so that a nested
     * object is captured whole; failing that, it ends at the first closing bracket that completes the token.
     */
    private static final String EXPRESSION_REGEX =
        "\\s*([._a-zA-Z0-9]+)\\s*(\"[_a-zA-Z0-9]+\":\\s*(?:[{\\[](?:[{\\[][^{}\\[\\]]*[}\\]]|(?![{\\[]).)*?[}\\]]|[{\\[].*?[}\\]]),?)*\\s*";
    /**
     * Matches tokens like ${name} or ${a.b "fmt": {"x": 1}}. Group 2 keeps only the last
     * repetition, so with several key blocks only the final one is parsed.
     */
    private static final String MAIN_REGEX = LEADING_CHARS + EXPRESSION_REGEX + TRAILING_CHARS;
    private static final Pattern MAIN_PATTERN = Pattern.compile(MAIN_REGEX);

    /** For the tokenizer (in a very simple use case), the first group is fixed as the input name. */
    private static final int INPUT_NAME_GROUP = 1;
    /** For the tokenizer, the second group will always be the 'extra data' matcher. */
    private static final int EXTRA_JSON_GROUP = 2;

    /** Processors which apply to all interpolations. */
    private final List<TextInterpolationProcessor> allProcessors = new ArrayList<>();
    /** Processors for particular input names. */
    private final Map<String, List<TextInterpolationProcessor>> inputProcessors = new HashMap<>();
    /** Processors for use when particular input names match and when a particular JSON data keys exist */
    private final Map<String, Map<String , List<TextInterpolationProcessor>>> inputJsonProcessors = new HashMap<>();
    /** Processors for use whenever particular JSON data keys exist */
    private final Map<String, List<TextInterpolationProcessor>> jsonProcessors = new HashMap<>();

    /**
     * Keeps the first-seen order of the inputs and drops repeats.
     */
    private final ListOrderedSet<String> inputNames = new ListOrderedSet<>();
    private final Map<String, Document> jsonData = new HashMap<>();

    private final String templateString;
    /**
     * One shared Matcher makes an instance stateful, so interpolate must not run concurrently on
     * the same object. The matcher is reset after each pass.
     */
    private final Matcher matcher;

    /**
     * Creates a new text interpolation object that takes a template string.
     *
     * @param templateString the template string to be used for the text interpolation
     */
    public TextInterpolation(String templateString) {
        this.templateString = templateString;
        this.matcher = MAIN_PATTERN.matcher(templateString);
        // Parsing in the constructor means a bad JSON block fails construction with INVALID_JSON.
        initialParse();
    }

    /**
     * Adds a text interpolation processor which will apply to all input names.
     *
     * @param processor new processor to add.
     */
    public void addProcessor(TextInterpolationProcessor processor) {
        allProcessors.add(processor);
    }

    /**
     * Adds a text interpolation processor that only applies to a particular input name.
     *
     * @param inputName input name to which the processor belongs.
     * @param processor new processor to add.
     */
    public void addInputProcessor(String inputName, TextInterpolationProcessor processor) {
        inputProcessors.computeIfAbsent(inputName, k -> new ArrayList<>()).add(processor);
    }

    /**
     * Adds a text interpolation processor that only applies to a particular input name and where the input name has a
     * particular key available in the extra data.
     *
     * @param inputName input name to which the processor should apply.
     * @param jsonKey key which must exist alongside the input name.
     * @param processor new processor to add.
     */
    public void addInputProcessor(String inputName, String jsonKey, TextInterpolationProcessor processor) {
        inputJsonProcessors.computeIfAbsent(inputName, k -> new HashMap<>())
            .computeIfAbsent(jsonKey, k -> new ArrayList<>()).add(processor);
    }

    /**
     * Adds a text interpolation processor that applies for any input names, if one of the extra data keys is available
     * for that input name.
     *
     * @param jsonKey key which must exist alongside the input name.
     * @param processor new processor to add.
     */
    public void addKeyProcessor(String jsonKey, TextInterpolationProcessor processor) {
        jsonProcessors.computeIfAbsent(jsonKey, k -> new ArrayList<>()).add(processor);
    }

    /**
     * Interpolates the template, replacing any input names by their values in the provided input map, and applying any
     * processors in the process.
     * For every interpolation 'token' in the template, the input map is queried for a value using the input name
     * (dotted names are looked up in nested maps), which must be a string value. A missing value is replaced by a blank
     * string. Processors are given the value together with a document of any extra JSON data defined for the input
     * name in the template (for example `${myToken "anotherKey": {"some": "val"}}`).
     *
     * @param inputs map of input name to input value.
     * @return a new string with all interpolation tokens replaced by the values from the input map.
     */
    public String interpolate(Map<String, Object> inputs) {
        StringBuilder output = new StringBuilder();
        int lastTemplateIndex = 0;
        matcher.reset();
        // Text between tokens is copied over as it stands. For "Hi ${n}!" with n="Bo", "Hi " is
        // copied, then "Bo", then the trailing "!".
        while (matcher.find()) {
            String inputName = matcher.group(INPUT_NAME_GROUP);
            String inputValue = getInputValue(inputs, inputName);
            inputValue = runProcessors(inputName, inputValue);
            output.append(templateString, lastTemplateIndex, matcher.start()).append(inputValue);
            lastTemplateIndex = matcher.end();
        }
        // allow the template to be interpolated again
        matcher.reset();
        if (lastTemplateIndex < templateString.length()) {
            output.append(templateString.substring(lastTemplateIndex));
        }
        return output.toString();
    }

    /**
     * @return the set of all input names found in the template on construction.
     */
    public Set<String> getInputNames() {
        return Collections.unmodifiableSet(inputNames);
    }

    /**
     * Retrieve the extra data found for the interpolation token on construction.
     *
     * @param inputName input name to look for extra data.
     * @return the extra data found for the input name, or an empty document if there is none.
     */
    public Document getDataForInput(String inputName) {
        // The default document is new on each call, so changes to it are not stored.
        return this.jsonData.getOrDefault(inputName, new Document());
    }

    //
    // Implementation
    //

    /**
     * Parses the existing template in order to allow us to determine various aspects of the template.
     */
    private void initialParse() {
        while (matcher.find()) {
            String inputName = matcher.group(INPUT_NAME_GROUP);
            inputNames.add(inputName);
            String extraDataString = matcher.group(EXTRA_JSON_GROUP);
            if (extraDataString != null) {
                // Group 2 is a bare "key": value list, so braces are added to make a JSON object.
                // A trailing comma the regex allows is left to Document.parse.
                String jsonString = "{" + extraDataString + "}";
                try {
                    Document extraData = Document.parse(jsonString);
                    // The same token appearing more than once merges its data, with later keys
                    // overwriting earlier ones.
                    Document existingData = jsonData.computeIfAbsent(inputName, k -> new Document());
                    existingData.putAll(extraData);
                    jsonData.put(inputName, existingData);
                } catch (JsonParseException parseException) {
                    throw new TextInterpolationRuntimeException(
                        TextInterpolationRuntimeException.ErrorCode.INVALID_JSON, inputName);
                }
            }
        }
        matcher.reset();
    }

    /**
     * Finds the value of the input name from the nested map structure.
     *
     * @param inputs map structure.
     * @param inputName input name.
     * @return the string value found in the map keyed by the input name.
     */
    private static String getInputValue(Map<String, Object> inputs, String inputName) {
        // "a.b.c" walks the maps a and then b, and reads c from b. Any missing level yields "".
        String[] path = inputName.split("\\.");
        String inputValue;
        if (path.length > 1) {
            String[] nestedPath = Arrays.copyOf(path, path.length - 1);
            Map<String, Object> nestedInputs = inputs;
            for (String key : nestedPath) {
                try {
                    // An unchecked cast; a non-map value at an intermediate level is reported as
                    // INPUT_MAP_INVALID.
                    nestedInputs = (Map<String, Object>) nestedInputs.get(key);
                } catch (ClassCastException cce) {
                    throw new TextInterpolationRuntimeException(cce,
                        TextInterpolationRuntimeException.ErrorCode.INPUT_MAP_INVALID, inputName);
                }
                if (nestedInputs == null) {
                    return "";
                }
            }
            String finalInputName = path[path.length - 1];
            inputValue = safeGetStringFromMap(nestedInputs, finalInputName);
        } else {
            inputValue = safeGetStringFromMap(inputs, inputName);
        }
        return inputValue;
    }

    /**
     * Extracts a string from a map of any values, ensuring that the value is a string value.
     *
     * @param input map.
     * @param inputName key.
     * @return the string value found in the map against the key.
     */
    private static String safeGetStringFromMap(Map<String, Object> input, String inputName) {
        try {
            // Null and absent values both become "". A non-string value raises INPUT_NOT_STRING.
            String value = (String) input.get(inputName);
            if (value == null) {
                value = "";
            }
            return value;
        } catch (ClassCastException cce) {
            throw new TextInterpolationRuntimeException(cce,
                TextInterpolationRuntimeException.ErrorCode.INPUT_NOT_STRING, inputName);
        }
    }

    /**
     * Runs the processors against some initial input value to mutate it.
     *
     * @param inputName name of the input which should be used to indicate which part of the template the input value
     *                 came from.
     * @param inputValue value to mutate.
     * @return the mutated value.
     */
    private String runProcessors(String inputName, String inputValue) {
        // Never null because of the default, so the null check below always passes.
        Document inputData = jsonData.getOrDefault(inputName, new Document());
        // the ordering of the processors is significant, and this gives priority of processing to processors which:
        // - apply to all inputs
        // - apply to the current input
        // - apply to the current input and have one of the extra data keys for the current input
        // - apply to all inputs and have one of the extra data keys in general
        inputValue = invokeProcessorsOnInput(inputValue, inputData, allProcessors);
        List<TextInterpolationProcessor> inputProcessorList = inputProcessors.get(inputName);
        inputValue = invokeProcessorsOnInput(inputValue, inputData, inputProcessorList);
        if (inputData != null) {
            if (inputJsonProcessors.containsKey(inputName)) {
                inputValue = invokeProcessorsOnMap(inputValue, inputData, inputJsonProcessors.get(inputName));
            }
            // Key processors run once for each matching key, so a token carrying two registered
            // keys is processed by both lists. The order follows HashMap iteration.
            inputValue = invokeProcessorsOnMap(inputValue, inputData, jsonProcessors);
        }
        return inputValue;
    }

    /**
     * Runs processors on an input value.
     *
     * @param input value to be used as the input to the first processor and mutated in the process.
     * @param inputData any extra document data associated with the input value (can be empty).
     * @param processors processors to run.
     * @return the output of the processor chain.
     */
    private static String invokeProcessorsOnInput(String input, Document inputData, @Nullable Iterable<TextInterpolationProcessor> processors) {
        if (processors != null) {
            for (TextInterpolationProcessor p : processors) {
                input = p.process(input, inputData);
            }
        }
        return input;
    }

    /**
     * Runs processors on an input value.
     * This expects an extra data Document which contains all of the extra data for the input. It is then used to check
     * that any keys exist in any of the available processor maps.
     *
     * @param inputValue value to be used as the input to the first processor and mutated in the process.
     * @param inputData any extra document data associated with the input value (can be empty if no keys for it were
     *                 found).
     * @param processorMap a map keyed by document key which determines whether these processors should be run.
     * @return the output of the processor chain.
     */
    private static String invokeProcessorsOnMap(
        String inputValue, Document inputData, Map<String, List<TextInterpolationProcessor>> processorMap
    ) {
        for (Map.Entry<String, List<TextInterpolationProcessor>> jsonKeyProcessor : processorMap.entrySet()) {
            if (inputData.containsKey(jsonKeyProcessor.getKey())) {
                inputValue = invokeProcessorsOnInput(inputValue, inputData, jsonKeyProcessor.getValue());
            }
        }
        return inputValue;
    }

}
