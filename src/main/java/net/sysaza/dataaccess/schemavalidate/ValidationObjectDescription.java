package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

/**
 * Metadata object description for field validation rules.
 */
public class ValidationObjectDescription extends MetadataObjectDescriptionBase<Validation> {

}
