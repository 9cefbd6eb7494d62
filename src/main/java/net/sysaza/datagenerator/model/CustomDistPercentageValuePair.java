package net.sysaza.datagenerator.model;

/*
 * Note: Java doesn't allow for primitive types inside a raw java generic but any Object can
 * be used which allows for primitive value to be wrapped in the generic type in code by Java.
 */
public class CustomDistPercentageValuePair<T> {

  /**
   * Weight for value in a custom distribution; the constructor applies no range check.
   */
  private long percentage;
  private T value;

  public CustomDistPercentageValuePair(long percentage, T value) {
    this.percentage = percentage;
    this.value = value;
  }

  public long getPercentage() {
    return this.percentage;
  }

  public T getValue() {
    return this.value;
  }
}
