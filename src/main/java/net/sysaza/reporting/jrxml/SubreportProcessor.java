package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Flattens a subreport content item's inputs, adding extra inputs for subfields the subreport
 * uses, and records them in the context under a fresh UUID.
 */
public class SubreportProcessor implements Consumer<Document>
{
    private final PreprocessorContext context;

    static final String SUBFIELD_INPUT_CALCULATION = "fieldValue";
    private static final String BASE_TYPE_FIELD = "field";
    private static final String BASE_TYPE_PARAMETER = "parameter";
    private static final List<String> VALID_BASE_TYPES_FOR_SUBFIELDS =
            List.of(BASE_TYPE_FIELD, BASE_TYPE_PARAMETER);

    SubreportProcessor(PreprocessorContext context)
    {
        this.context = context;
    }

    @Override public void accept(@NonNull Document content)
    {
        List<Document> flattenedSubreportInputs = new ArrayList<>();
        // get name of the subreport
        String subreportName = content.getString("name", "");
        // generate a randomized UUID and assign to subreport in order to have a key for the map in the context
        String subreportUUID = UUID.randomUUID().toString();
        // A new UUID is written on every call, so processing the same content twice leaves two
        // entries in the context and the content keeps the second key.
        content.put("UUID", subreportUUID);
        // get subreport parameter fields
        Set<String> subreportParameters = getSubreportParameters(subreportName);
        // get subreport input params
        List<Document> subreportInputs = content.getDocumentList("inputs");
        // A missing inputs list makes forEach throw; inputs without an inputValue are skipped.
        subreportInputs.forEach(i ->
        {
            Document inputValue = i.getDocument("inputValue");
            if (inputValue == null)
            {
                // if there is no value we dont process this
                return;
            }
            // get all data along with inputName, type, table, reference, value, calculation
            Document baseInputValue = i.getDocument("inputValue");
            String baseInputName = i.getString("inputName");
            String baseTable = baseInputValue.getString("table");
            String baseType = baseInputValue.getString("type");
            String baseReference = baseInputValue.getString("reference");
            String baseValue = baseInputValue.getString("value");
            String baseCalculation = baseInputValue.getString("calculation");
            // Null and empty calculations both default to fieldValue.
            if (StringUtils.isEmpty(baseCalculation))
            {
                baseCalculation = SUBFIELD_INPUT_CALCULATION;
            }
            // add base input to subreport inputs
            Document baseSubreportInput = new Document().append("inputName", baseInputName).
                    append("type", baseType).append("reference", baseReference).append("value", baseValue).
                    append("table", baseTable).append("calculation", baseCalculation).
                    append("isSubreportParam", true);
            flattenedSubreportInputs.add(baseSubreportInput);
            // check if any report parameter is not in use but has a subfield that is in use
            // e.g. if R_Name isn't used as a subreport param but R_Name_Field is used, a parameter
            // must be added for R_Name_Field as it isn't currently getting set
            List<String> relatedFields = getRelatedFields(baseInputName, subreportParameters);
            // Subfields are only expanded for field and parameter inputs; other types keep just
            // the base input.
            if (!relatedFields.isEmpty() && VALID_BASE_TYPES_FOR_SUBFIELDS.contains(baseType))
            {
                relatedFields.forEach(f ->
                {
                    // add the subfield part to the reference
                    String subFieldAddition = f.substring(baseInputName.length());
                    String updatedReference = baseReference + subFieldAddition;
                    // add to subreport parameter map based on type
                    if (baseType.equals(BASE_TYPE_FIELD))
                    {
                        context.addFieldSubfieldFromSubreport(baseTable, updatedReference);
                    }
                    else if (baseType.equals(BASE_TYPE_PARAMETER))
                    {
                        context.addParameterSubfieldFromSubreport(updatedReference);
                    }
                    // add to subreport inputs
                    Document relatedFieldInput = new Document().append("inputName", f).
                            append("type", baseType).append("reference", updatedReference).
                            append("table", baseTable).append("calculation", SUBFIELD_INPUT_CALCULATION).
                            append("isSubreportParam", true);
                    flattenedSubreportInputs.add(relatedFieldInput);
                });
            }
        });
        // add the final list of flattened inputs to the context, using the subreport UUID key
        context.addFlattenedSubreportInputs(subreportUUID, flattenedSubreportInputs);
    }

    /**
     * The first subreport info with a matching name and non-null parameters wins; no match yields
     * an immutable empty set.
     */
    Set<String> getSubreportParameters(@NonNull String subreportName)
    {
        List<Document> subreportsInfo = context.getSubreportInfo();
        for (Document subreportInfo : subreportsInfo)
        {
            // find the subreport parameters by its name in the list
            if (subreportInfo.getString("name", "").equals(subreportName))
            {
                Set<String> parameters = (Set<String>) subreportInfo.get("parameters");
                if (parameters != null)
                {
                    return parameters;
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * Matching needs the underscore, so "R_Name" matches "R_Name_Field" but not "R_NameX"; order
     * follows the set's iteration order.
     */
    List<String> getRelatedFields(String parameterName, Set<String> subreportParams)
    {
        List<String> relatedFields = new ArrayList<>();
        subreportParams.forEach(p ->
        {
            if (p.startsWith(parameterName + "_"))
            {
                relatedFields.add(p);
            }
        });
        return relatedFields;
    }
}
