/*
 * Fills in translated field labels for a report generator. For each label item name collected on
 * the generator, it looks up the best synonym translation for the report's app family, module and
 * name. It then adds the short and long labels to the generator. Null names are skipped, and the
 * first failed lookup stops the loop with a runtime exception naming that item.
 */
package net.sysaza.reporting.jrxml;

import java.util.Set;
import java.util.function.Consumer;

import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.globalization.DataItemTranslation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LabelLookupProcessor implements Consumer<ReportBuilderGenerator<?>> {

    private final NwContext nwContext;
    private final String reportAppName;
    private final String reportAppFamily;
    private final String reportAppModule;

    public LabelLookupProcessor(@NonNull NwContext nwContext, @Nullable String reportAppName, @Nullable String reportAppFamily, @Nullable String reportAppModule) {
        this.nwContext=nwContext;
        this.reportAppName=reportAppName;
        this.reportAppFamily=reportAppFamily;
        this.reportAppModule=reportAppModule;
    }

    @Override
    public void accept(@NonNull ReportBuilderGenerator<?> reportBuilderGenerator) {
        Set<String> labelContentItems = reportBuilderGenerator.getLabelContentItems();
        labelContentItems.forEach(
            (String dataItemName) -> {
                if (dataItemName != null) {
                    try {
                        // The app name, family and module may each be null and are passed on as
                        // they are.
                        final DataItemTranslation dataItemTranslation = DataItemUtilities.getBestSynonymTranslation(nwContext, dataItemName, reportAppFamily, reportAppModule, reportAppName);
                        reportBuilderGenerator.addShortFieldLabel(dataItemName, dataItemTranslation.getShortLabelTranslation());
                        reportBuilderGenerator.addLongFieldLabel(dataItemName, dataItemTranslation.getLongLabelTranslation());
                    } catch (NwException ex) {
                        // Wraps the checked lookup error, because Consumer.accept cannot throw it.
                        throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_FETCHING_SYNONYM, dataItemName);
                    }
                }
            }
        );
    }
}
