/*
 * Lists four status values: ready, error, completed and processing.
 */
package net.sysaza.dataaccess.objectlifecycle;

public enum StateStatus {
  READY, ERROR, COMPLETED, PROCESSING
}
