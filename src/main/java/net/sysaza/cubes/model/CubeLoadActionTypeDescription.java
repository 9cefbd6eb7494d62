package net.sysaza.cubes.model;

import net.sysaza.metadata.framework.MetadataObjectDescriptionBase;

/**
 * Description for cube load action db table.
 */
public class CubeLoadActionTypeDescription extends MetadataObjectDescriptionBase<CubeLoadAction> {

  /**
   * Describes the table that holds cube load actions.
   */
  public CubeLoadActionTypeDescription() {
    super();
  }
}
