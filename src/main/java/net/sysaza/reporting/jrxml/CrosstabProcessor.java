package net.sysaza.reporting.jrxml;

import java.util.function.Consumer;

import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Resolves the class of crosstab measures whose class is still unknown. Only processes measures, not formulas.
 */
public class CrosstabProcessor implements Consumer<ReportBuilderGenerator<?>> {
    @Override
    public void accept(ReportBuilderGenerator<?> reportBuilderGenerator) {
        // The generator's JSON is expected to carry ENABLE_CROSSTABS and crosstabMeasures; without
        // either, the step does nothing.
        if (!reportBuilderGenerator.getJson().getBoolean("ENABLE_CROSSTABS", false)) {
            return;
        }

        var crosstabMeasures = reportBuilderGenerator.getJson().getDocument("crosstabMeasures");

        if (crosstabMeasures == null || crosstabMeasures.isEmpty()) {
            return;
        }

        // for each measure of unknown class, take the class of its field; currency fields are unsupported
        var measureIdentifiers = crosstabMeasures.keySet();
        // Entries are changed in place, so the class resolved here is what later JRXML building
        // sees.
        measureIdentifiers.forEach(k -> {
            var measureInfo = crosstabMeasures.getDocument(k);

            // formulas already have their measure class
            if (!measureInfo.getBoolean("isFormula", false)) {
                String measureClass = measureInfo.getString("measureClass");

                if (StringUtils.equals("CROSSTAB_MEASURE_CLASS_UNKNOWN", measureClass)) {
                    String measureField = measureInfo.getString("fieldName");
                    // fieldName is the underscore-joined reference built by the preprocessor and
                    // must match a key in the field type and class maps; an unmatched name puts
                    // null as the class.
                    String fieldType = reportBuilderGenerator.getFieldTypes().getString(measureField);

                    if (StringUtils.equals("Currency", fieldType)) {
                        // Currency measures are rejected here because they cannot take their class
                        // from the field.
                        throw new NwReportingRuntimeException(ReportBuilderErrorCode.CROSSTAB_CURRENCY_CALCULATIONS_UNSUPPORTED);
                    } else { // use the field's class as the measure class
                        measureInfo.put("measureClass", reportBuilderGenerator.getFieldClasses().getString(measureField));
                    }
                }
            }
        });
    }
}
