package net.sysaza.metadata;

import net.sysaza.dataaccess.BdmType;

public final class WorkflowRestrictedFieldsProvider extends CachingMetadataDocumentProviderSparse {
  /** The profile key by which this document is accessed. */
  public static final String PROFILE_KEY = "ProfileName";

  /**
   * Instantiates a new workflow restricted fields provider.
   */
  WorkflowRestrictedFieldsProvider() {
    // Documents are cached and keyed by ProfileName in the CLOUDCOREADMIN store.
    super("WorkflowRestrictedFields", BdmType.CLOUDCOREADMIN, PROFILE_KEY);
  }
}
