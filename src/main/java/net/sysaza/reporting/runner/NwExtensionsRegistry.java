/*
 * Extends the default JasperReports extensions registry so that message providers come from
 * resource bundles and extension properties load from a custom classpath file.
 */
package net.sysaza.reporting.runner;

import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.util.ClassLoaderResource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.MessageProviderFactory;
import net.sf.jasperreports.engine.util.ResourceBundleMessageProviderFactory;
import net.sf.jasperreports.extensions.DefaultExtensionsRegistry;

/**
 * Custom nextworld registry for JasperReportExtension
 */
public class NwExtensionsRegistry extends DefaultExtensionsRegistry {    
    @Override
    public <T> List<T> getExtensions(Class<T> extensionType) {
        // Any request for MessageProviderFactory gets a single new
        // ResourceBundleMessageProviderFactory, bypassing registered extensions. Every other type
        // uses the default lookup.
        if (MessageProviderFactory.class.equals(extensionType)) {
            return Collections.singletonList((T) new ResourceBundleMessageProviderFactory());
        }
        else {
            return super.getExtensions(extensionType);
        }
    }    
    
    @Override
    protected List<ClassLoaderResource> loadExtensionPropertyResources() {
        // Reads every copy of this resource that the class loader can see, in place of the default
        // jasperreports_extension.properties.
        return JRLoader.getClassLoaderResources("net/sysaza/reporting/nw_jasperreports_extension.properties");
    }
}
