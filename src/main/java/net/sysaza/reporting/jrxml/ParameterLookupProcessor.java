/*
 * Registers class, type and lookup information for a report builder's flattened parameters, using
 * data item metadata. For each parameter, the data item name is the text after its last
 * underscore. Metadata read through ProcessorUtilities.readDataItem gives the Java class and type.
 * Picture, Currency, Name, Address, workflow and translatable types add extra subfield parameters.
 * A second pass completes each variable whose name ends with "_rbparameterDisplayValue": it fills
 * the expression placeholder, sets the class to String, and adds list lookup data. The optional
 * params document supplies runtime values, used for a fallback class and to skip lookups for
 * non-String values.
 */
package net.sysaza.reporting.jrxml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.ListLookupType;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class ParameterLookupProcessor
    implements Consumer<ReportBuilderGenerator<?>> {

    private static final String LOOKUP_NAME = "LookupName";//$NON-NLS-1$
    private static final String LOOKUP_TYPE = "LookupType";//$NON-NLS-1$
    private final NwContext nwContext;
    /**
     * Optional runtime parameter values keyed by full parameter name; may be null.
     */
    private final Document paramsDoc;

    public ParameterLookupProcessor(@NonNull NwContext nwContext,
        Document params) {
        this.nwContext = Objects.requireNonNull(nwContext,
            "nwContext cannot be null"); //$NON-NLS-1$
        paramsDoc = params;
    }

    @Override
    public void accept(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator) {
        // New parameter names are collected here and handed to the builder in one call after the
        // loop.
        Set<String> flattenedParametersToAdd = new HashSet<>();
        // Maps a full parameter name to the String subfield its display variable should show
        // instead.
        HashMap<String, String> paramsToDefaultInSubfield = new HashMap<>();
        reportBuilderGenerator.getFlattenedParameterNames().forEach(p -> {
            // "Order_Cust_Name" yields "Name"; a name without '_' yields the whole name because
            // lastIndexOf returns -1.
            String dataItemName = p.substring(p.lastIndexOf('_') +
                1);
            Document d =
                ProcessorUtilities.readDataItem(nwContext, dataItemName);
            // Without metadata, only CurrencyBigDecimalValue or a non-null runtime value gives the
            // parameter a class, and the parameter is not added to the flattened set.
            if (d == null) {
                if (dataItemName.equals("CurrencyBigDecimalValue")) {
                    reportBuilderGenerator.addParameterClass(p,
                        ProcessorUtilities.CURRENCY_BIG_DEC_VALUE_CLASS);
                }else if (paramsDoc != null
                    && paramsDoc.containsKey(p) && paramsDoc.get(p) != null) {
                    reportBuilderGenerator.addParameterClass(p,
                        paramsDoc.get(p).getClass().getName());
                }
                return;
            }
            String dataItemType = d.getString("DataItemType");
            // Precision defaults to -1 and the percent flag to false when the metadata leaves them
            // out.
            String parameterClass = ProcessorUtilities.getFieldClass(dataItemType,
                d.getInteger(
                    "DataPrecision",//$NON-NLS-1$
                    -1),
                d.getBoolean("NumberPercent",//$NON-NLS-1$
                    false));
            DataItemType type = DataItemType.getEnum(dataItemType);
            String parameterWithDefaultSubfield = null;
            switch(type) {
                // Removing the display variable keeps the second pass from completing it; the
                // large picture becomes a separate parameter with the same class.
                case Picture: {
                    String pictureDisplayVariable =
                        p + "_rbparameterDisplayValue"; //$NON-NLS-1$
                    reportBuilderGenerator.removeVariables(
                        List.of(pictureDisplayVariable));

                    String pictureLarge = p + "_PictureLarge";//$NON-NLS-1$
                    reportBuilderGenerator.addParameterClass(pictureLarge,
                        parameterClass);
                    reportBuilderGenerator.addParameterType(pictureLarge,
                        dataItemType);
                    reportBuilderGenerator.addParameter(pictureLarge,
                        parameterClass);
                    flattenedParametersToAdd.add(pictureLarge);
                    break;
                }

                case Currency:
                    String paramName = p;
                    // The currency profile is registered under both the short data item name and
                    // the full parameter name.
                    reportBuilderGenerator.addCurrencyProfile(dataItemName,
                        d.getString("AssociatedProfileGroup"));
                    reportBuilderGenerator.addCurrencyProfile(p,
                        d.getString("AssociatedProfileGroup"));
                    // Adds one parameter per entry in CURRENCY_SUBFIELD_CLASSES, named
                    // "<param>_<subfield>" and using that entry's class.
                    ProcessorUtilities.CURRENCY_SUBFIELD_CLASSES
                        .forEach((f, c) -> {
                        reportBuilderGenerator.addParameter(paramName + "_" + f,
                            c);
                        reportBuilderGenerator.addParameterClass(paramName + "_" + f,
                            c);

                        flattenedParametersToAdd.add(paramName + "_" + f);
                    }); break;

                case Name:
                    parameterWithDefaultSubfield = p + "_NameNameInverted";
                    //$NON-NLS-1$
                    break;
                case Address:
                    parameterWithDefaultSubfield = p + "_AddressFull";
                    //$NON-NLS-1$
                    break;
                case ZnwWorkflowInstance:
                    parameterWithDefaultSubfield = p + "_WorkflowCurrentState";
                    //$NON-NLS-1$
                    break;
                case TranslatableTextArea:
                case TranslatableTextEditor:
                case TranslatableText:
                    parameterWithDefaultSubfield = p + "_translationValue";
                    //$NON-NLS-1$
                    break;
                default:
            }
            // Example: Address parameter "Cust_Address" registers "Cust_Address_AddressFull" as a
            // String Text parameter, and its display variable later shows that subfield.
            if (StringUtils.isNotEmpty(parameterWithDefaultSubfield)) {
                paramsToDefaultInSubfield.put(p, parameterWithDefaultSubfield);
                reportBuilderGenerator.addParameterClass(
                    parameterWithDefaultSubfield, String.class.getName());
                reportBuilderGenerator.addParameterType(
                    parameterWithDefaultSubfield, DataItemType.Text.toString());
                reportBuilderGenerator.addParameter(parameterWithDefaultSubfield,
                    String.class.getName());
                flattenedParametersToAdd.add(parameterWithDefaultSubfield);
            }
            // CurrencyDecimals and CurrencyBigDecimalValue override the class derived from the
            // type.
            parameterClass = getSpecialDataItemClass(dataItemName,
                parameterClass);
            reportBuilderGenerator.addParameterClass(p, parameterClass);
            reportBuilderGenerator.addParameterType(p, dataItemType);
            reportBuilderGenerator.addParameter(p, parameterClass);
            flattenedParametersToAdd.add(p);
        });

        reportBuilderGenerator.addFlattenedParameters(flattenedParametersToAdd);

        // Runs after every parameter class is registered, because the lookups below read those
        // classes.
        reportBuilderGenerator.getVariables().forEach(v -> {
            String varName = v.getString("name", "");//$NON-NLS-1$ //$NON-NLS-2$
            if (varName.endsWith("_rbparameterDisplayValue")) {//$NON-NLS-1$
                v.put("class", String.class.getName());

                // "Cust_Address_rbparameterDisplayValue" gives "Cust_Address", which the map above
                // may swap for "Cust_Address_AddressFull" in the ___PARAM___ placeholder.
                String paramName = varName.substring(0,
                    varName.indexOf("_rbparameterDisplayValue"));
        //$NON-NLS-1$
                String paramNameToInsertIntoVar =
                    paramsToDefaultInSubfield.getOrDefault(paramName,
                        paramName);
                String variableExpression =
                    v.getString("variableExpression", "");//$NON-NLS-1$ //$NON-NLS-2$
                variableExpression =
                    variableExpression.replaceAll("___PARAM___",
                        paramNameToInsertIntoVar);//$NON-NLS-1$
                v.put("variableExpression", variableExpression);

                // Parameter classes are looked up by full name, while metadata lookups below use
                // the data item name after the last underscore.
                String paramClass = reportBuilderGenerator.getParameterClasses()
                    .getString(paramName);
                // If the param has an explicit String class
                if (paramClass != null &&
                    paramClass.equals(String.class.getName())) {
                    // and there is a parms list
                    if ( paramsDoc != null && paramsDoc.containsKey(paramName)) {
                        // and the param is not a String in the parms list
                        Object paramObjectValue = paramsDoc.get(paramName);
                        if (!(paramObjectValue instanceof String)) {
                            // Returning from the lambda skips lookup setup only for this variable,
                            // because the runtime value is not a String.
                            return;
                        }
                    }
                    // String parameters go through processLookup, which adds a lookup only when
                    // the metadata has LookupName.
                    processString(reportBuilderGenerator,
                        paramName);
                } else if (paramClass != null && !StringUtils.isEmpty(getLookupName(
                    paramName))) {
                    // Parameters of other classes get a lookup only when their metadata names one.
                    processLookup(reportBuilderGenerator, paramName);
                }
            }
        });
    }

    private void processString(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator, String paramName) {
        // Delegates unchanged to processLookup.
        processLookup(reportBuilderGenerator,
            paramName);
    }

    /**
     * Records the lookup name and type for the parameter, using Single when the metadata has a
     * name but no type.
     */
    private void processLookup(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator, @NonNull String paramName) {
        String lookupName = getLookupName(paramName);
        String lookupType = getLookupType(paramName);
        if (lookupName != null) {
            if (lookupType == null) {
                lookupType = ListLookupType.Single.toString();
            }
            reportBuilderGenerator.addFieldLookup(paramName, lookupName);
            reportBuilderGenerator.addFieldLookupType(paramName, lookupType);
        }
    }

    /**
     * Reads the metadata again by the text after the last underscore; returns null when the data
     * item or its LookupName key is missing.
     */
    private @Nullable String getLookupName(String paramName) {
        Document dataItem = ProcessorUtilities.readDataItem(nwContext,
            paramName.substring(paramName.lastIndexOf('_') + 1));
        if (dataItem != null && dataItem.containsKey(LOOKUP_NAME)) {
            return dataItem.getString(LOOKUP_NAME);
        }
        return null;
    }

    /**
     * Same metadata read as getLookupName, returning LookupType or null.
     */
    private @Nullable String getLookupType(String paramName) {
        Document dataItem = ProcessorUtilities.readDataItem(nwContext,
            paramName.substring(paramName.lastIndexOf('_') + 1));
        if (dataItem != null && dataItem.containsKey(LOOKUP_TYPE)) {
            return dataItem.getString(LOOKUP_TYPE);
        }
        return null;
    }

    /**
     * Example: "CurrencyDecimals" returns CURRENCY_DECIMALS_CLASS whatever class was passed in;
     * any other name keeps the passed class.
     */
    private static String getSpecialDataItemClass(String dataItemName,
        String dataItemTypeClass) {
        String updatedDataItemClass;
        if (dataItemName.equals("CurrencyDecimals")) {
            updatedDataItemClass = ProcessorUtilities.CURRENCY_DECIMALS_CLASS;
        }else if (dataItemName.equals("CurrencyBigDecimalValue")) {
            updatedDataItemClass = ProcessorUtilities.CURRENCY_BIG_DEC_VALUE_CLASS;
        } else {
            updatedDataItemClass = dataItemTypeClass;
        }
        return updatedDataItemClass;
    }
}
