package net.sysaza.dataaccess.applications.objectdescriptions;

import net.sysaza.dataaccess.applications.AppSettings;
import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

/**
 * Object description for {@link AppSettings}.
 */
public class AppSettingsObjectDescription extends MetadataObjectDescriptionBase<AppSettings> {

}
