/*
 * Rewrites the references of app link data mappings after the report's parameter and field types
 * are known. The types are looked up by the mapping's reference. A reference to a Name, Address or
 * ZnwWorkflowInstance item gets a suffix naming a derived value of that item. The app links must
 * already sit in the report JSON under "appLinks" as a map of NwReportAppLink objects whose
 * mappings carry the ReportInfo that AppLinkPreProcessor attaches.
 */
package net.sysaza.reporting.jrxml;

import java.util.Map;
import java.util.function.Consumer;

import net.sysaza.metadata.listlookups.DataItemType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AppLinkPostProcessor implements Consumer<ReportBuilderGenerator<?>> {

    @Override
    public void accept(final ReportBuilderGenerator<?> reportBuilderGenerator) {
        // The app links are read from the raw json.
        Object appLinksObject = reportBuilderGenerator.getJson().get("appLinks");

        if (appLinksObject != null) {
            // The cast is unchecked, so a value stored under "appLinks" in any other shape would
            // fail only when its entries are used.
            @SuppressWarnings("unchecked") final Map<String, NwReportAppLink> appLinks = (Map<String, NwReportAppLink>) appLinksObject;

            Document dataItemTypes = new Document();
            dataItemTypes.putAll(reportBuilderGenerator.getParameterTypes());
            // Field types are added after parameter types, so when a field and a parameter share a
            // name, the field's type is used.
            dataItemTypes.putAll(reportBuilderGenerator.getFieldTypes());

            appLinks.forEach((name, appLink) -> appLink.getDataMappings().forEach(dataMapperObject -> {

                NwReportDataMapperObject.ReportInfo reportInfo = dataMapperObject.getReportInfo();
                // Mappings without report info are left untouched; AppLinkPreProcessor leaves them
                // that way when the link has no form.
                if (reportInfo != null) {
                    // Check for DataItems that have multiple value elements.
                    NwReportDataMapperObject.ReportSourceType type = reportInfo.getType();
                    if (type == NwReportDataMapperObject.ReportSourceType.FIELD
                            || type == NwReportDataMapperObject.ReportSourceType.PARAMETER) {
                        String reference = reportInfo.getReference();
                        // A reference with no known type yields an empty string, which maps to
                        // Text, so the reference is not changed.
                        String fieldType = dataItemTypes.getString(reference, "");
                        DataItemType dataItemType = getDataItemType(fieldType);

                        switch (dataItemType) {
                            // For example, a field "Customer" of type Name becomes
                            // "Customer_NameNameInverted".
                            case Name -> reportInfo.setReference(reference + "_NameNameInverted");
                            case Address -> reportInfo.setReference(reference + "_AddressFull");
                            case ZnwWorkflowInstance -> reportInfo.setReference(reference + "_WorkflowCurrentState");
                            default -> {}
                        }
                    }
                }
            }));
        }
    }

    /**
     * Returns the {@link DataItemType} that corresponds to the provided {@link String} {@code fieldType},
     * or {@link DataItemType#Text} when it is empty.
     */
    static DataItemType getDataItemType(String fieldType) {
        // Text is the fallback for a null or empty type string; any other string is resolved by
        // DataItemType.getEnum.
        DataItemType type = DataItemType.Text;

        if (StringUtils.isNotEmpty(fieldType)) {
            type = DataItemType.getEnum(fieldType);
        }

        return type;
    }
}
