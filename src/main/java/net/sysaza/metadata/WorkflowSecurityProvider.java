package net.sysaza.metadata;

import net.sysaza.dataaccess.BdmType;

/** Utility class for getting cached workflow security profile. */
public final class WorkflowSecurityProvider extends CachingMetadataDocumentProviderSparse {
  /** The workflow security key by which this document is accessed. */
  public static final String WORKFLOW_SECURITY_KEY = "ProfileName";

  /**
   * Instantiates a new workflow security provider.
   */
  WorkflowSecurityProvider() {
    // Uses the same ProfileName key as the restricted fields provider, but reads the
    // WorkflowSecurity document.
    super("WorkflowSecurity", BdmType.CLOUDCOREADMIN, WORKFLOW_SECURITY_KEY);
  }
}
