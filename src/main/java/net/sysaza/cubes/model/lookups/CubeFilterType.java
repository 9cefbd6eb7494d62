/*
 * Four cube filter kinds, each flagged by isIfType: true for both EXCLUDE_IF constants, false for
 * both EXCLUDE_UNLESS constants.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeFilterType {
  EXCLUDE_IF_EMPTY(true),
  EXCLUDE_IF_EQUALS(true),
  EXCLUDE_UNLESS_EMPTY(false),
  EXCLUDE_UNLESS_EQUALS(false);

  private boolean isIfType;

  CubeFilterType(boolean isIfType) {
    this.isIfType = isIfType;
  }

  public boolean isIfType() {
    return isIfType;
  }
}
