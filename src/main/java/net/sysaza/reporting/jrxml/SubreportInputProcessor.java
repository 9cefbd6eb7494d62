/*
 * Rewrites the flattened subreport inputs of a generator in place, rebuilding one list for each
 * subreport key. The data item behind an input is the part of its inputName after the last
 * underscore, read through ProcessorUtilities.readDataItem. Workflow-instance inputs and
 * non-selectable composites are dropped. Inputs with an unknown data item are kept as given.
 * Currency inputs become one input per currency subfield, and picture inputs are redirected to
 * their large picture. Within a key, only the first input with a given name is kept.
 */
package net.sysaza.reporting.jrxml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SubreportInputProcessor implements Consumer<ReportBuilderGenerator<?>>
{
    /**
     * This is the context passed to readDataItem for each lookup.
     */
    private NwContext nwCtx;

    public SubreportInputProcessor(NwContext nwCtx)
    {
        this.nwCtx = nwCtx;
    }

    @Override
    public void accept(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator)
    {
        // check the subreport inputs and keep only the ones that need to be passed,
        // expanding currency and picture inputs to their subfields and
        // adding cast expressions for number inputs
        var subreportInputs = reportBuilderGenerator.getFlattenedSubreportInputs();
        // Each key's list is replaced by a newly built one. The name set is created per key, so
        // the same input name may still appear under different keys.
        subreportInputs.keySet().forEach(k ->
        {
            var inputs = subreportInputs.getDocumentList(k);
            List<Document> validInputs = new ArrayList<>();
            Set<String> validInputNames = new HashSet<>();
            inputs.forEach(i ->
            {
                String inputName = i.getString("inputName");
                // For example, inputName P_Amount gives the data item Amount. A name without an
                // underscore is used whole, because lastIndexOf returns -1.
                String dataItemName =
                        inputName.substring(inputName.lastIndexOf('_') + 1);
                if (dataItemName.equals(DataItemType.ZnwWorkflowInstance.getValue()))
                {
                    // the workflow instance need not be passed in
                    return;
                }
                var dataItemDoc = ProcessorUtilities.readDataItem(nwCtx, dataItemName);
                if (dataItemDoc == null)
                {
                    // maybe already fixed and is datasetparamName + _ + dataItemName
                    // we don't check for validity
                    if (!validInputNames.contains(inputName))
                    {
                        validInputs.add(i);
                        validInputNames.add(inputName);
                    }
                    return;
                }
                processDataItem(i, inputName, dataItemDoc, validInputs, validInputNames);
            });
            subreportInputs.put(k, validInputs);
        });
    }

    /**
     * Adds the input, or inputs derived from it, to the caller's per-key list, skipping any name
     * already in validInputNames. Both the list and the set are filled here and then read by the
     * caller.
     */
    private static void processDataItem(Document input, String inputName, Document dataItemDoc,
                                        List<Document> validInputs, Set<String> validInputNames)
    {
        var dataItemType = dataItemDoc.getString("DataItemType", "");
        // Composites that cannot be selected are dropped without adding anything.
        if (ProcessorUtilities.COMPOSITES_NOT_SELECTABLE.contains(dataItemType))
        {
            return;
        }
        var type = DataItemType.getEnum(dataItemType);
        switch (type)
        {
            case Currency:
                // Copies the input once per currency subfield and suffixes both inputName and
                // reference. For example, P_Amount with subfield S becomes P_Amount_S with
                // reference ref_S. The unsuffixed input itself is not added.
                ProcessorUtilities.CURRENCY_SUBFIELDS
                        .forEach(f -> {
                            // new Document(input) copies the top-level entries, so the original
                            // input is left unchanged while each copy is edited.
                            Document cDoc = new Document(input);
                            String newInputName = inputName + "_" + f;
                            cDoc.put("inputName", newInputName);
                            cDoc.put("reference", cDoc.getString("reference") + "_" + f);
                            if (!validInputNames.contains(newInputName))
                            {
                                validInputs.add(cDoc);
                                validInputNames.add(newInputName);
                            }
                        });
                break;
            case Picture:
                // Unlike the currency case, the input itself is modified, and the duplicate check
                // uses the suffixed name.
                String newInputName = inputName + "_" + "PictureLarge";
                input.put("inputName", newInputName);
                input.put("reference", input.getString("reference") + "_" + "PictureLarge");
                if (!validInputNames.contains(newInputName))
                {
                    validInputs.add(input);
                    validInputNames.add(newInputName);
                }
                break;
            case Number:
                // set the implicit cast expression
                String parameterClass = ProcessorUtilities
                        .getFieldClass(dataItemType, dataItemDoc.getInteger("DataPrecision", -1),
                                dataItemDoc.getBoolean("NumberPercent", false));
                if (parameterClass.equals(Double.class.getName()))
                {
                    input.put("referenceExpressionWrapperStart", ".castDoubleParam(");
                    input.put("referenceExpressionWrapperEnd", ")");
                }
                else if (parameterClass.equals(Long.class.getName()))
                {
                    input.put("referenceExpressionWrapperStart", ".castLongParam(");
                    input.put("referenceExpressionWrapperEnd", ")");
                }
                if (!validInputNames.contains(inputName))
                {
                    validInputs.add(input);
                    validInputNames.add(inputName);
                }
                break;
            default:
                // Inputs of any other type are kept unchanged, once per name.
                if (!validInputNames.contains(inputName))
                {
                    validInputs.add(input);
                    validInputNames.add(inputName);
                }
                break;
        }
    }
}
