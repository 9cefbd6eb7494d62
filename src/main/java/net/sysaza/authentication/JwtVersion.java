/*
 * Enumerates JWT security versions, each carrying an int code; SEC_TBD uses 0.
 */
package net.sysaza.authentication;

public enum JwtVersion {
  SEC_V1(1),
  SEC_V2(2),
  SEC_TBD(0);
  
  public final int value;

  private JwtVersion(int value) {
    this.value = value;
  }
}
